/*
 * Implements the edit form for a project document library: it fills and limits the authorized-user
 * and authorized-organization entries and the creating organization. When a project is chosen,
 * propertyChanged checks it in order and clears it on the first failed check. Otherwise it empties
 * both entries and refills them through authUser and authOrg from the project's approval record.
 * beforeF7Select narrows the pick lists and leaves out users or organizations already in the
 * entries, while afterBindData sets the creating organization on new bills.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

/**
 * Edit plugin that keeps the two authorization entries and the creating organization consistent
 * with the chosen project and the current user.
 */
public class DocLibEditPlugin extends AbstractPmdcBillPlugin {

    /**
     * Registers this plugin as the before-selection listener, so beforeF7Select runs for these
     * three fields. Each lookup is null-checked, so a form layout without one of the controls is
     * skipped instead of failing.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit authorizedUser = getView().getControl("authuserid");
        if(authorizedUser != null) {
            authorizedUser.addBeforeF7SelectListener(this);
        }
        BasedataEdit authorizedOrg = getView().getControl("authorgid");
        if(authorizedOrg != null) {
            authorizedOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit createorg = getView().getControl("createorg");
        if(createorg != null) {
            createorg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // Only the first change in the change set is read, so the row index and new value come
        // from that one change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        switch (propertyName){
            // 选取授权用户并带出部门
            case "authuserid":
                // When a user is picked, the row's department becomes that user's main
                // organization. When the user is cleared, the department in the same row is
                // cleared as well.
                if(newValue != null){
                    DynamicObject authorizedUser = (DynamicObject) newValue;
                    Long orgId = UserServiceHelper.getUserMainOrgId((Long) authorizedUser.getPkValue());
                    this.getModel().setValue("authuserdep", orgId, rowIndex);
                }else{
                    this.getModel().setValue("authuserdep", null, rowIndex);
                }
                break;
            // The three checks run in a fixed order. The first one that fails shows a tip, sets
            // the project back to null and returns, so the entries are only rebuilt for a project
            // that passes all three.
            case "project":
                if(newValue != null) {
                    DynamicObject project = (DynamicObject) newValue;
                    // 判断原始资料库目录是否已设置
                    String originDocLibNumber = "originaldoclib";
                    QFilter numberFilter = new QFilter("number", QCP.equals, originDocLibNumber);
                    // Finds the library name whose number is the fixed value above. If it is
                    // missing, directories stays an empty array, so that case is handled the same
                    // as having no directories.
                    DynamicObject originDocLib = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{numberFilter});
                    DynamicObject[] directories = new DynamicObject[0];
                    if(originDocLib != null){
                        QFilter idFilter = new QFilter("doclibname", QCP.equals, originDocLib.getPkValue());
                        directories = BusinessDataServiceHelper.load("pmdc_docdirectory", "id", new QFilter[]{idFilter});
                    }
                    if(directories.length==0){
                        this.getView().showTipNotification(ResManager.loadKDString("原始资料库目录未设置，请先设置。", "DocLibEditPlugin_0", "pmgt-pmdc-formplugin"));
                        this.getModel().setValue("project", null);
                        return;
                    }

                    // 判断项目是否已创建项目库,若已创建，则不允许选择该项目
                    QFilter docLibProjectFilter = new QFilter("project", QCP.equals, project.getPkValue());
                    // A project may own only one library. Any library-name record already tied to
                    // this project rejects the choice.
                    boolean exists = QueryServiceHelper.exists("pmdc_doclibname", new QFilter[]{docLibProjectFilter});
                    if(exists){
                        this.getView().showTipNotification(ResManager.loadKDString("该项目已存在项目库，请重新选择项目。", "DocLibEditPlugin_1", "pmgt-pmdc-formplugin"));
                        this.getModel().setValue("project", null);
                        return;
                    }

                    // 判断项目是否已立项,未立项则不允许选择该项目
                    QFilter projectFilter = new QFilter("pro", QCP.equals, project.getPkValue());
                    // The approval record is kept because authUser and authOrg read their team
                    // members and organizations from it.
                    DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",new QFilter[]{projectFilter});
                    if(approval == null){
                        this.getView().showTipNotification(ResManager.loadKDString("项目未立项，请先立项。", "DocLibEditPlugin_2", "pmgt-pmdc-formplugin"));
                        this.getModel().setValue("project", null);
                        return;
                    }
                    // 清空授权用户和授权组织entry
                    this.getModel().deleteEntryData("authuserentry");
                    this.getModel().deleteEntryData("authorizedorgentry");
                    authUser(approval);

                    authOrg(approval);
                }else{
                    // Clearing the project also clears both authorization entries.
                    this.getModel().deleteEntryData("authuserentry");
                    this.getModel().deleteEntryData("authorizedorgentry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 授权用户
     */
    public void authUser(DynamicObject approval){
        DynamicObjectCollection teamUserEntry = approval.getDynamicObjectCollection("proappteamentity");
        DynamicObjectCollection teamOuterUserEntry = approval.getDynamicObjectCollection("teamouterstaffentity");
        // A set is used so that a person listed in both team entries, or listed twice, gets only
        // one row. Row order follows the set's iteration order, not the team order.
        Set<Long> userIdSet = new HashSet<>(16);
        for (DynamicObject teamUser : teamUserEntry){
            userIdSet.add(teamUser.getDynamicObject("teamuser").getLong("id"));
        }
        for (DynamicObject outUser : teamOuterUserEntry){
            userIdSet.add(outUser.getDynamicObject("outteampartner").getLong("id"));
        }

        List<Long> userIdList = new ArrayList<>(userIdSet);
        for (int i = 0; i < userIdList.size(); i++) {
            this.getModel().insertEntryRow("authuserentry", i);
            Long user = userIdList.get(i);
            Long orgId = UserServiceHelper.getUserMainOrgId(user);
            this.getModel().setValue("authuserid", user, i);
            this.getModel().setValue("authuserdep", orgId, i);
            this.getModel().setValue("userautogen", Boolean.TRUE, i);
        }
        getView().updateView("authuserentry");
    }

