// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The user dragged a node of a tree under another parent: the node's id and its new parent's. */
public class TreeNodeDragEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.toParentId = toParentId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
