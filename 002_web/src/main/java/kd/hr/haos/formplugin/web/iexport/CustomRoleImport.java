/*
 * Adjusts custom-role import through the same hook stages as the personnel import. Org team
 * numbers in parsed bills get the upper-cased "numberprefix" prepended, and the customer admin org
 * team lookup returns nothing outside an import. Converted rows are stamped with an effective date
 * and regrouped by operation type into "new" and "update". beforeCallOperation maps those groups
 * to "save" and "his_rolemodify", so the group keys set during conversion are the names it
 * switches on.
 */
package kd.hr.haos.formplugin.web.iexport;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.formplugin.web.iexport.util.CustomeImportUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;

public class CustomRoleImport extends CustomImportBase {
    private static final Log LOGGER = LogFactory.getLog(CustomRoleImport.class);

    /**
     * 非导入调用时不查询客户管理组织。
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // The base lookup runs first; its result is then cleared for this one entity when the call
        // is not an import.
        super.afterQueryRefBd(args);
        if ("haos_cusadminorgteam".equals(args.getBaseDataName()) && !args.isImportInvoke()) {
            args.setDatas(null);
        }
    }

    /**
     * Any missing input or an empty prefix is logged and leaves the bill unchanged. Otherwise
     * prefix "abc" turns org team number "T01" into "ABC_T01".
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
        Map<String, Object> params = SerializationUtils.fromJsonString(exParams, Map.class);
        String numberPrefix = (String) params.get("numberprefix");
        if (HRStringUtils.isEmpty(numberPrefix)) {
            LOGGER.error("afterParseBillData numberPrefix is empty");
            return;
        }

        // Only the main entity's org team is rewritten; a bill without one, or without a number,
        // is left alone.
        JSONObject jsonObject = importBillData.getData().getJSONObject(importBillData.getMainEntityId());
        if (jsonObject == null){
            return;
        }
        JSONObject orgTeam = jsonObject.getJSONObject("orgteam");
        if (orgTeam != null){
            String number = orgTeam.getString("number");
            if (HRStringUtils.isNotEmpty(number)){
                orgTeam.put("number",numberPrefix.toUpperCase(Locale.ROOT) + "_" + number);
            }
        }
    }

    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // Keyed by primary key, so each converted row can find its source bill's operation type.
        Map<Object, ImportBillData> map = CustomeImportUtil.initIdAndbillDataMap(args.getImportBillDatas());
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> tempMap = new HashMap<>();
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        for (Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                ImportBillData billData = map.get(dy.getPkValue());
                // bsed生效时间
                dy.set("bsed", new Date());
                // Matching ignores case, so "NEW" and "new" land in the same group.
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
        // Groups become arrays under the same keys, which later arrive in beforeCallOperation as
        // group names.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = tempMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            // 获取可以操作的数据，塞入map, key为操作分组名称；
            if (next != null && next.getValue() != null && next.getValue().size() > 0){
                List<DynamicObject> values = next.getValue();
                newMap.put(next.getKey(), values.toArray(new DynamicObject[values.size()]));
            }
        }
        // The regrouped map replaces the original grouping.
        args.setDynamicObjects(newMap);
    }

    /**
     * Requires submitOPs to hold at least one entry. The first key's operation becomes "save" for
     * new rows or the role modify operation for updates; other groups are left untouched.
     */
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()) {
            case "new":
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "save");
                break;
            case "update":
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "his_rolemodify");// 修改操作
                break;
            default:
                break;
        }
    }
}
