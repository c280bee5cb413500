/*
 * Adjusts custom-role personnel import across four hook stages. afterParseBillData prepends the
 * upper-cased "numberprefix" from the extension parameters to the imported org team number.
 * afterQueryRefBd either blanks referenced base data or removes duplicates from it.
 * afterConvertDynamicObjects fills defaults, swaps in the stored role and external person for each
 * row, and regroups rows into "new" and "update" batches. beforeCallOperation then maps those
 * group names onto the personnel add and modify operations, so the group keys built during
 * conversion must match the cases it switches on.
 */
package kd.hr.haos.formplugin.web.iexport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.StructProjectPermUitl;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.formplugin.web.iexport.util.CustomeImportUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;

/**
 * 自定义角色人员导入
 */
public class CustomRoleEmpImport extends CustomImportBase {
    private static final Log LOGGER = LogFactory.getLog(CustomRoleEmpImport.class);


    /**
     * Runs on each parsed bill before references are resolved. If the bill, its data, its main
     * entity id or the extension parameters are missing, the method logs and leaves the row
     * untouched.
     */
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        ImportBillData importBillData = args.getData();
        String exParams = args.getExtParams();
        if (importBillData == null
                || importBillData.getData() == null
                || importBillData.getMainEntityId() == null
                || HRStringUtils.isEmpty(exParams)){
            LOGGER.error("afterParseBillData");
            return;
        }
        // The extension parameters are read as a JSON object, and "numberprefix" is taken from it
        // as a string.
        Map<String, Object> params = SerializationUtils.fromJsonString(exParams, Map.class);
        String numberPrefix = (String) params.get("numberprefix");
        if (HRStringUtils.isEmpty(numberPrefix)) {
            LOGGER.error("afterParseBillData numberPrefix is empty");
            return;
        }

