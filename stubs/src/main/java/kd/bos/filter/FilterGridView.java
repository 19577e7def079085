/* Stand-in for the host platform's API (kd.bos): the grid of common filter columns in a filter panel. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private final List<CommonFilterColumn> items = new ArrayList<>();

    public List<CommonFilterColumn> getItems() {
        return items;
    }
}
