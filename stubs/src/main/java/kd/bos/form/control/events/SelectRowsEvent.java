/* Stand-in for the host platform's API (kd.bos): a change of the selected rows of a grid. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    /** source is the grid; null row lists are kept as empty lists. */
    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        super(source);
        this.oldRows = oldRows != null ? oldRows : new ArrayList<Integer>();
        this.newRows = newRows != null ? newRows : new ArrayList<Integer>();
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
