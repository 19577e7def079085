/* Stand-in for the host platform's API (kd.bos): the event raised when a form creates its data. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
