/*
 * Loads positions, jobs and labor relation types and turns them into lookup data for importing the
 * multi-dimension staff entries. Each public method reads through the private query methods, and
 * every value goes through propValue, so position numbers lose "POS_" the same way in keys and in
 * value lists. buildMultiVsPropValueMap yields key-to-record maps for resolving imported values;
 * getMultiNumberAndNameList and getHasPermJobInfo yield plain value lists. The prefixes c, d and e
 * match StaffEntryTempHelperEnum.
 */
package kd.hr.haos.business.service.staff.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 多维度分录导入用的基础资料数据：岗位（前缀 c，使用组织下的岗位）、职位（d）、用工关系类型（e）。
 * 导入属性为 number（编码）或 name（名称）；岗位编码去掉 "POS_" 后参与比较。
 */
public class StaffEntryImportHelper {
    /**
     * Iterated by valueLists and getHasPermJobInfo; putPropValue separately fixes index 0 to
     * number and index 1 to name.
     */
    private static final String[] IMPORT_PROPS = {"number", "name"};
    private static final String POSITION_NUMBER_PREFIX = "POS_";

    /**
     * 维度值按导入属性值查找的映射：下标0按编码，下标1按名称。岗位的键为 使用组织boid + "c" + 值，
     * 职位、用工关系类型的键为 前缀 + 值；映射值含 id、number、name
     *
     * @param orgIdList      组织体系管理组织id，职位取其可用的职位
     * @param useOrgBoIdList 使用组织boid，岗位取其下的岗位
     */
    public Map<String, Map<String, Object>>[] buildMultiVsPropValueMap(List<Long> orgIdList, List<Long> useOrgBoIdList) {
        // Two maps share each record value: a position with adminorg 100 and number "POS_001" is
        // stored under "100c001" in map 0 and under "100c" plus its name in map 1. A later record
        // with the same key replaces the earlier one.
        Map<String, Map<String, Object>>[] keyVsPropValueMapArray = new Map[] {new HashMap<>(), new HashMap<>()};
        for (DynamicObject position : queryPositions(useOrgBoIdList)) {
            putPropValue(keyVsPropValueMapArray, position.getLong("adminorg.id") + "c", position);
        }
        for (DynamicObject job : queryJobs(orgIdList)) {
            putPropValue(keyVsPropValueMapArray, "d", job);
        }
        for (DynamicObject laborRelType : queryLaborRelTypes()) {
            putPropValue(keyVsPropValueMapArray, "e", laborRelType);
        }
        return keyVsPropValueMapArray;
    }

    /**
     * 各维度的编码和名称：前缀 → 导入属性 → allInfo（全部）/ enableInfo（已启用）→ 值列表。职位取全部职位。
     */
    public Map<String, Map<String, Map<String, List<String>>>> getMultiNumberAndNameList(List<Long> useOrgBoIdList) {
        Map<String, Map<String, Map<String, List<String>>>> result = new HashMap<>(4);
        result.put("c", valueLists(queryPositions(useOrgBoIdList)));
        // A null org list reads jobs without an org restriction, unlike buildMultiVsPropValueMap.
        result.put("d", valueLists(queryJobs(null)));
        result.put("e", valueLists(queryLaborRelTypes()));
        return result;
    }

    /**
     * 组织可用（在其基础资料使用范围内）的职位：导入属性 → 值列表
     */
    public Map<String, List<String>> getHasPermJobInfo(List<Long> orgIdList) {
        Map<String, List<String>> result = new HashMap<>(2);
        for (String importProp : IMPORT_PROPS) {
            result.put(importProp, new ArrayList<>());
        }
        for (DynamicObject job : queryJobs(orgIdList)) {
            for (String importProp : IMPORT_PROPS) {
                result.get(importProp).add(propValue(job, importProp));
            }
        }
        return result;
    }

    /**
     * One id, number and name map is referenced from both indexes, and its number entry keeps the
     * raw number with "POS_" while the key uses the stripped one.
     */
    private void putPropValue(Map<String, Map<String, Object>>[] keyVsPropValueMapArray, String keyPrefix,
            DynamicObject dyn) {
        Map<String, Object> propValue = new HashMap<>(4);
        propValue.put("id", dyn.getLong("id"));
        propValue.put("number", dyn.getString("number"));
        propValue.put("name", dyn.getString("name"));
        keyVsPropValueMapArray[0].put(keyPrefix + propValue(dyn, "number"), propValue);
        keyVsPropValueMapArray[1].put(keyPrefix + propValue(dyn, "name"), propValue);
    }

    private Map<String, Map<String, List<String>>> valueLists(DynamicObject[] dyns) {
        Map<String, Map<String, List<String>>> importPropVsValueLists = new HashMap<>(2);
        for (String importProp : IMPORT_PROPS) {
            List<String> allInfo = new ArrayList<>();
            List<String> enableInfo = new ArrayList<>();
            for (DynamicObject dyn : dyns) {
                String value = propValue(dyn, importProp);
                allInfo.add(value);
                // Only an enable value of "1" counts as enabled; allInfo keeps every record,
                // duplicates included, in query order.
                if ("1".equals(dyn.getString("enable"))) {
                    enableInfo.add(value);
                }
            }
            Map<String, List<String>> valueLists = new HashMap<>(2);
            valueLists.put("allInfo", allInfo);
            valueLists.put("enableInfo", enableInfo);
            importPropVsValueLists.put(importProp, valueLists);
        }
        return importPropVsValueLists;
    }

    private static String propValue(DynamicObject dyn, String importProp) {
        String value = dyn.getString(importProp);
        boolean position = "hbpm_positionhr".equals(dyn.getDataEntityType().getName());
        // The replacement applies only to numbers of hbpm_positionhr records; names and other
        // entities pass unchanged, and a null value stays null.
        return position && value != null && "number".equals(importProp) ? value.replaceAll(POSITION_NUMBER_PREFIX, "") : value;
    }

    /**
     * 使用组织下的当前版本岗位
     */
    private static DynamicObject[] queryPositions(Collection<Long> useOrgBoIds) {
        QFilter filter = new QFilter("adminorg.id", QCP.in, useOrgBoIds);
        // Only the current version of each position is read.
        filter.and("iscurrentversion", QCP.equals, "1");
        return new HRBaseServiceHelper("hbpm_positionhr").query(new QFilter[] {filter});
    }

    /**
     * 职位；给出组织时只取这些组织可用的职位
     */
    private static DynamicObject[] queryJobs(Collection<Long> orgIds) {
        QFilter filter = null;
        // An empty org list returns no jobs without querying; a null list skips the loop and
        // queries with a null filter.
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobhr", orgId);
                // The filters of all orgs are joined with or, so a job usable by any listed org is
                // returned.
                filter = filter == null ? orgFilter : filter.or(orgFilter);
            }
            if (filter == null) {
                return new DynamicObject[0];
            }
        }
        return new HRBaseServiceHelper("hbjm_jobhr").query(new QFilter[] {filter});
    }

    private static DynamicObject[] queryLaborRelTypes() {
        // All labor relation types, enabled or not; valueLists separates the enabled ones.
        return new HRBaseServiceHelper("hbss_laborreltype").query(new QFilter[0]);
    }
}
