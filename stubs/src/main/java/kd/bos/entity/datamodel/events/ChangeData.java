/* Stand-in for the host platform's API (kd.bos): one changed value of a property (row, object, old and new value). */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    /** rowIndex is the entry row (0 for a header field); dataEntity is the object changed. */
    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
