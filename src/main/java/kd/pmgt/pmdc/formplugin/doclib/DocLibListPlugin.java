/*
 * Drives a tree-and-list page of document items (pmdc_docitem), with one tab per document library
 * record (pmdc_doclibname). Before opening, the license is checked. The filter panel then limits
 * the creating organisation and marks full-permission users with the "hasPerm" page-cache flag,
 * and the first data binding builds the tabs. Each tab's library pk is kept in the page cache and
 * in a distributed cache; it decides how the tree is pruned (buildTreeListFilter), which rows the
 * list queries (setFilter) and how the list data provider fills archive columns. Toolbar
 * operations are checked in beforeDoOperation and carried out in afterDoOperation or in the
 * confirm and close callbacks.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.RandomHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;
import kd.pmgt.pmdc.business.doclib.DocItemService;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to its own toolbar clicks, tree node clicks and selections on the "tabap" tab control;
 * every tab-dependent step reads the current tab through getCurrentTabId.
 */
public class DocLibListPlugin extends AbstractPmgtTreeListPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Page-cache key for the selected tab's library pk, stored without the "#" suffix that
     * buildTabPage adds to page ids.
     */
    private static final String CURRENT_PAGE_TAB_ID = "currentpagetabid";

    /**
     * Page-cache key for the pk string of the original library, filled lazily by
     * getOriginalDocLibPk.
     */
    private static final String PAGE_CACHE_ORIGINAL_DOC_LIB_PK = "originaldoclibpk";

    /**
     * Page-cache key for the serialized original library record, so getOriginalDocLib queries the
     * database only once per page.
     */
    private static final String PAGE_CACHE_ORIGINAL_DOC_LIB = "originaldoclib";

    /**
     * Distributed-cache copy of the current tab pk, kept per page under this key plus the page id;
     * the list data provider reads it, not the page cache.
     */
    private static final String REDIS_CACHE_CURRENT_TAB_ID = "DocLibList:currentTabId";

    /**
     * Distributed-cache copy of the original library pk, written only by getOriginalDocLibPk and
     * read by the list data provider.
     */
    private static final String REDIS_CACHE_ORIGINAL_DOC_LIB_PK = "DocLibList:originaldoclibpk";

    private static final String CONTROL_TAB_AP = "tabap";

    /**
     * Toolbar item keys whose visibility afterBindData and tabSelected switch according to whether
     * the original library tab is shown.
     */
    private static final String BTN_ADD = "tblnew";

    private static final String BTN_COLLECT = "tblcollect";

    private static final String BTN_COLLECTRECORD = "tblcollectrecord";

    private static final String BTN_CLEARCOLLECTRECORD = "tblclearcollectrecord";

    /**
     * Operation keys compared in beforeDoOperation, afterDoOperation and confirmCallBack.
     */
    private static final String OPERATION_ADD = "add";

    private static final String OPERATION_DOWNLOAD = "download";

    private static final String OPERATION_COLLECT = "collect";

    private static final String OPERATION_COLLECTRECORD = "collectrecord";

    private static final String OPERATION_CLEARCOLLECTRECORD = "clearcollectrecord";

    private static final String OPERATION_DELETEDOCITEM = "deletedocitem";

    /**
     * Id of the tree's root node. The root is never treated as a directory: adding is refused on
     * it, it gets no number suffix, and node clicks on it are ignored.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Number of the pmdc_doclibname record that getOriginalDocLib loads as the original library.
     */
    private static final String ORIGINAL_DOC_LIB_NUMBER = "originaldoclib";

    private static final String PMDC_APP_ID = "3NPG91XG=/YI";

    @Override
    public void registerListener(EventObject e) {
        // Runs the base registration first, then adds the tab listener only when the form has a
        // "tabap" control, so tabSelected fires only on such layouts.
        super.registerListener(e);
        Tab tab = this.getControl(CONTROL_TAB_AP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        AppInfo info = AppMetadataCache.getAppInfo("pmdc");
        LicenseCheckResult licenseResult = LicenseServiceHelper.checkByAppAndBizObj(info.getId(), "pmdc_docitem",
            UserServiceHelper.getCurrentUserId());
        if (!licenseResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(licenseResult.getMsg());
            e.setCancelFormShowParameter(licenseResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.getPageCache().put("noticeAddCtrlstrategy", "1");
        this.getPageCache().put("isSwitchedMultiOrg", "1");
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow", "iscontainlower"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();
        CommonFilterColumn orgFilterColumn = null;
        FilterGridView filterGridView = (FilterGridView) filterControlList.stream().filter(control -> control instanceof FilterGridView)
                .findFirst().orElse(null);
        if (filterGridView != null) {
            // Casts every grid item to CommonFilterColumn, keeps those whose source field is
            // "createorg" and takes the first match, or null.
            orgFilterColumn = filterGridView.getItems().stream()
                    .filter(item -> StringUtils.equals(((CommonFilterColumn)item).getFilterField().getSrcFieldKey(), "createorg"))
                    .map(item -> (CommonFilterColumn)item)
                    .findFirst().orElse(null);
        }
        if (orgFilterColumn == null) {
            return;
        }
        // Set before the permission branches so super and admin users also start filtered on their
        // current org.
        orgFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
        long userId = RequestContext.get().getCurrUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        if (superUser) {
            this.getPageCache().put("hasPerm", "1");
        } else {
            boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
            if (adminUser) {
                this.getPageCache().put("hasPerm", "1");
            } else {
                // Orgs where the user holds this permission item on pmdc_docitem; the same list is
                // used for the F7 and setFilter defaults.
                List<Long> orgList = this.getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac");
                QFilter qFilter = new QFilter("id", "in", orgList);
                List<ComboItem> orgComboItems = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
                orgFilterColumn.setComboItems(orgComboItems);
                orgFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
                this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("bos_org".equals(args.getRefEntityId())) {
            QFilter idFilter = (QFilter) args.getQfilters().stream().filter(it -> it.getProperty().equals("id"))
                    .findFirst().orElse(null);
            if (idFilter != null) {
                args.getQfilters().remove(idFilter);
            }
            List<Long> orgList = this.getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac");
            QFilter qFilter = new QFilter("id", "in", orgList);
            args.getQfilters().add(qFilter);
        }
    }

    /**
     * Asks ProjectPermissionHelper on every call, using the current user and this form's app id;
     * nothing is stored by this method itself.
     */
    private List<Long> getAllPermOrgByPermItemFromCache(String formId, String permId) {
        List<Long> orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
            String.valueOf(UserServiceHelper.getCurrentUserId()), this.getView().getFormShowParameter().getAppId(),
            formId, permId);
        return orgList;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        treeModel.getQueryParas().put("order", "number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        switch (operateKey) {
            case OPERATION_ADD:
                // check if the directory of "pmdc_docapply" exists
                QFilter numberFilter = new QFilter("number", "=", "pmdc_docapply");
                boolean exists = QueryServiceHelper.exists("pmdc_docdirectory", new QFilter[]{numberFilter});
                if(!exists){
                    this.getView().showTipNotification(ResManager.loadKDString("原始库中未添加项目云的资料申请单据，无法新增。请先在基础设置->原始库目录设置中添加后再试。",
                            "DocLibListPlugin_21", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
                if(ROOT_NODE_ID.equals(currentNodeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选定明细目录。", "DocLibListPlugin_3", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // The node id is parsed as a long, and the directory's "isleaf" flag decides
                // whether items can be added under it.
                DynamicObject docDirectory = BusinessDataServiceHelper.loadSingle(Long.parseLong(currentNodeId), "pmdc_docdirectory");
                if(!docDirectory.getBoolean("isleaf")){
                    this.getView().showTipNotification(ResManager.loadKDString("请选定明细目录。", "DocLibListPlugin_3", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "refresh":
                // Before a refresh, the tab's page id, such as "123#<random>", is cut to "123" and
                // cached, so setFilter and the data provider reload the tab being shown.
                Tab tab = this.getView().getControl(CONTROL_TAB_AP);
                String currentTab = tab.getCurrentTab();
                if (StringUtils.isNotBlank(currentTab)) {
                    currentTab = currentTab.split("#")[0];
                    this.putCurrentTabIdInCache(currentTab);
                }
                break;
            case OPERATION_COLLECT:
                // The archive page opens for the selection without cancelling, so the operation
                // continues to afterDoOperation.
                this.showCollectBill(args.getListSelectedData());
                break;
            case OPERATION_COLLECTRECORD:
                // Exactly one row must be selected, because showCollectRecord in afterDoOperation
                // reads only pkIds[0].
                if (pkIds.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多选，请选中一条记录进行查询。", "DocLibListPlugin_4", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选择资料条目，请选择一条。", "DocLibListPlugin_5", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                break;
            case OPERATION_CLEARCOLLECTRECORD:
                // Same one-row rule as above; the clear action in afterDoOperation also loads
                // pkIds[0] only.
                if (pkIds.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多选，请选中一条记录进行操作。", "DocLibListPlugin_6", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选择资料条目，请选择一条。", "DocLibListPlugin_5", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                }
                break;
            case OPERATION_DELETEDOCITEM:
                // On the original library tab the delete is cancelled without a message.
                // Otherwise, with rows selected, a confirm dialog is shown; the actual disabling
                // happens in confirmCallBack under the id "deletedocitem".
                boolean isOriginalTab = this.getCurrentTabId().equals(this.getOriginalDocLibPk());
                if(isOriginalTab) {
                    args.setCancel(true);
                    break;
                }
                if (pkIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中附件记录。", "DocLibListPlugin_7", "pmgt-pmdc-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                String msg = ResManager.loadKDString("删除选中记录后将无法恢复，确定删除记录吗？", "DocLibListPlugin_10", "pmgt-pmdc-formplugin",new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OPERATION_DELETEDOCITEM, this));
                break;
            default:
                break;
        }
    }

    /**
     * The page cache is always written; the distributed cache only for a non-null id, so a null
     * never overwrites the value the data provider reads.
     */
    private void putCurrentTabIdInCache(String currentTab) {
        this.getPageCache().put(CURRENT_PAGE_TAB_ID, currentTab);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        if (currentTab != null) {
            cache.put(REDIS_CACHE_CURRENT_TAB_ID + this.getView().getPageId(), currentTab);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String currentTabId = getCurrentTabId();
        List<Object> excludeField = new ArrayList<>();
        excludeField.add("fileno");
        excludeField.add("relateobject");
        if (this.getOriginalDocLibPk().equals(currentTabId)) {
            args.getListColumns().removeIf(listColumn -> excludeField.contains(listColumn.getListFieldKey()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 避免资料库Tab被重复加载
        String alreadyInitTab = this.getPageCache().get("alreadyinittab");
        if ("true".equals(alreadyInitTab)) {
            return;
        }

        // 从归档页面进入时不显示资料库Tab
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {
        } else {
            this.getView().setVisible(true, new String[]{CONTROL_TAB_AP});
            buildDocLibTab();
        }
    }

    private void buildDocLibTab() {
        // 资料库Tab展示顺序：项目资料库 -> 原始库 -> 维护的资料库名称数据
        List<DynamicObject> docLibNames = new ArrayList<>();

        // 拥有全部权限，或者有查看原始库目录权限的组织，可以看到原始库的Tab
        String hasPerm = this.getPageCache().get("hasPerm") == null ? "0" : "1";
        List<Long> orgsUserJoin = new ArrayList<>();
        if (!StringUtils.equals("1", hasPerm)) {
            // Without full permission, the user's orgs for the original-library-directory
            // permission item decide whether the project and original tabs appear at all.
            orgsUserJoin = getAllPermOrgByPermItemFromCache("pmdc_originaldoclibdir", "47156aff000000ac");
        }

        // 传入的项目ID
        Object proId = this.getView().getFormShowParameter().getCustomParam("proId");
        if (StringUtils.equals("1", hasPerm) || CollectionUtils.isNotEmpty(orgsUserJoin)) {

            // 根据项目查询资料库名称
            if(proId != null && !"".equals(proId.toString())) {
                // A non-empty "proId" parameter must parse as a long; the first pmdc_doclibname of
                // that project becomes the first tab.
                QFilter projectFilter = new QFilter("project", "=", Long.parseLong(proId.toString()));
                DynamicObject docLibName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{projectFilter});
                if(docLibName != null) {
                    docLibNames.add(docLibName);
                }
            }

            // 原始库Tab
            DynamicObject originalDocLib = getOriginalDocLib();
            docLibNames.add(originalDocLib);
        }

        DynamicObject[] docLibNameArray = getCustomDocLibName();
        List<DynamicObject> docLibNameList = Arrays.stream(docLibNameArray).collect(Collectors.toList());

        // 排除已按项目加入的资料库名称数据
        if(proId != null && !"".equals(proId.toString())) {
            Iterator<DynamicObject> iterator = docLibNameList.iterator();
            while (iterator.hasNext()) {
                DynamicObject libName = iterator.next();
                DynamicObject project = libName.getDynamicObject("project");
                if (project != null && project.getLong("id") == Long.parseLong(proId.toString())) {
                    iterator.remove();
                }
            }
        }
        docLibNames.addAll(docLibNameList);

        // Compared as a set of pk strings, so order does not matter: cached "1,2,3" against
        // {1,2,3} means no rebuild, and against {1,2} it means a change.
        Set<String> docLibNameIds = docLibNames.stream().map((it) -> it.getPkValue().toString()).collect(Collectors.toSet());
        boolean needBuildTab = true;
        String hasPermDocLibNamePks = this.getPageCache().get("haspermdoclibnamepks");
        if(StringUtils.isNotEmpty(hasPermDocLibNamePks)) {
            String[] pageCacheDocLibNamePks = StringUtils.split(hasPermDocLibNamePks, ",");
            needBuildTab = !CollectionUtils.isEqualCollection(Arrays.stream(pageCacheDocLibNamePks).collect(Collectors.toSet()), docLibNameIds);
        }
        if(!needBuildTab){
            this.getPageCache().put("alreadyinittab", "true");
            return;
        }
        // 如果需要重刷新Tab，但是已经Build了，提示用户退出重新进入。
        if(StringUtils.isNotEmpty(hasPermDocLibNamePks)) {
            this.getView().showTipNotification(ResManager.loadKDString("资料库有变动，请退出资料库列表以加载最新的资料库信息。",
                    "DocLibListPlugin_19", "pmgt-pmdc-formplugin",new Object[0]));
            return;
        }

        // 如果需要重刷新Tab，并且还没有建立，则建立
        for (DynamicObject docLibName : docLibNames) {
            buildTabPage(docLibName);
        }

        // The pks of the built tabs are stored so later bindings can detect a changed library set.
        this.getPageCache().put("haspermdoclibnamepks", String.join(",", docLibNameIds));
    }

    /**
     * 获取当前用户拥有权限的 资料库名称数据。首先查询当前用户有权限访问数据的组织，
     * 再通过授权用户、授权组织和使用组织过滤 资料库名称（pmdc_doclibname）。
     *
     * @return 当前用户拥有权限的 资料库名称数据
     */
    @NotNull
    private DynamicObject[] getCustomDocLibName() {

        // 通过资料库名称中维护的授权用户、授权组织和使用组织来获取资料库列表
        List<Long> orgsUserJoin = new ArrayList<>();
        String hasPerm = this.getPageCache().get("hasPerm") == null ? "0" : "1";
        if (StringUtils.equals("0", hasPerm)) {
            orgsUserJoin = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                    String.valueOf(UserServiceHelper.getCurrentUserId()), this.getView().getFormShowParameter().getAppId(),
                    "pmdc_doclibname", "47150e89000000ac");
        }
        // Each or-condition below is chained onto this user condition; the enable filter is a
        // separate array element, so it is and-ed with the whole group.
        QFilter userFilter = new QFilter("authuserentry.authuserid", "in", RequestContext.get().getCurrUserId());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        if (orgsUserJoin.size() > 0) {
            QFilter orgFilter = new QFilter("authorizedorgentry.authorgid", "in", orgsUserJoin);
            QFilter useOrgFilter = new QFilter("useorg", "in", orgsUserJoin);
            userFilter.or(orgFilter).or(useOrgFilter);
        }
        DynamicObject[] docLibNameArray = BusinessDataServiceHelper.load("pmdc_doclibname",
                "id, number, name, project", new QFilter[]{userFilter, enableFilter});
        Arrays.sort(docLibNameArray, (o1, o2) -> {
            Collator instance = Collator.getInstance();
            String source = o1.getLocaleString("name").getLocaleValue() != null ? o1.getLocaleString("name").getLocaleValue() : "";
            String target = o2.getLocaleString("name").getLocaleValue() != null ? o2.getLocaleString("name").getLocaleValue() : "";
            return instance.compare(source, target);
        });
        return docLibNameArray;
    }

    /**
     * 创建资料库Tab页
     *
     * @param docLibName 资料库名称数据
     */
    private void buildTabPage(DynamicObject docLibName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey(CONTROL_TAB_AP);
        formShowParameter.setFormId("pmdc_emptylist");
        formShowParameter.setCaption(docLibName.getLocaleString("name").getLocaleValue());
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("tabKey", docLibName.getString("number"));
        formShowParameter.setCustomParams(customParams);
        String docLibNameId = docLibName.getPkValue().toString();
        String uuid = RandomHelper.random(16);
        formShowParameter.setPageId(docLibNameId + "#" + uuid);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // 根节点Id：8609760E-EF83-4775-A9FF-CCDEC7C0B689，只展示子节点是单据节点，以及根节点
        TreeNode root = getTreeModel().getRoot();
        // 需要通过当前Tab资料库，来过滤数据
        String currentTabId = getCurrentTabId();
        QFilter billFilter = new QFilter("doclibname", "=", Long.parseLong(currentTabId));
        DynamicObject[] billOriginalDocLibList = BusinessDataServiceHelper.load(
                "pmdc_originaldoclibdir", "id, number, parent, billtype", billFilter.toArray());
        List<String> pkList = Arrays.stream(billOriginalDocLibList).map((it) -> it.getPkValue().toString()).collect(Collectors.toList());
        // The root itself is kept; only descendants whose ids match a loaded directory remain.
        this.removeBillNode(root, pkList);
        // append the directory number and bind the directory data to each node
        this.addFormIdOnNode(root, Arrays.stream(billOriginalDocLibList).toArray(DynamicObject[]::new));
        getTreeModel().setRoot(root);
    }

    /**
     * 递归为节点追加目录编码，并把目录数据保存到节点中，避免中途获取
     *
     * @param node 树节点
     */
    private void addFormIdOnNode(TreeNode node, DynamicObject[] billOriginalDocLibList) {
        if (node == null) {
            return;
        }
        if(!ROOT_NODE_ID.equals(node.getId())) {
            DynamicObject docLib = Arrays.stream(billOriginalDocLibList)
                    .filter((it) -> it.getPkValue().toString().equals(node.getId()))
                    .findFirst().orElse(null);
            if (docLib == null) {
                return;
            }
            if (!node.getText().contains(String.format("(%s)", docLib.getString("number")))) {
                node.setText(node.getText() + String.format("(%s)", docLib.getString("number")));
            }
            // 把目录数据直接保存到节点的Data属性中
            node.setData(docLib);
        }
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                addFormIdOnNode(child, billOriginalDocLibList);
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // The tree's own group condition is dropped; the directory list below decides the groups
        // instead.
        qFilters.removeIf((it) -> it.getProperty().equals("group"));

        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        // May be empty, for example when the current node id is not found in the tree or is a root
        // with no children.
        List<DynamicObject> needQueryOriginalDocLibDirList = getAllNodeDocDirectory(currentNodeId);
        List<Long> originalDocLibPks = needQueryOriginalDocLibDirList.stream()
                .map((it) -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toList());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        // 从归档页面进入时，不通过组织过滤数据
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        // When opened by pmdc_collectmanage, the panel's org condition is dropped, so the
        // permitted-org default below applies.
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {
            QFilter orgFilter = qFilters.stream().filter((it) -> "createorg.id".equals(it.getProperty())).findFirst().orElse(null);
            qFilters.remove(orgFilter);
        }
        // 确定按哪些创建组织查询数据
        List<Long> queryOrgList = new ArrayList<>();
        // 没有过滤的时候，默认是当前用户有权限的管理组织
        boolean hasOrgFilter = qFilters.stream().anyMatch((it) -> "createorg.id".equals(it.getProperty()));
        if (!hasOrgFilter) {
            queryOrgList = this.getAllPermOrgByPermItemFromCache("pmdc_docitem", "47150e89000000ac");
        } else {
            // 以过滤面板传递的查询条件为准。
            QFilter orgFilter = qFilters.stream().filter((it) -> "createorg.id".equals(it.getProperty())).findFirst().orElse(null);
            boolean needAddFilter = true;
            if (orgFilter != null) {
                // For "createorg.id = 100", queryOrgList becomes [100] and the condition is
                // swapped for "createorg in [100]". An "EMPTY" value leaves the original condition
                // in place and adds nothing.
                if (StringUtils.equalsIgnoreCase(orgFilter.getCP(), "=")) {
                    String filterValue = orgFilter.getValue().toString();
                    if (!"EMPTY".equals(filterValue)) {
                        queryOrgList.add(Long.valueOf(orgFilter.getValue().toString()));
                    } else {
                        needAddFilter = false;
                    }
                }
                if (StringUtils.equalsIgnoreCase(orgFilter.getCP(), "in")) {
                    // For an "in" condition, its value is cast to a collection of longs and taken
                    // whole.
                    queryOrgList.addAll((Collection<Long>) orgFilter.getValue());
                }
                if (needAddFilter) {
                    qFilters.remove(orgFilter);
                }
            }
            if (needAddFilter) {
                e.getQFilters().add(new QFilter("createorg", "in", queryOrgList));
            }
        }
        Set<Object> docItemPks = new HashSet<>();
        if (CollectionUtils.isNotEmpty(originalDocLibPks)) {
            QFilter docTypeFilter = new QFilter("doctype", "=", "2");
            // 原始资料库中不能再建立与原始资料库、其他资料库建立的关联关系（只能在“资料管理”树节点上操作），查询时只查在“资料管理”树的数据。
            boolean isOriginalTab = this.getCurrentTabId().equals(this.getOriginalDocLibPk());
            // The original tab queries items by group, valid flag, status, enable and org. Items
            // of doctype 2 are also included when the pmdc_docapply original directory lies under
            // the current node.
            if (isOriginalTab) {
                QFilter docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                // 原始资料管理中也需要包含项目云资料申请单据的资料
                QFilter numberFilter = new QFilter("number", "=", "pmdc_docapply");
                if(QueryServiceHelper.exists("pmdc_originaldoclibdir",  new QFilter[]{numberFilter})) {
                    DynamicObject docApplyOriginalDocLib = QueryServiceHelper.queryOne("pmdc_originaldoclibdir",
                            "id", new QFilter[]{numberFilter});
                    if(docApplyOriginalDocLib != null && originalDocLibPks.contains(docApplyOriginalDocLib.getLong("id"))) {
                        docDirectoryFilter.or(docTypeFilter);
                    }
                }
                QFilter isValidFilter = new QFilter("isvalid", "=", true);
                QFilter orgQFilter = new QFilter("createorg", "in", queryOrgList);
                qFilters.add(docDirectoryFilter);
                qFilters.add(isValidFilter);
                qFilters.add(statusFilter);
                qFilters.add(enableFilter);
                qFilters.add(orgQFilter);
            } else {
                QFilter docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                if (QueryServiceHelper.exists("pmdc_collectrecord", new QFilter[]{docDirectoryFilter, statusFilter, enableFilter})) {
                    // On a library tab, the visible items are those archived into these
                    // directories through enabled, audited archive records; a docitem value of 0
                    // is skipped.
                    DataSet rows = QueryServiceHelper.queryDataSet("DocLibListPlugin#setFilter",
                            "pmdc_collectrecord", "docitem", new QFilter[]{docDirectoryFilter, statusFilter, enableFilter}, (String)null);
                    for (Row row : rows) {
                        Long docItemPk = row.getLong("docitem");
                        if (docItemPk != 0) {
                            docItemPks.add(docItemPk);
                        }
                    }
                    rows.close();
                }

                // 把在当前页面添加的资料条目也加进来
                docDirectoryFilter = new QFilter("group", "in", originalDocLibPks);
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id",
                        new QFilter[]{docDirectoryFilter.and(docTypeFilter), statusFilter, enableFilter});
                docItemPks.addAll(Arrays.stream(docItems).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                QFilter pkFilter = new QFilter("id", "in", docItemPks);
                // Inserted at index 0 so the id restriction comes first among the list's
                // conditions.
                qFilters.add(0, pkFilter);
                qFilters.add(statusFilter);
                qFilters.add(enableFilter);
            }
        } else {
            // With no directories, ids are restricted to the empty set, so the list has no item id
            // to show.
            QFilter pkFilter = new QFilter("id", "in", docItemPks);
            qFilters.add(0, pkFilter);
            qFilters.add(statusFilter);
            qFilters.add(enableFilter);
        }
    }

    /**
     * 获取树当前节点及子节点的数据
     *
     * @param currentNodeId 当前节点ID
     */
    @NotNull
    private List<DynamicObject> getAllNodeDocDirectory(String currentNodeId) {
        List<DynamicObject> docDirectories = new ArrayList<>();
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        getAllNodeId(root.getTreeNode(currentNodeId), docDirectories);
        return docDirectories;
    }

    /**
     * A leaf other than the root adds itself. Otherwise each child is added and then walked, so
     * for A with a leaf B and a child C holding D, the result is B, B, C, D, D. The repeats do not
     * change the "in" filters built from it.
     */
    private void getAllNodeId(TreeNode node, List<DynamicObject> result) {
        if (node == null) {
            return;
        }
        if (CollectionUtils.isEmpty(node.getChildren())) {
            if (!ROOT_NODE_ID.equals(node.getId())) {
                result.add(getNodeData(node.getId()));
            }
            return;
        }
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            result.add(getNodeData(child.getId()));
            getAllNodeId(child, result);
        }
    }

    /**
     * Node data is loaded lazily as a pmdc_originaldoclibdir record. When the node carries a Map
     * instead, the record is reloaded using the map's "id" value. Either way, the node ends up
     * holding the entity that is returned.
     */
    private DynamicObject getNodeData(String nodeId) {
        TreeNode node = OrgTreeUtils.getNode(nodeId, this.getTreeModel());
        if (node.getData() == null) {
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(node.getId()), "pmdc_originaldoclibdir");
            node.setData(originalDocLib);
        }
        if(node.getData() instanceof Map){
            String id = ((Map) node.getData()).get("id").toString();
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "pmdc_originaldoclibdir");
            node.setData(originalDocLib);
        }
        return (DynamicObject) node.getData();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                DynamicObjectCollection collection = super.getData(offset, limit);
                if (CollectionUtils.isNotEmpty(collection)) {
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                    String currentTabId = (String) cache.get(REDIS_CACHE_CURRENT_TAB_ID + getView().getPageId());
                    String originalDocLibPk = (String) cache.get(REDIS_CACHE_ORIGINAL_DOC_LIB_PK);
                    if (StringUtils.isEmpty(currentTabId) || originalDocLibPk.equals(currentTabId)) {
                        return collection;
                    }
                    QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                    QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                    QFilter docLibNameFilter = new QFilter("doclibname", "=", Long.parseLong(currentTabId));
                    List<Object> excludeField = new ArrayList<>();
                    excludeField.add("fileno");
                    excludeField.add("relateobject");
                    Set<Object> docItemSet = new HashSet<>();
                    for (DynamicObject docItem : collection) {
                        // Only rows whose type declares fileno or relateobject are collected for
                        // the archive lookup.
                        boolean hasExcludeField = docItem.getDynamicObjectType().getProperties().stream().map(IMetadata::getName).anyMatch(excludeField::contains);
                        if (!hasExcludeField) {
                            continue;
                        }
                        docItemSet.add(docItem.getPkValue());
                    }
                    Map<Object, List<DynamicObject>> recordsMap = new HashMap<>(16);
                    if (docItemSet.size() > 0) {
                        QFilter docItemFilter = new QFilter("docitem", "in", docItemSet);
                        DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord",
                                "id, fileno, relateobject,docitem", new QFilter[]{docItemFilter, docLibNameFilter, statusFilter, enableFilter}, "createtime desc");
                        for (DynamicObject collectRecord : collectRecords) {
                            DynamicObject docitem = collectRecord.getDynamicObject("docitem");
                            if (docitem != null) {
                                Object docitemId = docitem.getPkValue();
                                List<DynamicObject> docitemList = recordsMap.get(docitemId);
                                if (docitemList == null) {
                                    docitemList = new ArrayList<>();
                                }
                                docitemList.add(collectRecord);
                                recordsMap.put(docitemId, docitemList);
                            }
                        }
                    }
                    for (DynamicObject docItem : collection) {
                        Object docItemId = docItem.getPkValue();
                        if (recordsMap.get(docItemId) == null) {
                            continue;
                        }
                        List<DynamicObject> collectRecords = recordsMap.get(docItemId);
                        if (collectRecords.size() > 0) {
                            docItem.set("fileno", collectRecords.get(0).get("fileno"));
                            docItem.set("relateobject", collectRecords.get(0).get("relateobject"));
                        }
                    }
                }
                return collection;
            }
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据参数showtoolbar控制工具栏面板的显隐
        Object showToolBar = this.getView().getFormShowParameter().getCustomParam("showtoolbar");
        if (showToolBar != null && "false".equals(showToolBar.toString())) {
            this.getView().setVisible(false, new String[]{"flexpanelap3", "flexpanelap"});
            this.getView().setVisible(true, new String[]{"flexpanelap4"});
        }
        else {
            this.getView().setVisible(false, new String[]{"flexpanelap4"});
        }

        Tab tab = this.getView().getControl(CONTROL_TAB_AP);
        if(tab == null) return;
        String currentTab = tab.getCurrentTab();
        if (StringUtils.isNotBlank(currentTab)) {
            currentTab = currentTab.split("#")[0];
            this.putCurrentTabIdInCache(currentTab);
        }
        // The archive buttons and the add and delete buttons are mutually exclusive, both keyed on
        // the same pk comparison.
        this.getView().setVisible(StringUtils.equals(currentTab, this.getOriginalDocLibPk()), new String[]{BTN_COLLECT, BTN_COLLECTRECORD, BTN_CLEARCOLLECTRECORD});
        this.getView().setVisible(!StringUtils.equals(currentTab, this.getOriginalDocLibPk()), new String[]{BTN_ADD, "tbldelete"});
        this.getView().setVisible(true, "tbldownload");

        Tab tabAp = this.getControl(CONTROL_TAB_AP);
        String needActiveTab = this.getView().getPageCache().get("needActiveTab");
        tabAp.activeTab(needActiveTab);
    }

    /**
     * Returns the cached tab value cut at "#", for example "77#xyz" becomes "77". When nothing is
     * cached, the original library pk is returned, so the original tab is the default.
     */
    private String getCurrentTabId() {
        String currentPageId = this.getPageCache().get(CURRENT_PAGE_TAB_ID);
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        if (openBy == null || !"pmdc_collectmanage".equals(openBy.toString())) {
            currentPageId = StringUtils.isNotBlank(currentPageId) ? currentPageId.split("#")[0] : this.getOriginalDocLibPk();
        }
        return StringUtils.isNotBlank(currentPageId) ? currentPageId.split("#")[0] : this.getOriginalDocLibPk();
    }

    /**
     * An empty pk list removes all children. Otherwise only children whose ids are in the list are
     * kept, recursively, and each visited node is marked expanded and opened. For root children 10
     * and 11 with list ["10"], only 10 remains; a node with no kept child loses all children.
     */
    private void removeBillNode(TreeNode treeNode, List<String> pkList) {
        if (CollectionUtils.isEmpty(pkList)) {
            treeNode.setChildren(null);
        }
        List<TreeNode> children = treeNode.getChildren();
        treeNode.setExpend(true);
        treeNode.setIsOpened(true);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        List<TreeNode> collect = children.stream().filter((it) -> pkList.contains(it.getId())).collect(Collectors.toList());
        if (collect.isEmpty()) {
            treeNode.setChildren(null);
            return;
        }
        treeNode.setChildren(collect);
        for (TreeNode node : collect) {
            removeBillNode(node, pkList);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operation = afterDoOperationEventArgs.getOperateKey();
        switch (operation) {
            case OPERATION_DOWNLOAD:
                Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
                if (pkIds == null || pkIds.length == 0) {
                    return;
                }
                // The "download" permission item of pmdc_docitem is looked up once and registered
                // with every file URL below.
                Map<String, Object> downLoadPerm = ProjectPermissionHelper.getPermObj("pmdc_docitem", "download");
                String permItemId = downLoadPerm.get("id").toString();
                StringBuilder sb = new StringBuilder();
                // 查询 原始资料库数据
                DynamicObject[] selectedDocItems = BusinessDataServiceHelper.load(pkIds,
                        MetadataServiceHelper.getDataEntityType("pmdc_docitem"));
                // Directories are loaded in one call for the distinct group pks of the selected
                // items, then both arrays are indexed by pk string for the loop.
                DynamicObject[] docDirectoryArray = BusinessDataServiceHelper.load(Arrays.stream(selectedDocItems)
                                .map((it) -> it.getDynamicObject("group")).map(DataEntityBase::getPkValue).distinct().toArray(),
                        MetadataServiceHelper.getDataEntityType("pmdc_originaldoclibdir"));
                Map<String, DynamicObject> docItemMap = Arrays.stream(selectedDocItems)
                        .collect(Collectors.toMap(it -> it.getPkValue().toString(), it -> it));
                Map<String, DynamicObject> docDirectoryMap = Arrays.stream(docDirectoryArray)
                        .collect(Collectors.toMap(it -> it.getPkValue().toString(), it -> it));
                for (Object pkId : pkIds) {
                    DynamicObject docItem = docItemMap.get(pkId.toString());
                    DynamicObject docDirectory = docDirectoryMap.get(docItem.getDynamicObject("group").getPkValue().toString());
                    // Items whose source bill no longer passes checkBillAvailable are listed by
                    // number in one combined tip; the rest are downloaded one by one.
                    boolean exists = checkBillAvailable(docItem, docDirectory);
                    if (!exists) {
                        sb.append(String.format(ResManager.loadKDString("%s已经不存在或不为审核状态，请检查后再下载。%n", "DocLibListPlugin_17", "pmgt-pmdc-formplugin",new Object[0]), docItem.getString("number")));
                        continue;
                    }
                    this.doDownload(docItem, permItemId);
                }
                if (StringUtils.isNotEmpty(sb.toString())) {
                    this.getView().showTipNotification(sb.toString());
                }
                break;
            case OPERATION_COLLECTRECORD:
                this.showCollectRecord();
                break;
            case OPERATION_CLEARCOLLECTRECORD:
                // Opens the item's enabled, audited archive records as a lookup list, newest
                // first; the user's choice comes back in closedCallBack under the clear action id.
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_collectrecord", true, 3);
                pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
                DynamicObject docItem = BusinessDataServiceHelper.loadSingle(pkIds[0], "pmdc_docitem");
                QFilter pkFilter = new QFilter("docitem", "=", docItem.getPkValue());
                QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                parameter.getListFilterParameter().getQFilters().add(pkFilter.and(enableFilter).and(statusFilter));
                parameter.setCaption(ResManager.loadKDString("清除归档关系", "DocLibListPlugin_1", "pmgt-pmdc-formplugin",new Object[0]));
                parameter.getListFilterParameter().setOrderBy("createtime desc");
                CloseCallBack callBack = new CloseCallBack(this, OPERATION_CLEARCOLLECTRECORD);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            case OPERATION_ADD:
                showDocLibApply();
                break;
            // Builds an id → {id, docdirectory, doclibname} map for each selected item and returns
            // it to the parent under "returnData", then closes the page.
            case "confirm":
                BillList grid = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = grid.getSelectedRows();
                Map<Object, HashMap<Object, Object>> returnData = new HashMap<>();
                HashMap<Object, Object> itemMap = new HashMap<>();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObject[] selectedItems = BusinessDataServiceHelper.load(
                        "pmdc_docitem", "id, group", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                // On the original tab, the directory and library come from the item's own group.
                if (this.getCurrentTabId().equals(this.getOriginalDocLibPk())) {
                    for (DynamicObject item : selectedItems) {
                        Map<Object, Object> singleDocItemData = new HashMap<>();
                        singleDocItemData.put("id", item.getPkValue());
                        singleDocItemData.put("docdirectory", item.getDynamicObject("group").getPkValue());
                        singleDocItemData.put("doclibname", item.getDynamicObject("group")
                                .getDynamicObject("doclibname").getPkValue());
                        itemMap.put(item.getPkValue(), singleDocItemData);
                    }
                } else {
                    // On other tabs, they come from the first enabled, audited archive record
                    // whose group belongs to the current library; items without one are left out
                    // of the result.
                    for (Object primaryKeyValue : primaryKeyValues) {
                        QFilter docItemFilter = new QFilter("docitem", "=", primaryKeyValue);
                        QFilter docLibNameFilter = new QFilter("group.doclibname", "=", Long.parseLong(this.getCurrentTabId()));
                        QFilter recordEnableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                        QFilter recordStatusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                        DynamicObject[] collectRecord = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, group",
                                new QFilter[]{docItemFilter, docLibNameFilter, recordEnableFilter, recordStatusFilter});
                        if (collectRecord.length == 0) {
                            continue;
                        }
                        Map<Object, Object> singleDocItemData = new HashMap<>();
                        singleDocItemData.put("id", primaryKeyValue);
                        singleDocItemData.put("docdirectory", collectRecord[0].getDynamicObject("group").getPkValue());
                        singleDocItemData.put("doclibname", collectRecord[0].getDynamicObject("group")
                                .getDynamicObject("doclibname").getPkValue());
                        itemMap.put(primaryKeyValue, singleDocItemData);
                    }
                }
                returnData.put("returnData", itemMap);
                this.getView().returnDataToParent(returnData);
                this.getView().invokeOperation("close");
                break;
            default:
                break;
        }
    }

    /**
     * The permission check parameter for the attachment URL is registered before the download is
     * triggered, so the request for that URL carries the perm item.
     */
    private void doDownload(DynamicObject docItem, String permItemId) {
        String attachmentDownloadUrl = UrlService.getAttachmentDownloadUrl(docItem.getString("resourcepath"));
        PermCheckParam permCheckParam = new PermCheckParam(attachmentDownloadUrl, this.getView().getEntityId(),
                this.getView().getFormShowParameter().getAppId(), permItemId);
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
        this.getView().download(attachmentDownloadUrl);
    }

    /**
     * Registers the same permission parameter, then opens a preview. Items from pmdc_docapply are
     * previewed by their resource path directly. Other items need a bos_attachment whose ffileid
     * equals the resource path; when none exists, nothing opens.
     */
    private void doPreview(DynamicObject docItem, String permItemId) {
        String attachmentDownloadUrl = UrlService.getAttachmentDownloadUrl(docItem.getString("resourcepath"));
        PermCheckParam permCheckParam = new PermCheckParam(attachmentDownloadUrl, this.getView().getEntityId(),
                this.getView().getFormShowParameter().getAppId(), permItemId);
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
        DynamicObject sourceBill = docItem.getDynamicObject("sourcebill");
        if ("pmdc_docapply".equals(sourceBill.getString("id"))) {
            String previewUrl = UrlService.getAttachmentPreviewUrl(docItem.getString("resourcepath"));
            this.getView().openUrl(previewUrl);
        } else {
            // Bos 中的附件ID和固定资料中的ID不一致，所以使用Bos中的ffileid和原始固定资料中的resourcepath进行比较
            QFilter fileIdFilter = new QFilter("ffileid", "=", docItem.getString("resourcepath"));
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment",
                    "id,ffileid,fattachmentname,fnumber,fattachmentpanel,finterid,fbilltype,fextname,fattachmentsize",
                    new QFilter[]{fileIdFilter});
            if (attachment == null) {
                return;
            }
            String url = attachment.getString("ffileid");
            String previewUrl = UrlService.getAttachmentPreviewUrl(url);
            this.getView().openUrl(previewUrl);
        }
    }

    /**
     * Opens a new application bill in a main tab, passing the current tree node id as
     * "docdirectorypk". The close callback id "pmdc_docapply" is not among those that
     * closedCallBack acts on.
     */
    protected void showDocLibApply() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmdc_docapply");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmdc_collectmanage");
        map.put("docdirectorypk", this.getTreeModel().getCurrentNodeId().toString());
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "pmdc_docapply"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens a read-only list of the enabled, audited archive records of the first selected item,
     * with the bottom buttons hidden.
     */
    protected void showCollectRecord() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_collectrecord", false, 3);
        Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        DynamicObject docItem = BusinessDataServiceHelper.loadSingle(pkIds[0], "pmdc_docitem");
        QFilter pkFilter = new QFilter("docitem", "=", docItem.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        parameter.getListFilterParameter().getQFilters().add(pkFilter.and(enableFilter).and(statusFilter));
        parameter.setCustomParam("showbottombtn", "false");
        this.getView().showForm(parameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 判断这个是不是项目下的树节点
        String currentTabId = this.getCurrentTabId();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        DynamicObject docDirectory = null;
        if(ROOT_NODE_ID.equals(currentNodeId)) {
            return;
        }
        if (this.getOriginalDocLibPk().equals(currentTabId)) {
            // 原始资料库
            docDirectory = getNodeData(currentNodeId);
        } else {
            // 项目下的资料库
            docDirectory = getOriginalDirectory(currentTabId, currentNodeId);
        }
        if(docDirectory == null) {
            return;
        }
        boolean needLoadFromBizBill = EventBillTreeTypeEnum.BILL.getNumber().equals(docDirectory.getString("billtype"))
                && !"pmdc_docapply".equals(docDirectory.getString("number"));
        if(needLoadFromBizBill) {
            DocItemService docItemService = new DocItemService();
            docItemService.updateDocItem(Collections.singletonList(docDirectory));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (callBackId.equals(OPERATION_DELETEDOCITEM) && MessageBoxResult.Yes.equals(result)) {
            List<DynamicObject> deleteDocItems = new ArrayList<>();
            List<DynamicObject> deleteRecordItems = new ArrayList<>();
            StringBuilder tips = new StringBuilder();
            Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
            QFilter pkFilter = new QFilter("id", "in", primaryKeyValues);
            DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id, sourcebill,doctype, enable", new QFilter[]{pkFilter});
            for (DynamicObject docItem : docItems) {
                boolean canDeleteDocItem = true;
                QFilter docItemFilter = new QFilter("docitem", "=", docItem.getPkValue());
                QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, docitem, doclibname, enable",
                        new QFilter[]{docItemFilter, enableFilter, statusFilter});
                // On the original tab, any archive record blocks the delete and adds the item's
                // name to the tip.
                if(this.getCurrentTabId().equals(this.getOriginalDocLibPk())) {
                    if (collectRecords != null && collectRecords.length > 0) {
                        tips.append(String.format(ResManager.loadKDString("%s资料已归档，无法删除，请先清除归档关系后再试。%n", "DocLibListPlugin_9", "pmgt-pmdc-formplugin",new Object[0]), docItem.get("name")));
                        canDeleteDocItem = false;
                    }
                } else {

                    DynamicObject docLibName = BusinessDataServiceHelper.loadSingle(this.getCurrentTabId(), "pmdc_doclibname");
                    DynamicObject project = docLibName.getDynamicObject("project");

                    // For a project library, items not from pmdc_docapply are blocked when an
                    // archive bill with an enabled entry for the item targets this library and is
                    // marked autogenerate.
                    if(project != null) {
                        String sourceBill = docItem.getDynamicObject("sourcebill").getString("id");
                        if (!"pmdc_docapply".equals(sourceBill)) {
                            QFilter itemFilter = new QFilter("collectentry.docitem_id", "=", docItem.getPkValue());
                            QFilter entityEnableFilter = new QFilter("collectentry.collectenable", "=", Boolean.TRUE);
                            DynamicObject[] collects = BusinessDataServiceHelper.load("pmdc_collectmanage", "id", new QFilter[]{itemFilter, entityEnableFilter});
                            Object[] pkArray = Arrays.stream(collects).map(DataEntityBase::getPkValue).toArray();
                            DynamicObject[] collectList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmdc_collectmanage"));
                            for (DynamicObject bill : collectList) {
                                DynamicObjectCollection entry = bill.getDynamicObjectCollection("collectentry");
                                Optional<DynamicObject> optional = entry.stream().filter(dyn ->
                                        dyn.getDynamicObject("docitem").getLong("id") == docItem.getLong("id")).findFirst();
                                if (optional.isPresent()) {
                                    DynamicObject entity = optional.get();
                                    DynamicObject group = entity.getDynamicObject("group");
                                    long docLibNameId = group.getDynamicObject("doclibname").getLong("id");
                                    if (docLibName.getLong("id") == docLibNameId) {
                                        boolean autogenerate = bill.getBoolean("autogenerate");
                                        if (autogenerate) {
                                            tips.append(String.format(ResManager.loadKDString("%s资料由业务单据自动归档，不可删除，可在对应单据中删除资料。%n", "DocLibListPlugin_20", "pmgt-pmdc-formplugin",new Object[0]), docItem.get("name")));
                                            canDeleteDocItem = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else if(docItem.getInt("doctype") == 2){
                        if (collectRecords != null && collectRecords.length > 0) {
                            tips.append(String.format(ResManager.loadKDString("%s资料已归档，无法删除，请到原始库项目云->资料管理目录下，找到对应资料记录，清除归档关系后再试。%n", "DocLibListPlugin_11", "pmgt-pmdc-formplugin",new Object[0]), docItem.get("name")));
                            canDeleteDocItem = false;
                        }
                    } else {
                        // Other items are not disabled themselves; only their archive record for
                        // this library is disabled. If there is none, the item is skipped
                        // entirely.
                        DynamicObject collectRecord = Arrays.stream(collectRecords)
                                .filter((it) -> it.getDynamicObject("doclibname").getPkValue().toString().equals(this.getCurrentTabId()))
                                .findFirst().orElse(null);
                        if (collectRecord == null) {
                            continue;
                        }
                        canDeleteDocItem = false;
                        collectRecord.set("enable", EnableEnum.DISABLE.getValue());
                        deleteRecordItems.add(collectRecord);
                    }
                }
                if (canDeleteDocItem) {
                    docItem.set("enable", EnableEnum.DISABLE.getValue());
                    deleteDocItems.add(docItem);
                }
            }
            if (StringUtils.isNotEmpty(tips.toString())) {
                this.getView().showTipNotification(tips.toString());
            }
            if (CollectionUtils.isNotEmpty(deleteDocItems) || CollectionUtils.isNotEmpty(deleteRecordItems)) {
                // Both updates run whenever either list has entries, so one of them may be given
                // an empty array.
                SaveServiceHelper.update(deleteDocItems.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(deleteRecordItems.toArray(new DynamicObject[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocLibListPlugin_12", "pmgt-pmdc-formplugin",new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Joins the selected pks with a trailing comma, for example [1, 2] becomes "1,2,". The archive
     * page then opens in a main tab with the same app id.
     */
    protected void showCollectBill(ListSelectedRowCollection listSelectedData) {
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        StringBuilder sb = new StringBuilder();
        for (Object pk : primaryKeyValues) {
            sb.append(pk.toString()).append(",");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmdc_collectmanage");
        map.put("docitempks", sb.toString());
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(ResManager.loadKDString("归档页面", "DocLibListPlugin_13", "pmgt-pmdc-formplugin",new Object[0]));
        parameter.setAppId(this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (OPERATION_CLEARCOLLECTRECORD.equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            DynamicObject[] collectRecords = BusinessDataServiceHelper.load("pmdc_collectrecord", "id, enable",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject collectRecord : collectRecords) {
                collectRecord.set("enable", EnableEnum.DISABLE.getValue());
            }
            SaveServiceHelper.save(collectRecords);
            this.getView().showSuccessNotification(ResManager.loadKDString("归档关系清除成功。", "DocLibListPlugin_15", "pmgt-pmdc-formplugin",new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object openBy = this.getView().getFormShowParameter().getCustomParam("openby");
        args.setCancel(true);
        if (openBy != null && "pmdc_collectmanage".equals(openBy.toString())) {

        } else {
            String fieldName = args.getFieldName();
            ListSelectedRow currentSelectedRowInfo = ((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            switch (fieldName) {
                case "name":
                    // 权限过滤：当前用户是否相关权限分类下面拥有下载权限
                    Map<String, Object> downLoadPerm = ProjectPermissionHelper.getPermObj("pmdc_docitem", "download");
                    String permItemId = downLoadPerm.get("id").toString();
                    // Download permission counts as present when the user has at least one org for
                    // the download perm item of pmdc_docitem.
                    List<Long> hasPermOrgUnits = this.getAllPermOrgByPermItemFromCache("pmdc_docitem", permItemId);
                    if(CollectionUtils.isEmpty(hasPermOrgUnits)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("无“资料库列表”的“下载”权限，请联系管理员。",
                                        "DocLibListPlugin_14", "pmgt-pmdc-formplugin",new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    DynamicObject docItem = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_docitem");
                    DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(docItem.getDynamicObject("group").getPkValue(),
                            "pmdc_originaldoclibdir");
                    boolean exists = checkBillAvailable(docItem, originalDocLib);
                    if (!exists) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已经不存在或不为审核状态，请检查后再预览。", "DocLibListPlugin_18", "pmgt-pmdc-formplugin",new Object[0]), docItem.getString("number")));
                        args.setCancel(true);
                        break;
                    }
                    this.doPreview(docItem, permItemId);
                    break;
                case "sourcebillno":
                    docItem = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmdc_docitem");
                    String formId = docItem.getDynamicObject("sourcebill").getPkValue().toString();
                    Object billDataId = docItem.get("billdataid");
                    BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billDataId, formId);
                    this.getView().showForm(showParam);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检查业务单据是否存在或者是生效状态
     * @param docItem 资料条目，包含业务单据基本信息
     * @param originalDocLib 资料库目录，包含业务单据生效时的过滤条件
     * @return 业务单据是否存在判断结果
     */
    private boolean checkBillAvailable(DynamicObject docItem, DynamicObject originalDocLib) {
        String formId = docItem.getDynamicObject("sourcebill").getPkValue().toString();
        Object billDataId = docItem.get("billdataid");
        String filterData = originalDocLib.getString("filterdata");
        QFilter billEffectiveFilter;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(docItem.getDynamicObject("sourcebill").getString("number"));
        if (StringUtils.isNotEmpty(filterData)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter();
            billEffectiveFilter = filterBuilder.getQFilter();
        } else {
            String billStatusField = getBillStatusField(entityType, originalDocLib);
            billEffectiveFilter = new QFilter(billStatusField, "=", StatusEnum.CHECKED.getValue());
        }
        if (billEffectiveFilter == null) {
            // 过滤条件未能生成时，按照默认审核状态过滤
            String billStatusField = getBillStatusField(entityType, originalDocLib);
            billEffectiveFilter = new QFilter(billStatusField, "=", StatusEnum.CHECKED.getValue());
        }
        QFilter idFilter = new QFilter("id", "=", billDataId);
        return QueryServiceHelper.exists(formId, new QFilter[]{idFilter, billEffectiveFilter});
    }

    /**
     * 获取单据状态字段，解决几种不同的单据获取模式：
     * 1、从original配置中读取
     * 2、从EntityType中读取
     * 3、从实体属性status、billstatus中匹配
     *
     * @param entityType       实体类型
     * @param originalDocDir 资料库目录数据
     * @return 单据状态字段
     */
    private String getBillStatusField(MainEntityType entityType, DynamicObject originalDocDir) {
        String billStatus = originalDocDir.getString("billstatusfield");
        if (StringUtils.isEmpty(billStatus) && entityType instanceof BillEntityType) {
            billStatus = ((BillEntityType) entityType).getBillStatus();
        }
        if (StringUtils.isEmpty(billStatus)) {
            List<String> statusFields = new ArrayList<>();
            statusFields.add("status");
            statusFields.add("billstatus");
            billStatus = statusFields.stream().filter(
                            (it) -> entityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()).contains(it))
                    .findFirst().orElse(null);
        }
        return billStatus;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 切换到与原来不同的Tab时，刷新数据（包括树的数据）
        Tab tab = this.getView().getControl(CONTROL_TAB_AP);
        String currentTab = tab.getCurrentTab();
        this.getView().getPageCache().put("needActiveTab", currentTab);
        currentTab = currentTab.split("#")[0];
        String currentTabCache = this.getPageCache().get(CURRENT_PAGE_TAB_ID);
        if (StringUtils.isEmpty(currentTabCache)) {
            this.putCurrentTabIdInCache(currentTab);
            return;
        }
        if (!StringUtils.equals(currentTab, currentTabCache)) {
            this.putCurrentTabIdInCache(currentTab);

            this.getView().setVisible(StringUtils.equals(currentTab, this.getOriginalDocLibPk()), new String[]{BTN_COLLECT, BTN_COLLECTRECORD, BTN_CLEARCOLLECTRECORD});
            this.getView().setVisible(!StringUtils.equals(currentTab, this.getOriginalDocLibPk()), new String[]{BTN_ADD, "tbldelete"});

            this.getTreeListView().focusRootNode();
            this.getTreeListView().refresh();

            BillList billListAp = this.getControl("billlistap");
            billListAp.refresh();
        }
    }

    /**
     * The page cache is read first. On a miss, the original library is loaded and its pk is
     * written to both the page cache and the distributed cache, which is the only place the data
     * provider's original-pk key is written.
     */
    private String getOriginalDocLibPk() {
        String originalDocLibPk = this.getPageCache().get(PAGE_CACHE_ORIGINAL_DOC_LIB_PK);
        if (StringUtils.isEmpty(originalDocLibPk)) {
            DynamicObject originalDocLib = getOriginalDocLib();
            originalDocLibPk = originalDocLib.getPkValue().toString();
            this.getPageCache().put(PAGE_CACHE_ORIGINAL_DOC_LIB_PK, originalDocLibPk);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            cache.put(REDIS_CACHE_ORIGINAL_DOC_LIB_PK, originalDocLibPk);
        }
        return originalDocLibPk;
    }

    /**
     * 获取当前Tab页中属于“项目资料库”的单据节点对应的原始库中在“项目资料管理”节点下的树节点。
     *
     * @param currentTabId 当前Tab页
     * @param currentNodeId 当前树节点ID
     * @return 当前树节点映射的项目云“资料管理”树节点
     */
    private DynamicObject getOriginalDirectory(String currentTabId, String currentNodeId) {
        if (currentTabId == null) {
            return null;
        }
        QFilter projectFilter = new QFilter("project", "is not null", null);
        QFilter pkFilter = new QFilter("id", "=", Long.parseLong(currentTabId));
        boolean exists = QueryServiceHelper.exists("pmdc_doclibname",
                new QFilter[]{projectFilter, pkFilter});
        if (!exists) {
            return null;
        }
        TreeNode node = OrgTreeUtils.getNode(currentNodeId, this.getTreeModel());
        if (node.getData() == null) {
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(node.getId()), "pmdc_docdirectory");
            node.setData(originalDocLib);
        }
        if(node.getData() instanceof Map){
            String id = ((Map) node.getData()).get("id").toString();
            DynamicObject originalDocLib = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "pmdc_docdirectory");
            node.setData(originalDocLib);
        }
        DynamicObject docDirectory = (DynamicObject) node.getData();
        Object originDirectoryPk = null;
        if (docDirectory == null) {
            return null;
        }
        if(!EventBillTreeTypeEnum.BILL.getNumber().equals(docDirectory.getString("billtype"))) {
            DynamicObject collectOriginDirectory = docDirectory.getDynamicObject("collectorigindirectory");
            String collectFilterData = docDirectory.getString("collectfilterdata");
            boolean autoCollect = docDirectory.getBoolean("isautocollect");
            // 只有启用自动归档且配置了归档条件和来源目录时，才取归档来源目录
            if (StringUtils.isNotBlank(collectFilterData) && autoCollect && collectOriginDirectory != null) {
                originDirectoryPk = collectOriginDirectory.getPkValue();
            }
        }
        else {
            originDirectoryPk = docDirectory.getDynamicObject("origindirectory").getPkValue();
        }
        if(originDirectoryPk != null) {
            return BusinessDataServiceHelper.loadSingle(originDirectoryPk, "pmdc_originaldoclibdir");
        }
        return null;
    }

    /**
     * The first call loads the record by number and stores it serialized in the page cache. Later
     * calls deserialize it, so each call returns a separate object.
     */
    private DynamicObject getOriginalDocLib() {
        String originalDocLibString = this.getPageCache().get(PAGE_CACHE_ORIGINAL_DOC_LIB);
        DynamicObject originalDocLib;
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pmdc_doclibname");
        if (StringUtils.isEmpty(originalDocLibString)) {
            originalDocLib = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{
                new QFilter("number", "=", ORIGINAL_DOC_LIB_NUMBER)});
            this.getPageCache().put(PAGE_CACHE_ORIGINAL_DOC_LIB,
                DynamicObjectSerializeUtil.serialize(new DynamicObject[]{originalDocLib}, entityType));
        } else {
            originalDocLib = (DynamicObject) DynamicObjectSerializeUtil.deserialize(originalDocLibString, entityType)[0];
        }
        return originalDocLib;
    }
}
