// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Told to a form's plug-ins before it closes; checkDataChange says whether unsaved changes are asked about. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** True when a plug-in keeps the form open. */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
