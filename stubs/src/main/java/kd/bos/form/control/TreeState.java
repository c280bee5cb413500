// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * What the user did on a tree control: the node that has the focus (as the client tells it: id,
 * parentid, text) and the nodes checked (selected).
 */
public class TreeState {
    private Map<String, Object> focusNode;
    private final List<String> selectedNodeId = new ArrayList<>();
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

    /** The node gets the focus. */
    public void focus(TreeNode node) {
        focus(node.getParentid(), node.getId(), node.getText());
    }

    /** The node with this id (under this parent, with this text) gets the focus. */
    public void focus(String parentId, String nodeId, String text) {
        Map<String, Object> node = new HashMap<>();
        node.put("id", nodeId);
        node.put("parentid", parentId);
        node.put("text", text);
        focusNode = node;
    }

    /** The focused node (id, parentid, text), or null before any. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    /** The id of the focused node, or null before any. */
    public Object getFocusNodeId() {
        return focusNode == null ? null : focusNode.get("id");
    }

    /** The node with this id is checked: it joins the selected nodes (id, parentid, text; a root's parentid is ""). */
    void check(String nodeId, TreeNode node) {
        if (!selectedNodeId.contains(nodeId)) {
            selectedNodeId.add(nodeId);
            Map<String, Object> selected = new HashMap<>();
            selected.put("id", nodeId);
            selected.put("parentid", node == null || node.getParentid() == null ? "" : node.getParentid());
            selected.put("text", node == null ? null : node.getText());
            selectedNodes.add(selected);
        }
    }

    /** The nodes with these ids are no longer checked. */
    void uncheck(java.util.Collection<String> nodeIds) {
        selectedNodeId.removeAll(nodeIds);
        selectedNodes.removeIf(selected -> nodeIds.contains(selected.get("id")));
    }

    /** The ids of the checked nodes, as a list of the caller's own (as the client sends them anew each time). */
    public List<String> getSelectedNodeId() {
        return new java.util.ArrayList<>(selectedNodeId);
    }

    /** The checked nodes (id, parentid, text), a mutable list. */
    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }
}
