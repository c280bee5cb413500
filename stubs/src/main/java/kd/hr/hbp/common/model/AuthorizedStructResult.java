// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/** The structure projects a user may see: every one (hasAllStruct), else those in authorizedStructs. */
public class AuthorizedStructResult {
    private boolean hasAllStruct;
    private List<Long> authorizedStructs = new ArrayList<>();

    public boolean isHasAllStruct() {
        return hasAllStruct;
    }

    public void setHasAllStruct(boolean hasAllStruct) {
        this.hasAllStruct = hasAllStruct;
    }

    public List<Long> getAuthorizedStructs() {
        return authorizedStructs;
    }

    public void setAuthorizedStructs(List<Long> authorizedStructs) {
        this.authorizedStructs = authorizedStructs;
    }
}
