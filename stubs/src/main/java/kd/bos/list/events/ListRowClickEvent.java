/* Stand-in for the host platform's API (kd.bos): a click on a list row. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;

    /** source is the list control; the collection is the selection after the click (empty when null). */
    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow,
                             ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection != null
                ? listSelectedRowCollection : new ListSelectedRowCollection();
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
