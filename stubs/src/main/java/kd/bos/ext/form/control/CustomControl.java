// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A control drawn by the client from the data the server gives it; it keeps the data given last. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    /** The data given last, or null. */
    public Object getData() {
        return data;
    }
}
