/*
 * Static holder of the separator that joins level names into an org's long name. The private
 * constructor prevents instances.
 */
package kd.hr.haos.common.util;

/**
 * 组织单元相关的公共方法
 */
public class HaosOrgUnitServiceHelper {

    /** 组织长名称中各级名称之间的分隔符 */
    private static final String FULL_NAME_SEPARATOR = "_";

    private HaosOrgUnitServiceHelper() {
    }

    /**
     * 组织长名称的分隔符，例如 "集团_华东_上海"
     */
    public static String getFullNameSep() {
        return FULL_NAME_SEPARATOR;
    }
}
