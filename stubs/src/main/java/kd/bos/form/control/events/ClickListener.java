// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    /** Before the click; setting cancel stops it. */
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject event) {
    }
}
