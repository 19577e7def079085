/* Stand-in for the host platform's API (kd.bos): a grid showing an entry's rows; its selection is kept in the view. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private String entryKey;
    private IDataModel model;
    private final List<Control> items = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The grid's columns. */
    public List<Control> getItems() {
        return items;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<SelectRowsEventListener> getSelectRowsListeners() {
        return selectRowsListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public int[] getSelectRows() {
        int[] rows = (int[]) state().get("selection");
        return rows == null ? new int[0] : rows.clone();
    }

    /** Sets the selection and the focused row, as the client would show them; no event is raised. */
    public void selectRows(int[] rows, int focusRow) {
        state().put("selection", rows.clone());
        state().put("focus", focusRow);
    }

    public void clearEntryState() {
        state().remove("selection");
        state().remove("focus");
    }

    public EntryGridState getEntryState() {
        return new EntryGridState(getSelectRows());
    }
}
