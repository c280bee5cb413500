/*
 * Central table of the five staff entry grids, keyed by a one-letter prefix. Every static lookup
 * goes through of, which scans the values in declaration order and throws IllegalArgumentException
 * for an unknown prefix, so callers must pass one of a through e.
 */
package kd.hr.haos.business.service.staff.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 编制信息各分录：字段前缀、主字段、主字段的基础资料及可导入（可复制）的字段。
 * 分录字段名为前缀加字段，例如前缀 d 的主字段为 djob。
 */
public enum StaffEntryHelperEnum {
    /** 归口组织分录 */
    DUTY_ORG("a", "dutyorg", "haos_adminorgdetail"),
    /** 使用组织分录 */
    USE_ORG("b", "useorg", "haos_adminorgdetail"),
    /** 岗位维度分录 */
    POSITION("c", "dutyworkrole", "hbpm_positionhr"),
    /** 职位维度分录 */
    JOB("d", "job", "hbjm_jobhr"),
    /** 用工关系类型维度分录 */
    LABOR_REL_TYPE("e", "laborreltype", "hbss_laborreltype");

    private final String prefix;
    private final String keyField;
    private final String keyFieldEntityName;

    StaffEntryHelperEnum(String prefix, String keyField, String keyFieldEntityName) {
        this.prefix = prefix;
        this.keyField = keyField;
        this.keyFieldEntityName = keyFieldEntityName;
    }

    private static StaffEntryHelperEnum of(String prefix) {
        for (StaffEntryHelperEnum entry : values()) {
            if (entry.prefix.equals(prefix)) {
                return entry;
            }
        }
        // Throwing here stops a bad prefix at the first lookup instead of letting it produce a
        // field name containing null.
        throw new IllegalArgumentException("unknown staff entry prefix " + prefix);
    }

    /**
     * 主字段（不含前缀），例如 d 为 job
     */
    public static String getKeyFieldByPrefix(String prefix) {
        return of(prefix).keyField;
    }

    /**
     * 主字段引用的基础资料
     */
    public static String getKeyFieldEntityNameByPrefix(String prefix) {
        return of(prefix).keyFieldEntityName;
    }

    /**
     * 主字段的显示名称，用于提示信息
     */
    public static String getKeyFieldLocaleByPrefix(String prefix) {
        // of throws before the switch for unknown prefixes, so default is reached only for
        // LABOR_REL_TYPE.
        switch (of(prefix)) {
            case DUTY_ORG:
                return ResManager.loadKDString("归口组织", "StaffEntryHelperEnum_0", "hrmp-haos-business");
            case USE_ORG:
                return ResManager.loadKDString("使用组织", "StaffEntryHelperEnum_1", "hrmp-haos-business");
            case POSITION:
                return ResManager.loadKDString("岗位", "StaffEntryHelperEnum_2", "hrmp-haos-business");
            case JOB:
                return ResManager.loadKDString("职位", "StaffEntryHelperEnum_3", "hrmp-haos-business");
            default:
                return ResManager.loadKDString("用工关系类型", "StaffEntryHelperEnum_4", "hrmp-haos-business");
        }
    }

    /**
     * 分录中可导入、可复制的字段（不含前缀）：管控标准及各周期编制数；使用组织分录另有编制维度和年度总编制数（含下级）
     */
    public static List<String> getEntryFieldsByPrefix(String prefix) {
        List<String> fields = new ArrayList<>();
        // The result starts with the two fields only the use-org entry has, then the three control
        // fields, then the cycle fields in COMMON_CYCLE_FIELD order; prefix d, for example,
        // returns only the last two groups.
        if (of(prefix) == USE_ORG) {
            fields.add("staffdimension");
            fields.add("yearstaffnumwithsub");
        }
        fields.addAll(Arrays.asList("controlstrategy", "elasticcontrol", "elasticcount"));
        fields.addAll(Arrays.asList(OrgStaffConstants.COMMON_CYCLE_FIELD));
        return fields;
    }

    /**
     * 除归口组织外各分录的前缀：b、c、d、e
     */
    public static List<String> getPrefixListExcludeDutyOrg() {
        // Order follows the declaration, so UseOrgEntryParamBO adds its dimension rows in the
        // order c, d, e.
        return Arrays.stream(values()).filter(entry -> entry != DUTY_ORG).map(entry -> entry.prefix)
                .collect(Collectors.toList());
    }
}
