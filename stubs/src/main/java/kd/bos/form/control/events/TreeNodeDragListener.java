// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears nodes of a tree dragged under another parent. */
public interface TreeNodeDragListener {

    default void treeNodeDragged(TreeNodeDragEvent event) {
    }
}
