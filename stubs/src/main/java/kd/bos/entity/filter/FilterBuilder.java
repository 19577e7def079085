/* Stand-in for the host platform's API (kd.bos): turns a filter condition into one and-ed QFilter. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType();
            boolean many = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp);
            Object value = many || row.getValues() == null || row.getValues().isEmpty() ? row.getValues() : row.getValues().get(0);
            QFilter one = new QFilter(row.getFieldName(), cp, value);
            filter = filter == null ? one : filter.and(one);
        }
    }

    /** The built filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}
