/* Stand-in for the host platform's API (kd.bos): the event raised before a filter column's lookup (F7) list opens. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String refEntityId;
    private final List<QFilter> qfilters;

    /** qfilters is kept as given (a new list when null); plug-ins change it in place. */
    public BeforeFilterF7SelectEvent(Object source, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.refEntityId = refEntityId;
        this.qfilters = qfilters != null ? qfilters : new ArrayList<QFilter>();
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
