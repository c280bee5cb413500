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
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;

/**
 * The admin orgs on which a user holds a permission item, from the permission records "perm_userorg"
 * (see PermissionServiceHelper) read with admin org boids: includesub adds the orgs below through
 * haos_adminorgdetail "parentorg". The last text argument asks for ids ("id") or boids ("boid").
 * The same records granted on org teams give the org team answers (getAuthorizedOrgTeamsF7).
 */
public class IHRCSBizDataPermissionService {
    private static final String ADMIN_ORG = "haos_adminorgdetail";
    private static final String ORG_TEAM = "haos_cusadminorgteam";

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
            setStructNumbers(info, boId, structProjectOf(param));
            result.getHasPermOrgsWithSub().add(info);
        }
        return result;
    }

    /** For a selection list (F7) opened from a form of the entity: as getUserAdminOrgs. */
    public static AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber,
            String permItemId, String idField, Object param) {
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, idField, param);
    }

    /** For a selection list (F7) opened from a form of the entity: as getUserAdminOrgsWithSub. */
    public static AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber,
            String permItemId, String idField, Object param) {
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, idField, param);
    }

    /**
     * True when the entity of the app is configured to ignore the data rules: a record of
     * "perm_ignoredatarule" (fields app, entity; an empty field holds for any) names it.
     */
    public static Boolean isIgnoreEntityDataRule(String appId, String entityNumber) {
        return Store.query("perm_ignoredatarule", null, null).stream().anyMatch(rule ->
                (rule.getString("app") == null || rule.getString("app").isEmpty() || rule.getString("app").equals(appId))
                && (rule.getString("entity") == null || rule.getString("entity").isEmpty()
                        || rule.getString("entity").equals(entityNumber)));
    }

    /**
     * The structure projects (haos_structproject) on which the user holds the permission item: all
     * of them for an allorg grant; else those whose root org, or an org with a current row in the
     * project (haos_adminorgstruct), is among the admin orgs the user is granted (as
     * getAuthorizedAdminOrgSet with boids). The permission field and the custom parameter are not
     * narrowed in the stand-in.
     */
    public static AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber,
            String permItemId, String propKey, Object param) {
        AuthorizedOrgResult orgs = getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, "boid");
        AuthorizedStructResult result = new AuthorizedStructResult();
        if (orgs.isHasAllOrgPerm()) {
            result.setHasAllStruct(true);
            return result;
        }
        Set<Long> projectIds = new java.util.TreeSet<>();
        QFilter rootFilter = new QFilter("rootorg", QCP.in, orgs.getHasPermOrgs());
        Store.query("haos_structproject", new QFilter[] {rootFilter}, null).forEach(project -> projectIds.add(project.getLong("id")));
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgs.getHasPermOrgs());
        Store.query("haos_adminorgstruct", new QFilter[] {orgFilter, current()}, null)
                .forEach(row -> projectIds.add(row.getLong("structproject.id")));
        projectIds.remove(0L);
        result.setAuthorizedStructs(new ArrayList<>(projectIds));
        return result;
    }

    /**
     * The org's struct number (haos_adminorgdetail structnumber) and its long struct number in the
     * structure project (haos_adminorgstruct structlongnumber of its current row), when there are.
     */
    private static void setStructNumbers(OrgSubInfo info, long boId, long structProjectId) {
        QFilter orgFilter = new QFilter("boid", QCP.equals, boId);
        Store.query(ADMIN_ORG, new QFilter[] {orgFilter, current()}, null).stream().findFirst()
                .ifPresent(org -> info.setStructNumber(org.getString("structnumber")));
        QFilter rowFilter = new QFilter("adminorg", QCP.equals, boId).and("structproject", QCP.equals, structProjectId);
        Store.query("haos_adminorgstruct", new QFilter[] {rowFilter, current()}, null).stream().findFirst()
                .ifPresent(row -> info.setLongStructNumber(row.getString("structlongnumber")));
    }

    /**
     * The structure project a custom parameter names (a map whose key starts with
     * "hr_dataperm_structprojectid_prop_", holding a list of project ids), else the admin org structure 1010.
     */
    private static long structProjectOf(Object param) {
        if (param instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) param).entrySet()) {
                if (String.valueOf(entry.getKey()).startsWith("hr_dataperm_structprojectid_prop_")
                        && entry.getValue() instanceof List && !((List<?>) entry.getValue()).isEmpty()) {
                    return Long.parseLong(String.valueOf(((List<?>) entry.getValue()).get(0)));
                }
            }
        }
        return 1010L;
    }

    /**
     * The org teams on which the user holds the permission item, by structure project: all of them
     * for an allorg grant; else each granted org that is an org team (haos_cusadminorgteam boid) under
     * its team's structure project, with the teams below it (haos_cusadminorgteam "parent") where
     * includesub is set, and each granted org that is no org team, an admin org, under the admin org
     * structure 1010, with its descendants as in getAuthorizedAdminOrgSet. The ids are boids whatever
     * property is asked for.
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber,
            String permItemId, String propKey) {
        List<DynamicObject> grants = PermissionServiceHelper.grants(userId, appId, entityNumber, permItemId);
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult(grants.stream().anyMatch(grant -> grant.getBoolean("allorg")));
        if (result.isHasAllOrgPerm()) {
            return result;
        }
        for (DynamicObject grant : grants) {
            long boId = grant.getLong("org");
            QFilter teamFilter = new QFilter("boid", QCP.equals, boId);
            List<DynamicObject> teams = Store.query(ORG_TEAM, new QFilter[] {teamFilter, current()}, null);
            Set<Long> boIds = new LinkedHashSet<>();
            boIds.add(boId);
            if (grant.getBoolean("includesub")) {
                if (teams.isEmpty()) {
                    addDescendants(boId, boIds);
                } else {
                    addTeamDescendants(boId, boIds);
                }
            }
            long projectId = teams.isEmpty() ? 1010L : teams.get(0).getLong("structproject.id");
            List<Long> ids = result.getHasPermOrgTeamMap().computeIfAbsent(projectId, key -> new ArrayList<>());
            boIds.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        }
        return result;
    }

    private static void addTeamDescendants(long boId, Set<Long> boIds) {
        QFilter parentFilter = new QFilter("parent", QCP.equals, boId);
        for (DynamicObject child : Store.query(ORG_TEAM, new QFilter[] {parentFilter, current()}, null)) {
            if (boIds.add(child.getLong("boid"))) {
                addTeamDescendants(child.getLong("boid"), boIds);
            }
        }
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
