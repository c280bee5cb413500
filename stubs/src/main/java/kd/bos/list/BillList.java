// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.standin.Store;

/** The grid of a list; its focus row is the row last clicked. */
public class BillList extends Control {
    private Object focusRowPkId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();

    /** The filters of the grid's rows, added to in place. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
    private final List<Consumer<AfterBindDataEvent>> afterBindDataListeners = new ArrayList<>();

    /** Asks to hear each time the grid has shown its rows. */
    public void addAfterBindDataListener(Consumer<AfterBindDataEvent> listener) {
        afterBindDataListeners.add(listener);
    }

    /** Tells the listeners that the grid has shown its rows. */
    public void fireAfterBindData() {
        AfterBindDataEvent event = new AfterBindDataEvent(this);
        new ArrayList<>(afterBindDataListeners).forEach(listener -> listener.accept(event));
    }

    /** The rows of a page: the list's metadata pagerow=, else 20. */
    public int getPageRow() {
        return Integer.parseInt(Store.metadata(getView().getFormShowParameter().getFormId()).getProperty("pagerow", "20").trim());
    }

    private final List<kd.bos.list.events.QueryExceedMaxCountListener> queryExceedMaxCountListeners = new ArrayList<>();

    /** Asks to hear when the list's rows exceed what its count query counts. */
    public void addQueryExceedMaxCountListener(kd.bos.list.events.QueryExceedMaxCountListener listener) {
        queryExceedMaxCountListeners.add(listener);
    }

    /**
     * The count query found more than it counts (dataCount so far): the listeners hear it and may
     * give the count and cancel the counting. Gives the event.
     */
    public kd.bos.list.events.QueryExceedMaxCountEvent fireQueryExceedMaxCount(int dataCount) {
        kd.bos.list.events.QueryExceedMaxCountEvent event = new kd.bos.list.events.QueryExceedMaxCountEvent(this, dataCount);
        new ArrayList<>(queryExceedMaxCountListeners).forEach(listener -> listener.queryExceedMaxCount(event));
        return event;
    }

    private List<kd.bos.orm.query.QFilter> dataPermQFilters = new ArrayList<>();

    /** The data permission filters the grid's rows are read with. */
    public List<kd.bos.orm.query.QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<kd.bos.orm.query.QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }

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
