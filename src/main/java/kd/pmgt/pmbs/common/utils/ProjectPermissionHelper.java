/*
 * Permission lookups of the project modules: the orgs where a user holds a permission item on an
 * entity, the same as an "id in orgs" filter, and permission items by number.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectPermissionHelper {
    /** The orgs where the user holds the permission item on the entity of the app; the pattern is not used here. */
    public static List<Long> getAllPermOrgsByPermItem(String pattern, String userId, String appId, String entityName, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, entityName, permItemId);
    }

    public static QFilter loadHasPermissionOrgByPattern(String pattern, String userId, String appId, String entityName, String permItemId) {
        return new QFilter("id", "in", getAllPermOrgsByPermItem(pattern, userId, appId, entityName, permItemId));
    }

    /** The permission item of that number as {id, number}; empty when there is none. */
    public static Map<String, Object> getPermObj(String entityName, String permItemNumber) {
        Map<String, Object> permObj = new HashMap<>();
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("bos_permitem", new QFilter[]{new QFilter("number", "=", permItemNumber)});
        if (permItem != null) {
            permObj.put("id", permItem.getPkValue());
            permObj.put("number", permItem.getString("number"));
        }
        return permObj;
    }
}
