package kd.pmgt.pmdc.formplugin.doclib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.tree.DynamicInfoCollection;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 原始库目录树列表插件
 *
 */

public class OriginalDocLibListPlugin extends AbstractPmgtTreeListPlugin {

    /**
     * Numbers of the three tree levels, stored in each directory's billtype column; addBill also
     * appends them to a number after a hyphen to form temporary parent keys, such as an
     * application number plus "-" plus BILL_TYPE_APPLICATION.
     */
    private String BILL_TYPE_CLOUD  = EventBillTreeTypeEnum.CLOUD.getNumber();
    private String BILL_TYPE_APPLICATION = EventBillTreeTypeEnum.APPLICATION.getNumber();
    private String BILL_TYPE_BILL = EventBillTreeTypeEnum.BILL.getNumber();

    /**
     * Operation keys handled below; BTN_FIELD_CONFIG doubles as the close callback action id of
     * the field configuration modal.
     */
    private static final String BTN_ADD = "add";
    private static final String BTN_FIELD_CONFIG = "fieldconfig";



    /**
     * Hides the iscontainnow control from the start; afterBindData, the add operation and the
     * addbill callback repeat the same call so it stays hidden after each of those steps.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, "iscontainnow");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Replaces the default title with the localized caption from the pmgt-pmdc-formplugin
        // resources.
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("原始库目录设置", "OriginalDocLibListPlugin_0", "pmgt-pmdc-formplugin", new Object[0])));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, "iscontainnow");
    }

    /**
     * Reshapes the tree after the base class built it: root children whose doclibname is not the
     * originaldoclib record are deleted, then every checked, enabled bill-type directory of that
     * library is removed recursively, so the tree shows cloud and application nodes and bills
     * appear only as list rows.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String originDocLibNumber = "originaldoclib";
        // 查询原始库目录名称标识
        QFilter numberFilter = new QFilter("number", QCP.equals, originDocLibNumber);
        // The code relies on this record existing, since its key is read for both filters below
        // without a check.
        DynamicObject originDocName =  BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{numberFilter});
        TreeNode root = getTreeModel().getRoot();
        // Skipped when the root has no children, but the bill pruning below still runs on the
        // root.
        if (root.getChildren() != null) {
            // 获取树形根节点下的所有Id
            Object[] childrenIds = root.getChildren().stream()
                    .filter(dyn -> dyn.getId() != null)
                    .map(dyn -> Long.parseLong(dyn.getId())).toArray();

            // Id是根节点下的子节点，但是原始库目录名称(doclibname)不是原始库目录，去除掉不合理的节点
            QFilter notOriginDocNameFilter = new QFilter("doclibname", QCP.not_in, originDocName.getPkValue());
            QFilter idFilter = new QFilter("id", QCP.in, childrenIds);
            // Only ids are loaded: these are direct root children stored under some other library
            // name.
            DynamicObject[] excludeChildren =  BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id", new QFilter[]{notOriginDocNameFilter, idFilter});
            // Each id is removed from the root's own child list only, so deeper nodes are not
            // examined here.
            for (String id : Arrays.stream(excludeChildren).map(dyn -> dyn.getString("id")).collect(Collectors.toList())) {
                // 删除该子节点
                root.deleteChildNode(id);
            }
        }
        // 查询单据类型的原始库目录，用于从树中去除单据节点
        List<QFilter> qFilters = getCommonQFilters();
        // Only checked, enabled bill directories of the original library are collected, and their
        // keys are turned into strings to compare with TreeNode ids.
        QFilter billFilter = new QFilter("billtype", QCP.equals, BILL_TYPE_BILL);
        qFilters.add(billFilter);
        qFilters.add(new QFilter("doclibname", "=", originDocName.getPkValue()));
        DynamicObject[] billOriginalDocLibList = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id", qFilters.toArray(new QFilter[0]));
        List<String> pkList = Arrays.stream(billOriginalDocLibList).map(it -> it.getPkValue().toString()).collect(Collectors.toList());

        // removeBillNode also expands every remaining node and labels children with their
        // long-number suffix.
        removeBillNode(root, pkList);
        // Writes the edited root back so the model holds the pruned structure.
        getTreeModel().setRoot(root);
    }

    /**
     * On every node refresh, adds a tree filter that loads only directories whose origindirectory
     * id is 0, meaning directories not generated from another directory, and orders siblings by
     * number.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // 只显示非由其他目录生成的节点
        TreeListModel treeModel = (TreeListModel)this.getTreeModel();
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        treeFilter.add(new QFilter("origindirectory_id", "=", 0L));
        //  设置原始库目录树排序：number
        treeModel.getQueryParas().put("order","number");
    }

    /**
     * Builds the checked-and-enabled filter pair shared by tree building, the form picker,
     * setFilter and deleteParent. A new mutable list is returned on each call, so callers can
     * append filters or, like deleteParent, remove the status filter without affecting one
     * another.
     */
    private List<QFilter> getCommonQFilters() {
        // 获取原始库目录
        List<QFilter> qFilter = new ArrayList<>();
        // 已审核
        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        // 启用
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        qFilter.add(statusFilter);
        qFilter.add(enableFilter);

        return qFilter;
    }

    /**
     * 递归，将单据类型的节点去除
     * @param treeNode
     * @param pkList
     */
    private void removeBillNode(TreeNode treeNode, List<String> pkList) {
        if (CollectionUtils.isEmpty(pkList)) {
            treeNode.setChildren(null);
        }

        List<TreeNode> children = treeNode.getChildren();
        // Expanding happens before the empty check, so childless nodes are marked too.
        treeNode.setExpend(true);
        treeNode.setIsOpened(true);
        if (CollectionUtils.isEmpty(children)) {
           return;
        }

        // Surviving children keep their original order.
        List<TreeNode> collect = children.stream().filter(it -> !pkList.contains(it.getId())).collect(Collectors.toList());
        // A node left with no children gets null, as in the empty-pkList branch, and there is
        // nothing to recurse into.
        if (collect.isEmpty()) {
            treeNode.setChildren(null);
            return;
        }

        treeNode.setChildren(collect);

        // The suffix is the child's long number minus the parent's long number and dot. Example:
        // parent A.B, child A.B.C with text Name; the check looks for "(C" in the text, finds
        // none, and the text becomes "Name(C)". A text already holding "(C" is left unchanged.
        for (TreeNode node : collect) {
            // 父节点及其子节点重名处理
            if (!node.getId().equals(getTreeModel().getRoot().getId()) &&
                    !node.getText().contains(node.getLongNumber().replace(treeNode.getLongNumber() + ".", "("))) {
                node.setText(node.getText()+
                        (String
                                .format("(%s)", node.getLongNumber())
                                .replace(treeNode.getLongNumber() + ".", "")));
            }
            // The same pkList is passed down, so bill nodes at any depth are removed.
            removeBillNode(node, pkList);
        }
    }

