/* Stand-in for the host platform's API (kd.bos): the selected rows of a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    /** The rows' primary keys, in row order. */
    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
