/* Stand-in for the host platform's API (kd.bos): one row of a DataSet. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
