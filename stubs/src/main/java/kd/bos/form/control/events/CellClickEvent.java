/* Stand-in for the host platform's API (kd.bos): a click on a grid cell. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private final int row;
    private final String fieldKey;

    /** source is the grid clicked. */
    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
