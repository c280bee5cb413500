// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a row of an entry grid; the source is the grid. */
public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
