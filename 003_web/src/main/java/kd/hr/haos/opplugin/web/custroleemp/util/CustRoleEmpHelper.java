/*
 * Query helpers for person-role operations: external persons looked up by number, and the org that
 * each custom role belongs to. Each entity is read through its own HRBaseServiceHelper, held in a
 * static field. The map methods build on these queries and leave out any key that matches nothing.
 */
package kd.hr.haos.opplugin.web.custroleemp.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员角色关系操作共用的查询：外部人员（haos_outperson）按编码查找，自定义角色（haos_customorole）所属组织。
 */
public class CustRoleEmpHelper {

    private static final HRBaseServiceHelper OUTPERSON_HELPER = new HRBaseServiceHelper("haos_outperson");

    private static final HRBaseServiceHelper CUSTOMOROLE_HELPER = new HRBaseServiceHelper("haos_customorole");

    private CustRoleEmpHelper() {
    }

    /**
     * 编码为给定编码之一的外部人员（全部字段，可修改后保存）
     */
    public static DynamicObject[] findOutPerson(Collection<String> numbers) {
        return OUTPERSON_HELPER.query("", new QFilter[] {new QFilter("number", QCP.in, numbers)});
    }

    /**
     * 外部人员编码 -> 外部人员（全部字段，可修改后保存）；没有外部人员的编码不在映射中
     */
    public static Map<String, DynamicObject> findOutPersonMap(Collection<String> numbers) {
        DynamicObject[] outPersons = findOutPerson(numbers);
        Map<String, DynamicObject> outPersonMap = new HashMap<>(outPersons.length);
        // putIfAbsent keeps the first person returned for a number, so a later duplicate never
        // replaces it.
        Arrays.stream(outPersons).forEach(outPerson -> outPersonMap.putIfAbsent(outPerson.getString("number"), outPerson));
        return outPersonMap;
    }

    /**
     * 角色id -> 角色所属组织id（有效的当前版本）；找不到的角色不在映射中
     */
    public static Map<Long, Long> findRoleOrgMap(Collection<Long> roleIds) {
        // Only roles that pass the helper's valid current-version history filter count.
        // queryOriginalArray reads just id and orgteam.id, which is all the map needs.
        QFilter filter = new QFilter("id", QCP.in, roleIds).and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] roles = CUSTOMOROLE_HELPER.queryOriginalArray("id, orgteam.id", new QFilter[] {filter});
        Map<Long, Long> roleOrgMap = new HashMap<>(roles.length);
        Arrays.stream(roles).forEach(role -> roleOrgMap.put(role.getLong("id"), role.getLong("orgteam.id")));
        return roleOrgMap;
    }
}
