// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears tab page selections of a tab container. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
