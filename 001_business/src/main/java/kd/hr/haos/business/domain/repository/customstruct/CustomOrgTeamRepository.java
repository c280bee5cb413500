/*
 * Queries custom orgs in haos_cusadminorgteam for id lookups, direct children, duplicate-name
 * checks and duplicate-number checks. Child and name queries pass their rows through
 * groupByParent, which keys them by parent.id, so those selects must include parent. The duplicate
 * checks exclude the edited orgs by both id and boid, so that an org's own versions never count as
 * clashes.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织（haos_cusadminorgteam）仓储；调用方通过 getRepository 共用一个实例。
 * 组织的 number 存实际编码（前缀_显示编码），parent 为上级组织，bsed/bsled 为版本生效、失效日期。
 */
public class CustomOrgTeamRepository {

    /**
     * Every method goes through this single helper, so all of them read and build objects of the
     * same entity.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_cusadminorgteam");

    private static class Instance {
        private static final CustomOrgTeamRepository INSTANCE = new CustomOrgTeamRepository();
    }

    public static CustomOrgTeamRepository getRepository() {
        return Instance.INSTANCE;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return helper.queryOriginalCollection(selectFields, filters);
    }

    /**
     * 按主键查询组织，返回可修改的 组织id -> 组织；selectFields 为 null 时取全部字段
     */
    public Map<Long, DynamicObject> queryByIds(Collection<Long> ids, String selectFields) {
        // Uses helper.query rather than the queryOriginal methods, so the map holds entity objects
        // instead of flat rows. A null selectFields is turned into an empty select string.
        DynamicObject[] orgTeams = helper.query(selectFields == null ? "" : selectFields,
                new QFilter[] {new QFilter("id", QCP.in, ids)});
        Map<Long, DynamicObject> orgTeamMap = new HashMap<>(orgTeams.length);
        for (DynamicObject orgTeam : orgTeams) {
            // Keyed by primary key. An id that is not found is simply absent, so callers need a
            // null check on get.
            orgTeamMap.put(orgTeam.getLong("id"), orgTeam);
        }
        return orgTeamMap;
    }

    /**
     * 上级组织的直接下级（有效的当前版本），返回 上级id -> 下级组织；没有下级的上级不在映射中
     *
     * @param parentIds    上级组织
     * @param otherFilter  其他条件，可为 null
     * @param selectFields 查询字段（另含 id 与 parent）
     * @param onlyEnabled  true 时只取已启用（enable 为 "1"）的下级
     */
    public Map<Long, List<DynamicObject>> queryByParentIds(Collection<Long> parentIds, QFilter otherFilter,
            String selectFields, boolean onlyEnabled) {
        // The base condition is children of any given parent that pass the valid-current-history
        // filter, and the optional conditions are added after it.
        QFilter filter = new QFilter("parent", QCP.in, parentIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        if (onlyEnabled) {
            // Enabled is compared as the string "1", not as a boolean.
            filter.and(new QFilter("enable", QCP.equals, "1"));
        }
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        // parent is appended so that groupByParent can read parent.id. A null or blank
        // selectFields is passed through unchanged, without that addition.
        DynamicObject[] children = helper.query(selectFields == null || selectFields.trim().isEmpty()
                ? selectFields : selectFields + ", parent", new QFilter[] {filter});
        return groupByParent(children);
    }

    /**
     * 上级组织下与给定名称同名、且在给定期间内生效过的下级组织版本（不含 excludeIds 的组织本身），
     * 返回 上级id -> 下级组织版本（含 name、bsed、bsled）。期间重叠：bsed 不晚于期间结束，
     * bsled 为空或不早于期间开始。
     */
    public Map<Long, List<DynamicObject>> queryEffectingRepeatNameChildOrgTeams(Collection<Long> parentIds,
            Collection<Long> excludeIds, Collection<String> names, Date startDate, Date endDate) {
        // No current-version filter is applied, so every historical version is checked, and its
        // validity dates decide whether it counts.
        QFilter filter = new QFilter("parent", QCP.in, parentIds)
                .and(new QFilter("name", QCP.in, names))
                .and(new QFilter("id", QCP.not_in, excludeIds))
                .and(new QFilter("boid", QCP.not_in, excludeIds))
                .and(new QFilter("bsed", QCP.less_equals, endDate))
                .and(new QFilter("bsled", QCP.large_equals, startDate).or(QFilter.isNull("bsled")));
        DynamicObject[] children = helper.query("name, bsed, bsled, parent", new QFilter[] {filter});
        return groupByParent(children);
    }

    /**
     * 实际编码中已被其他组织（有效的当前版本，不含 excludeIds）使用的那些
     */
    public Set<String> existRepeatNumbers(Collection<String> realNumbers, Collection<Long> excludeIds) {
        // Matches against the stored number column, which holds the real (prefixed) number, so the
        // inputs must be real numbers and not display numbers.
        QFilter filter = new QFilter("number", QCP.in, realNumbers)
                .and(new QFilter("id", QCP.not_in, excludeIds))
                .and(new QFilter("boid", QCP.not_in, excludeIds))
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        // Collected into a set, so a number used by several orgs is reported once, and an empty
        // set means there is no clash.
        return helper.queryOriginalCollection("number", new QFilter[] {filter}).stream()
                .map(row -> row.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Groups rows by parent.id in the order they come back. An empty input gives an empty map.
     */
    private static Map<Long, List<DynamicObject>> groupByParent(DynamicObject[] orgTeams) {
        Map<Long, List<DynamicObject>> parentMap = new HashMap<>(orgTeams.length);
        for (DynamicObject orgTeam : orgTeams) {
            parentMap.computeIfAbsent(orgTeam.getLong("parent.id"), key -> new ArrayList<>()).add(orgTeam);
        }
        return parentMap;
    }
}
