/* Stand-in for the host platform's API (kd.bos): the type of a stored entity, with its table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String table;

    public MainEntityType(String name, String table) {
        super(name);
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
