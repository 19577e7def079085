/* Stand-in for the host platform's API (kd.bos): loads and creates stored objects. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The select-field list is ignored: whole objects are loaded. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(Schemas.get(entityName), filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The objects of the given pks that exist, in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.loadSingle(pk, type.getName());
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        // A primary key is a value: an object given in its place finds nothing.
        return pk instanceof DynamicObject ? null : Store.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Schemas.get(entityName));
    }
}