        // The main entity's JSON object is edited in place, so nothing is returned.
        JSONObject jsonObject = importBillData.getData().getJSONObject(importBillData.getMainEntityId());
        if (jsonObject == null){
            return;
        }
        JSONObject orgTeam = jsonObject.getJSONObject("orgteam");
        if (orgTeam != null){
            String number = orgTeam.getString("number");
            if (HRStringUtils.isNotEmpty(number)){
                // Example: prefix "abc" and org team number "T01" give "ABC_T01".
                orgTeam.put("number",numberPrefix.toUpperCase(Locale.ROOT) + "_" + number);
            }
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // The base class runs first; the branches below then overwrite or filter the data it left
        // in args.
        super.afterQueryRefBd(args);
        String baseDataName = args.getBaseDataName();
        // 非导入调用时不查询这些基础资料
        if (!args.isImportInvoke() &&
                ("haos_outperson".equals(baseDataName)
                || "haos_customorole".equals(baseDataName)
                || "haos_cusadminorgteam".equals(baseDataName)
                || "hrpi_depempf7query".equals(baseDataName))) {
            // Clearing the result means these four lookups return nothing unless the call comes
            // from an import.
            args.setDatas(null);
        }else if ("haos_customorole".equals(baseDataName)) {
            // 去除编码重复的基础资料
            DynamicObject[] datas = args.getDatas();
            // Keeps the first record for each role number in query order, so a number shared by
            // roles of several org teams resolves to one record; afterConvertDynamicObjects later
            // swaps in the role of the imported team.
            if (datas != null && datas.length > 0) {
                List<DynamicObject> newDatas = new ArrayList<>(datas.length);
                Set<String> numbers = new HashSet<>(datas.length);
                for (DynamicObject data : datas) {
                    String number = data.getString("number");
                    if (numbers.add(number)) {
                        newDatas.add(data);
                    }
                }
                args.setDatas(newDatas.toArray(new DynamicObject[0]));
            }
        }else if ("hrpi_depempf7query".equals(baseDataName)) {
            // Builds the per-prefix entity name from the same prefix; for example, prefix "abc"
            // gives "haos_cusempposorgrel_abc", which scopes the permission lookup.
            Map<String, Object> extParamsMap = CustomeImportUtil.convertExtParamsMap(args.getExtParams());
            String numberPrefix = extParamsMap != null ? (String) extParamsMap.get("numberprefix") : null;
            if (HRStringUtils.isEmpty(numberPrefix)) {
                LOGGER.error("afterQueryRefBd numberPrefix is empty");
                return;
            }
            String personMeta = "haos_cusempposorgrel_" + numberPrefix;
            Set<Long> orgs = null;// 当前授权范围内的行政组织id，按需加载；无任何组织权限时为 null
            // A separate flag is needed because null is itself a valid loaded result, so orgs
            // alone cannot tell loaded from not loaded.
            boolean orgsLoaded = false;
            // 按人员编码去重；编码重复时，保留归属组织在授权范围内（或无范围限制）的那条数据
            DynamicObject[] datas = args.getDatas();
            if (datas != null && datas.length > 0) {
                List<DynamicObject> newDatas = new ArrayList<>(datas.length);
                Set<String> numbers = new HashSet<>(datas.length);
                for (DynamicObject data : datas) {
                    String number = data.getString("person.number");
                    if (numbers.add(number)) {
                        newDatas.add(data);
                    }else{
                        // Permissions are fetched at most once, and only when a duplicate person
                        // number actually appears.
                        if (!orgsLoaded) {
                            orgs = StructProjectPermUitl.getCustomRoleEmpAuthorizedAdminOrgsF7(personMeta);
                            orgsLoaded = true;
                        }
                        // An empty authorized set means no org restriction, so any duplicate
                        // qualifies; without any org right (null) none does and the first row stays.
                        if (orgs != null && (orgs.size() == 0 || orgs.contains(data.getLong("adminorg.id")))) {
                            // Removing by number and then appending moves the kept row to the end;
                            // a later duplicate that also qualifies replaces it again, so the last
                            // qualifying row wins.
                            newDatas.removeIf(val -> number.equals(val.getString("person.number")));
                            newDatas.add(data);
                        }
                    }
                }
                args.setDatas(newDatas.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Works in two passes. The first pass collects the role numbers that need correcting and the
     * external persons' names and phones, so each can be fetched with one batch query. The second
     * pass fixes each row and sorts it by its bill's operation type.
     */
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // Maps each row's primary key to its source bill, so the row's operation type can be read
        // in the second pass.
        Map<Object, ImportBillData> map = CustomeImportUtil.initIdAndbillDataMap(args.getImportBillDatas());
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> tempMap = new HashMap<>();
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        Set<String> roleNumbers = new HashSet<>(map.size());
        Set<String> names = new HashSet<>(map.size());
        Set<String> phones = new HashSet<>(map.size());
        for (Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                DynamicObject customorole = dy.getDynamicObject("customorole");
                DynamicObject orgteam = dy.getDynamicObject("orgteam");
                // 收集所属组织与导入组织不一致的角色编码
                if (!HRObjectUtils.isEmpty(customorole) && !HRObjectUtils.isEmpty(orgteam) && (customorole.getLong("orgteam.id") != orgteam.getLong("id"))) {
                    roleNumbers.add(customorole.getString("number"));
                }
                // 收集外部人员的姓名和电话
                DynamicObject outPer = dy.getDynamicObject("outperson");
                if (outPer != null) {
                    names.add(outPer.getString("name"));
                    // The phone comes from the imported row, not from the outperson record.
                    phones.add(dy.getString("phone"));
                }
            }
        }
        // 按编码查询各组织下的实际角色
        Map<String, DynamicObject> orgRoleMap = getRealOrgRoleMap(roleNumbers);
        // 按姓名和电话查询实际外部人员
        Map<String, DynamicObject> outPerMap = getRealOutPerMap(names, phones);
        for (Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                ImportBillData billData = map.get(dy.getPkValue());
                // bsed生效时间
                dy.set("bsed", new Date());
                // 数据来源
                if (dy.get("depemp") == null) {
                    dy.set("datasource", Boolean.FALSE);
                } else {
                    dy.set("datasource",  Boolean.TRUE);
                    dy.set("name", dy.get("depemp.person.name"));
                    dy.set("person", dy.get("depemp.person"));
                }
                // 角色所属组织与导入组织不一致时，替换为导入组织下同编码的角色
                if (orgRoleMap != null){
                    DynamicObject customorole = dy.getDynamicObject("customorole");
                    DynamicObject orgteam = dy.getDynamicObject("orgteam");
                    if (!HRObjectUtils.isEmpty(customorole) && !HRObjectUtils.isEmpty(orgteam) && (customorole.getLong("orgteam.id") != orgteam.getLong("id"))) {
                        // Looks up the role with the same number inside the imported team, keyed
                        // by team id and number; for example, team 200 and role "R1" give
                        // "200_R1". If that team has no such role, the original reference stays.
                        DynamicObject roleDy = orgRoleMap.get(orgteam.getLong("id") + "_" + customorole.getString("number"));
                        if (roleDy != null){
                            dy.set("customorole", roleDy);
                        }
                    }
                }
                // 按姓名和电话匹配外部人员
                if (outPerMap != null){
                    // The name read here is the row's current name, which the depemp step above
                    // may already have replaced with the employee's name.
                    String name = dy.getString("name");
                    String phone = dy.getString("phone");
                    DynamicObject outPerDy = outPerMap.get(name + "_" + phone);
                    if (outPerDy != null){
                        dy.set("outperson", outPerDy);
                    }
                }
                // Matching ignores case. Only "new" and "update" rows are collected, so rows with
                // any other operation type are left out of the result.
                if ("new".equalsIgnoreCase(billData.getOpType())){
                    List<DynamicObject> newdys = tempMap.computeIfAbsent("new", val -> new LinkedList<>());
                    newdys.add(dy);
                }else if ("update".equalsIgnoreCase(billData.getOpType())){
                    List<DynamicObject> updatedys = tempMap.computeIfAbsent("update", val -> new LinkedList<>());
                    updatedys.add(dy);
                }
                // 跳过操作类型的这里不处理；
            }
        }
        // Converts each group list to an array under the same key; beforeCallOperation later
        // receives these keys as group names.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = tempMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            // 获取可以操作的数据，塞入map, key为操作分组名称；
            if (next != null && next.getValue() != null && next.getValue().size() > 0){
                List<DynamicObject> values = next.getValue();
                newMap.put(next.getKey(), values.toArray(new DynamicObject[values.size()]));
            }
        }
        // Replaces the original grouping, so only the regrouped rows are handed on.
        args.setDynamicObjects(newMap);
    }

