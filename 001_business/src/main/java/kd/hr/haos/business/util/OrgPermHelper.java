/*
 * Resolves the HR organisations the current user holds permission on, under the HR business view.
 * Each public overload narrows the lookup by business object or by the query permission item
 * before delegating to getPermOrg. getHrPermFilter turns the result into a QFilter on a chosen
 * field.
 */
package kd.hr.haos.business.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户的HR业务组织权限（HR业务管理视图下的组织体系管理组织）。
 */
public class OrgPermHelper {

    /** HR业务管理视图 */
    private static final String HR_VIEW_NUMBER = "21";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * 当前用户在任一业务对象上有权限的HR组织
     */
    public static HasPermOrgResult getHRPermOrg() {
        // Null entity and null permission item widen the lookup to any business object and any
        // permission item.
        return getPermOrg(null, null);
    }

    /**
     * 当前用户对该业务对象有查询权限的HR组织
     */
    public static HasPermOrgResult getHRPermOrg(String entityNumber) {
        return getPermOrg(entityNumber, QUERY_PERM_ITEM);
    }

    /**
     * @param onlyQuery true 时只取查询权限的组织，false 时取任一权限项的组织
     */
    public static HasPermOrgResult getHRPermOrg(boolean onlyQuery) {
        // With false, the item is null, so the lookup matches any permission item across all
        // business objects.
        return getPermOrg(null, onlyQuery ? QUERY_PERM_ITEM : null);
    }

    /**
     * 字段值在当前用户对该业务对象有权限的HR组织内的过滤条件；有全部组织权限时为恒真条件
     */
    public static QFilter getHrPermFilter(String entityNumber, String fieldName) {
        HasPermOrgResult permOrg = getHRPermOrg(entityNumber);
        if (permOrg.hasAllOrgPerm()) {
            // The "1" = 1 filter is always true, so callers can AND it with other filters without
            // special-casing full permission.
            return new QFilter("1", QCP.equals, 1);
        }
        return new QFilter(fieldName, QCP.in, permOrg.getHasPermOrgs());
    }

    private static HasPermOrgResult getPermOrg(String entityNumber, String permItemId) {
        // The user is always the one from the current request context.
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userId, HR_VIEW_NUMBER, null, entityNumber, permItemId);
    }
}
