/* Stand-in for the host platform's API (kd.bos): the base of tree list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public TreeListModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
