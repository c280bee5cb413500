/*
 * Counts current, valid role rows per custom org in one query over haos_customorole, adding one
 * per row into a map keyed by org id.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织下的角色（haos_customorole）仓储；调用方通过 getRepository 共用一个实例。
 */
public class CustomOrgTeamRoleRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_customorole");

    private static class Instance {
        private static final CustomOrgTeamRoleRepository INSTANCE = new CustomOrgTeamRoleRepository();
    }

    public static CustomOrgTeamRoleRepository getRepository() {
        return Instance.INSTANCE;
    }

    /**
     * 各组织的角色数（有效的当前版本），返回 组织id -> 角色数；没有角色的组织不在映射中
     */
    public Map<Long, Integer> countByOrgTeamIds(Collection<Long> orgTeamIds) {
        // Only orgteam.id is read, so the query carries no other columns.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        Map<Long, Integer> countMap = new HashMap<>(orgTeamIds.size());
        for (DynamicObject role : helper.queryOriginalArray("orgteam.id", new QFilter[] {filter})) {
            // merge adds 1 for each row. For example, three role rows for org 7 give 7 -> 3.
            // Unlike the member count there is no de-duplication, so every row counts.
            countMap.merge(role.getLong("orgteam.id"), 1, Integer::sum);
        }
        return countMap;
    }
}
