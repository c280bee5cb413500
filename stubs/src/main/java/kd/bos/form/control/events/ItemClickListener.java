// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears the clicks on the items of a toolbar: beforeItemClick (which may cancel it), then itemClick. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
