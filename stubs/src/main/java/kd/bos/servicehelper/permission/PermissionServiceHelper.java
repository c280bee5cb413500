// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

/**
 * The platform's function and org permissions, computed from permission records in the store.
 *
 * <p>Convention: entity "perm_userorg", one record per grant, with fields
 * <ul>
 * <li>user (long): the user id;</li>
 * <li>org (long): the org granted. For this class (the platform's business-unit permission) a
 * bos_org id; the HR permission services (hrcs) read the same records with an admin org id
 * (haos_adminorgdetail);</li>
 * <li>includesub (boolean): the org's descendants too: here the orgs below it through
 * bos_org_structure "parent" in the asked view; for admin orgs, through haos_adminorgdetail
 * "parentorg";</li>
 * <li>allorg (boolean): every org;</li>
 * <li>app, entity, permitem (text, optional): when filled, the grant holds only for that app id,
 * entity number or permission item id; an empty field holds for any.</li>
 * </ul>
 */
public class PermissionServiceHelper {
    public static final String PERM_ENTITY = "perm_userorg";

    /** True when the user holds the permission item on the entity of the app on some org. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, appId, entityNumber, permItemId).isEmpty();
    }

    /**
     * True when the user holds the permission item on the entity of the app. The org view number
     * is not narrowed in the stand-in: a grant on any org counts.
     */
    public static boolean hasSpecificPerm(long userId, String orgViewNumber, String appId, String entityNumber,
            String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }

    /**
     * The orgs on which the user holds the permission: every org when a grant has allorg, else the
     * granted orgs, with their descendants in the view's org structure where includesub is set.
     * A null app, entity or item asks for no narrowing.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNumber,
            String permItemId) {
        List<DynamicObject> grants = grants(userId, appId, entityNumber, permItemId);
        if (grants.stream().anyMatch(grant -> grant.getBoolean("allorg"))) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject grant : grants) {
            long orgId = grant.getLong("org");
            orgIds.add(orgId);
            if (grant.getBoolean("includesub")) {
                addDescendants(orgId, viewNumber, orgIds);
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgIds));
    }

    /** The permission records of the user that hold for the app, entity and item. */
    public static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId) {
        QFilter userFilter = new QFilter("user", QCP.equals, userId);
        return Store.query(PERM_ENTITY, new QFilter[] {userFilter}, null).stream()
                .filter(grant -> fits(grant, "app", appId) && fits(grant, "entity", entityNumber)
                        && fits(grant, "permitem", permItemId))
                .collect(Collectors.toList());
    }

    private static boolean fits(DynamicObject grant, String field, String asked) {
        String value = grant.getString(field);
        return asked == null || value == null || value.isEmpty() || value.equals(asked);
    }

    private static void addDescendants(long orgId, String viewNumber, Set<Long> orgIds) {
        QFilter parentFilter = new QFilter("parent", QCP.equals, orgId);
        QFilter viewFilter = viewNumber == null ? null : new QFilter("view.number", QCP.equals, viewNumber);
        for (DynamicObject structure : Store.query("bos_org_structure", new QFilter[] {parentFilter, viewFilter}, null)) {
            long childId = structure.getLong("org");
            if (orgIds.add(childId)) {
                addDescendants(childId, viewNumber, orgIds);
            }
        }
    }
}
