/* Stand-in for the host platform's API (kd.bos): the grid of a list form (a kind of EntryGrid); its rows are the view's list rows. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostView;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.ListRowSelectAllListener;

public class BillList extends EntryGrid {
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    public List<ListRowSelectAllListener> getSelectAllListeners() {
        return selectAllListeners;
    }

    public List<ClearSelectionListener> getClearSelectionListeners() {
        return clearSelectionListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((HostView) getView()).selectedRows(getKey());
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Integer focus = (Integer) state().get("focus");
        return focus == null ? null : ((HostView) getView()).listRow(focus);
    }

    /** Loads the list's rows again. */
    public void refresh() {
        ((HostView) getView()).loadList();
    }
}