    // 按姓名和电话查询外部人员，key为 姓名_电话
    private Map<String, DynamicObject> getRealOutPerMap(Set<String> names, Set<String> phones) {
        // Returns null, not an empty map, when nothing was collected or nothing was found; the
        // caller skips matching on null.
        Map<String, DynamicObject> outPerMap = null;
        if (names.size() > 0) {
            // Names and phones are filtered separately, so a stored person can match through a
            // cross pairing of one row's name and another row's phone. Only the exact name_phone
            // key later picks the person for a row.
            QFilter filter = new QFilter("name", "in", names).and("phone", "in", phones);
            DynamicObject[] outPerDys = CommonRepository.queryDynamicObjects("haos_outperson", "name,phone", new QFilter[]{filter});
            if (outPerDys != null && outPerDys.length > 0) {
                outPerMap = new HashMap<>(outPerDys.length);
                for (DynamicObject outPer : outPerDys) {
                    String name = outPer.getString("name");
                    String phone = outPer.getString("phone");
                    outPerMap.put(name + "_" + phone, outPer);
                }
            }
        }
        return outPerMap;
    }

    // 按编码查询当前有效的自定义角色，key为 组织id_编码
    private Map<String, DynamicObject> getRealOrgRoleMap(Set<String> roleNumbers) {
        // Returns null when there are no role numbers or no matches; the caller then skips the
        // role swap.
        Map<String, DynamicObject> orgRoleMap = null;
        if (roleNumbers.size() > 0) {
            // Only currently valid history versions are queried. If two results share a team and a
            // number, the later one overwrites the earlier in the map.
            QFilter filter = new QFilter("number", "in", roleNumbers).and(QFilterHelper.createValidHisCurrentDataFilter());
            DynamicObject[] roleDys = CommonRepository.queryDynamicObjects("haos_customorole", "number,name,orgteam", new QFilter[]{filter});
            if (roleDys != null && roleDys.length > 0){
                orgRoleMap = new HashMap<>(roleDys.length);
                for (DynamicObject role : roleDys) {
                    Long orgId = role.getLong("orgteam.id");
                    orgRoleMap.put(orgId + "_" + role.getString("number"), role);
                }
            }
        }
        return orgRoleMap;
    }

    /**
     * Requires submitOPs to hold at least one entry. The operation of its first key becomes the
     * personnel add or modify operation, depending on the group built in
     * afterConvertDynamicObjects; other groups keep their operations.
     */
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()) {
            case "new":
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "import_addperson");// 新增人员操作
                break;
            case "update":
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "import_updperson");// 修改人员操作
                break;
            default:
                break;
        }
    }
}
