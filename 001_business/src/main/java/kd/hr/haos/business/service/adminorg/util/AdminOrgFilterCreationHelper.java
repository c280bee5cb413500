/*
 * Builds a boid filter from the admin-org structure: it queries structure rows whose level is at
 * most the given value and turns their admin-org ids into a boid in-list.
 */
package kd.hr.haos.business.service.adminorg.util;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.HRAdminOrgStructRepository;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 行政组织过滤条件的构造
 */
public class AdminOrgFilterCreationHelper {

    private AdminOrgFilterCreationHelper() {
    }

    /**
     * 行政组织结构中层级不超过 level 的组织（按当前版本的结构）：boid 在这些组织内
     */
    public static QFilter convertLevelFilter(int level) {
        // Passes a null date straight through to the repository query.
        return convertLevelFilter(level, null);
    }

    /**
     * 行政组织结构中层级不超过 level 的组织（按该日期有效的结构，日期为 null 时按当前版本）：boid 在这些组织内
     */
    public static QFilter convertLevelFilter(int level, Date date) {
        // Level is compared inclusively, so level 2 keeps the roots at level 1 and their direct
        // children.
        QFilter levelFilter = new QFilter("level", QCP.less_equals, level);
        Set<Long> orgIds = Arrays.stream(HRAdminOrgStructRepository.getInstance()
                .queryOriginalByStructProject("adminorg.id", AdminOrgConstants.ADMINORG_STRUCT, date, levelFilter))
                .map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toSet());
        return new QFilter("boid", QCP.in, orgIds);
    }
}
