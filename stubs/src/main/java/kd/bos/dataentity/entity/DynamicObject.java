/*
 * Stand-in for the host platform's API (kd.bos): a data object of some DynamicObjectType. Values are
 * read and written by name; getters also take dotted paths through references, "X_id" reads and
 * writes a reference's id, and references load their object from the store on first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Schemas;
import kd.bos.host.Store;

/**
 * Holds one value per property, filled at construction with a default by type: empty text and
 * LocaleString, zero, false, an empty entry collection, or null for references. A reference is
 * kept either as an object or as a bare key; getDynamicObject loads a bare key from the Store on
 * first read and keeps the loaded object, or keeps the key when no row is found. set coerces plain
 * values through Store.coerce, copies entry rows into the existing collection, and turns a
 * reference value into a key. Through "X_id", or when the object's table differs, an object also
 * becomes its key.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property.getName(), defaultValue(property));
        }
    }

    private static Object defaultValue(DynamicProperty property) {
        switch (property.getType()) {
            case "text": return "";
            case "locale": return new LocaleString();
            case "boolean": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "entry": return new DynamicObjectCollection(property.getEntryType());
            default: return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    /** The reference named by "X_id", or null when the name is not of that form. */
    private DynamicProperty idOfRef(String name) {
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.getType())) {
                return ref;
            }
        }
        return null;
    }

    public Object get(String name) {
        if (type.getProperty(name) == null) {
            DynamicProperty ref = idOfRef(name);
            if (ref != null) {
                return refId(ref);
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                DynamicObject target = getDynamicObject(name.substring(0, dot));
                return target == null ? null : target.get(name.substring(dot + 1));
            }
        }
        DynamicProperty property = property(name);
        if ("ref".equals(property.getType())) {
            return getDynamicObject(name);
        }
        return values.get(name);
    }

    private Object refId(DynamicProperty ref) {
        Object value = values.get(ref.getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value != null) {
            return value;
        }
        return "string".equals(Schemas.get(ref.getRefEntity()).getPkType()) ? "" : (Object) 0L;
    }

    public void set(String name, Object value) {
        DynamicProperty ref = idOfRef(name);
        DynamicProperty property = ref != null ? ref : property(name);
        String kind = property.getType();
        if (ref != null || "ref".equals(kind)) {
            values.put(property.getName(), refValue(property, value, ref == null));
        } else if ("entry".equals(kind)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else {
            values.put(name, Store.coerce(kind, value));
        }
    }

    private static Object refValue(DynamicProperty property, Object value, boolean keepObject) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (keepObject && Store.sameTable(object.getDynamicObjectType().getName(), property.getRefEntity())) {
                return object;
            }
            value = object.getPkValue();
        }
        String pkType = Schemas.get(property.getRefEntity()).getPkType();
        if (!"string".equals(pkType) && value instanceof String && !((String) value).trim().matches("-?\\d*")) {
            return null; // a key that is no number names no row of an entity with long keys, such as a tree's root id
        }
        Object pk = Store.coerce("string".equals(pkType) ? "text" : "long", value);
        return Store.isEmptyId(pk) ? null : pk;
    }

    public DynamicObject getDynamicObject(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            Object value = get(name);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        if (!"ref".equals(property.getType())) {
            Object value = values.get(name);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject loaded = Store.loadSingle(value, property.getRefEntity());
        if (loaded != null) {
            values.put(name, loaded);
        }
        return loaded;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null && type.getProperty(name) != null && "ref".equals(type.getProperty(name).getType())) {
            value = values.get(name); // the id of a row not stored yet
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Object number = Store.coerce("long", value);
        return number == null ? 0L : (Long) number;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return (Boolean) Store.coerce("boolean", get(name));
    }

    /** The stored value as it is held, a reference as its object or id: for the store and the runtime. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Puts a value as it is, a reference keeping the object given: for the stand-in's own copying. */
    public void setRaw(String name, Object value) {
        property(name);
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
