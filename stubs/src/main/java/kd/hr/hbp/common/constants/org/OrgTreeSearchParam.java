// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.constants.org;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

/** A search in the tree of a tree list: the text searched and the list whose tree (root, tree control) it runs on. */
public class OrgTreeSearchParam {
    private final String searchText;
    private final ListView listView;

    public OrgTreeSearchParam(String searchText, ListView listView) {
        this.searchText = searchText;
        this.listView = listView;
    }

    /** The root of the list's tree (its tree model's). */
    public TreeNode getRootNode() {
        return listView.getTreeListView().getTreeModel().getRoot();
    }

    /** The list's tree control. */
    public TreeView getTreeView() {
        return listView.getTreeListView().getTreeView();
    }
}
