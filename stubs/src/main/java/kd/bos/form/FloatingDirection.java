// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** Where a floating form opens. */
public enum FloatingDirection {
    RightCenter
}
