/* Stand-in for the host platform's API (kd.bos): a click on a tree node. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    /** source is the tree control. */
    public TreeNodeEvent(Object source) {
        super(source);
    }
}
