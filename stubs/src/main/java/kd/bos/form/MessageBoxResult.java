// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No;

    /** The number of the answer (its button's key in a confirm's button names). */
    public int getValue() {
        return ordinal();
    }
}
