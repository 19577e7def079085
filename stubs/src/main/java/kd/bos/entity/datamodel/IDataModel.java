/* Stand-in for the host platform's API (kd.bos): the data of an open form; setValue fires the change events. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void deleteEntryData(String entryKey);

    int insertEntryRow(String entryKey, int row);

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);
}
