/*
 * Shared logic for importing rows into staff-information entry grids. The source map is keyed by
 * entry name, and each pass calls initFieldName with that key before touching rows, so the
 * protected validators read prefix and entryKeyField for the entry being processed.
 * validAndTreatExcelDisplay asks the subclass's validate for per-row messages, reports them on the
 * event and removes those rows from the source lists, so a later assembleImportPropValue only sees
 * rows that passed. init caches the page's use-org numbers in useOrgNumberList and must run before
 * anything reads them.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制信息分录导入的公共处理。导入数据按分录标识分组（标识首字母为字段前缀），导入字段名为
 * 前缀 + 字段 + "_import"；基础资料列的值为 {"importprop": 导入属性, 导入属性: 值}。
 */
public abstract class AbStractStaffEntryImport implements IStaffEntryImportStrategy, OrgStaffConstants {
    private static final String ELASTIC_CONTROL = "3";

    protected BeforeImportEntryEventArgs event;
    /** 分录标识与该分录的导入行 */
    protected Map<String, List<ImportEntryData>> source;
    protected IFormView formView;
    /** 当前处理分录的字段前缀 */
    protected String prefix;
    /** 当前处理分录主字段的导入字段，例如 djob_import */
    protected String entryKeyField;
    /** 页面使用组织分录中的组织编码 */
    protected List<String> useOrgNumberList = new ArrayList<>();

    protected AbStractStaffEntryImport() {
    }

    protected AbStractStaffEntryImport(BeforeImportEntryEventArgs event, Map<String, List<ImportEntryData>> source,
            IFormView formView) {
        this.event = event;
        this.source = source;
        this.formView = formView;
    }

    @Override
    public void init() {
        // Cleared first, so calling init again rebuilds the list instead of appending duplicates.
        useOrgNumberList.clear();
        for (DynamicObject useOrgEntry : formView.getModel().getEntryEntity("bentryentity")) {
            useOrgNumberList.add(useOrgEntry.getString("buseorg.number"));
        }
    }

