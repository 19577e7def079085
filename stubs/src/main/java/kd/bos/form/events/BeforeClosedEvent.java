/* Stand-in for the host platform's API (kd.bos): the event raised before a form closes. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
