/*
 * Counts distinct members per custom org from the person-role relation table, in one query over
 * all the given orgs. Rows are reduced to a tagged member key and collected into a set per org,
 * and the set sizes become the counts.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织下的成员（人员与角色关系 haos_cusempposorgrel）仓储；调用方通过 getRepository 共用一个实例。
 * 成员为企业内员工（datasource 为 true，depemp.employee）或外部人员（outperson）。
 */
public class CustomOrgTeamEmpRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_cusempposorgrel");

    private static class Instance {
        private static final CustomOrgTeamEmpRepository INSTANCE = new CustomOrgTeamEmpRepository();
    }

    public static CustomOrgTeamEmpRepository getRepository() {
        return Instance.INSTANCE;
    }

    /**
     * 各组织的成员数（有效的当前版本关系中的不同人员），返回 组织id -> 人数；没有成员的组织不在映射中
     */
    public Map<Long, Integer> countByOrgTeamIds(Collection<Long> orgTeamIds) {
        // Only relations that pass the shared valid-current-history filter are counted.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] relations = helper.queryOriginalArray(
                "orgteam.id, datasource, depemp.employee.id, outperson.id", new QFilter[] {filter});
        Map<Long, Set<String>> membersMap = new HashMap<>(orgTeamIds.size());
        for (DynamicObject relation : relations) {
            // The source tag keeps an employee and an outside person with the same numeric id
            // apart. For example, employee 5 and outperson 5 in one org count as two members,
            // while two relations of employee 5 in that org count once.
            String member = relation.getBoolean("datasource")
                    ? "employee" + relation.getLong("depemp.employee.id")
                    : "outperson" + relation.getLong("outperson.id");
            // The org id comes from orgteam.id, which is selected above, so a change to the select
            // string must keep that column.
            membersMap.computeIfAbsent(relation.getLong("orgteam.id"), key -> new HashSet<>()).add(member);
        }
        // Sizes are taken only for orgs that had at least one row, which is why orgs without
        // members are missing from the map rather than mapped to 0.
        Map<Long, Integer> countMap = new HashMap<>(membersMap.size());
        membersMap.forEach((orgTeamId, members) -> countMap.put(orgTeamId, members.size()));
        return countMap;
    }
}
