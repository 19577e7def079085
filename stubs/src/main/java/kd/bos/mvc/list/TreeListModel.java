/* Stand-in for the host platform's API (kd.bos): the tree of a tree list: root, current node, tree filters and query parameters. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
