// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util.org.model;

/** The settings of an org tree list: whether it shows the orgs as of a history date (a history tree). */
public class OrgTreeModel {
    private boolean hisTree;

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }
}
