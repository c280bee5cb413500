/*
 * Reads boolean system parameters of the haos app for a given org through the platform parameter
 * service, turning whatever stored value comes back into a boolean.
 */
package kd.hr.haos.business.servicehelper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组织体系管理组织的系统参数（应用 haos，按组织设置）
 */
public class SystemParamHelper {
    private static final String APP = "haos";
    /** 是否允许修改历史月份的编制数 */
    private static final String STAFF_PAST_MONTH_MODIFY = "staffpastmonthmodify";
    /** 方案创建人是否自动拥有方案的操作权限 */
    private static final String CREATOR_HAS_PERMISSION = "creatorhaspermission";

    private SystemParamHelper() {
    }

    /**
     * 是否允许修改历史月份（及历史年度）的编制数；未设置时不允许
     */
    public static Boolean getStaffPastMonthModifyParameter(Long orgId) {
        return booleanParam(orgId, STAFF_PAST_MONTH_MODIFY);
    }

    /**
     * 方案创建人是否自动拥有方案的操作权限；未设置时没有
     */
    public static boolean getCreatorHasPermission(Long orgId) {
        return booleanParam(orgId, CREATOR_HAS_PERMISSION);
    }

    private static boolean booleanParam(Long orgId, String key) {
        // A null org id gives false without a lookup.
        if (orgId == null) {
            return false;
        }
        Object value = SystemParamServiceHelper.get(APP, orgId, key);
        // A Boolean is used as is; any other value is true only when its text is "1" or "true" in
        // any case, so null, "0" and "yes" all give false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString()));
    }
}
