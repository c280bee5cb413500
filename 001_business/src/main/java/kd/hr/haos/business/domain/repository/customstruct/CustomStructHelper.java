/*
 * Static helpers that read custom-structure page parameters and convert org numbers. The classify
 * id falls back from the page parameter to the first structure project's otclassify. Number
 * conversion joins or strips the prefix with "_", and stripping looks the prefix up through
 * NumberPrefixRepository.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 自定义架构的页面参数与编码换算。
 * <p>
 * 自定义架构的页面带自定义参数 struct_project_ids（架构方案 id 的 JSON 数组，只用第一个，如 "[101]"）
 * 和 struct_project_classify_id（方案的组织分类 id）。组织的实际编码为“前缀_显示编码”，
 * 如前缀 AB、显示编码 001 得 AB_001。
 */
public class CustomStructHelper {

    private static final String STRUCT_PROJECT_IDS = "struct_project_ids";

    private static final String STRUCT_PROJECT_CLASSIFY_ID = "struct_project_classify_id";

    /**
     * The same separator is used both to build and to strip real numbers, so the two conversions
     * stay inverse when the prefixes match.
     */
    private static final String NUMBER_SEPARATOR = "_";

    private static final String CUSTOM_ORG_TEAM_ENTITY_PREFIX = "haos_cusadminorgteam_";

    /**
     * Private constructor: the class holds only static methods.
     */
    private CustomStructHelper() {
    }

    /**
     * 页面参数 struct_project_ids 中的第一个架构方案 id；没有参数或数组为空时返回 0
     */
    public static long getStructProjectId(FormShowParameter formShowParameter) {
        Object structProjectIds = formShowParameter.getCustomParam(STRUCT_PROJECT_IDS);
        // A missing parameter or one that prints as empty returns 0 before any JSON parsing.
        if (structProjectIds == null || HRStringUtils.isEmpty(structProjectIds.toString())) {
            return 0L;
        }
        List<Long> ids = SerializationUtils.fromJsonStringToList(structProjectIds.toString(), Long.class);
        // Only the first element is used. For example, "[101, 102]" gives 101, while "[]" or a
        // null first element gives 0.
        return ids == null || ids.isEmpty() || ids.get(0) == null ? 0L : ids.get(0);
    }

    /**
     * 页面参数 struct_project_classify_id；没有该参数时取架构方案的组织分类，都没有时返回 0
     */
    public static long getOtClassifyId(FormShowParameter formShowParameter) {
        Object otClassifyId = formShowParameter.getCustomParam(STRUCT_PROJECT_CLASSIFY_ID);
        if (otClassifyId != null && HRStringUtils.isNotEmpty(otClassifyId.toString())) {
            // A non-numeric parameter makes Long.parseLong throw NumberFormatException instead of
            // falling back.
            return Long.parseLong(otClassifyId.toString());
        }
        long structProjectId = getStructProjectId(formShowParameter);
        if (structProjectId == 0L) {
            return 0L;
        }
        // The fallback costs one query for the project's otclassify, and a missing project gives
        // 0.
        DynamicObject structProject = CustomStructProjectRepository.getRepository().queryOne("otclassify", structProjectId);
        return structProject == null ? 0L : structProject.getLong("otclassify.id");
    }

    /**
     * 显示编码转实际编码：前缀_显示编码；前缀为空时编码不变
     */
    public static String showNumberToRealNumber(String showNumber, String numberPrefix) {
        // A null showNumber comes back as null rather than turning into "AB_null".
        if (HRStringUtils.isEmpty(numberPrefix) || showNumber == null) {
            return showNumber;
        }
        return numberPrefix + NUMBER_SEPARATOR + showNumber;
    }

    /**
     * 实际编码转显示编码：去掉组织分类的“前缀_”（不区分大小写）；不以它开头的编码不变
     */
    public static String realNumberToShowNumber(String realNumber, long otClassifyId) {
        // The prefix is looked up on each call, so converting many numbers runs one query per
        // number.
        String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(otClassifyId);
        if (HRStringUtils.isEmpty(numberPrefix) || realNumber == null) {
            return realNumber;
        }
        String head = numberPrefix + NUMBER_SEPARATOR;
        // The comparison ignores case. With prefix AB, "ab_001" and "AB_001" both give "001",
        // "ABC001" is returned unchanged, and exactly "AB_" gives an empty string.
        if (realNumber.length() >= head.length() && realNumber.substring(0, head.length()).equalsIgnoreCase(head)) {
            return realNumber.substring(head.length());
        }
        return realNumber;
    }

    /**
     * 编码前缀对应的自定义组织实体：haos_cusadminorgteam_小写前缀，如前缀 AB 得 haos_cusadminorgteam_ab；
     * 前缀为空时为 haos_cusadminorgteam
     */
    public static String getCustomOrgTeamEntityName(String numberPrefix) {
        if (HRStringUtils.isEmpty(numberPrefix)) {
            return "haos_cusadminorgteam";
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return CUSTOM_ORG_TEAM_ENTITY_PREFIX + numberPrefix.toLowerCase(Locale.ROOT);
    }
}
