// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control is about to be clicked (the source is the control); a listener may cancel the click. */
public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