    /**
     * Reacts per operation key before it runs; the delete and field configuration branches cancel
     * on failure, and afterDoOperation does the actual work for those keys.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        switch (operateKey) {
            // Only opens the form picker; nodes are created later in closedCallBack under the
            // addbill action.
            case BTN_ADD:
                // 新增业务云
                showBillForm();
                getView().setVisible(false, "iscontainnow");
                break;
            case "customdelete" :
                StringBuilder tips = new StringBuilder();
                //  原始库目录ID数组
                Object[] originalDocLibDirIdArray = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                // Document items are matched through their group, which points at a directory;
                // only checked, enabled items count.
                QFilter docDirectoryPkFilter = new QFilter("group", QCP.in, originalDocLibDirIdArray);
                QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
                QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());

                //  原始库目录已维护的资料记录数组
                DynamicObject[] docItemArray = BusinessDataServiceHelper.load("pmdc_docitem", "id, group, doctype", new QFilter[]{docDirectoryPkFilter, statusFilter, enableFilter});
                //  原始库目录由项目文档申请自动创建的资料记录数组
                DynamicObject[] docItemFromDocApplyArray = BusinessDataServiceHelper.load("pmdc_docitem", "id, group, doctype", new QFilter[]{new QFilter("doctype", "=", "2"), statusFilter, enableFilter});
                //  docItemArray + docItemFromDocApplyArray的合集
                List<DynamicObject> docItemList = Stream.concat(Arrays.stream(docItemArray), Arrays.stream(docItemFromDocApplyArray)).collect(Collectors.toList());
                //  若docItemList不为空，则原始库目录下存在资料记录，不允许进行删除操作
                if (CollectionUtils.isNotEmpty(docItemList)) {
                    // The selected keys are loaded with the pmdc_docdirectory type, the same type
                    // afterDoOperation deletes with, to read number and name for the checks and
                    // messages below.
                    DynamicObject[] docDirectoryArray = BusinessDataServiceHelper.load(originalDocLibDirIdArray, MetadataServiceHelper.getDataEntityType("pmdc_docdirectory"));
                    //  不允许删除的目录ID集合，通过docItemList计算获取
                    Set<String> canNotDeletePks = docItemList.stream().filter(it -> it.getDynamicObject("group") != null).map(it -> it.getDynamicObject("group").getPkValue().toString()).collect(Collectors.toSet());
                    //  docApplyDocDirectory表示项目文档申请这个目录，如果docapply这个目录下有资料记录，就不允许删除
                    DynamicObject docApplyDocDirectory = Arrays.stream(docDirectoryArray).filter(it -> it.getString("number").equals("pmdc_docapply")).findFirst().orElse(null);
                    List<DynamicObject> docItemFromDocApply = docItemList.stream().filter(it -> it.getString("doctype").equals("2")).collect(Collectors.toList());
                    // Items with doctype "2" were loaded from all directories, so they block only
                    // the selected directory numbered pmdc_docapply, and only when it is in the
                    // selection.
                    if (CollectionUtils.isNotEmpty(docItemFromDocApply) && docApplyDocDirectory != null) {
                        canNotDeletePks.add(docApplyDocDirectory.getPkValue().toString());
                    }

                    // Groups of unselected directories can be in this set but find no match in
                    // docDirectoryArray and add no message. Example: selecting directories 1 and 2
                    // while items sit in groups 2 and 7 gives one message, for directory 2.
                    for (String canNotDeletePk : canNotDeletePks) {
                        DynamicObject docDirectory = Arrays.stream(docDirectoryArray).filter(it -> it.getPkValue().toString().equals(canNotDeletePk)).findFirst().orElse(null);
                        if (docDirectory != null) {
                            tips.append(String.format(ResManager.loadKDString("%s目录下已有资料记录，无法删除，请先清除其下资料记录后再试。%n", "OriginalDocLibListPlugin_8", "pmgt-pmdc-formplugin", new Object[0]), docDirectory.get("name")));
                        }
                    }
                }

                // Any message cancels the whole delete, including selected directories that had no
                // items.
                if (StringUtils.isNotEmpty(tips.toString())) {
                    getView().showErrorNotification(tips.toString());
                    args.setCancel(true);
                }
                break;
            // Reloads the tree from its root; afterDoOperation invokes this key after a delete.
            case "refresh" :
                getTreeListView().refreshTreeNode(getTreeModel().getRoot().getId());
                break;
            // Exactly one row must be selected, because afterDoOperation opens the configuration
            // for the first primary key only.
            case BTN_FIELD_CONFIG :
                BillList billListAp = getControl("billlistap");
                ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                //  pkIds长度不等1，提示不支持多条或者未选择一条
                if (pkIds.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持多选，请选中一条原始库目录进行配置。", "OriginalDocLibListPlugin_5", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (pkIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("未选择原始库目录，请选择一条。", "OriginalDocLibListPlugin_6", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Performs the operations beforeDoOperation did not cancel: deleting the selected directories
     * with their generated copies and childless parents, or opening the field configuration modal.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        BillList billListAp = getControl("billlistap");

        switch (operateKey) {
            case "customdelete" :
                // 获取当前选中行
                ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                // 删除选中的目录
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("pmdc_docdirectory"), pkIds);

                // 删除由选中目录生成的文档目录
                QFilter originDirectoryFilter = new QFilter("origindirectory", "in", pkIds);
                // Generated directories point back through origindirectory, so the project copies
                // of the deleted rows are removed too.
                DeleteServiceHelper.delete("pmdc_docdirectory", new QFilter[]{originDirectoryFilter});

                // 删除空父节点
                deleteParent(BILL_TYPE_APPLICATION);
                // Applications are pruned first, so a cloud whose last application just went
                // becomes childless and is caught by the cloud pass; bill leaves are not pruned
                // here.
                deleteParent(BILL_TYPE_CLOUD);

                // Focus returns to the root node first, so the refresh that follows reloads the
                // tree and the list from the root.
                getTreeListView().focusRootNode();
                getView().invokeOperation("refresh");
                break;
            case BTN_FIELD_CONFIG :
                ListSelectedRowCollection rows = billListAp.getSelectedRows();
                Object[] primaryKeys = rows.getPrimaryKeyValues();
                // Index 0 exists because beforeDoOperation cancelled any selection other than one
                // row.
                showFieldConfig(primaryKeys[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Opens pmdc_dirfieldconfig as a modal in add-new status with the directory key in the
     * originaldoclibpk parameter; on close control returns to closedCallBack under
     * BTN_FIELD_CONFIG.
     */
    private void showFieldConfig(Object originalDocDirPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmdc_dirfieldconfig");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_FIELD_CONFIG);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("originaldoclibpk", originalDocDirPk);
        getView().showForm(parameter);
    }

