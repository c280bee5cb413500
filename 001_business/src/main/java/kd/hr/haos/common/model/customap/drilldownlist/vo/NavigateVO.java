/*
 * Reply data for a navigation request, wrapped by ResponseData. Its navigationBar and org lists
 * become the keys navigationBar and org of the data map that toMap() builds.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 导航的应答：新的导航条及导航组织下的组织
 */
public class NavigateVO extends AbstractCustomApVO {

    private List<OrgModel> navigationBar;

    private List<OrgModel> org;

    public List<OrgModel> getNavigationBar() {
        return navigationBar;
    }

    public void setNavigationBar(List<OrgModel> navigationBar) {
        this.navigationBar = navigationBar;
    }

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }
}
