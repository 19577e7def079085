/* Stand-in for the host platform's API (kd.bos): finds the stored rows that refer to one object. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {
    /** One key per stored row of any entity whose field or entry field refers to the entity's pk. */
    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (MainEntityType type : Schemas.all()) {
            List<String> paths = refPaths(type, entityName);
            if (paths.isEmpty()) {
                continue;
            }
            QFilter any = null;
            for (String path : paths) {
                QFilter one = new QFilter(path, "=", pk);
                any = any == null ? one : any.or(one);
            }
            for (Map<String, Object> row : Store.rows(type, new QFilter[]{any}, null)) {
                refs.add(new BaseDataRefenceKey(type.getName()));
            }
        }
        return refs;
    }

    private static List<String> refPaths(MainEntityType type, String entityName) {
        List<String> paths = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if ("ref".equals(property.getType()) && Store.sameTable(property.getRefEntity(), entityName)) {
                paths.add(property.getName());
            } else if ("entry".equals(property.getType())) {
                DynamicObjectType entry = property.getEntryType();
                for (DynamicProperty field : entry.getProperties()) {
                    if ("ref".equals(field.getType()) && Store.sameTable(field.getRefEntity(), entityName)) {
                        paths.add(property.getName() + "." + field.getName());
                    }
                }
            }
        }
        return paths;
    }
}
