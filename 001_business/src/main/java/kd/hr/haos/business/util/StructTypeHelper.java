/*
 * Checks whether a structure project's valid current org structure includes at least one
 * organisation with enable equal to "1".
 */
package kd.hr.haos.business.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;

/**
 * 架构类型的辅助判断
 */
public class StructTypeHelper {

    private StructTypeHelper() {
    }

    /**
     * 架构方案下是否有启用（enable 为 "1"）的组织：方案中有效的当前组织架构里，其组织已启用
     */
    public static boolean isExistEnableOrgTeam(long structProjectId) {
        QFilter enableFilter = new QFilter("orgteam.enable", QCP.equals, "1");
        // True as soon as the repository returns any row; the extra null arguments add no further
        // filtering here.
        return !CustomOrgTeamStructRepository.getRepository()
                .queryValidColByStructProject("orgteam.id", structProjectId, null, enableFilter, null).isEmpty();
    }
}
