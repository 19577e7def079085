/* Stand-in for the host platform's API (kd.bos): the cancellable event raised before an operation runs. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    /** source is the operate object; listSelectedData may be null (an empty collection is kept). */
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData != null ? listSelectedData : new ListSelectedRowCollection();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
