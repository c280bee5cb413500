/*
 * Finds org-team structure versions in haos_adminorgstructure that overlap a date range, either
 * for given org teams in one project or for subtrees of given long numbers across projects. Both
 * queries use dateRangeFilter and read only orgteam.id and structlongnumber. The subtree query
 * filters in memory with isSelfOrSub, keeping rows under longNumbers and dropping rows under
 * excludeLongNumbers.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队在结构方案中的组织架构（haos_adminorgstructure）仓储，单例，通过 getInstance 获取。
 * 一行为组织团队 orgteam 在方案 structproject 中的一个版本：上级 parentorgteam、结构长编码 structlongnumber
 * （由根起各级结构编码以“!”连接）、生效日期 bsed 至失效日期 bsled。
 */
public class OTStructRepository {

    /**
     * Both queries return only these two columns, and isSelfOrSub reads structlongnumber from
     * them.
     */
    private static final String SELECT_FIELDS = "orgteam.id,structlongnumber";

    /**
     * Appended to a parent's long number to test descent, so that one code cannot match another
     * code that only shares its leading characters.
     */
    private static final String SEPARATOR = "!";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");

    private static class OTStructInstance {
        private static final OTStructRepository INSTANCE = new OTStructRepository();
    }

    public static OTStructRepository getInstance() {
        return OTStructInstance.INSTANCE;
    }

    /**
     * 组织团队在方案中与日期区间 [startDate, endDate] 有交集的各版本（平铺行：orgteam.id、structlongnumber）
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> orgTeamIds, Date startDate, Date endDate,
            long structProjectId) {
        // The project is matched with equals here, while queryHisColBySLN takes several projects.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds)
                .and(new QFilter("structproject", QCP.equals, structProjectId))
                .and(dateRangeFilter(startDate, endDate));
        return helper.queryOriginalCollection(SELECT_FIELDS, new QFilter[] {filter});
    }

    /**
     * 方案中与日期区间 [startDate, endDate] 有交集、结构长编码为 longNumbers 之一或在其下级的各版本
     * （平铺行：orgteam.id、structlongnumber），不含为 excludeLongNumbers 之一或在其下级的；
     * longNumbers 为空时为空集合
     */
    public DynamicObjectCollection queryHisColBySLN(Set<String> longNumbers, Set<String> excludeLongNumbers,
            Date startDate, Date endDate, Collection<Long> structProjectIds) {
        // An empty longNumbers would match nothing anyway, and returning early skips loading every
        // version of the projects.
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Only the project and date conditions go to the database, so every row of those projects
        // in the range is loaded before filtering.
        QFilter filter = new QFilter("structproject", QCP.in, structProjectIds).and(dateRangeFilter(startDate, endDate));
        DynamicObjectCollection col = helper.queryOriginalCollection(SELECT_FIELDS, new QFilter[] {filter});
        // A row is kept when it is at or under some long number and not at or under any excluded
        // one. For example, with 01 kept and 01!03 excluded, 01!02 stays and 01!03!07 is dropped.
        col.removeIf(row -> !isSelfOrSub(row, longNumbers) || isSelfOrSub(row, excludeLongNumbers));
        return col;
    }

    private static QFilter dateRangeFilter(Date startDate, Date endDate) {
        // Inclusive overlap: a version meets [S, E] when bsed ≤ E and bsled ≥ S. There is no
        // isNull branch for bsled here, so a row matches only when bsled is set.
        return new QFilter("bsed", QCP.less_equals, endDate).and(new QFilter("bsled", QCP.large_equals, startDate));
    }

    private static boolean isSelfOrSub(DynamicObject row, Set<String> longNumbers) {
        // A null set means no match, so a null excludeLongNumbers excludes nothing.
        if (longNumbers == null) {
            return false;
        }
        String longNumber = row.getString("structlongnumber");
        // A row without a long number matches neither set, so the caller drops it because it is
        // not under longNumbers.
        if (longNumber == null) {
            return false;
        }
        // Adding "!" prevents partial matches. With parent 01!02, both 01!02 and 01!02!05 match
        // but 01!020 does not.
        return longNumbers.stream().anyMatch(parent -> longNumber.equals(parent) || longNumber.startsWith(parent + SEPARATOR));
    }
}
