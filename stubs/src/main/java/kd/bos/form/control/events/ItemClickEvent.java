// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a toolbar item, known by its key. */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
