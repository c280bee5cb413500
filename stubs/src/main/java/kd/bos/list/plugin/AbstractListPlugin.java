// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;

/** A list plug-in: besides the form events, the list asks it for filters and tells it of its rows' forms. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    /** A cell of the list is about to be shown. */
    public void packageData(PackageDataEvent e) {
    }

    /** The selection list (F7) of a field of the filter container is about to open. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The filter of a filter column (e.getFieldName()) is being set. */
    public void filterColumnSetFilter(SetFilterEvent e) {
    }
}
