/* Stand-in for the host platform's API (kd.bos): a click on a hyperlink cell of a grid or list. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    /** source is the control clicked (a grid or a BillList). */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
