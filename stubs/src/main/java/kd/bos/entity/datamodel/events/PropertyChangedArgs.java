/* Stand-in for the host platform's API (kd.bos): the event raised before and after a property's value changes. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    /** source is the data model. */
    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet != null ? changeSet : new ChangeData[0];
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
