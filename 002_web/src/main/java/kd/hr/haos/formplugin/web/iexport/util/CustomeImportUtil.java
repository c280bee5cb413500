/*
 * Reads the JSON extension parameters of an import and indexes import rows by the primary key of
 * their converted data. Each getter parses the text again through convertExtParamsMap, so reading
 * two values costs two parses.
 */
package kd.hr.haos.formplugin.web.iexport.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;

/**
 * 组织职能导入的公共方法。
 * <p>
 * 导入扩展参数为 JSON 文本，由 CustomImportBase 在导入启动页写入：structproject 为架构方案 id，
 * numberprefix 为方案组织分类的编码前缀（小写），如 {"structproject":101,"numberprefix":"ab"}。
 */
public class CustomeImportUtil {

    private static final String STRUCT_PROJECT = "structproject";

    private static final String NUMBER_PREFIX = "numberprefix";

    private CustomeImportUtil() {
    }

    /**
     * 扩展参数转为可修改的 map；参数为空时返回空 map
     */
    public static Map<String, Object> convertExtParamsMap(String extParams) {
        Map<String, Object> extParamsMap = new HashMap<>(4);
        if (HRStringUtils.isNotEmpty(extParams)) {
            // Keys are copied with String.valueOf into a fresh map the caller may change. A null
            // parse result leaves the map empty.
            Map<?, ?> params = SerializationUtils.fromJsonString(extParams, Map.class);
            if (params != null) {
                params.forEach((key, value) -> extParamsMap.put(String.valueOf(key), value));
            }
        }
        return extParamsMap;
    }

    /**
     * 扩展参数中的编码前缀，没有时返回 null
     */
    public static String getNumberPrefixFromExParams(String extParams) {
        Object numberPrefix = convertExtParamsMap(extParams).get(NUMBER_PREFIX);
        return numberPrefix == null ? null : numberPrefix.toString();
    }

    /**
     * 扩展参数中的架构方案 id，没有时返回 null
     */
    public static Long getStructProjectFromExParams(String extParams) {
        Object structProject = convertExtParamsMap(extParams).get(STRUCT_PROJECT);
        // The value is read through its text, so 101 parsed as either an Integer or a Long becomes
        // 101L.
        return structProject == null ? null : Long.valueOf(structProject.toString());
    }

    /**
     * 导入行按其转换所得数据的主键建立映射（主键 -> 导入行），供按数据取回导入行（如其操作类型）
     */
    public static Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> importBillDatas) {
        Map<Object, ImportBillData> idAndBillDataMap = new HashMap<>(16);
        if (importBillDatas != null) {
            for (ImportBillData importBillData : importBillDatas) {
                // Rows without a primary key are skipped. When two rows share a key, the later row
                // replaces the earlier one.
                if (importBillData.getPkId() != null) {
                    idAndBillDataMap.put(importBillData.getPkId(), importBillData);
                }
            }
        }
        return idAndBillDataMap;
    }
}
