/* Stand-in for the host platform's API (kd.bos): copies the same-named fields of one object onto another. */
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtils {
    /** Copies every field both types have, but for entries; a reference keeps the object it holds. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("entry".equals(property.getType()) || source.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            if ("ref".equals(property.getType())) {
                target.setRaw(name, source.getDynamicObject(name));
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
