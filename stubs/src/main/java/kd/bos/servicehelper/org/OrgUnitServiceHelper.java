// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.org;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** The platform's org units (bos_org, placed in views of bos_org_structure by "parent"). */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The root org: the stored org (lowest id first) that is no org's child in the org structure; 0 when none. */
    public static long getRootOrgId() {
        Set<Long> children = new HashSet<>();
        for (DynamicObject row : Store.query("bos_org_structure", null, null)) {
            if (row.getLong("parent.id") != 0L) {
                children.add(row.getLong("org.id"));
            }
        }
        return Store.query("bos_org", null, "id").stream().map(org -> org.getLong("id"))
                .filter(id -> !children.contains(id)).findFirst().orElse(0L);
    }
}