    /**
     * Focuses the tree on the parent of the clicked directory, or on the root when nothing is
     * selected. The search only covers grandchildren of the root, the application level under each
     * cloud, so a node is found when the clicked row sits under an application; otherwise nothing
     * is focused.
     */
    public void listRowClick(ListRowClickEvent evt) {
        if(CollectionUtils.isEmpty(evt.getListSelectedRowCollection())){
            getTreeListView().focusRootNode();
            return;
        }
        if(evt.getCurrentListSelectedRow()==null){
            return ;
        }
        Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();

        DynamicObject originalDocLibDir = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_originaldoclibdir");
        // The clicked row is expected to have a parent, since the reference is read without a
        // check.
        String parent = originalDocLibDir.getDynamicObject("parent").getPkValue().toString();
        List<TreeNode> treeNodeChildren = getTreeModel().getRoot().getChildren();
        TreeNode treeNode = null;
        for (TreeNode treeNodeChild : treeNodeChildren) {
            List<TreeNode> children = treeNodeChild.getChildren();
            if (children == null) {
                continue;
            }

            for (TreeNode child : children) {
                if (child == null) {
                    continue;
                }

                // Tree node ids are strings, so the parent key is compared in string form.
                if (child.getId().equals(parent)) {
                    treeNode = child;
                    break;
                }
            }
            // Stops at the first match across all clouds.
            if (treeNode != null) {
                break;
            }
        }

        if (treeNode != null) {
            getTreeListView().getTreeView().focusNode(treeNode);
        }
    }

