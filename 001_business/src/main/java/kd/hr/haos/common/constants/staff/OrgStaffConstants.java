package kd.hr.haos.common.constants.staff;

/**
 * 人力编制常量
 */
public interface OrgStaffConstants {

    /**
     * 编制周期：月（编码 1010_S）
     */
    Long STAFF_CYCLE_MONTH = 1010L;

    /**
     * 编制周期：年（编码 1020_S）
     */
    Long STAFF_CYCLE_YEAR = 1020L;

    /**
     * 各周期编制数字段（不含分录前缀），例如前缀 c 加 yearstaff 得到 cyearstaff
     */
    String[] COMMON_CYCLE_FIELD = {"yearstaff", "halfyearstaff1", "halfyearstaff2", "quarterstaff1",
        "quarterstaff2", "quarterstaff3", "quarterstaff4", "monthstaff1", "monthstaff2", "monthstaff3", "monthstaff4",
        "monthstaff5", "monthstaff6", "monthstaff7", "monthstaff8", "monthstaff9", "monthstaff10", "monthstaff11",
        "monthstaff12"};

    /**
     * 编制规则配置的规则场景
     */
    String RULE_SCENE = "haos_staffrulescene";
}
