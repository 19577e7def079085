/* Stand-in for the host platform's API (kd.bos): the selection of a tab page. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private final String tabKey;

    /** source is the Tab control; tabKey is the page selected. */
    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
