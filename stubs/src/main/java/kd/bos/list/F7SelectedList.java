/* Stand-in for the host platform's API (kd.bos): the panel of picked items beside an F7 list. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getRemoveListeners() {
        return removeListeners;
    }

    public List<F7SelectedListRemoveListener> getRemoveAllListeners() {
        return removeAllListeners;
    }

    /** Shows the picked items, id → text. */
    public void setItems(Map<String, String> items) {
        state().put("items", new LinkedHashMap<>(items));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getItems() {
        Object items = state().get("items");
        return items == null ? new LinkedHashMap<String, String>() : (Map<String, String>) items;
    }
}
