// Stand-in of the HR permission application's data permission service (hrcs), written from the project's callers.
package kd.bos.standin.hrmp.hrcs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

/**
 * The admin orgs on which a user holds a permission item, from the permission records "perm_userorg"
 * (see PermissionServiceHelper) read with admin org boids: includesub adds the orgs below through
 * haos_adminorgdetail "parentorg". The last text argument asks for ids ("id") or boids ("boid").
 */
public class IHRCSBizDataPermissionService {
    private static final String ADMIN_ORG = "haos_adminorgdetail";

    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber,
            String permItemId, String idField) {
        List<DynamicObject> grants = PermissionServiceHelper.grants(userId, appId, entityNumber, permItemId);
        if (grants.stream().anyMatch(grant -> grant.getBoolean("allorg"))) {
            return new AuthorizedOrgResult(true);
        }
        Set<Long> boIds = new LinkedHashSet<>();
        for (DynamicObject grant : grants) {
            boIds.add(grant.getLong("org"));
            if (grant.getBoolean("includesub")) {
                addDescendants(grant.getLong("org"), boIds);
            }
        }
        AuthorizedOrgResult result = new AuthorizedOrgResult(false);
        result.setHasPermOrgs(new ArrayList<>("boid".equals(idField) ? boIds : currentIds(boIds)));
        return result;
    }

    /** As getAuthorizedAdminOrgSet; the custom parameter (struct project of the permission) is not narrowed. */
    public static AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber,
            String permItemId, String idField, Object param) {
        return getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, idField);
    }

    public static AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber,
            String permItemId, String idField, Object param) {
        List<DynamicObject> grants = PermissionServiceHelper.grants(userId, appId, entityNumber, permItemId);
        if (grants.stream().anyMatch(grant -> grant.getBoolean("allorg"))) {
            return new AuthorizedOrgResultWithSub(true);
        }
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub(false);
        for (DynamicObject grant : grants) {
            long boId = grant.getLong("org");
            OrgSubInfo info = new OrgSubInfo();
            info.setOrgId("boid".equals(idField) ? boId : currentIds(Set.of(boId)).stream().findFirst().orElse(boId));
            info.setContainsSub(grant.getBoolean("includesub"));
            result.getHasPermOrgsWithSub().add(info);
        }
        return result;
    }

    private static QFilter current() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }

    private static void addDescendants(long boId, Set<Long> boIds) {
        QFilter parentFilter = new QFilter("parentorg.boid", QCP.equals, boId);
        for (DynamicObject child : Store.query(ADMIN_ORG, new QFilter[] {parentFilter, current()}, null)) {
            if (boIds.add(child.getLong("boid"))) {
                addDescendants(child.getLong("boid"), boIds);
            }
        }
    }

    private static Set<Long> currentIds(Set<Long> boIds) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter boIdFilter = new QFilter("boid", QCP.in, boIds);
        Store.query(ADMIN_ORG, new QFilter[] {boIdFilter, current()}, null).forEach(org -> ids.add(org.getLong("id")));
        return ids;
    }
}
