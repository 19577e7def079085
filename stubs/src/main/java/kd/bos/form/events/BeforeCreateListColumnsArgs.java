/* Stand-in for the host platform's API (kd.bos): the event raised before a list builds its columns. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    /** listColumns is kept as given (a new list when null); plug-ins change it in place. */
    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns != null ? listColumns : new ArrayList<IListColumn>();
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
