/*
 * Validates and converts Excel rows imported into the multi-dimension sub-entries of a staff
 * form's use-organization rows, with the prefix field selecting the dimension. init must run
 * first. From the form's use-org rows and helper lookups it caches the value-to-data maps, the
 * group keys that join a use org with a key field, the allowed and enabled values for each import
 * property, the permitted values and the use-org id to boId map. validate reads these caches and
 * returns a map from Excel row number to error message. assembleImportPropValue then replaces each
 * row's key field JSON with the cached data map, found by number or by another property.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多条目导入策略
 */
public class MultiEntryImportStrategy extends AbStractStaffEntryImport {

    public MultiEntryImportStrategy() {

    }

    /**
     * Passes event, source and formView to the base class in that order, which differs from this
     * constructor's parameter order.
     */
    public MultiEntryImportStrategy(Map<String, List<ImportEntryData>> source, IFormView formView, BeforeImportEntryEventArgs event) {
        super(event, source, formView);
    }

    // 下标0按编码取值，下标1按其他导入属性取值
    Map<String, Map<String, Object>>[] keyVsPropValueMapArray = new Map[2];

    /**
     * Maps each use-org id on the form to its boId. init fills it and entryNumberTransId reads it
     * to build keys for prefix c.
     */
    Map<Long, Long> adminOrgIdVsBoIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * <pre><code>
     * Map<String,															--- 条目对应的前缀
     *  Map<String,															--- 导入属性（number、name等）
     *   Map<String,														--- 值类型（allInfo、enableInfo）
     *    List<String>														--- value列表值
     * >
     * >
     * </pre></code>
     */
    Map<String, Map<String, Map<String, List<String>>>> prefixVsImportTypeVsValueList = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps an import property to the values the user may import. validate checks it only for
     * prefix d.
     */
    Map<String, List<String>> hasPermJobValueListMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Holds one key per existing sub-entry row: the use-org number followed by the key field
     * number with every POS_ removed. For example, use org A01 with key field POS_W2 gives A01W2.
     * validate matches prefix c rows against these keys.
     */
    List<String> groupNumberList = Lists.newArrayListWithExpectedSize(16);

    @Override
    public void init() {
        super.init();
        // Every cache below is built once from these use-org rows, so rows added to the form after
        // init are not reflected in them.
        DynamicObjectCollection useOrgEntryEntityCol = formView.getModel().getEntryEntity("bentryentity");
        List<Long> useOrgBoIdList = useOrgEntryEntityCol.stream().map(entryEntity ->
                entryEntity.getLong("buseorg.boid")).collect(Collectors.toList());
        StaffEntryImportHelper staffEntryImportHelper = new StaffEntryImportHelper();

        // 初始化职务维度Boid对应的字段、以及字段对应的值
        List<Long> orgIdList = Collections.singletonList(formView.getModel().getDataEntity().getLong("org.id"));
        // Replaces the two-slot array set on the field. entryNumberTransId reads slot 0 for number
        // imports and slot 1 for any other import property.
        keyVsPropValueMapArray = staffEntryImportHelper.buildMultiVsPropValueMap(orgIdList, useOrgBoIdList);

        /*
         * 使用组织编码与分析组字段编码拼接后放入列表
         */
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
        for (DynamicObject useOrgEntryEntity : useOrgEntryEntityCol) {
            String useOrgNumber = useOrgEntryEntity.getString("buseorg.number");
            for (String multiPrefix : multiPrefixList) {
                DynamicObjectCollection multiEntryCol =
                        useOrgEntryEntity.getDynamicObjectCollection(multiPrefix + "entryentity");
                for (DynamicObject multiEntry : multiEntryCol) {
                    String keyFieldNumber = multiEntry.getString(multiPrefix
                            + StaffEntryHelperEnum.getKeyFieldByPrefix(multiPrefix) + ".number");
                    groupNumberList.add(useOrgNumber + keyFieldNumber.replaceAll("POS_",""));
                }
            }
        }
        /*
         * 获取多维度分析组所有的字段编码和名称，用来校验数据是否存在
         */
        prefixVsImportTypeVsValueList = staffEntryImportHelper.getMultiNumberAndNameList(useOrgBoIdList);

        long orgId = formView.getModel().getDataEntity().getLong("org.id");
        hasPermJobValueListMap = staffEntryImportHelper.getHasPermJobInfo(Collections.singletonList(orgId));

        // If two rows share a use-org id, the later row's boId overwrites the earlier one.
        for (DynamicObject useOrgEntryEntity : useOrgEntryEntityCol) {
            long useOrgId = useOrgEntryEntity.getLong("buseorg.id");
            long useOrgBoId = useOrgEntryEntity.getLong("buseorg.boid");
            adminOrgIdVsBoIdMap.put(useOrgId, useOrgBoId);
        }
    }

