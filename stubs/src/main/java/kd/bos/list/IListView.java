// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An open list. */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    /** The id of the row that has the focus, or null. */
    Object getFocusRowPkId();

    /** The tree beside the list. */
    ITreeListView getTreeListView();
}
