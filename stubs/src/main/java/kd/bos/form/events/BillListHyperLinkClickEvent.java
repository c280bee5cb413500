// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A click on the link of a list row's field (source: the list's BillList); it knows the row clicked. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final transient ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
