/* Stand-in for the host platform's API (kd.bos): writes objects to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
