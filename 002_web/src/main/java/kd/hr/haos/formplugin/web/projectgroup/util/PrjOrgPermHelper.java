/*
 * Builds query filters that limit project teams and admin orgs to what the current user may see.
 * Both public filters go through getPermFilterWithBU. It combines the business-org permission on
 * the project team entity with the admin org set granted by the hrcs permission service. The two
 * filters differ only in the admin org field they compare.
 */
package kd.hr.haos.formplugin.web.projectgroup.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 项目团队的权限：业务组织权限（项目团队管理的HR业务组织）与行政组织数据权限（hrcs 授权的行政组织）
 */
public class PrjOrgPermHelper {

    private static final String PROJECT_TEAM = "haos_projteambaseinfo";

    /** 项目团队所属应用 */
    private static final String APP_ID = "homs";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private PrjOrgPermHelper() {
    }

    /**
     * 当前用户对项目团队有查询权限的业务组织
     */
    public static HasPermOrgResult getOrgPermResult() {
        return OrgPermHelper.getHRPermOrg(PROJECT_TEAM);
    }

    /**
     * 有权限的项目团队：业务组织（org）有权限，且所属行政组织在授权的行政组织内
     */
    public static QFilter getPrjOrgPermFilterWithBU() {
        return getPermFilterWithBU("belongadminorg.boid");
    }

    /**
     * 有权限的行政组织：业务组织（org）有权限，且行政组织在授权的行政组织内
     */
    public static QFilter getAdOrgPermFilterWithBU() {
        return getPermFilterWithBU("boid");
    }

    private static QFilter getPermFilterWithBU(String adminOrgBoIdField) {
        // An always-true condition gives the later and() calls a filter to attach to. With full
        // permission on both sides, the result matches every row.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        HasPermOrgResult orgPermResult = getOrgPermResult();
        if (!orgPermResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org", QCP.in, orgPermResult.getHasPermOrgs()));
        }
        // The service is asked which admin orgs the query permission item of the project team
        // entity covers for the current user in the homs app, answered as boid values.
        AuthorizedOrgResult authorized = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
            new Object[] {RequestContext.get().getCurrUserId(), APP_ID, PROJECT_TEAM, QUERY_PERM_ITEM, "boid"});
        if (!authorized.isHasAllOrgPerm()) {
            // The granted set holds boids, so it is compared with belongadminorg.boid for teams
            // and with boid for admin orgs.
            filter.and(new QFilter(adminOrgBoIdField, QCP.in, authorized.getHasPermOrgs()));
        }
        return filter;
    }
}
