/* Stand-in for the host platform's API (kd.bos): ids and existence checks on the store. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
