/*
 * Finds the document libraries (pmdc_doclibname) the current user may see: enabled libraries where
 * the user is an authorized user, or one of the user's permitted orgs for pmdc_doclibname is an
 * authorized org or the use org. Super and admin users see every enabled library. Results are
 * ordered by number, and getNodes turns libraries into tree nodes under the root.
 */
package kd.pmgt.pmdc.business.directory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class DirectoryService {
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * The authorized libraries that also pass the given filters (none when null).
     */
    public DynamicObject[] getAuthorizedDirectoryList(List<QFilter> filters) {
        List<QFilter> allFilters = new ArrayList<>();
        if (filters != null) {
            allFilters.addAll(filters);
        }
        allFilters.add(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            List<Long> permOrgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), "pmdc",
                    "pmdc_doclibname", "47150e89000000ac");
            QFilter authorized = new QFilter("authuserentry.authuserid", "=", userId);
            if (!permOrgs.isEmpty()) {
                authorized.or(new QFilter("authorizedorgentry.authorgid", "in", permOrgs)).or(new QFilter("useorg", "in", permOrgs));
            }
            allFilters.add(authorized);
        }
        return BusinessDataServiceHelper.load("pmdc_doclibname", "id,number,name", allFilters.toArray(new QFilter[0]), "number");
    }

    public Set<Object> getAuthorizedDocLibNameList() {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject docLibName : getAuthorizedDirectoryList(null)) {
            pks.add(docLibName.getPkValue());
        }
        return pks;
    }

    /** One node per library under the root, in the given order. */
    public List<TreeNode> getNodes(DynamicObject[] docLibNames) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject docLibName : docLibNames) {
            TreeNode node = new TreeNode(ROOT_NODE_ID, String.valueOf(docLibName.getPkValue()), docLibName.getString("name"));
            nodes.add(node);
        }
        return nodes;
    }
}
