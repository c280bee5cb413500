// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears row clicks of an entry grid. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
