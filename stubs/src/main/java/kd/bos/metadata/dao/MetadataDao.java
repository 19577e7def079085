/* Stand-in for the host platform's API (kd.bos): form metadata read from bos_formmeta rows and the entity schemas. */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Schemas;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    private static DynamicObject byNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
    }

    /** True when a bos_formmeta row or an entity schema has that number. */
    public static boolean checkNumber(String number) {
        return byNumber(number) != null || Schemas.has(number);
    }

    /** The bos_formmeta id of the number; without a row, the number itself names its schema. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = byNumber(number);
        return meta == null ? number : meta.getString("id");
    }

    public static String getMasterId(String id) {
        return id;
    }

    public static String getNumberById(String id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta");
        return meta == null ? id : meta.getString("number");
    }
}
