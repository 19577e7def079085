/* Stand-in for the host platform's API (kd.bos): user roles from bos_user and grants from bos_userperm rows. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("issuper");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("isadmin");
    }

    /**
     * The orgs where the user holds the permission item (any item when null) on the entity; a grant
     * with no app counts for every app.
     */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityName, String permItemId) {
        QFilter app = new QFilter("app", "=", appId).or(new QFilter("app", "is null", null));
        QFilter permItem = permItemId == null ? null : new QFilter("permitem", "=", permItemId);
        DynamicObject[] grants = BusinessDataServiceHelper.load("bos_userperm", "org", new QFilter[]{
                new QFilter("user", "=", userId), app, new QFilter("entity", "=", entityName), permItem});
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants) {
            if (!orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return orgs;
    }
}
