// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** A tree control; it keeps the nodes it was asked to focus and update. */
public class TreeView extends Control {
    private final List<TreeNode> focused = new ArrayList<>();
    private final List<TreeNode> updated = new ArrayList<>();

    public void focusNode(TreeNode node) {
        focused.add(node);
    }

    public void updateNode(TreeNode node) {
        updated.add(node);
    }

    public List<TreeNode> getFocused() {
        return focused;
    }

    public List<TreeNode> getUpdated() {
        return updated;
    }
}
