/* Stand-in for the host platform's API (kd.bos): a tab control; its pages and current page are kept in the view. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public String getCurrentTab() {
        return (String) state().get("current");
    }

    public void activeTab(String pageId) {
        if (pageId != null && pages().containsKey(pageId)) {
            state().put("current", pageId);
        }
    }

    /** Page id → caption, in the order the pages were added. */
    @SuppressWarnings("unchecked")
    public Map<String, String> pages() {
        return (Map<String, String>) state().computeIfAbsent("pages", k -> new LinkedHashMap<String, String>());
    }

    /** Adds a page; the first page added becomes the current one. */
    public void addPage(String pageId, String caption) {
        pages().put(pageId, caption);
        if (getCurrentTab() == null) {
            state().put("current", pageId);
        }
    }
}
