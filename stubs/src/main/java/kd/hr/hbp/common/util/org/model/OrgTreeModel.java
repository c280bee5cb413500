// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util.org.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings of an org tree list: the entity of the tree's rows (an org's place in a structure:
 * adminorg, parentorg, structlongnumber, structproject), the main entity of the orgs, whether it shows
 * the orgs as of a history date (a history tree), whether the tree is cut to the user's permitted
 * orgs (filterTreePerm), and whether it always shows the current data (curNowDate).
 */
public class OrgTreeModel {
    private String entityName;
    private String mainEntityName;
    private boolean hisTree;
    private boolean filterTreePerm;
    private boolean curNowDate;
    private List<String> dataStatusList = new ArrayList<>(Collections.singletonList("1"));
    private String initStatus = "2";
    private String orgType = "adminOrg";
    private List<Long> listOtClassify;
    private List<Long> treeOtClassify;

    public OrgTreeModel() {
    }

    public OrgTreeModel(String entityName, String mainEntityName, Boolean hisTree, Boolean filterTreePerm,
            Boolean curNowDate) {
        this.entityName = entityName;
        this.mainEntityName = mainEntityName;
        this.hisTree = Boolean.TRUE.equals(hisTree);
        this.filterTreePerm = Boolean.TRUE.equals(filterTreePerm);
        this.curNowDate = Boolean.TRUE.equals(curNowDate);
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public boolean isCurNowDate() {
        return curNowDate;
    }

    public void setCurNowDate(boolean curNowDate) {
        this.curNowDate = curNowDate;
    }

    /** The data states (datastatus) of the versions the tree shows: effective ("1") unless set. */
    public List<String> getDataStatusList() {
        return dataStatusList;
    }

    public void setDataStatusList(List<String> dataStatusList) {
        this.dataStatusList = dataStatusList;
    }

    /** The initialisation state (initstatus) of the versions the tree shows: finished ("2") unless set. */
    public String getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(String initStatus) {
        this.initStatus = initStatus;
    }

    /** The org team classifications the list's rows are narrowed to; null: not narrowed. */
    public List<Long> getListOtClassify() {
        return listOtClassify;
    }

    public void setListOtClassify(List<Long> listOtClassify) {
        this.listOtClassify = listOtClassify;
    }

    /** The org team classifications the tree's rows are narrowed to; null: not narrowed. */
    public List<Long> getTreeOtClassify() {
        return treeOtClassify;
    }

    public void setTreeOtClassify(List<Long> treeOtClassify) {
        this.treeOtClassify = treeOtClassify;
    }

    /** The kind of org the tree shows: "adminOrg" unless set ("orgTeam" for an org team tree). */
    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }
}
