/*
 * Tree lookups on a tree list's model.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.TreeListModel;

public class OrgTreeUtils {
    /** The node with the id anywhere under the root, or null. */
    public static TreeNode getNode(String nodeId, TreeListModel treeModel) {
        TreeNode root = treeModel.getRoot();
        return root == null ? null : root.getTreeNode(nodeId);
    }
}
