// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;

/** Told to the plug-ins before an operation runs; a plug-in may cancel it. Its source is the operate. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The rows selected in the list the operation runs from; empty for a form. */
    public ListSelectedRowCollection getListSelectedData() {
        Object source = getSource();
        if (source instanceof AbstractOperate && ((AbstractOperate) source).getView() instanceof IListView) {
            return ((IListView) ((AbstractOperate) source).getView()).getSelectedRows().getBillListSelectedRowCollection();
        }
        return new ListSelectedRowCollection();
    }
}
