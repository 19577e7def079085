/* Stand-in for the host platform's API (kd.bos): one column of a list's filter panel, with its default and choices. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn {
    private final FilterField filterField;
    private String defaultValue;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldKey) {
        this.filterField = new FilterField(fieldKey);
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
