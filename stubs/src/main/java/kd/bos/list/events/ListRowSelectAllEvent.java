/* Stand-in for the host platform's API (kd.bos): a select-all on a list. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
