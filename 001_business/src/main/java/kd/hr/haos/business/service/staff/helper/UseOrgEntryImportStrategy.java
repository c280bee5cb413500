/*
 * Validates imported rows of the use-org entry before they are written. validate first counts each
 * use-org value across all rows, then checks each row in turn, stopping at the first failing step
 * among required fields, page membership, duplicates and integer fields, and collecting the
 * remaining date and control errors together. The result maps each failing row number to its
 * message; rows that pass are absent.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 使用组织分录（前缀 b）导入策略：导入行的使用组织须为页面使用组织分录中的组织，且同一使用组织只能导入一行
 */
public class UseOrgEntryImportStrategy extends AbStractStaffEntryImport {

    public UseOrgEntryImportStrategy(Map<String, List<ImportEntryData>> source, IFormView formView,
            BeforeImportEntryEventArgs event) {
        super(event, source, formView);
    }

    /**
     * 依次校验：必填、使用组织存在于页面、使用组织不重复、整数；通过后再校验历史年月（不允许修改历史月份且编制信息
     * 已启用或禁用过时）、统一控制模式和控编方式，这三项的错误信息合并
     */
    @Override
    protected Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList) {
        Map<Integer, String> indexVsMsgMap = new HashMap<>(entryEntityImportDataList.size());
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        // Read once from the form's data entity and applied to every row.
        boolean unityControlMode = dataEntity.getBoolean("staffproject.unitycontrolmode");
        String useOrgField = StaffCommonService.addPrefixAndPostfix(prefix, "useorg");
        // Counting happens before any row is checked, so all rows sharing a value fail, not only
        // the later ones: two rows with "ORG01" both get the duplicate message.
        Map<String, Integer> useOrgValueCount = new HashMap<>(16);
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            String value = useOrgValue(importEntryData.getData().getJSONObject(useOrgField));
            if (value != null) {
                useOrgValueCount.merge(value, 1, Integer::sum);
            }
        }
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            StringBuilder errorMsg = new StringBuilder();
            JSONObject data = importEntryData.getData();
            Integer rowNum = data.getInteger("rowNum");
            if (!requiredFieldValidate(importEntryData, errorMsg)) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            JSONObject useOrgJson = data.getJSONObject(useOrgField);
            String value = useOrgValue(useOrgJson);
            // isPageUseOrg returns false for a null value, so past this check the value is
            // non-null and present in useOrgValueCount.
            if (!isPageUseOrg(useOrgJson.getString("importprop"), value)) {
                indexVsMsgMap.put(rowNum, ResManager.loadKDString("使用组织不在编制信息的使用组织中，请修改;",
                        "UseOrgEntryImportStrategy_0", "hrmp-haos-business"));
                continue;
            }
            if (useOrgValueCount.get(value) > 1) {
                indexVsMsgMap.put(rowNum, String.format(ResManager.loadKDString("存在两行相同使用组织的数据[%s]，请修改;",
                        "UseOrgEntryImportStrategy_1", "hrmp-haos-business"), value));
                continue;
            }
            // A row with integer errors is reported without the date and control checks.
            intValidator(errorMsg, data);
            if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            boolean existEnableOrDisableDyn = StaffRepository.getInstance()
                    .isExistEnableOrDisableDynById(dataEntity.getLong("id"));
            // Past year and month are checked only when the org's parameter forbids modifying past
            // months and the staff record has been enabled or disabled.
            if (!SystemParamHelper.getStaffPastMonthModifyParameter(dataEntity.getLong("org.id"))
                    && existEnableOrDisableDyn) {
                validatePastYearAndMonth(dataEntity, errorMsg, data);
            }
            // These two checks and the past-month check append to one message, so a row can report
            // all three.
            unityControlModeValidate(unityControlMode, errorMsg, data);
            notStringControlValidate(errorMsg, data);
            if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
            }
        }
        return indexVsMsgMap;
    }

    private static String useOrgValue(JSONObject useOrgJson) {
        // importprop names the key holding the value: {"importprop":"number","number":"ORG01"}
        // yields "ORG01"; a missing object yields null.
        return useOrgJson == null ? null : useOrgJson.getString(useOrgJson.getString("importprop"));
    }

    /**
     * 按导入属性（编码或名称）判断是否为页面使用组织分录中的组织
     */
    private boolean isPageUseOrg(String importProp, String value) {
        for (DynamicObject useOrgEntry : formView.getModel().getEntryEntity("bentryentity")) {
            // Compares with the same property of buseorg on each page entry row, so a number never
            // matches a name.
            if (value != null && Objects.equals(value, useOrgEntry.getString("buseorg." + importProp))) {
                return true;
            }
        }
        return false;
    }
}
