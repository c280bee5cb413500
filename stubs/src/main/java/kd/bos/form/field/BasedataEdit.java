// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/** The editor of a basedata field, whose selection list (F7) tells its listeners before and after. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter searchFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The condition of the text the user typed into the field (on the records' number or name), null when none. */
    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeListeners.forEach(listener -> listener.beforeF7Select(event));
    }

    public void fireAfterF7Select(AfterF7SelectEvent event) {
        afterListeners.forEach(listener -> listener.afterF7Select(event));
    }
}
