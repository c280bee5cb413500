// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears clicks on the nodes of a tree. */
public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent event) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent event) {
    }
}
