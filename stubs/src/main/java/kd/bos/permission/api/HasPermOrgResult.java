// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The orgs a user holds a permission on: every org, or the listed org ids. */
public class HasPermOrgResult {
    private boolean allOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    public HasPermOrgResult() {
    }

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
