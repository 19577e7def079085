/*
 * Keeps the picks of a multi-pick F7 list in the page cache, so they survive paging and refreshes:
 * a JSON map of id → {id, nu (number), na (name)} under one key. updateSelected shows the picks
 * in the "rightselect" panel.
 */
package kd.pmgt.pmdc.business.directory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.F7SelectedList;

public class SelectedF7CacheHelper {
    private static final String CACHE_KEY = "selectedf7members";

    /** The cached picks; an empty map when nothing is cached. */
    public Map<String, Map<String, String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        if (cached == null) {
            return new LinkedHashMap<>();
        }
        return JSON.parseObject(cached, new TypeReference<LinkedHashMap<String, Map<String, String>>>() {
        });
    }

    /** Caches the picks; null clears them. */
    public void cacheSelectMember(IPageCache pageCache, Map<String, Map<String, String>> selected) {
        if (selected == null) {
            pageCache.remove(CACHE_KEY);
        } else {
            pageCache.put(CACHE_KEY, JSON.toJSONString(selected));
        }
    }

    public void updateSelected(IFormView view, IPageCache pageCache) {
        F7SelectedList selectedList = view.getControl("rightselect");
        if (selectedList == null) {
            return;
        }
        Map<String, String> items = new LinkedHashMap<>();
        for (Map<String, String> member : getSelectedIdsFromCache(pageCache).values()) {
            items.put(member.get("id"), member.get("nu") + " " + member.get("na"));
        }
        selectedList.setItems(items);
    }
}