    /**
     * 验证并在excel显示内容的处理
     */
    @Override
    public void validAndTreatExcelDisplay() {
        // 数据合法性验证
        super.validAndTreatExcelDisplay();
    }

    @Override
    protected Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList) {
        // 行号与错误信息
        Map<Integer, String> indexVsMsgMap = Maps.newHashMapWithExpectedSize(entryEntityImportDataList.size());
        // 当前单据
        DynamicObject dataEntity = this.formView.getModel().getDataEntity();
        // 是否统一控制模式
        boolean unityControlMode = dataEntity.getBoolean("staffproject.unitycontrolmode");

        // The first row that has a use-org object and the first row that has a key field object
        // each supply an import property, such as number or name. That property is then used to
        // read every row.
        List<ImportEntryData> useOrgNotNullDataList = entryEntityImportDataList.stream()
                .filter(data -> Objects.nonNull(data.getData()
                        .getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"))))
                .collect(Collectors.toList());

        List<ImportEntryData> keyFieldNotNullDataList = entryEntityImportDataList.stream()
                .filter(data -> Objects.nonNull(data.getData().getJSONObject(entryKeyField))).collect(Collectors.toList());

        String useOrgImportProp = "";
        String keyFieldImportProp = "";
        Map<String, List<String>> useOrgVsKeyFieldListMap = Maps.newHashMapWithExpectedSize(16);

        // If either list is empty, both import properties stay empty strings and the use-org to
        // key field map stays empty.
        if (!CollectionUtils.isEmpty(useOrgNotNullDataList) && !CollectionUtils.isEmpty(keyFieldNotNullDataList)) {
            useOrgImportProp = useOrgNotNullDataList.get(0).getData()
                    .getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("importprop");
            keyFieldImportProp = keyFieldNotNullDataList.get(0).getData()
                    .getJSONObject(entryKeyField).getString("importprop");
            String finalUseOrgImportProp = useOrgImportProp;
            String finalKeyFieldImportProp = keyFieldImportProp;
            // Groups key field values by use-org value across all rows and keeps repeats so
            // isRepeat can count them. For example, rows (A01,J1), (A01,J1) and (A02,J1) give
            // A01→[J1,J1] and A02→[J1].
            useOrgVsKeyFieldListMap = entryEntityImportDataList.stream()
                    .filter(importEntryData -> Objects.nonNull(
                            importEntryData.getData()
                                    .getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"))))
                    .filter(importEntryData -> Objects.nonNull(
                            importEntryData.getData().getJSONObject(entryKeyField)))
                    .collect(Collectors.groupingBy(importEntryData -> importEntryData.getData()
                                    .getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"))
                                    .getString(finalUseOrgImportProp),
                            Collectors.mapping(importData -> importData.getData().getJSONObject(entryKeyField)
                                    .getString(finalKeyFieldImportProp), Collectors.toList())));
        }

        // Each row adds at most one entry, keyed by its Excel row number. Most checks append a
        // single message and skip to the next row, so a later rule is reported only after the
        // earlier ones pass.
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            StringBuilder errorMsg = new StringBuilder();
            JSONObject data = importEntryData.getData();

            // 本行数据从excel的第几行导入
            Integer rowNum = data.getInteger("rowNum");

            // 必填字段验证, 如果为空，不必往下走，因为后面的校验依赖这部分
            if (!requiredFieldValidate(importEntryData, errorMsg)) {
                // The later checks read the use-org and key field objects, so a row that lacks
                // them stops here.
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }

            /*
             *  使用组织
             *  1、导入编码、名称时，使用组织是否与实际存在的数据相同，不相同则错误提醒【必导】
             *  2、导入编码、名称时，字段对应的条目，是否与实际存在的数据相同，不相同则错误提醒【必导】
             *  3、导入编码、名称时，字段是否启用，如果没有启用不可导入。
             *  4、同一使用组织下是否存在重复数据
             */
            String useOrgNumber = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("number");
            // 来源userorgNumber集合
            if (!useOrgNumberList.contains(useOrgNumber)) {
                // The use org is matched by its number property, whatever import property the row
                // used.
                errorMsg.append(ResManager.loadKDString("使用组织编码填写不正确，请修改;", "MultiEntryImportStrategy_00", "hrmp-haos-business", new Object[0]));
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }

            // Both lookups use the import property taken from the first key-field row, not the
            // current row's own property.
            Map<String, Map<String, List<String>>> importTypeVsValueListMap = prefixVsImportTypeVsValueList.get(prefix);
            // 获取value列表（对应导入类型的值），用来校验、赋值
            Map<String, List<String>> valueListMap = importTypeVsValueListMap.get(keyFieldImportProp);
            List<String> allValueList = valueListMap.get("allInfo");

            String importPropValue = data.getJSONObject(entryKeyField).getString(keyFieldImportProp);
            String keyFieldLocale = StaffEntryHelperEnum.getKeyFieldLocaleByPrefix(prefix);

            // allInfo holds every value of the property, enabled or not. A value outside it goes
            // to the final else branch.
            if (allValueList.contains(importPropValue)) {
                // 判断数据是否有权限
                List<String> hasPermValueList = hasPermJobValueListMap.get(keyFieldImportProp);
                // The permission check applies only to prefix d.
                if (HRStringUtils.equals("d", prefix) && !hasPermValueList.contains(importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("数据不在用户权限范围内，不允许导入;", "MultiEntryImportStrategy_01",
                            "hrmp-haos-business", new Object[0])));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }

                // 如果为工时，需要校验工时与使用维度是否配置匹配
                String groupKey = useOrgNumber + importPropValue;
                // A prefix c value must already exist as a sub-entry under this use org. The key
                // is the use-org number followed by the imported value, so A01 and W2 give A01W2.
                if (HRStringUtils.equals("c", prefix) && !groupNumberList.contains(groupKey)) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s编码填写不正确，请修改;", "MultiEntryImportStrategy_03",
                            "hrmp-haos-business", new Object[0]), keyFieldLocale));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }

                List<String> enableValueList = valueListMap.get("enableInfo");
                // The enabled check is skipped for prefix c, which is matched against existing
                // sub-entries instead.
                if (!HRStringUtils.equals("c", prefix) && !enableValueList.contains(importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s已禁用，不允许导入;", "MultiEntryImportStrategy_02",
                            "hrmp-haos-business", new Object[0]), keyFieldLocale));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
                // Both rows of a repeated pair are flagged, because each row sees the same list
                // with the value twice.
                List<String> keyFieldList = useOrgVsKeyFieldListMap.get(useOrgNumber);
                if (keyFieldList.contains(importPropValue)
                        && isRepeat(keyFieldList, importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("同一使用组织下存在两行相同的数据[%s]，请修改;",
                            "MultiEntryImportStrategy_04", "hrmp-haos-business", new Object[0]), importPropValue));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }

                // 整数校验
                intValidator(errorMsg, data);
                // 如果存在错误则跳过下面时间校验和统一控制字段校验。
                if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                    // An integer error ends the row here, so the past-month, unity-control and
                    // control-field checks run only on rows whose integers are valid.
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
                // 查询是否存在启用或禁用的数据
                boolean existEnableOrDisableDyn = StaffRepository.getInstance().isExistEnableOrDisableDynById(dataEntity.getLong("id"));
                // 是否允许修改历史月份
                long orgId1 = dataEntity.getLong("org.id");
                // The past year and month are checked only when the org parameter forbids editing
                // past months and the bill already has enabled or disabled data.
                Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId1);
                if (!enableModify && existEnableOrDisableDyn) {
                    // 已有数据时校验历史年月
                    validatePastYearAndMonth(dataEntity, errorMsg, data);
                }

                // 统一控制模式校验
                unityControlModeValidate(unityControlMode, errorMsg, data);

                // 不允许修改控制类型的字段
                notStringControlValidate(errorMsg, data);

                // The last three checks append to the same message, so one row can report several
                // of them together.
                if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
            } else {
                // This branch is reached when the value is not in allInfo for the import property.
                errorMsg.append(String.format(ResManager.loadKDString("%s编码填写不正确，请修改;", "MultiEntryImportStrategy_03",
                        "hrmp-haos-business", new Object[0]), keyFieldLocale));
                indexVsMsgMap.put(rowNum, errorMsg.toString());
            }
        }
        return indexVsMsgMap;
    }

    /**
     * 判断list中该数据是否出现不止一次
     */
    private boolean isRepeat(List<String> keyFieldList, String importPropValue) {
        // 出现次数
        int count = 0;
        // Stops at the second match. For example, [J1,J2,J1] with J1 counts 1, reaches 2 at the
        // third item and returns true, while a single J1 returns false.
        for (String keyField : keyFieldList) {
            if (HRStringUtils.equals(keyField, importPropValue)) {
                count++;
                if (count > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * 数据赋值，
     */
    @Override
    public void assembleImportPropValue() {
        // The base assembly runs first, and then each source key's rows are converted.
        super.assembleImportPropValue();
        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            // initFieldName runs with each source key before that key's rows are converted,
            // because entryNumberTransId reads prefix and entryKeyField.
            super.initFieldName(entry.getKey());
            List<ImportEntryData> entryEntityImportDataList = entry.getValue();
            entryNumberTransId(entryEntityImportDataList);
        }
    }

    /**
     * 根据编码或名称取对应数据，并回写到导入数据中
     */
    private void entryNumberTransId(List<ImportEntryData> entryEntityImportDataList) {
        // A null list for a key is skipped.
        if (entryEntityImportDataList == null)
            return;
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            JSONObject data = importEntryData.getData();
            String entryUseOrg =
                    StaffCommonService.addPrefixAndPostfix(this.prefix, "useorg");
            JSONObject useOrgJsonObjectForMul = data.getJSONObject(entryUseOrg);
            // Rows without a use-org object or a key field object are left unchanged.
            if (Objects.isNull(useOrgJsonObjectForMul))
                continue;
            Long orgId = useOrgJsonObjectForMul.getLong("id");
            // The boId comes from the map filled in init. An id that is not in the map gives null,
            // and string concatenation writes that null as the text null.
            Long adminOrgBoId = adminOrgIdVsBoIdMap.get(orgId);

            JSONObject keyFieldJsonObject = data.getJSONObject(entryKeyField);
            if (Objects.isNull(keyFieldJsonObject))
                continue;
            String importProp = keyFieldJsonObject.getString("importprop");
            String importPropValue = keyFieldJsonObject.getString(importProp);

            String orgBoIdPrefixKeyField;
            // For prefix c the key includes the use-org boId, so the same value under different
            // use orgs gets different keys. Other prefixes use only the prefix and the value. For
            // example, boId 100, prefix c and value W2 give 100cW2, while prefix d with value J1
            // gives dJ1.
            if (HRStringUtils.equals(this.prefix, "c")) {
                orgBoIdPrefixKeyField = adminOrgBoId + this.prefix + importPropValue;
            } else {
                orgBoIdPrefixKeyField = this.prefix + importPropValue;
            }

            Map<String, Map<String, Object>> keyVsPropValueMap;
            // number imports read slot 0, and every other import property reads slot 1.
            if (HRStringUtils.equals(importProp, "number")) {
                keyVsPropValueMap = keyVsPropValueMapArray[0];
            } else {
                keyVsPropValueMap = keyVsPropValueMapArray[1];
            }
            Map<String, Object> keyImportPropMap = keyVsPropValueMap.get(orgBoIdPrefixKeyField);

            // Overwrites the row's key field JSON with the found map. If no key matches, the
            // lookup returns null and null is stored.
            data.put(entryKeyField, keyImportPropMap);
        }
    }

    /**
     * useOrg为必填字段，非b前缀时key也为必填字段，若为空，则返回false, 并添加对应的错误消息
     */
    @Override
    protected Boolean requiredFieldValidate(ImportEntryData importEntryData, StringBuilder errorMsg) {
        // Collects the names of missing fields, each followed by the separator 、. The last
        // character is then cut off so the message has no trailing separator; for example, X、Y、
        // becomes X、Y.
        StringBuilder emptyField = new StringBuilder();
        JSONObject data = importEntryData.getData();
        if (Objects.isNull(data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")))) {
            emptyField.append(ResManager.loadKDString("使用组织、", "MultiEntryImportStrategy_05",
                    "hrmp-haos-business", new Object[0]));
        }
        // Prefix b rows need only the use org.
        if (!HRStringUtils.equals("b", prefix)) {
            if (Objects.isNull(data.getJSONObject(entryKeyField))) {
                emptyField.append(StaffEntryHelperEnum.getKeyFieldLocaleByPrefix(prefix));
                emptyField.append("、");
            }
        }
        if (HRStringUtils.isNotEmpty(emptyField.toString())) {
            errorMsg.append(String.format(ResManager.loadKDString("%s未填写，请修改", "MultiEntryImportStrategy_06",
                    "hrmp-haos-business", new Object[0]), emptyField.toString().substring(0, emptyField.toString().length() - 1)));
        }
        // Returns true only when errorMsg is empty, which also counts any text it held before this
        // call.
        return HRStringUtils.isEmpty(errorMsg.toString());
    }

}
