// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list (or an F7 selection list) of an entity's records. */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private String permissionItemId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showApproved = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    /** Whether the list offers only approved (audited) records. */
    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }
}
