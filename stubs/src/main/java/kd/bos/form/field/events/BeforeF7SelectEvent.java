/* Stand-in for the host platform's API (kd.bos): the cancellable event raised before a lookup (F7) list opens for a field. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final String sourceMethod;

    /** source is the field control; formShowParameter is the lookup list about to open. */
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row,
                               FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }
}
