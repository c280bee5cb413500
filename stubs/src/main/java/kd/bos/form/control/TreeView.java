// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A tree control; it keeps the nodes it was asked to focus and update, the nodes sent to the client
 * (addNode, addNodes; deleteAllNodes empties them) and the nodes expanded. The user clicks a node
 * (treeNodeClick) or expands one whose children are not loaded yet (queryTreeNodeChildren).
 */
public class TreeView extends Control {
    private final List<TreeNode> focused = new ArrayList<>();
    private final List<TreeNode> updated = new ArrayList<>();
    /** The nodes sent to the client, in order. */
    private final List<TreeNode> nodes = new ArrayList<>();
    /** The ids of the nodes asked to expand, in order. */
    private final List<String> expanded = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    /** Gives the node the focus. */
    public void focusNode(TreeNode node) {
        focused.add(node);
        treeState.focus(node);
    }

    public void updateNode(TreeNode node) {
        updated.add(node);
    }

    public void updateNodes(List<TreeNode> nodeList) {
        if (nodeList != null) {
            updated.addAll(nodeList);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodeList) {
        nodes.addAll(nodeList);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Takes the node with this id (and its children) off the client's tree. */
    public void deleteNode(String nodeId) {
        if (!nodes.removeIf(node -> node != null && nodeId != null && nodeId.equals(node.getId()))) {
            nodes.stream().filter(node -> node != null).forEach(node -> node.deleteChildNode(nodeId));
        }
    }

    /** Takes the nodes with these ids off the client's tree. */
    public void deleteNodes(List<String> nodeIds) {
        new ArrayList<>(nodeIds).forEach(this::deleteNode);
    }

    /** Checks the node (its id joins the selected ones). */
    public void checkNode(TreeNode node) {
        treeState.check(node.getId(), node);
    }

    /** The user checks the nodes with these ids (the client then sends them as checked, with their parents and texts). */
    public void check(String... nodeIds) {
        for (String nodeId : nodeIds) {
            treeState.check(nodeId, find(nodeId));
        }
    }

    /** Unchecks the node with this id, leaving its children as they are. */
    public void unCheckNodeWithoutChild(String nodeId) {
        treeState.uncheck(java.util.Collections.singletonList(nodeId));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    /** The user double-clicks the node: the click listeners hear it. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        act(() -> new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeDoubleClick(event)));
    }

    /** The user drags the node under another parent: the drag listeners hear it. */
    public void treeNodeDrag(String nodeId, String toParentId) {
        TreeNodeDragEvent event = new TreeNodeDragEvent(this, nodeId, toParentId);
        act(() -> new ArrayList<>(dragListeners).forEach(listener -> listener.treeNodeDragged(event)));
    }

    /** A click on the node (by the user, or asked by a plug-in): it takes the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode known = find(nodeId);
        treeState.focus(parentId, nodeId, known == null ? null : known.getText());
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        act(() -> new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeClick(event)));
    }

    /** A tree action of the user, run by the host's page (a business error is shown there). */
    private void act(Runnable action) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).act(action);
        } else {
            action.run();
        }
    }

    /** The node with this id among those sent to the client (or below them), or null. */
    private TreeNode find(String nodeId) {
        return nodes.stream().filter(node -> node != null).map(node -> node.getTreeNode(nodeId))
                .filter(node -> node != null).findFirst().orElse(null);
    }

    /** The node is expanded without its children: the query listeners load them. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(listener -> listener.queryTreeNodeChildren(event));
    }

    /** Unchecks the nodes with these ids. */
    public void uncheckNodes(List<String> nodeIds) {
        treeState.uncheck(new ArrayList<>(nodeIds));
    }

    public List<TreeNode> getFocused() {
        return focused;
    }

    public List<TreeNode> getUpdated() {
        return updated;
    }
}
