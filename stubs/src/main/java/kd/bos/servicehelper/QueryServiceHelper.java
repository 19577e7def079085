/* Stand-in for the host platform's API (kd.bos): queries giving flat rows named by the select fields. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.rows(Schemas.get(entityName), filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = Schemas.get(entityName);
        DynamicObjectType rowType = new DynamicObjectType(entityName + "_query");
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            DynamicProperty property = Store.propertyAt(type, fields[i]);
            String kind = property.getType();
            if ("ref".equals(kind)) {
                kind = "string".equals(Schemas.get(property.getRefEntity()).getPkType()) ? "text" : "long";
            } else if ("locale".equals(kind)) {
                kind = "text";
            }
            rowType.addProperty(new DynamicProperty(fields[i], kind, null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : Store.rows(type, filters, orderBy)) {
            DynamicObject flat = result.addNew();
            for (String field : fields) {
                List<Object> values = Store.read(type, row, field);
                // Only the first value of a path is kept here, so each stored object gives one
                // flat row even when the path reaches into an entry, whereas the platform's query
                // gives one row per entry row.
                flat.set(field, values.isEmpty() ? null : values.get(0));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy));
    }
}
