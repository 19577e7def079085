/* Stand-in for the host platform's API (kd.bos): the selection of a tab page. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    /** source is the Tab control, whose current page is the one selected. */
    public TabSelectEvent(Object source) {
        super(source);
    }
}
