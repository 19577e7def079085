/*
 * A small in-memory table: named columns given once, then rows of values (InfoObject) that can be
 * found, read and changed by column name. getValues() is the live row list, so removing through
 * its iterator removes rows.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DynamicInfoCollection {
    private final String name;
    private final List<String> props;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        this.props = Arrays.asList(props);
    }

    public void addInfo(Object[] rowValues) {
        values.add(new InfoObject(rowValues.clone()));
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public List<InfoObject> getAllInfoByOneProp(String prop, Object value) {
        List<InfoObject> found = new ArrayList<>();
        for (InfoObject info : values) {
            if (Objects.equals(info.getValueByPropName(prop), value)) {
                found.add(info);
            }
        }
        return found;
    }

    /** The first row whose column holds the value, or null. */
    public InfoObject getInfoByOneProp(String prop, Object value) {
        List<InfoObject> found = getAllInfoByOneProp(prop, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> found = new ArrayList<>();
        for (InfoObject info : values) {
            found.add(info.getValueByPropName(prop));
        }
        return found;
    }

    /** The values of one column in the rows whose other column holds the value. */
    public List<Object> getAllValOfOnePropByAnotherProp(String prop, String anotherProp, Object value) {
        List<Object> found = new ArrayList<>();
        for (InfoObject info : getAllInfoByOneProp(anotherProp, value)) {
            found.add(info.getValueByPropName(prop));
        }
        return found;
    }

    /** One row of the collection. */
    public class InfoObject {
        private final Object[] rowValues;

        InfoObject(Object[] rowValues) {
            this.rowValues = rowValues;
        }

        public Object getValueByPropName(String prop) {
            return rowValues[index(prop)];
        }

        public void setValueByPropName(String prop, Object value) {
            rowValues[index(prop)] = value;
        }

        public Object getValueByPropIndex(int index) {
            return rowValues[index];
        }

        private int index(String prop) {
            int index = props.indexOf(prop);
            if (index < 0) {
                throw new IllegalArgumentException(name + " has no column " + prop);
            }
            return index;
        }
    }
}