    /**
     * Deletes every enabled directory of the given type that no enabled directory names as its
     * parent, plus the document directories generated from them. Example: applications 10 and 11
     * with one bill under 10 give parent ids containing 10 and type ids {10, 11}; removing the
     * parents leaves {11}, which is deleted.
     */
    private void deleteParent(String billType) {
        //  获取原始目录
        List<QFilter> commonQFilters = getCommonQFilters();
        // With the status filter removed, directories of any audit status count both as candidates
        // and as children that keep a parent alive.
        Iterator<QFilter> iterator = commonQFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            // 删除已审核状态
            if ("status".equals(property)) {
                iterator.remove();
            }
        }
        // Rows without a parent are skipped when collecting parent ids.
        DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "parent, billtype", commonQFilters.toArray(new QFilter[0]));
        // 所有原始库目录树的父节点id
        Set<Long> parentIds = Arrays.stream(originalDocLibArray).filter(it -> it.getDynamicObject("parent") != null)
                .map(it -> (Long) it.getDynamicObject("parent").getPkValue()).collect(Collectors.toSet());
        // 指定类型的节点ids
        Set<Long> applicationPks = Arrays.stream(originalDocLibArray).filter(it -> billType.equals(it.getString("billtype"))).map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toSet());

        // 计算得到要被删除的节点ids
        applicationPks.removeAll(parentIds);
        // 删除原始目录节点
        DeleteServiceHelper.delete("pmdc_originaldoclibdir", new QFilter[]{new QFilter("id", "in", applicationPks)});

        // 删除由这些节点生成的文档目录
        DeleteServiceHelper.delete("pmdc_docdirectory", new QFilter[]{new QFilter("origindirectory", "in", applicationPks)});
    }

    /**
     * Opens pmbs_addinsidebill as a modal list for picking forms to add. The list leaves out forms
     * already bound to checked, enabled bill directories and keeps only BillFormModel forms plus
     * the listed special form numbers. The choice returns to closedCallBack under the addbill
     * action.
     */
    private void showBillForm() {
        // 自定义新增业务云弹框风格
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("pmbs_addinsidebill", true);

        // 控制回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "addbill");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("新增业务云目录", "OriginalDocLibListPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap<>(10);
        // 显示插件拓展按钮
        customParams.put("showExt", "true");
        // 启用按菜单排序
        customParams.put("showFormBillByMenuOrder", "true");
        formShowParameter.setCustomParams(customParams);

        // 获取原始库目录
        QFilter billFilter = new QFilter("billtype", QCP.equals, BILL_TYPE_BILL);
        List<QFilter> qFilters = getCommonQFilters();
        qFilters.add(billFilter);

        // Directories without a form are skipped when collecting the bound forms.
        DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id,formmeta", qFilters.toArray(new QFilter[0]));

        // 得到已被添加的单据
        Object[] pkIds = Arrays.stream(originalDocLibArray).filter(it->it.getDynamicObject("formmeta") != null)
                .map(it -> it.getDynamicObject("formmeta").getPkValue().toString()).toArray();

        // Querying bos_formmeta again keeps only ids that still exist there; distinct drops
        // repeats when one form backs several directories.
        QFilter qBillNumFilter = new QFilter("id", QCP.in, pkIds);
        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id,number,name", new QFilter[]{qBillNumFilter});
        // 过滤原始库目录中已存在的业务单据
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", formMetas.stream().map(it -> it.get("id")).distinct().toArray()));

        // 过滤掉非单据类单据(modeltype)
        QFilter modelTypeFilter = new QFilter("modeltype", QCP.in, "BillFormModel");
        // 保留特殊单据(特殊单据的modeltype不确定)
        List<String> specialBill = new ArrayList<>();
        specialBill.add("pmpt_reporttaskview");
        QFilter numberFilter = new QFilter("number", QCP.in, specialBill);
        // or joins the number condition to the model-type filter, so a form passes when either
        // holds.
        modelTypeFilter.or(numberFilter);
        formShowParameter.getListFilterParameter().getQFilters().add(modelTypeFilter);

        // 设置弹窗通栏高度和宽度
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(formShowParameter);
    }

    /**
     * Dispatches by action id: addbill receives the picked forms and passes their numbers to
     * addBill; BTN_FIELD_CONFIG receives the configuration and writes it onto the directory.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object backData = null;
        switch (actionId) {
            case "addbill":
                backData = closedCallBackEvent.getReturnData();
                // The return value is used only when its class is exactly
                // ListSelectedRowCollection; null or any other type skips node creation but still
                // hides iscontainnow.
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    List<String> billNum = ((ListSelectedRowCollection) backData).stream()
                            .map(ListSelectedRow::getNumber).collect(Collectors.toList());
                    addBill(billNum);
                    getTreeListView().focusRootNode();
                    getTreeListView().refreshTreeView();
                }
                getView().setVisible(false, "iscontainnow");
                break;
            case BTN_FIELD_CONFIG :
                // The configuration form returns a ListSelectedRowCollection whose first primary
                // key value is itself a DirFieldConfig carrying all settings; any other value
                // skips the update.
                backData = closedCallBackEvent.getReturnData();
                Object primaryKeyValue = null;
                if (backData != null) {
                    primaryKeyValue = ((ListSelectedRowCollection) backData).getPrimaryKeyValues()[0];
                }
                if (backData != null && primaryKeyValue instanceof DirFieldConfigFormPlugin.DirFieldConfig) {
                    DirFieldConfigFormPlugin.DirFieldConfig dirFieldConfig = (DirFieldConfigFormPlugin.DirFieldConfig)primaryKeyValue;
                    // The directory is reloaded by the key carried inside the config object.
                    DynamicObject originalDocLibDir = BusinessDataServiceHelper.loadSingle(dirFieldConfig.getOriginalDocLibDirPk(), "pmdc_originaldoclibdir");

                    // 单据关键字段单据编号配置
                    String billNoField = dirFieldConfig.getBillNoField();
                    originalDocLibDir.set("billnofield", billNoField);

                    // 业务名称字段名称配置
                    String billNameField = dirFieldConfig.getBillNameField();
                    originalDocLibDir.set("billnamefield", billNameField);

                    // 状态字段配置
                    String billStatusField = dirFieldConfig.getBillStatusField();
                    originalDocLibDir.set("billstatusfield", billStatusField);

                    String filterData = dirFieldConfig.getFilterData();
                    originalDocLibDir.set("filterdata", filterData);
                    // The saved filter JSON is rebuilt against the entity whose number is the
                    // directory's own number; addBill numbers bill directories with their form
                    // number, so this expects a bill directory.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(originalDocLibDir.getString("number")),
                    filterCondition);
                    filterBuilder.buildFilter();
                    QFilter qFilter = filterBuilder.getQFilter();

                    // 是否已配置字段(是否保存配置)配置
                    boolean isFieldConfig = StringUtils.isNotEmpty(billNoField)
                            || StringUtils.isNotEmpty(billNameField)
                            || StringUtils.isNotEmpty(billStatusField)
                            || qFilter != null;
                    // True when any of the three field names is set or the filter yields a
                    // QFilter. Example: empty field names and a filter that builds no QFilter give
                    // false.
                    originalDocLibDir.set("isfieldconfig", isFieldConfig);

                    // Updates the existing record, then the list is refreshed so the new values
                    // show.
                    SaveServiceHelper.update(originalDocLibDir);
                    getView().showSuccessNotification(ResManager.loadKDString("字段配置成功。", "OriginalDocLibListPlugin_7", "pmgt-pmdc-formplugin", new Object[0]));
                    // 刷新列表，更新最新配置信息
                    BillList billList = getControl("billlistap");
                    billList.refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置过滤条件，非叶子节点时只显示其下的叶子节点
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Acts only when the list already has filters. It loads all checked, enabled directories
        // of the original library; a focused leaf keeps the filters unchanged, otherwise any
        // parent condition is replaced by an id-in condition over the leaves below the focused
        // node, or over all leaves when the root is focused.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if(!qFilters.isEmpty()) {
            String originDocLibNumber = "originaldoclib";
            // 查询原始库目录名称标识
            QFilter numberFilter = new QFilter("number", QCP.equals, originDocLibNumber);
            DynamicObject originDocName =  BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{numberFilter});
            //  查询条件是：原始库目录 + 已审核状态 + 启用
            List<QFilter> originalFilter = getCommonQFilters();
            originalFilter.add(new QFilter("doclibname", QCP.equals, originDocName.getPkValue()));

            //获取原始目录数组，根据id，查父目录
            DynamicObject[] originalDocLibArray = BusinessDataServiceHelper.load("pmdc_originaldoclibdir", "id,parent,isleaf", originalFilter.toArray(new QFilter[0]));
            TreeNode root = getTreeModel().getRoot();
            // 当前节点Id
            String currentNodeId = getTreeModel().getCurrentNodeId().toString();
            List<Long> leafIds = new ArrayList<>();

            // 不在根目录
            if (!root.getId().equals(currentNodeId)) {
                // 当前选中的原始库数据
                DynamicObject currentOriginalDocLib = Arrays.stream(originalDocLibArray).filter(it -> it.getPkValue().toString().equals(currentNodeId)).findFirst().orElse(null);
                // A focused leaf keeps the existing filters, including any parent condition.
                if (currentOriginalDocLib != null && currentOriginalDocLib.getBoolean("isleaf")) {
                    // 当前选中叶子节点，不过滤数据
                    return;
                }

                // 获取子节点中所有的叶子节点
                getLeafId(Arrays.stream(originalDocLibArray).collect(Collectors.toList()), currentOriginalDocLib, leafIds);

            } else {
                // At the root every leaf of the library is listed, whatever its depth.
                leafIds = Arrays.stream(originalDocLibArray).filter(it -> it.getBoolean("isleaf")).map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toList());
            }
            // 根目录或者未直接选中叶子节点时，过滤除叶子节点(承载数据)外的节点
            // 去除节点父id
            qFilters.removeIf(it -> it.getProperty().equals("parent"));

            // 加入只显示叶子节点过滤条件
            QFilter leafIdFilter = new QFilter("id", QCP.in, leafIds);
            // If the focused node was not among the loaded directories, getLeafId returns at once
            // and leafIds stays empty.
            qFilters.add(leafIdFilter);
        }
    }

    /**
     * Depth-first search over a flat list: a leaf adds its own id, a non-leaf recurses into every
     * row whose parent id equals its id, rescanning the whole list at each level. Example:
     * non-leaf 1 has leaf 2 and non-leaf 3, and 3 has leaf 4; starting from 1 gives [2, 4] in list
     * order. A null row adds nothing.
     */
    private void getLeafId(List<DynamicObject> docLibs, DynamicObject currentLib, List<Long> leafIds) {
        if (currentLib == null) {
            return;
        }
        // 当前原始目录库id
        Long currentLibPkValue = Long.parseLong(currentLib.getPkValue().toString());
        // 当前选择 节点是否为叶子节点
        boolean isLeaf = currentLib.getBoolean("isleaf");
        if (isLeaf) {
           leafIds.add(Long.parseLong(currentLib.getPkValue().toString()));
        } else {
            for (DynamicObject docLib : docLibs) {
                // 当前节点的父节点
                DynamicObject parent = docLib.getDynamicObject("parent");
                // 父节点id和目前id相同, 则将其作为“当前选择节点”递归
                if (parent != null &&
                        Long.parseLong(parent.getPkValue().toString()) == currentLibPkValue) {
                    getLeafId(docLibs, docLib, leafIds);
                }
            }
        }

    }

    /**
     * Turns picked form numbers into directory nodes. Each form becomes a bill row whose parent
     * key starts as its application id; application and cloud rows are added and parent keys
     * rewritten to number-type strings, rows already registered are dropped, and batchCreateNode
     * creates clouds, applications and bills in turn, resolving each key to a real id. The nodes
     * then get long numbers and the library name, are saved, and are copied into projects.
     */
    private void addBill(List<String> needUpdateBill) {
        // 查询选中单据的元数据
        QFilter qBillNumFilter = new QFilter("number", QCP.in, needUpdateBill.toArray());
        // Numbers with no bos_formmeta row produce no node.
        DynamicObject[] formMetas = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,bizappid", new QFilter[]{qBillNumFilter});


        // Holds application ids first, then is cleared and reused for cloud numbers. Each
        // newEntityInfos row holds name, number, parentNum, level, the created node (null until
        // batchCreateNode) and the form metadata.
        Set<String> appOrCloudInfos = new HashSet<>(16);
        // 新信息对象 用于创建树结构
        DynamicInfoCollection newEntityInfos = new DynamicInfoCollection(ResManager.loadKDString("暂存要创建行的数据信息", "OriginalDocLibListPlugin_3", "pmgt-pmdc-formplugin", new Object[0]),
                new String[]{"name", "number", "parentNum", "billTreeNodeType", "billTreeNode", "formmeta"});

        // 获取所有应用和其下的菜单
        Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
        // 获取所有应用
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
        // The application is the first whose menu opens this form, in map iteration order; without
        // a menu match the form's own bizappid is used.
        for (DynamicObject formMetaInfo : formMetas) {
            ILocaleString name = formMetaInfo.getLocaleString("name");
            String billNumber = formMetaInfo.getString("number");
            String bizAppId = null;
            // 获取菜单下所有对象的FormId，判断是否包含当前单据，如果包含说明属于该应用
            for (Map.Entry<String, List<AppMenuInfo>> entry : allAppMenus.entrySet()) {
                List<AppMenuInfo> appMenuInfos = entry.getValue();
                boolean contain = appMenuInfos.stream().filter(it -> StringUtils.isNotEmpty(it.getFormId())).anyMatch(it -> it.getFormId().equals(billNumber));
                if (contain) {
                    DynamicObject app = apps.stream().filter(it -> it.getString("number").equals(entry.getKey())).findFirst().orElse(null);
                    bizAppId = app != null ? app.getString("id") : null;
                    break;
                }
            }
            if (StringUtils.isEmpty(bizAppId)) {
                bizAppId = formMetaInfo.getString("bizappid");
            }

            // 单据绑定单据本身
            newEntityInfos.addInfo(new Object[]{name, billNumber, bizAppId, BILL_TYPE_BILL, null, formMetaInfo});
            // parentNum holds the application id for now; it is rewritten once the application
            // number is loaded.
            appOrCloudInfos.add(bizAppId);
        }

        // 得到单据应用的云，绑定应用本身
        QFilter idFilter = new QFilter("id",  QCP.in, appOrCloudInfos.toArray());
        DynamicObject[] appInfos = BusinessDataServiceHelper
                .load("bos_devportal_bizapp", "id,number,name,bizcloud.number,bizcloud.name", new QFilter[]{idFilter});
        // The set now tracks cloud numbers, so a cloud shared by several applications gets one
        // row.
        appOrCloudInfos.clear();
        // 通过多条应用数据得到应用和应用所属业务云
        // 将应用和业务云绑定
        for (DynamicObject app : appInfos) {
            String id = app.getString("id");
            ILocaleString name = app.getLocaleString("name");

            String appNumber = app.getString("number");
            String cloudNum = app.getString("bizcloud.number");
            ILocaleString cloudName = app.getLocaleString("bizcloud.name");

            if (appOrCloudInfos.add(cloudNum)) {
                String rootId = getTreeModel().getRoot().getId();
                newEntityInfos.addInfo(new Object[]{cloudName, cloudNum, rootId, BILL_TYPE_CLOUD, null, null});
            }
            // 调整所属编号格式
            newEntityInfos.getAllInfoByOneProp("parentNum", id).stream().forEach(info -> info.setValueByPropName("parentNum", appNumber + "-" + BILL_TYPE_APPLICATION));
            // Example: a bill in application id 123 numbered pmapp under cloud pmcloud ends with
            // parentNum "pmapp-" plus BILL_TYPE_APPLICATION, the application row with "pmcloud-"
            // plus BILL_TYPE_CLOUD, and the cloud row with the root id.
            newEntityInfos.addInfo(new Object[]{name, appNumber, cloudNum + "-" + BILL_TYPE_CLOUD, BILL_TYPE_APPLICATION, null, null});
        }

        // 获取已注册的信息 用于行绑定
        DynamicInfoCollection regedRowInfos = new DynamicInfoCollection(ResManager.loadKDString("已注册行的信息", "OriginalDocLibListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]),
                new String[]{"id", "number", "billtype"});
        // One OR-ed filter finds existing directories of any status whose number matches a new row
        // of the same level.
        QFilter qApp = new QFilter("billtype", QCP.equals, BILL_TYPE_APPLICATION);
        qApp.and("number", QCP.in, newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_APPLICATION).toArray());
        QFilter qCloud = new QFilter("billtype", QCP.equals, BILL_TYPE_CLOUD);
        qCloud.and("number", QCP.in, newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_CLOUD).toArray());
        qApp.or(qCloud);
        QFilter qBill = new QFilter("billtype", QCP.equals, BILL_TYPE_BILL);
        qBill.and("number", QCP.in, newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", BILL_TYPE_BILL).toArray());
        qApp.or(qBill);

        // 多条原始库目录树的id,number,billtype
        // 先从原始库目录树中判断是否已经存在，如果存在就不创建新的行了
        try (DataSet data = QueryServiceHelper.queryDataSet("OriginalDocLibList", "pmdc_originaldoclibdir", "id,number,billtype", new QFilter[]{qApp}, null)) {
            // Each existing directory becomes an (id, number, billtype) row; the DataSet is closed
            // by try-with-resources.
            while (data.hasNext()) {
                Row rowData = data.next();
                String id = rowData.getString("id");
                String number = rowData.getString("number");
                String billType = rowData.getString("billtype");
                regedRowInfos.addInfo(new Object[]{id, number, billType});
            }
        }

        // 存在已注册的数据时，去除其中已添加过的
        if (!regedRowInfos.isEmpty()) {
            // 1.直接获取已注册应用、业务云、单据的number
            List<Object> regAppNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_APPLICATION);
            List<Object> regCloudNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_CLOUD);
            List<Object> regBillNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_BILL);
            // 通过数据库信息由同级判断，去除已添加的新增信息
            // 2. 去除新插入数据中与**已注册**重复的数据
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();
            DynamicInfoCollection.InfoObject infoObject = null;
            // A new row is dropped when a directory of its level already has its number, so
            // existing clouds and applications are reused and a bill already registered is not
            // added again.
            while (iterator.hasNext()) {
                infoObject = iterator.next();
                String type = (String)infoObject.getValueByPropName("billTreeNodeType");
                String num = (String)infoObject.getValueByPropName("number");
                if (type.equals(BILL_TYPE_APPLICATION)) {
                    if (regAppNums.contains(num)) {
                        iterator.remove();
                    }
                } else if (type.equals(BILL_TYPE_CLOUD)){
                    if (regCloudNums.contains(num)) {
                        iterator.remove();
                    }
                } else if (type.equals(BILL_TYPE_BILL)) {
                    if (regBillNums.contains(num)) {
                        iterator.remove();
                    }
                }
            }
        }

        // 3. 从新插入行中，删除在这次添加中无用的业务云(没有要添加的应用)
        List<Object> neededCloud = newEntityInfos.getAllValOfOnePropByAnotherProp("parentNum", "billTreeNodeType", BILL_TYPE_APPLICATION);
        // A cloud row survives only when some remaining application row's parentNum equals its
        // number followed by "-" and BILL_TYPE_CLOUD; a cloud whose applications all already
        // existed is not created.
        if (neededCloud != null) {
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();
            while (iterator.hasNext()) {
                DynamicInfoCollection.InfoObject infoObject = iterator.next();
                String type = (String)infoObject.getValueByPropName("billTreeNodeType");
                String num = infoObject.getValueByPropName("number") + "-" + BILL_TYPE_CLOUD;
                if (type.equals(BILL_TYPE_CLOUD) && !neededCloud.contains(num)) {
                    iterator.remove();
                }
            }
        }

        // Clouds first, then applications, then bills: each pass creates nodes, records their ids
        // and rewrites the children's number-type keys to those ids, so the next level finds its
        // parent. The bill pass gets no registry, since nothing has a bill as parent.
        batchCreateNode(newEntityInfos, regedRowInfos, BILL_TYPE_CLOUD);
        batchCreateNode(newEntityInfos, regedRowInfos, BILL_TYPE_APPLICATION);
        batchCreateNode(newEntityInfos, null, BILL_TYPE_BILL);

        // 获取原始库目录名称
        DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{new QFilter("number", "=", "originaldoclib")});

        //  获取刚刚添加的节点列表
        List<Object> list = newEntityInfos.getAllValOfOneProp("billTreeNode");
        // Only rows that received a node in batchCreateNode contribute here.
        List<DynamicObject> billEntities = list.stream().filter(obj -> obj instanceof DynamicObject).map(obj -> (DynamicObject) obj).collect(Collectors.toList());
        // Parents are looked up among the new nodes, then among the stored directories, so a node
        // under an existing directory takes its long number as prefix. Example: a new bill under
        // new application pmapp in new cloud pmcloud gets pmcloud.pmapp plus its own number.
        for (DynamicObject billEntity : billEntities) {
            DynamicObject parentEntity = billEntities.stream()
                    .filter(it -> it.getPkValue().toString().equals(billEntity.getString("parent"))).findFirst()
                    .orElseGet(() -> BusinessDataServiceHelper.loadSingle("pmdc_originaldoclibdir", new QFilter[]{new QFilter("id", "=", billEntity.getLong("parent"))}));
            buildLongNum(billEntity, parentEntity, billEntities);
            // 设置原始库目录名称
            billEntity.set("doclibname", originalDocLib);
        }
        // All new nodes are saved in one call; the project copies below reference them through
        // origindirectory.
        SaveServiceHelper.save(billEntities.toArray(new DynamicObject[0]));

        //  查询自动添加目录条件
        QFilter autoGenFilter = new QFilter("autogenerate", "in", true);
        DynamicObject[] autoDocDirectors = BusinessDataServiceHelper.load("pmdc_docdirectory", "id,project,doclibname,origindirectory", new QFilter[]{autoGenFilter});
        Map<Long, List<DynamicObject>> directoryByProject = Arrays.stream(autoDocDirectors).collect(Collectors.groupingBy(dyn -> dyn.getDynamicObject("project").getLong("id")));

        List<DynamicObject> originCloudList = billEntities.stream().filter(dyn -> BILL_TYPE_CLOUD.equals(dyn.getString("billtype"))).collect(Collectors.toList());
        List<DynamicObject> originAppList = billEntities.stream().filter(dyn -> BILL_TYPE_APPLICATION.equals(dyn.getString("billtype"))).collect(Collectors.toList());
        List<DynamicObject> originBillList = billEntities.stream().filter(dyn -> BILL_TYPE_BILL.equals(dyn.getString("billtype"))).collect(Collectors.toList());
        List<DynamicObject> updateBills = new ArrayList<>();
        //  自动添加原始目录至每个项目的文档目录
        ORM orm = ORM.create();
        // Per project, copies are made level by level and appended to the project's list, so a
        // child finds its parent's copy by matching origindirectory to the original parent id;
        // with no match its parent stays 0.
        for (Map.Entry<Long, List<DynamicObject>> entry : directoryByProject.entrySet()) {
            Long projectId = entry.getKey();
            // 设置资料库名称
            QFilter projectFilter = new QFilter("project", "=", projectId);
            // The project's own library name replaces the copied doclibname.
            DynamicObject libName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{projectFilter});
            List<DynamicObject> directoryList = entry.getValue();
            if (!originCloudList.isEmpty()) {
                for (DynamicObject origin : originCloudList) {
                    DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                    // Values are copied from the original, then id, masterid, library, project and
                    // lineage are overwritten; masterid equals the fresh id.
                    DynamicObjectUtils.copy(origin, newDirectoryDO);
                    long pkId = orm.genLongId("pmdc_docdirectory");
                    newDirectoryDO.set("id", pkId);
                    newDirectoryDO.set("masterid", pkId);
                    newDirectoryDO.set("doclibname", libName);
                    newDirectoryDO.set("project", projectId);
                    newDirectoryDO.set("autogenerate", true);
                    newDirectoryDO.set("origindirectory", origin);
                    // Cloud copies are top-level within the project.
                    newDirectoryDO.set("parent", 0L);
                    directoryList.add(newDirectoryDO);
                    updateBills.add(newDirectoryDO);
                }
            }

            if (!originAppList.isEmpty()) {
                for (DynamicObject origin : originAppList) {
                    DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                    DynamicObjectUtils.copy(origin, newDirectoryDO);
                    long pkId = orm.genLongId("pmdc_docdirectory");
                    newDirectoryDO.set("id", pkId);
                    newDirectoryDO.set("masterid", pkId);

                    newDirectoryDO.set("doclibname", libName);
                    newDirectoryDO.set("project", projectId);
                    newDirectoryDO.set("autogenerate", true);
                    newDirectoryDO.set("origindirectory", origin);
                    // Example: an application whose original parent is cloud 500 attaches to this
                    // project's copy whose origindirectory id is 500, whether made in the cloud
                    // loop above or generated earlier.
                    long originParentId = origin.getLong("parent");
                    Optional<DynamicObject> optional = directoryList.stream()
                            .filter(dyn -> dyn.getDynamicObject("doclibname") != null)
                            .filter(dyn -> originParentId == dyn.getDynamicObject("origindirectory").getLong("id"))
                            .findFirst();
                    long parentId = 0;
                    if (optional.isPresent()) {
                        parentId = optional.get().getLong("id");
                    }
                    newDirectoryDO.set("parent", parentId);
                    newDirectoryDO.set("parent_id", parentId);
                    directoryList.add(newDirectoryDO);
                    updateBills.add(newDirectoryDO);
                }
            }

            for (DynamicObject origin : originBillList) {
                // 由原始库目录自动生成的目录，标记autogenerate为true
                DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                DynamicObjectUtils.copy(origin, newDirectoryDO);
                long pkId = orm.genLongId("pmdc_docdirectory");
                newDirectoryDO.set("id", pkId);
                newDirectoryDO.set("masterid", pkId);
                newDirectoryDO.set("doclibname", libName);
                newDirectoryDO.set("project", projectId);
                newDirectoryDO.set("autogenerate", true);
                newDirectoryDO.set("origindirectory", origin);
                // 复制整棵树的结构，给每个节点设置对应的parent
                long originParentId = origin.getLong("parent");
                Optional<DynamicObject> optional = directoryList.stream()
                        .filter(dyn -> dyn.getDynamicObject("doclibname") != null)
                        .filter(dyn -> originParentId == dyn.getDynamicObject("origindirectory").getLong("id"))
                        .findFirst();
                long parentId = 0;
                if (optional.isPresent()) {
                    parentId = optional.get().getLong("id");
                }
                newDirectoryDO.set("parent", parentId);
                newDirectoryDO.set("parent_id", parentId);
                directoryList.add(newDirectoryDO);
                updateBills.add(newDirectoryDO);
            }
        }
        // Copies for all projects are saved together at the end.
        SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
    }

    /**
     * 设置成功新增长编号
     * @param child
     * @param parent
     * @param billEntities
     */
    private void buildLongNum(DynamicObject child, DynamicObject parent, List<DynamicObject> billEntities) {
        // Sets the child's long number to the parent's long number, a dot and the child's number,
        // first filling the parent recursively from billEntities when its long number is empty, so
        // the caller's loop order does not matter. Without a parent, an existing long number is
        // kept and an empty one becomes the number. Example: cloud C, application A, bill B give
        // C, C.A and C.A.B.
        if (child == null) {
            return;
        }

        if (parent == null) {
            if (StringUtils.isEmpty(child.getString("longnumber"))) {
                // 没有父节点，长编号即编号
                child.set("longnumber", child.getString("number"));
            }
            return;
        }

        String parentLongNumber = parent.getString("longnumber");
        // The grandparent is looked up among the same new nodes; if missing, the parent falls back
        // to its own number.
        if (StringUtils.isEmpty(parentLongNumber)) {
            String parentOfParent = parent.getString("parent");
            DynamicObject parentOfParentObj = billEntities.stream()
                    .filter(it -> it.getPkValue().toString().equals(parentOfParent)).findFirst().orElse(null);
            buildLongNum(parent, parentOfParentObj, billEntities);
        }

        // Overwrites any long number set earlier, such as the one batchCreateNode gave an
        // application.
        child.set("longnumber", String.format("%s.%s", parent.getString("longnumber"), child.getString("number")));

    }

    /**
     * 批量创建指定类型的节点，并将子节点的父级编号替换为节点id
     * @param newBillInfo
     * @param regedRowInfos
     * @param billType
     */
    private void batchCreateNode(DynamicInfoCollection newBillInfo, DynamicInfoCollection regedRowInfos, String billType) {
        // First pass creates a node for each new row of the type, records its id in regedRowInfos
        // and stores the node in the row. Second pass rewrites, for every registered row of this
        // type, old or new, the children whose parentNum is its number plus "-" plus the type to
        // its id. Example: cloud pmcloud gets id 900, so application rows keyed "pmcloud-" plus
        // BILL_TYPE_CLOUD now hold 900.
        List<DynamicInfoCollection.InfoObject> newNodes = newBillInfo.getAllInfoByOneProp("billTreeNodeType", billType);
        if (!newNodes.isEmpty()) {
            newNodes.forEach(newNode -> {
                String num = (String)newNode.getValueByPropName("number");
                ILocaleString name = (ILocaleString)newNode.getValueByPropName("name");

                String parentId = (String)newNode.getValueByPropName("parentNum");
                String longNumber = null;
                // Without a registry or a matching parent row, longNumber stays null and
                // buildLongNum fills it later.
                if (StringUtils.isNotEmpty(parentId) && regedRowInfos != null) {
                    DynamicInfoCollection.InfoObject parentInfoObject = regedRowInfos.getInfoByOneProp("id", parentId);

                    if (parentInfoObject != null) {
                        longNumber = String.format("%s.%s", parentInfoObject.getValueByPropName("number"), num);
                    }

                }

                DynamicObject formMeta = (DynamicObject)newNode.getValueByPropName("formmeta");
                DynamicObject node = createNode(name, num, parentId, longNumber, null, billType, formMeta);

                if (regedRowInfos != null) {
                    // Registering the new id is what lets the second pass rewrite the children's
                    // keys.
                    regedRowInfos.addInfo(new Object[]{node.getString("id"), num, billType});
                }
                newNode.setValueByPropName("billTreeNode", node);
            });
        }

        // Skipped in the bill pass, where regedRowInfos is null.
        if (regedRowInfos != null) {
            List<DynamicInfoCollection.InfoObject> regNodeInfo = regedRowInfos.getAllInfoByOneProp("billtype", billType);
            // 在新插入的节点(作为regedRowInfos中的父节点)里考察
            regNodeInfo.forEach(node -> {
                // Positions 0 and 1 are id and number, matching the column order given when
                // regedRowInfos was built.
                String aid = (String)node.getValueByPropIndex(0);
                String num = (String)node.getValueByPropIndex(1);

                String newNum = num + "-" + billType;
                List<DynamicInfoCollection.InfoObject> newBills = newBillInfo.getAllInfoByOneProp("parentNum", newNum);
                newBills.forEach(bill -> {
                    bill.setValueByPropName("parentNum", aid);
                });

            });
        }
    }

    /**
     * Builds an unsaved pmdc_originaldoclibdir record with a fresh global id, the current user as
     * creator, equal create and modify times, and enabled, checked status. Parent becomes "0" when
     * none is given; level is 1, 2 or 3 for cloud, application and bill, and only bills are
     * leaves. Callers save it.
     */
    private DynamicObject createNode(ILocaleString name, String number, String parentId, String longNumber, String longName, String billType, DynamicObject formMeta) {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject originalDocLib = BusinessDataServiceHelper.newDynamicObject("pmdc_originaldoclibdir");
        originalDocLib.set("id", DBServiceHelper.genGlobalLongId());
        originalDocLib.set("name", name);
        originalDocLib.set("number", number);
        originalDocLib.set("creator", userId);
        Date createTime = new Date();
        originalDocLib.set("createtime", createTime);
        originalDocLib.set("enable", EnableEnum.ENABLE.getValue());
        originalDocLib.set("status", StatusEnum.CHECKED.getValue());
        originalDocLib.set("modifytime", createTime);
        originalDocLib.set("isleaf", 0);
        originalDocLib.set("longnumber", longNumber);
        originalDocLib.set("billtype", billType);
        originalDocLib.set("parent", StringUtils.isEmpty(parentId) ? "0" : parentId);
        originalDocLib.set("fullname", longName);
        if (formMeta != null) {
            // The form metadata is reloaded by id so the full bos_formmeta record is referenced.
            formMeta = BusinessDataServiceHelper.loadSingle(formMeta.get("id"), "bos_formmeta");
            originalDocLib.set("formmeta", formMeta);
        }
        // 只有单据才是叶子节点
        if (billType != null && billType.equals(BILL_TYPE_BILL)) {
            originalDocLib.set("isleaf", 1);
        }
        if (BILL_TYPE_CLOUD.equals(billType)){
            originalDocLib.set("level", 1);
        }
        if (BILL_TYPE_APPLICATION.equals(billType)) {
            originalDocLib.set("level", 2);
        }
        if (BILL_TYPE_BILL.equals(billType)) {
            originalDocLib.set("level", 3);
        }
        return originalDocLib;
    }

}
