// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a field. */
public class FieldEdit extends Control {
    private boolean mustInput;

    /** The field the editor edits (its key). */
    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
