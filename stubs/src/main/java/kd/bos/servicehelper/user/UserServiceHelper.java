/* Stand-in for the host platform's API (kd.bos): users and their departments, from bos_user rows. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The first department that is not a part-time job, or 0. */
    public static long getUserMainOrgId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob") && job.getLong("dpt") != 0L) {
                    return job.getLong("dpt");
                }
            }
        }
        return 0L;
    }

    /**
     * This stub ignores includeSub and returns only the user's own job departments; the platform
     * call also adds sub-departments when includeSub is true.
     */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (job.getLong("dpt") != 0L && !departments.contains(job.getLong("dpt"))) {
                    departments.add(job.getLong("dpt"));
                }
            }
        }
        return departments;
    }
}
