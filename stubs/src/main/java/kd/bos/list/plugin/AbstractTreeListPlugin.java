// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/**
 * A plug-in of a list with a tree beside it that the plug-in builds. The host's part: before the
 * data is bound the plug-in builds its tree (initializeTree, which sets the tree model's root); when
 * the list reads its rows with a tree node chosen, the plug-in gives that node's filter
 * (buildTreeListFilter); when a node is expanded it loads the node's children (refreshNode); when the
 * user clicks a node it hears the click (treeNodeClick) before the list reads its rows.
 */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    /** The tree's model. */
    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initializeTree(e);
    }

    /** Builds the tree: sets the root (with its loaded children) on the tree model. */
    public void initializeTree(EventObject e) {
    }

    /** Loads the children of the node being expanded (e.getNodeId()) into e.setChildNodes. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** The nodes that match the text the user searched the tree for; none unless the plug-in searches. */
    public java.util.List<TreeNode> searchNodes(String searchText) {
        return new java.util.ArrayList<>();
    }

    /** The nodes of the record the user picked among the search box's matches (its id); none unless the plug-in searches. */
    public java.util.List<TreeNode> searchNodesById(Long searchId) {
        return new java.util.ArrayList<>();
    }

    /** The filter the list takes from the chosen tree node (e.getNodeId()): e.addQFilter. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** With a tree node chosen, the list's filters take that node's filter (buildTreeListFilter). */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object nodeId = getTreeModel().getCurrentNodeId();
        if (nodeId != null) {
            BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
            buildTreeListFilter(event);
            e.getQFilters().addAll(event.getQFilters());
        }
    }
}
