/* Stand-in for the host platform's API (kd.bos): the filters and order a list is opened with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<QFilter>();
    private String orderBy;

    public ListFilterParameter() {
    }

    /** The live, mutable filter list (and-ed). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Order as "field [asc|desc], ..."; null for none. */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
