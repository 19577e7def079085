/* Stand-in for the host platform's API (kd.bos): the event raised after a tree list has built its tree. */
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