    /**
     * 授权部门
     */
    public void authOrg(DynamicObject approval){
        Set<Long> orgIdSet = new HashSet<>();

        // An organization field that is empty counts as id 0 and is left out. Because the set removes
        // duplicates, equal ids give a single row. For example, org 5, create org 5, account org 7
        // and no department give rows 5 and 7.
        long org = approval.getDynamicObject("org") != null ? approval.getDynamicObject("org").getLong("id") : 0;
        long sysCreateOrg = approval.getDynamicObject("syscreateorg") != null ? approval.getDynamicObject("syscreateorg").getLong("id") : 0;
        long accountOrg = approval.getDynamicObject("accountorg") != null ? approval.getDynamicObject("accountorg").getLong("id") : 0;
        long department = approval.getDynamicObject("department") != null ? approval.getDynamicObject("department").getLong("id") : 0;
        orgIdSet.add(org);
        orgIdSet.add(sysCreateOrg);
        orgIdSet.add(accountOrg);
        orgIdSet.add(department);
        orgIdSet.remove(0L);

        List<Long> orgIdList = new ArrayList<>(orgIdSet);
        for (int i = 0; i < orgIdList.size(); i++) {
            Long orgId = orgIdList.get(i);
            this.getModel().insertEntryRow("authorizedorgentry", i);
            this.getModel().setValue("authorgid", orgId, i);
            this.getModel().setValue("orgautogen", Boolean.TRUE, i);
        }
    }

    /**
     * 绑定完数据后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // 若为新增状态，则带出创建部门为当前用户所属部门
        if(OperationStatus.ADDNEW.equals(status)){
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
            this.getModel().setValue("createorg", userMainOrgId);
        }
    }

    /**
     * F7选择前事件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList;
        // Each case adds filters to the selection list's filter list before it opens.
        switch (key) {
            case "authuserid":
                qFilterList = param.getListFilterParameter().getQFilters();
                param.setF7Style(3);
                // Limits selectable users to the range that UserOrgRangeHelper gives for the
                // current user, app and entity.
                QFilter qFilter = UserOrgRangeHelper.loadUserOrgRangesByPermOrg(String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                qFilterList.add(qFilter);

                // 已选择的人过滤掉
                DynamicObjectCollection userEntryCol = getModel().getEntryEntity("authuserentry");
                if ( userEntryCol.size() > 0) {
                    // Collects the ids of users already in the entry, skipping rows with no user,
                    // by reading each primary key through toString into a Long. Rows with users
                    // 101 and 102 plus one empty row give the filter id not in {101, 102}.
                    Set<Long> selectUsers = userEntryCol.stream().filter(it ->null != it.getDynamicObject("authuserid")).map(it ->Long.parseLong(it.getDynamicObject("authuserid").getPkValue().toString())).collect(Collectors.toSet());
                    // The not-in filter is only added when something is selected, so an entry with
                    // only empty rows leaves the list unfiltered.
                    if (selectUsers.size() > 0) {
                        qFilterList.add(new QFilter("id", "not in", selectUsers));
                    }
                }
                break;
            case "authorgid":
                qFilterList = param.getListFilterParameter().getQFilters();
                // Limits selectable organizations to those the current user has permission for, as
                // decided by ProjectPermissionHelper for this app and entity.
                QFilter hasPermissionOrgFilter = ProjectPermissionHelper.loadHasPermissionOrgByPattern("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), "pmdc_doclibname", "47150e89000000ac");
                qFilterList.add(hasPermissionOrgFilter);
                // 已选择的组织过滤掉
                DynamicObjectCollection orgEntryCol = getModel().getEntryEntity("authorizedorgentry");
                if ( orgEntryCol.size() > 0) {
                    // Same exclusion as for users: organizations already in the entry are removed
                    // from the list, and empty rows are ignored.
                    Set<Long> selectOrgs = orgEntryCol.stream().filter(it ->null != it.getDynamicObject("authorgid")).map(it ->Long.parseLong(it.getDynamicObject("authorgid").getPkValue().toString())).collect(Collectors.toSet());
                    if (selectOrgs.size() > 0) {
                        qFilterList.add(new QFilter("id", "not in", selectOrgs));
                    }
                }
                break;
            case "createorg":
                qFilterList = param.getListFilterParameter().getQFilters();
                long creatorId = RequestContext.get().getCurrUserId();
                // The creating organization can only be one of the current user's own departments.
                // With false passed, the helper returns the department id list that the in filter
                // uses.
                List<Long> userDepartment = UserServiceHelper.getUserDepartment(creatorId, false);
                QFilter orgFilter = new QFilter("id", QCP.in, userDepartment);
                qFilterList.add(orgFilter);
                break;
            default:
                break;
        }
    }
}
