/* Stand-in for the host platform's API (kd.bos): a node of a tree view, with its children. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The child list; null when the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** Appends a child, creating the child list when there is none. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<TreeNode>();
        }
        children.add(child);
    }

    /** This node or the first descendant (depth first) with that id; null when absent. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                if (child == null) {
                    continue;
                }
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Removes the direct children with that id. */
    public void deleteChildNode(String nodeId) {
        if (children == null || nodeId == null) {
            return;
        }
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            if (child != null && nodeId.equals(child.getId())) {
                iterator.remove();
            }
        }
    }

    /** The stand-in draws no tree, so whether a node is opened or expanded is not kept. */
    public void setIsOpened(boolean isOpened) {
    }

    public void setExpend(boolean expend) {
    }
}
