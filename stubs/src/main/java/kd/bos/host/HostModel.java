/*
 * Stand-in for the host platform's runtime (kd.bos): the data model of one view. setValue finds the
 * field on the head or in an entry row and, when the stored value changes, fires
 * beforePropertyChanged (with the value given) and propertyChanged (old and new stored values; a
 * reference as its object, a locale field as LocaleDynamicObjectCollection rows).
 */
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

class HostModel implements IDataModel {
    private final HostView view;
    private final MainEntityType type;
    private DynamicObject data;

    HostModel(HostView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    MainEntityType getType() {
        return type;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    /** The property of a head field or of an entry's field. */
    DynamicProperty property(String key) {
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return property;
        }
        for (DynamicProperty entry : type.getProperties()) {
            if ("entry".equals(entry.getType()) && entry.getEntryType().getProperty(key) != null) {
                return entry.getEntryType().getProperty(key);
            }
        }
        throw new IllegalArgumentException("Model " + type.getName() + " has no field " + key);
    }

    private DynamicObject owner(String key, int row) {
        if (type.getProperty(key) != null) {
            return data;
        }
        for (DynamicProperty entry : type.getProperties()) {
            if ("entry".equals(entry.getType()) && entry.getEntryType().getProperty(key) != null) {
                return data.getDynamicObjectCollection(entry.getName()).get(row);
            }
        }
        throw new IllegalArgumentException("Model " + type.getName() + " has no field " + key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored and the same held object comes back either way; on the
        // platform, passing true asks for the entry rows to be loaded into the returned object as
        // well.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public Object getValue(String key) {
        return owner(key, 0).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        view.run(() -> change(key, value, row));
    }

    private void change(String key, Object value, int row) {
        DynamicObject target = owner(key, row);
        DynamicProperty property = property(key);
        Object oldRaw = target.getRaw(key);
        Object oldValue = shown(target, property);
        Object oldPlain = plain(target, property);
        target.set(key, value);
        if (Objects.equals(oldPlain, plain(target, property))) {
            return;
        }
        target.setRaw(key, oldRaw);
        PropertyChangedArgs before = new PropertyChangedArgs(view, property, new ChangeData[]{new ChangeData(row, oldValue, value)});
        view.fire(plugin -> plugin.beforePropertyChanged(before));
        target.set(key, value);
        PropertyChangedArgs after = new PropertyChangedArgs(view, property,
                new ChangeData[]{new ChangeData(row, oldValue, shown(target, property))});
        view.fire(plugin -> plugin.propertyChanged(after));
    }

    private static Object shown(DynamicObject target, DynamicProperty property) {
        String key = property.getName();
        if ("ref".equals(property.getType())) {
            return target.getDynamicObject(key);
        }
        if ("locale".equals(property.getType())) {
            return LocaleDynamicObjectCollection.of(key, target.getLocaleString(key));
        }
        return target.get(key);
    }

    private static Object plain(DynamicObject target, DynamicProperty property) {
        String key = property.getName();
        if ("ref".equals(property.getType())) {
            return target.get(key + "_id");
        }
        if ("locale".equals(property.getType())) {
            return new LinkedHashMap<>(target.getLocaleString(key));
        }
        return target.get(key);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.min(Math.max(row, 0), rows.size());
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        return index;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /**
     * The body is empty, so no changed flag is ever set or cleared here; on the platform this sets
     * the model's changed flag, which the check on closing a form reads.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
