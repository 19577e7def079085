/* Stand-in for the host platform's API (kd.bos): the tree of a tree list; its nodes are the view's tree model. */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.HostView;
import kd.bos.mvc.list.TreeListModel;

public class TreeView extends Control {
    private TreeListModel model() {
        return ((HostView) getView()).getTreeModel();
    }

    public void deleteAllNodes() {
        model().setRoot(null);
    }

    /** Adds a node under its parent; a node without a parent, or the first node, becomes the root. */
    public void addNode(TreeNode node) {
        TreeNode root = model().getRoot();
        TreeNode parent = root == null || node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
        if (parent == null) {
            model().setRoot(node);
        } else {
            parent.addChild(node);
        }
    }

    public void focusNode(TreeNode node) {
        state().put("focus", node == null ? null : node.getId());
    }

    public void showNode(String nodeId) {
        state().put("shown", nodeId);
    }

    /** Clicks a node, as the user would. */
    public void treeNodeClick(String parentId, String nodeId) {
        ((HostView) getView()).clickNode(nodeId);
    }
}
