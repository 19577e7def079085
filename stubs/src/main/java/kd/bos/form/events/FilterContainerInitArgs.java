/* Stand-in for the host platform's API (kd.bos): the event raised when a list's filter container is set up. */
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
