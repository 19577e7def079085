/* Stand-in for the host platform's API (kd.bos): one row of a filter grid: field, operator and values. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SimpleFilterRow {
    private String id;
    private String fieldName;
    /** An operator string such as "=", "in" or "like". */
    private String compareType;
    private List<Object> values = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String id, String fieldName, String compareType, List<Object> values) {
        this.id = id;
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    /** By content, without the id. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SimpleFilterRow)) {
            return false;
        }
        SimpleFilterRow row = (SimpleFilterRow) other;
        return Objects.equals(fieldName, row.fieldName) && Objects.equals(compareType, row.compareType)
                && Objects.equals(String.valueOf(values), String.valueOf(row.values));
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, compareType, String.valueOf(values));
    }
}
