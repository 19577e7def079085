/* Stand-in for the host platform's API (kd.bos): applications and their menus, from bos_devportal_bizapp rows. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    /** The application of that number, or null when there is none. */
    public static AppInfo getAppInfo(String number) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : new AppInfo(app.getString("id"));
    }

    /** Application number → its menus. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> menus = new LinkedHashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "number,menuentry", null, "number")) {
            List<AppMenuInfo> list = new ArrayList<>();
            for (DynamicObject menu : app.getDynamicObjectCollection("menuentry")) {
                list.add(new AppMenuInfo(menu.getString("formid")));
            }
            menus.put(app.getString("number"), list);
        }
        return menus;
    }
}
