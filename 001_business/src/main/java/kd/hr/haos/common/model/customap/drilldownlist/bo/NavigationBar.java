/*
 * Breadcrumb held as a list in drill-down order. The setter stores the caller's list as given,
 * without copying it.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

import java.util.List;

import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 导航条（面包屑）：从默认导航组织起依次下钻的组织
 */
public class NavigationBar {

    private List<OrgModel> org;

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }
}
