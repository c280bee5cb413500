// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Loads the children of a tree node when the tree asks for them (a node expanded for the first time). */
public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent event);
}
