/*
 * Builds a forest from a child-to-parent id map in the constructor, then offers the top-level data
 * and a breadth-first walk over the linked nodes. Each key of idVsParentId becomes one node, and
 * its data comes from idVsData, or is null where that map lacks the id.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 由“节点id -> 上级id”关系构建的森林：上级id不在节点集合内的节点为第一层节点
 *
 * @param <T> 节点数据类型
 */
public class FindSubTree<T> {

    /** 第一层节点，按传入关系的遍历顺序 */
    private final List<Node<T>> firstLevel = new ArrayList<>();

    /**
     * @param idVsParentId 节点id与上级id的对应关系
     * @param idVsData 节点id与节点数据的对应关系
     */
    public FindSubTree(Map<Long, Long> idVsParentId, Map<Long, T> idVsData) {
        Map<Long, Node<T>> idVsNode = new LinkedHashMap<>(idVsParentId.size());
        // All nodes are created before any linking, so a child can be attached even when its
        // parent's entry comes later in the map.
        idVsParentId.keySet().forEach(id -> idVsNode.put(id, new Node<>(id, idVsData.get(id))));
        idVsParentId.forEach((id, parentId) -> {
            // A null parent, a self-reference or a parent id outside the map makes the node
            // top-level. Example: {2->1, 3->2} puts 2 in firstLevel and 3 under 2.
            Node<T> parent = parentId == null || parentId.equals(id) ? null : idVsNode.get(parentId);
            if (parent == null) {
                firstLevel.add(idVsNode.get(id));
            } else {
                parent.getChildList().add(idVsNode.get(id));
            }
        });
    }

    /**
     * 第一层节点的数据
     */
    public List<T> levelFirstLevel() {
        List<T> result = new ArrayList<>(firstLevel.size());
        firstLevel.forEach(node -> result.add(node.getData()));
        return result;
    }

    /**
     * 从第一层开始逐层访问每个节点（上级总在下级之前被访问）
     *
     * @param visitor 节点访问者
     */
    public void levelTraverse(Consumer<Node<T>> visitor) {
        // Breadth-first, using the deque as a FIFO queue. Nodes caught in a loop such as 1->2,
        // 2->1 never reach firstLevel and so are not visited.
        Deque<Node<T>> queue = new ArrayDeque<>(firstLevel);
        while (!queue.isEmpty()) {
            Node<T> node = queue.poll();
            visitor.accept(node);
            queue.addAll(node.getChildList());
        }
    }
}
