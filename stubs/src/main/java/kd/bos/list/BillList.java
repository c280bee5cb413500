// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import kd.bos.form.control.Control;

/** The grid of a list; its focus row is the row last clicked. */
public class BillList extends Control {
    private Object focusRowPkId;

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The form that opens the list's records. */
    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }
}
