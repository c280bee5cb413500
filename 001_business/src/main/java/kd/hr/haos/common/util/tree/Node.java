/*
 * Tree node with a fixed id and data. Children are linked by adding to the live list from
 * getChildList, since the class has no add method.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点：节点id、节点数据及直接下级节点
 *
 * @param <T> 节点数据类型
 */
public class Node<T> {

    private final long id;

    private final T data;

    private final List<Node<T>> childList = new ArrayList<>();

    public Node(long id, T data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public T getData() {
        return data;
    }

    /**
     * 直接下级节点（可修改的列表）
     */
    public List<Node<T>> getChildList() {
        return childList;
    }
}
