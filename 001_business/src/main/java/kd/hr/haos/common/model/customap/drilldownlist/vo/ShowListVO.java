/*
 * Reply data for a full redraw of the list. It carries the selection state together with the
 * current page of orgs and the breadcrumb, and is wrapped by ResponseData like the other replies.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 整体展示列表：是否多选、已选组织及其个数、列表中的组织及导航条
 */
public class ShowListVO extends AbstractCustomApVO {

    private boolean multiSelect;

    /**
     * Stored separately and not derived from selectedOrg, so whoever fills this object has to keep
     * the count and the list in step.
     */
    private int selectedCount;

    private List<OrgModel> selectedOrg;

    private List<OrgModel> org;

    private List<OrgModel> navigationBar;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public List<OrgModel> getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(List<OrgModel> selectedOrg) {
        this.selectedOrg = selectedOrg;
    }

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }

    public List<OrgModel> getNavigationBar() {
        return navigationBar;
    }

    public void setNavigationBar(List<OrgModel> navigationBar) {
        this.navigationBar = navigationBar;
    }
}
