// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The tree beside a list: its root and the node the user chose. */
public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);
}
