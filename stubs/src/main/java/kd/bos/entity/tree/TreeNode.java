// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree control. Children stay null until one is added; labels are kept as maps
 * (see TreeNodeLabel.returnPara).
 */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private String longNumber;
    private boolean isOpened;
    private boolean leaf;
    private boolean expend;
    private boolean disabled;
    private int labelShowType;
    private List<TreeNode> children;
    private List<Map<String, String>> labelPara = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getLabelShowType() {
        return labelShowType;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public List<Map<String, String>> getLabelPara() {
        return labelPara;
    }

    /** Replaces the labels with the given ones. */
    public void setLabelPara(List<TreeNodeLabel> labels) {
        labelPara = new ArrayList<>();
        if (labels != null) {
            labels.forEach(label -> labelPara.add(label.returnPara()));
        }
    }

    /** This node or the descendant with the id, searched without a depth limit; null if none. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant at most maxLevel levels below it with the id; null if none. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || maxLevel <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Removes the descendant with the id, at any depth, with its subtree. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            if (nodeId != null && nodeId.equals(child.getId())) {
                iterator.remove();
                return;
            }
            child.deleteChildNode(nodeId);
        }
    }
}
