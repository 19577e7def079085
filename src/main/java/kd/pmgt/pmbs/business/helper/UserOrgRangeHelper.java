/*
 * Limits user lookups to the current user's org range: the users whose departments lie within the
 * orgs where the user holds any permission on the entity.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserOrgRangeHelper {
    /** A bos_user filter: a department among the user's permitted orgs of the entity. */
    public static QFilter loadUserOrgRangesByPermOrg(String userId, String appId, String entityId) {
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, entityId, null);
        return new QFilter("entryentity.dpt", "in", orgs);
    }
}
