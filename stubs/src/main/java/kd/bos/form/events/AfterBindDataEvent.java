// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import java.util.EventObject;

/** A control (such as a list's grid) has shown its data. */
public class AfterBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
