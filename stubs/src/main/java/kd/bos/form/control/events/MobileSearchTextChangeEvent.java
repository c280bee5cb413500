// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The text of a mobile list's search box changed; a plug-in may cancel the search. */
public class MobileSearchTextChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private boolean cancel;

    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
