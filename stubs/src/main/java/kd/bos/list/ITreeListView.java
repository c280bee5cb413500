// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** The tree part of a tree list. */
public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
