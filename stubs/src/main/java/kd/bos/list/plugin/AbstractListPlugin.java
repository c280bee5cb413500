// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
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

    /** The link of a row's field is clicked (args.getHyperLinkClickEvent(): a BillListHyperLinkClickEvent); cancel keeps the record's form shut. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The list is about to create its columns: they may be removed or changed. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The list is about to read its rows; args.setListDataProvider gives it another data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A page of rows is about to be shown, before its cells (packageData). */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** The list's filter container is set up: its common filter columns may be changed. */
    public void filterContainerInit(FilterContainerInitArgs args) {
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
