/* Stand-in for the host platform's API (kd.bos): a click on a tree node. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object nodeId;
    private final Object parentNodeId;

    /** source is the tree control. */
    public TreeNodeEvent(Object source, Object nodeId, Object parentNodeId) {
        super(source);
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }
}
