// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
    private boolean enableUserReentrant;
    private BillOperationStatus billStatus;

    public boolean isEnableUserReentrant() {
        return enableUserReentrant;
    }

    public void setEnableUserReentrant(boolean enableUserReentrant) {
        this.enableUserReentrant = enableUserReentrant;
    }

    /** The bill's status as set, else the one that matches the form's status (ADDNEW, EDIT, VIEW). */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
