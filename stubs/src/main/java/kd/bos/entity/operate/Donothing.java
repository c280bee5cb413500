// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;

/** An operation of type donothing, which changes no data; on a list it knows the selected and the focus rows. */
public class Donothing extends FormOperate {
    public Donothing(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    /** The rows selected in the list; none on a form. */
    public ListSelectedRowCollection getListSelectedData() {
        return getView() instanceof ListView ? ((ListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** The list's focus row, null on a form or when no row has the focus. */
    public ListSelectedRow getListFocusRow() {
        return getView() instanceof ListView ? ((ListView) getView()).getFocusRow() : null;
    }
}
