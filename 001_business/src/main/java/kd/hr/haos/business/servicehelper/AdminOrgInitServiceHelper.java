/*
 * Looks up platform organizations and their structure rows for admin-org initialization, through
 * two shared query helpers that hold no state. The structure lookups key their results by org
 * number or by org name and keep the query's order through LinkedHashMap. The permission lookup
 * maps org ids to org numbers. Every method returns an empty, mutable collection for null or empty
 * input without running a query.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织初始化：查询平台组织（bos_org）及其组织结构（bos_org_structure）。
 */
public class AdminOrgInitServiceHelper {

    /** 行政组织视图 */
    private static final String ADMIN_VIEW_NUMBER = "01";

    /**
     * Shared by all calls; queries the platform organization entity itself rather than its
     * structure rows.
     */
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("bos_org");

    private static final HRBaseServiceHelper STRUCTURE_HELPER = new HRBaseServiceHelper("bos_org_structure");

    /**
     * 平台组织结构，按组织编码；同一编码有多条时取第一条
     *
     * @param numbers       组织编码
     * @param onlyAdminView true 时只取行政组织视图（01）下的结构
     * @return 组织编码 -> 组织结构（org、parent、view）
     */
    public static Map<String, DynamicObject> getBaseOrgInfoMap(Collection<String> numbers, boolean onlyAdminView) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        QFilter numberFilter = new QFilter("org.number", QCP.in, numbers);
        QFilter viewFilter = onlyAdminView ? new QFilter("view.number", QCP.equals, ADMIN_VIEW_NUMBER) : null;
        // Both filters go in one array, so a row must match an org number and, when restricted,
        // the admin view as well.
        DynamicObject[] structures = STRUCTURE_HELPER.query("id, org, parent, view", new QFilter[] {numberFilter, viewFilter});
        for (DynamicObject structure : structures) {
            // An org can have one structure row per view, and putIfAbsent keeps the first row
            // returned: org A with rows for views 01 and 02 maps to whichever row the query
            // returned first.
            result.putIfAbsent(structure.getString("org.number"), structure);
        }
        return result;
    }

    /**
     * 平台组织结构（所有视图），按组织名称分组
     *
     * @return 组织名称 -> 组织结构（org、parent、view）
     */
    public static Map<String, List<DynamicObject>> getBaseOrgInfoMapByName(Collection<String> names) {
        if (names == null || names.isEmpty()) {
            return new LinkedHashMap<>();
        }
        QFilter nameFilter = new QFilter("org.name", QCP.in, names);
        DynamicObject[] structures = STRUCTURE_HELPER.query("id, org, parent, view", new QFilter[] {nameFilter});
        // Unlike the number lookup, all rows for a name are kept: two orgs sharing a name, or one
        // org in several views, all land in that name's list, in query order.
        return Arrays.stream(structures).collect(Collectors.groupingBy(structure -> structure.getString("org.name"),
                LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 有权限的平台组织的编码
     */
    public static List<String> getPermOrgNumber(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] orgs = ORG_HELPER.queryOriginalArray("number", new QFilter[] {new QFilter("id", QCP.in, orgIds)});
        // Only numbers come back, one per org found, so ids with no matching org drop out and the
        // list can be shorter than orgIds.
        return Arrays.stream(orgs).map(org -> org.getString("number")).collect(Collectors.toList());
    }
}
