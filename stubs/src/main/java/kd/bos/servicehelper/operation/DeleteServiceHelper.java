/* Stand-in for the host platform's API (kd.bos): deletes stored rows. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.deleteByPks(type, pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(Schemas.get(entityName), filters);
    }
}
