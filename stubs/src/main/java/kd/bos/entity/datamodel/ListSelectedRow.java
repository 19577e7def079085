/* Stand-in for the host platform's API (kd.bos): one selected row of a list (its pk, number, name and row). */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The row's index in the list. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