    /**
     * 逐个分录校验；有错误的行从导入数据中移除，错误信息按 Excel 行号记入事件
     */
    @Override
    public void validAndTreatExcelDisplay() {
        for (Map.Entry<String, List<ImportEntryData>> entry : source.entrySet()) {
            initFieldName(entry.getKey());
            // validate runs over the full list before any row is removed, so checks across rows in
            // a subclass see every imported row.
            Map<Integer, String> indexVsMsgMap = validate(entry.getValue());
            Iterator<ImportEntryData> iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                // Rows are matched to messages by their rowNum value, so validate must key its map
                // by the same rowNum.
                Integer rowNum = iterator.next().getData().getInteger("rowNum");
                String message = indexVsMsgMap.get(rowNum);
                if (message != null) {
                    event.addRowError(entry.getKey(), rowNum, message);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 使用组织列按导入属性（编码或名称）对应到页面使用组织分录中的组织，写入其 id
     */
    @Override
    public void assembleImportPropValue() {
        for (Map.Entry<String, List<ImportEntryData>> entry : source.entrySet()) {
            initFieldName(entry.getKey());
            for (ImportEntryData importEntryData : entry.getValue()) {
                JSONObject useOrgJson = importEntryData.getData()
                        .getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"));
                if (useOrgJson == null) {
                    continue;
                }
                String importProp = useOrgJson.getString("importprop");
                // importprop names which property was typed; for example importprop number with
                // number X01 looks for buseorg.number equal to X01.
                String value = useOrgJson.getString(importProp);
                for (DynamicObject useOrgEntry : formView.getModel().getEntryEntity("bentryentity")) {
                    // Only organizations already in the page's use-org entry can match; the first
                    // match writes its id into the same JSON object, and no match leaves the
                    // object unchanged.
                    if (value != null && value.equals(useOrgEntry.getString("buseorg." + importProp))) {
                        useOrgJson.put("id", useOrgEntry.getLong("buseorg.id"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 按分录标识确定当前处理的字段前缀和主字段的导入字段
     */
    protected void initFieldName(String entryKey) {
        // An entry key whose first letter is not a known prefix makes StaffEntryHelperEnum throw
        // IllegalArgumentException, and an empty key throws from substring.
        this.prefix = entryKey.substring(0, 1);
        this.entryKeyField = StaffCommonService.addPrefixAndPostfix(prefix, StaffEntryHelperEnum.getKeyFieldByPrefix(prefix));
    }

    /**
     * 校验当前分录的导入行
     *
     * @return Excel 行号与错误信息，没有错误的行不在其中
     */
    protected abstract Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList);

    /**
     * 使用组织为必填字段；为空时添加错误信息。errorMsg 为空时返回 true
     */
    protected Boolean requiredFieldValidate(ImportEntryData importEntryData, StringBuilder errorMsg) {
        // Only the presence of the JSON object is checked, not whether it was matched to an
        // organization.
        if (importEntryData.getData().getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")) == null) {
            errorMsg.append(ResManager.loadKDString("使用组织未填写，请修改;", "AbStractStaffEntryImport_0",
                    "hrmp-haos-business"));
        }
        return HRStringUtils.isEmpty(errorMsg.toString());
    }

    /**
     * 编制数、弹性额度须为大于或等于0的整数
     */
    protected void intValidator(StringBuilder errorMsg, JSONObject data) {
        List<String> fields = new ArrayList<>();
        for (String cycleField : COMMON_CYCLE_FIELD) {
            fields.add(StaffCommonService.addPrefixAndPostfix(prefix, cycleField));
        }
        fields.add(StaffCommonService.addPrefixAndPostfix(prefix, "elasticcount"));
        // Only the use-org entry also checks its year total including subordinates.
        if ("b".equals(prefix)) {
            fields.add("byearstaffnumwithsub_impo");
        }
        for (String field : fields) {
            Object value = data.get(field);
            // Empty cells are skipped; each bad field adds its own message, so one row can collect
            // several.
            if (value != null && !isNonNegativeInt(value)) {
                errorMsg.append(String.format(ResManager.loadKDString("%s须为大于或等于0的整数;", "AbStractStaffEntryImport_1",
                        "hrmp-haos-business"), fieldLocale(field)));
            }
        }
    }

    /**
     * 历史年度、历史月份的编制数不允许导入：年度编制表早于当前年份时不能填年度编制数；
     * 月度编制表早于当前年份时不能填任何月份，为当前年份时不能填当前月以前的月份
     */
    protected void validatePastYearAndMonth(DynamicObject dataEntity, StringBuilder errorMsg, JSONObject data) {
        Date now = new Date();
        int curYear = HRDateTimeUtils.getYear(now);
        int year = HRDateTimeUtils.getYear(dataEntity.getDate("year"));
        long staffCycleId = dataEntity.getLong("staffcycle.id");
        // A yearly table of the current or a future year, a monthly table of a future year, and
        // any other cycle id all pass without checks.
        if (STAFF_CYCLE_YEAR == staffCycleId && year < curYear
                && data.get(StaffCommonService.addPrefixAndPostfix(prefix, "yearstaff")) != null) {
            errorMsg.append(ResManager.loadKDString("历史年度的编制数不允许修改;", "AbStractStaffEntryImport_2",
                    "hrmp-haos-business"));
        } else if (STAFF_CYCLE_MONTH == staffCycleId && year <= curYear) {
            // A past year uses 13, so months 1 to 12 are all checked; the current year checks the
            // months below HRDateTimeUtils.getMonth(now).
            int firstOpenMonth = year < curYear ? 13 : HRDateTimeUtils.getMonth(now);
            for (int month = 1; month < firstOpenMonth; month++) {
                if (data.get(StaffCommonService.addPrefixAndPostfix(prefix, "monthstaff" + month)) != null) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s月为历史月份，编制数不允许修改;",
                            "AbStractStaffEntryImport_3", "hrmp-haos-business"), month));
                }
            }
        }
    }

    /**
     * 控制规则为统一控制模式时，控编方式、弹性方式、弹性额度须与编制信息表头一致
     */
    protected void unityControlModeValidate(boolean unityControlMode, StringBuilder errorMsg, JSONObject data) {
        if (!unityControlMode) {
            return;
        }
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        String[][] fieldPairs = {{"controlstrategy", "staffcontrolstrategy"}, {"elasticcontrol", "staffelasticcontrol"},
                {"elasticcount", "staffelasticcount"}};
        for (String[] fieldPair : fieldPairs) {
            Object value = data.get(StaffCommonService.addPrefixAndPostfix(prefix, fieldPair[0]));
            // Compared as strings, so 5 and "5" count as equal, but a null header value makes any
            // filled value a mismatch.
            if (value != null && !sameValue(value, dataEntity.get(fieldPair[1]))) {
                errorMsg.append(ResManager.loadKDString("控制规则为统一控制模式，控编方式、弹性方式、弹性额度不允许修改;",
                        "AbStractStaffEntryImport_4", "hrmp-haos-business"));
                // Returns after the first mismatch, so the message is added at most once per row.
                return;
            }
        }
    }

    /**
     * 弹性方式、弹性额度只属于弹性控编：控编方式（未导入时取表头的控编方式）不是弹性控编时不允许填写
     */
    protected void notStringControlValidate(StringBuilder errorMsg, JSONObject data) {
        Object controlStrategy = data.get(StaffCommonService.addPrefixAndPostfix(prefix, "controlstrategy"));
        // An empty imported control strategy falls back to the header's staffcontrolstrategy.
        if (controlStrategy == null) {
            controlStrategy = formView.getModel().getDataEntity().get("staffcontrolstrategy");
        }
        boolean elasticFilled = data.get(StaffCommonService.addPrefixAndPostfix(prefix, "elasticcontrol")) != null
                || data.get(StaffCommonService.addPrefixAndPostfix(prefix, "elasticcount")) != null;
        // sameValue compares string forms and is false when the strategy is null, so with no
        // strategy in the row or the header, any filled elastic field is an error.
        if (elasticFilled && !sameValue(ELASTIC_CONTROL, controlStrategy)) {
            errorMsg.append(ResManager.loadKDString("控编方式不是弹性控编时，弹性方式、弹性额度不允许填写;",
                    "AbStractStaffEntryImport_5", "hrmp-haos-business"));
        }
    }

    private static boolean sameValue(Object value, Object other) {
        return other != null && Objects.equals(value.toString(), other.toString());
    }

    private static boolean isNonNegativeInt(Object value) {
        try {
            BigDecimal number = new BigDecimal(value.toString().trim());
            // Accepts values such as 5, 5.0 or " 7 " after trimming, and rejects -1, 2.5 and
            // non-numeric text; stripTrailingZeros lets 5.0 pass with scale 0.
            return number.signum() >= 0 && number.stripTrailingZeros().scale() <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 导入字段的显示名称
     */
    private String fieldLocale(String importField) {
        // Strips the one-letter prefix and everything from the last underscore, so
        // dmonthstaff3_import gives monthstaff3 and then the label for month 3.
        String field = importField.substring(1, importField.lastIndexOf('_'));
        if (field.startsWith("monthstaff")) {
            return String.format(ResManager.loadKDString("%s月编制数", "AbStractStaffEntryImport_6", "hrmp-haos-business"),
                    field.substring("monthstaff".length()));
        }
        if (field.startsWith("quarterstaff")) {
            return String.format(ResManager.loadKDString("第%s季度编制数", "AbStractStaffEntryImport_7", "hrmp-haos-business"),
                    field.substring("quarterstaff".length()));
        }
        if (field.startsWith("halfyearstaff")) {
            return String.format(ResManager.loadKDString("第%s半年编制数", "AbStractStaffEntryImport_8", "hrmp-haos-business"),
                    field.substring("halfyearstaff".length()));
        }
        switch (field) {
            case "yearstaff":
                return ResManager.loadKDString("年度编制数", "AbStractStaffEntryImport_9", "hrmp-haos-business");
            case "elasticcount":
                return ResManager.loadKDString("弹性额度", "AbStractStaffEntryImport_10", "hrmp-haos-business");
            // Any other name, including yearstaffnumwithsub, gets the label for the year total
            // including subordinates.
            default:
                return ResManager.loadKDString("年度总编制数（含下级）", "AbStractStaffEntryImport_11", "hrmp-haos-business");
        }
    }
}
