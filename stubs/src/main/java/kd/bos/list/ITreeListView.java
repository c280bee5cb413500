// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** The tree part of a tree list. */
public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Makes the tree's root node the current one. */
    void focusRootNode();

    /** Builds the tree anew (the tree plug-ins' initializeTree). */
    void refresh();

    /** Shows the tree anew: builds it anew, as refresh. */
    void refreshTreeView();
}
