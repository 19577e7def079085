/* Stand-in for the host platform's API (kd.bos): what a filter grid holds. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private final FilterCondition filterCondition;

    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
