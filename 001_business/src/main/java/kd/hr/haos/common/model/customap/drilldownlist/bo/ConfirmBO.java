/*
 * Request bean for the confirm action. Because selectedOrg is a set, an org id ticked twice counts
 * once.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

import java.util.Set;

/**
 * 确认选择：选中的组织id
 */
public class ConfirmBO {

    private Set<Long> selectedOrg;

    public Set<Long> getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(Set<Long> selectedOrg) {
        this.selectedOrg = selectedOrg;
    }
}
