/* Stand-in for the host platform's API (kd.bos): a grid of filter rows over one entity's fields. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public void setEntityNumber(String entityNumber) {
        state().put("entity", entityNumber);
    }

    public String getEntityNumber() {
        return (String) state().get("entity");
    }

    /** Sets the rows the grid shows, as the user would fill them. */
    public void SetValue(FilterCondition condition) {
        state().put("condition", condition);
    }

    public FilterGridState getFilterGridState() {
        FilterCondition condition = (FilterCondition) state().get("condition");
        return new FilterGridState(condition == null ? new FilterCondition() : condition);
    }
}
