/*
 * Stand-in for the host platform's runtime (kd.bos): the entity schemas, read from every
 * metadata/entities.json on the classpath and from a data file's "entities".
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class Schemas {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static boolean loaded;

    private Schemas() {
    }

    public static synchronized void reset() {
        TYPES.clear();
        loaded = false;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (JSONObject json : Resources.readAll("metadata/entities.json")) {
            addAll(json);
        }
    }

    public static synchronized void addAll(JSONObject entities) {
        ensureLoaded();
        for (String name : entities.keySet()) {
            TYPES.put(name, build(name, entities.getJSONObject(name), null));
        }
    }

    public static synchronized boolean has(String name) {
        ensureLoaded();
        return TYPES.containsKey(name);
    }

    public static synchronized MainEntityType get(String name) {
        ensureLoaded();
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + name);
        }
        return type;
    }

    public static synchronized Collection<MainEntityType> all() {
        ensureLoaded();
        return new ArrayList<>(TYPES.values());
    }

    /** Builds a type from a schema, starting from base's properties when base is given. */
    public static MainEntityType build(String name, JSONObject spec, MainEntityType base) {
        String table = spec.getString("table") != null ? spec.getString("table") : name;
        String billStatus = spec.getString("billstatus");
        if (billStatus == null && base instanceof BillEntityType) {
            billStatus = ((BillEntityType) base).getBillStatus();
        }
        MainEntityType type = billStatus != null ? new BillEntityType(name, table, billStatus) : new MainEntityType(name, table);
        type.addProperty(new DynamicProperty("id", "string".equals(spec.getString("pk")) ? "text" : "long", null, null));
        if (base != null) {
            for (DynamicProperty property : base.getProperties()) {
                type.addProperty(property);
            }
        }
        addFields(type, spec.getJSONObject("fields"));
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType entryType = new DynamicObjectType(entry);
                entryType.addProperty(new DynamicProperty("id", "long", null, null));
                addFields(entryType, entries.getJSONObject(entry));
                type.addProperty(new DynamicProperty(entry, "entry", null, entryType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String[] kind = fields.getString(field).trim().split("\\s+");
            type.addProperty(new DynamicProperty(field, kind[0], kind.length > 1 ? kind[1] : null, null));
        }
    }
}
