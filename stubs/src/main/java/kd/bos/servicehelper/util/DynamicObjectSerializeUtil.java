/* Stand-in for the host platform's API (kd.bos): objects to and from a JSON array of their plain rows. */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class DynamicObjectSerializeUtil {
    public static String serialize(DynamicObject[] objects, MainEntityType type) {
        List<Object> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            rows.add(Store.plainRow(object));
        }
        return JSON.toJSONString(rows);
    }

    public static Object[] deserialize(String json, MainEntityType type) {
        JSONArray rows = JSON.parseArray(json);
        Object[] objects = new Object[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = Store.toObject(type, rows.getJSONObject(i));
        }
        return objects;
    }
}
