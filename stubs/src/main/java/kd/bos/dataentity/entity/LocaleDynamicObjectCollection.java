/* Stand-in for the host platform's API (kd.bos): a locale field's values as rows {localeid, <field>}. */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }

    /** The rows of one locale field's values, or null when there is no value. */
    public static LocaleDynamicObjectCollection of(String field, LocaleString value) {
        if (value == null) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType(field + "_locale");
        type.addProperty(new DynamicProperty("localeid", "text", null, null));
        type.addProperty(new DynamicProperty(field, "text", null, null));
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(type);
        for (Map.Entry<String, String> entry : value.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set("localeid", entry.getKey());
            row.set(field, entry.getValue());
        }
        return rows;
    }
}
