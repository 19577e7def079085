/* Stand-in for the host platform's API (kd.bos): the event raised when a tree node is (re)loaded. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
