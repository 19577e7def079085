/* Stand-in for the host platform's API (kd.bos): a remove click on the selected-items panel (param null = remove all). */
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    /** source is the F7SelectedList; param is the id removed, or null when all are removed. */
    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
