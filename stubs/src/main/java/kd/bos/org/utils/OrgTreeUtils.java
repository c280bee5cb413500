// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.org.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** The platform's helpers of org trees held in memory. */
public final class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    /** The node with the id (a text or a number) in the tree under root (root included), or null. */
    public static TreeNode getNode(TreeNode root, Object nodeId) {
        return root == null || nodeId == null ? null : root.getTreeNode(String.valueOf(nodeId));
    }

    /** Adds the ids of the node's descendants, parents before their children; with includeSelf the node's own first. */
    public static void getAllNodeId(TreeNode node, boolean includeSelf, List<String> nodeIds) {
        if (node == null) {
            return;
        }
        if (includeSelf) {
            nodeIds.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> getAllNodeId(child, true, nodeIds));
        }
    }
}
