/* Stand-in for the host platform's API (kd.bos): an open list form with a tree beside it. */
package kd.bos.list;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView extends IListView {
    TreeView getTreeView();

    TreeListModel getTreeModel();

    /** Focuses and selects the root node. */
    void focusRootNode();

    /** Rebuilds the tree and reloads the list. */
    void refresh();

    void refreshTreeView();

    void refreshTreeNode(String nodeId);
}
