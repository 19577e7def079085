/* Stand-in for the host platform's API (kd.bos): the event that lets plug-ins change a list's filters and order. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private String orderBy;

    /** qFilters is kept as given (a new list when null); plug-ins change it in place. */
    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters != null ? qFilters : new ArrayList<QFilter>();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The same list as getQFilters(): this stand-in keeps one merged list. */
    public List<QFilter> getMergeQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
