/* Stand-in for the host platform's API (kd.bos): one field or entry of a DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** text, locale, boolean, int, long, decimal, date, ref or entry. */
    private final String type;
    private final String refEntity;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String type, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    @Override
    public String toString() {
        return name;
    }
}
