// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.org.model;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * A search in an org tree held in memory: the text searched, the form and tree control it runs on,
 * the tree's root node and the org view the tree shows (0 for none). The tree's nodes are all
 * loaded, so no node's children are queried before it is expanded.
 */
public class OrgTreeSearchParam {
    private final String searchText;
    private final IFormView formView;
    private final TreeView treeView;
    private final TreeNode rootNode;
    private final Long orgViewId;

    public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, TreeNode rootNode, Long orgViewId) {
        this.searchText = searchText;
        this.formView = formView;
        this.treeView = treeView;
        this.rootNode = rootNode;
        this.orgViewId = orgViewId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    /** The form's page cache. */
    public IPageCache getPageCache() {
        return formView.getPageCache();
    }

    /** Whether a node's children are queried before it is expanded: not for a tree held in memory. */
    public boolean isQueryBeforeExpend() {
        return false;
    }
}
