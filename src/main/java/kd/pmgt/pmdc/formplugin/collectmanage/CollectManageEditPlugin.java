/*
 * Runs an archiving bill form in which each entry row pairs a document item with a target
 * directory and an archive number (fileno). Opening is refused unless the current user holds the
 * checked permission item in at least one org. Rows come from the "docitempks" custom parameter on
 * a temp-saved bill, or from the document-item list opened by the add-row operation. Directories
 * are chosen per row through the group F7 or through two batch dialogs, which hide libraries
 * already used by the same document. Each dialog's result returns through closedCallBack, keyed by
 * the action ID set when it was opened, and choosing a directory fills fileno from the code rule,
 * with duplicate numbers across rows rejected.
 */
package kd.pmgt.pmdc.formplugin.collectmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmdc.business.directory.DirectoryService;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as both the F7 listener for the group field and the hyperlink listener for the entry
 * grid, and both are registered in registerListener.
 */
public class CollectManageEditPlugin extends AbstractPmdcBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private final static Log logger = LogFactory.getLog(CollectManageEditPlugin.class);
    /**
     * Number of the document library whose directories are left out of the group lookup list.
     */
    private static final String ORIGINAL_DOC_LIB_NUMBER = "originaldoclib";
    /**
     * Action ID for single-directory selection, shared by the group F7 and the batch-set
     * operation; closedCallBack applies the returned "parent" directory to every selected row.
     */
    private static final String ModifyEntry_ActionID = "modifycatalog_entry";
    /**
     * Action ID for the multi-directory dialog; closedCallBack expects a HashSet of directory id
     * strings under "selectDocDirectory".
     */
    private static final String MulModifyEntry_ActionID = "mulmodify_entry";
    /**
     * Operation keys dispatched in beforeDoOperation: add rows from the document-item list, set
     * one directory on the selected rows, or set several directories on them.
     */
    private static final String KEY_ADDROW = "addrow";
    private static final String KEY_BATCHSETCOLLECT = "batchsetcollect";
    private static final String KEY_BATCHCOLLECTMUL = "batchcollectmul";

    /**
     * Supplies the set of document libraries the current user may see, used to restrict the group
     * lookup list.
     */
    private final DirectoryService directoryService = new DirectoryService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The parent hook runs first, and afterwards opening is cancelled only when the permission
        // query finds no org for the current user.
        super.preOpenForm(e);
        // 校验是否资料管理员进行归档
        List<Long> allPermOrgsByPermItem = ProjectPermissionHelper.getAllPermOrgsByPermItem(
                "15", String.valueOf(UserServiceHelper.getCurrentUserId()), "pmdc", "pmdc_originaldoclibdir", "47156aff000000ac");
        // A null or empty org list both mean no permitted org, so the form is cancelled with the
        // localized message rather than opened.
        if (CollectionUtils.isEmpty(allPermOrgsByPermItem)) {
            e.setCancelMessage(ResManager.loadKDString("非资料管理员，无法归档。", "CollectManageEditPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Either control may be absent from the form layout, hence the null checks before
        // attaching listeners.
        BasedataEdit docDir = this.getControl("group");
        if (docDir != null)
            docDir.addBeforeF7SelectListener(this);

        // Hyperlink clicks in the grid are routed to hyperLinkClick, which acts only on the
        // sourcebillno column.
        EntryGrid collectEntryGrid = this.getControl("collectentry");
        if (collectEntryGrid != null)
            collectEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Entry rows are seeded and the business date defaulted only while the bill is temp-saved;
        // bills in any other status bind as they are.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (StatusEnum.TEMPSAVE.getValue().equals(billStatus)) {
            // 根据传入的文档库文档填充归档单分录
            fillCollectEntryFromDocItem();

            // 设置业务日期，默认为当前日期
            if (this.getModel().getValue("businessdate") == null) {
                // Today's date is written only when no business date is set yet, so an existing
                // date is kept.
                this.getModel().setValue("businessdate", new Date());
            }
        }
    }

    /**
     * 检测自定义参数里面是否包含文档库文档数据
     */
    protected void fillCollectEntryFromDocItem() {
        // The caller passes document item ids through the form's custom parameters.
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        String attachmentPks = (String) customMap.get("docitempks");
        // A missing or empty "docitempks" value leaves the entry untouched.
        if (attachmentPks != null && attachmentPks.length() != 0) {
            // The value is a comma-separated id list, so "101,102" becomes the longs 101 and 102;
            // any piece that is not a number makes Long.parseLong throw.
            String[] pks = attachmentPks.split(",");
            DynamicObject[] docItems = BusinessDataServiceHelper.load(
                    Arrays.stream(pks).map(Long::parseLong).toArray(),
                    EntityMetadataCache.getDataEntityType("pmdc_docitem"));
            this.addEntryData(docItems);
        }
    }

    /**
     * Appends one new row per document item straight to the entry collection, with only docitem
     * set and no view refresh, unlike the addNew path in closedCallBack.
     */
    public void addEntryData(DynamicObject[] docItems) {
        DynamicObjectCollection collectEntry = this.getModel().getEntryEntity("collectentry");
        DynamicObjectType entryDT = collectEntry.getDynamicObjectType();
        for (DynamicObject docItem : docItems) {
            DynamicObject entry = new DynamicObject(entryDT);
            entry.set("docitem", docItem);
            collectEntry.add(entry);
        }
    }

    /**
     * 分录目录选择时触发，按启用状态、文档库权限及已选目录进行过滤
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the group field is handled; every other F7 property falls through to the default
        // branch.
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        int currentRow = event.getRow();
        switch (key) {
            case "group":
                // The directory list is single-select and closes back under ModifyEntry_ActionID,
                // so the choice is applied by closedCallBack to all selected rows rather than only
                // to the row whose F7 was opened.
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                CloseCallBack callBack = new CloseCallBack(this, ModifyEntry_ActionID);
                parameter.setCloseCallBack(callBack);
                // The list form receives a view status and chooseSource "collect", as opposed to
                // "mulcollect" from the multi-directory batch operation.
                parameter.setCustomParam("viewStatus", OperationStatus.VIEW);
                parameter.setMultiSelect(false);
                parameter.setCustomParam("chooseSource", "collect");

                // 过滤启用状态的目录
                parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));

                // 前端查询时需过滤
                if ("getLookUpList".equals(event.getSourceMethod())) {
                    // 排除原始文档库的目录
                    parameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname.number", "!=", ORIGINAL_DOC_LIB_NUMBER));
                    // 过滤叶子目录
                    parameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
                    // 过滤用户规则，防止人员看见无权看的目录
                    Set<Object> authorizedDocLibNameList = directoryService.getAuthorizedDocLibNameList();
                    // Together with the original-library and leaf filters above, this access
                    // filter applies only when the lookup comes from getLookUpList; the enable
                    // filter and the library exclusion below apply to every source.
                    parameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname", "in", authorizedDocLibNameList));
                }
                // 当前行的归档记录
                DynamicObjectCollection collectRecordEntries = this.getModel().getEntryEntity("collectentry");
                // The row whose F7 was opened supplies the document item that the other rows are
                // compared against.
                DynamicObject currentCollectRecord = collectRecordEntries.get(currentRow);
                // 过滤当前文档下的目录，防止目录重复选择
                List<Object> docLibNamePks = collectRecordEntries.stream()
                        .filter(it -> it.getDynamicObject("docitem") != null)
                        .filter(it -> it.getDynamicObject("docitem").getPkValue().toString().equals(currentCollectRecord.getDynamicObject("docitem").getPkValue().toString()))
                        .filter(it -> it.getDynamicObject("group") != null)
                        .map(it -> it.getDynamicObject("group").getDynamicObject("doclibname").getPkValue())
                        .collect(Collectors.toList());
                // Libraries already used by any row of the same document, this row included, are
                // hidden. Rows (doc 1, lib 10), (doc 1, lib 20) and (doc 2, lib 10) mean that
                // editing a doc 1 row excludes libs 10 and 20, which keeps each document at no
                // more than one directory per library.
                parameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname.id", "not in", docLibNamePks));
                // The directory list opens as a modal dialog over the bill.
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                break;
            default:
                break;
        }
    }

    /**
     * 操作事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case KEY_ADDROW:
                // Opens the document-item list for picking; its result returns under action ID
                // "pmdc_docitem" and closedCallBack adds one row per selected primary key.
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_docitem", true, 3);
                // Tells the list which form opened it.
                parameter.setCustomParam("openby", "pmdc_collectmanage");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                // The dialog gets a fixed inline size of 1200 wide by 650 high.
                css.setHeight("650");
                css.setWidth("1200");
                parameter.getOpenStyle().setInlineStyleCss(css);
                parameter.setCloseCallBack(new CloseCallBack(this, "pmdc_docitem"));
                this.getView().showForm(parameter);
                break;
            case KEY_BATCHSETCOLLECT:
                EntryGrid entryGrid = this.getView().getControl("collectentry");
                int[] selectRows = entryGrid.getSelectRows();
                // With no selected rows, only a tip is shown and no dialog opens.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中归档文档。", "CollectManageEditPlugin_0", "pmgt-pmdc-formplugin", new Object[0]));
                    break;
                }
                // Single-select directory list; its result is applied through the same
                // ModifyEntry_ActionID path as the group F7.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmdc_docdirectory", false, 3);
                CloseCallBack callBack = new CloseCallBack(this, ModifyEntry_ActionID);
                listShowParameter.setCloseCallBack(callBack);
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                // 过滤当前文档下的目录，防止目录重复选择
                List<DynamicObject> collectRecordEntries = new ArrayList<>(this.getModel().getEntryEntity("collectentry"));
                // Selected rows are captured as objects before any removal, because removing by
                // index would shift the later row positions.
                List<DynamicObject> selectedData = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    selectedData.add(collectRecordEntries.get(selectRow));
                }
                // 先把选中的行全部删除，然后再把过滤的行设置过来。
                for (DynamicObject selectedDatum : selectedData) {
                    // The selected rows leave this copy of the rows, so the exclusion below is
                    // built only from the unselected rows.
                    collectRecordEntries.remove(selectedDatum);
                }
                // For each selected document, the libraries of the remaining rows with the same
                // docitem are collected; rows without a group contribute nothing.
                Set<Object> excludeDocLibName = new HashSet<>();
                for (DynamicObject selectedDatum : selectedData) {
                    excludeDocLibName.addAll(collectRecordEntries.stream()
                            .filter(it -> it.getDynamicObject("group") != null)
                            .filter(it -> it.getDynamicObject("docitem").getPkValue().toString().equals(selectedDatum.getDynamicObject("docitem").getPkValue().toString()))
                            .map(it -> it.getDynamicObject("group").getDynamicObject("doclibname").getPkValue())
                            .collect(Collectors.toSet()));
                }
                // Excluded libraries are filtered by id, for example {10, 20} if other rows of
                // those documents already sit in libraries 10 and 20.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname.id", "not in", excludeDocLibName));
                // chooseSource "collect" marks a single-directory selection to the directory list
                // form.
                listShowParameter.setCustomParam("chooseSource", "collect");
                this.getView().showForm(listShowParameter);
                break;
            case KEY_BATCHCOLLECTMUL:
                EntryGrid mulEntryGrid = this.getView().getControl("collectentry");
                int[] mulSelectRows = mulEntryGrid.getSelectRows();
                // Same empty-selection guard as the single batch operation, with its own message.
                if (mulSelectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中归档文件。", "CollectManageEditPlugin_3", "pmgt-pmdc-formplugin", new Object[0]));
                    break;
                }
                // Multi-select directory list whose result returns under MulModifyEntry_ActionID.
                ListShowParameter mulListShowParameter = ShowFormHelper.createShowListForm("pmdc_docdirectory", true, 3);
                CloseCallBack mulCallBack = new CloseCallBack(this, MulModifyEntry_ActionID);
                mulListShowParameter.setCloseCallBack(mulCallBack);
                mulListShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                // 过滤当前文档下的目录，防止目录重复选择
                DynamicObjectCollection mulCollectRecordEntries = this.getModel().getEntryEntity("collectentry");
                // Unlike the single batch path, no rows are removed here, so the selected rows'
                // own libraries are excluded as well.
                List<DynamicObject> mulSelectedData = new ArrayList<>(mulSelectRows.length);
                for (int selectRow : mulSelectRows) {
                    mulSelectedData.add(mulCollectRecordEntries.get(selectRow));
                }
                Set<Object> mulExcludeDocLibName = new HashSet<>();
                for (DynamicObject selectedDatum : mulSelectedData) {
                    mulExcludeDocLibName.addAll(mulCollectRecordEntries.stream()
                            .filter(it -> it.getDynamicObject("group") != null)
                            .filter(it -> it.getDynamicObject("docitem").getPkValue().toString().equals(selectedDatum.getDynamicObject("docitem").getPkValue().toString()))
                            .map(it -> it.getDynamicObject("group").getDynamicObject("doclibname").getPkValue())
                            .collect(Collectors.toSet()));
                }
                // The exclusion is the union over all selected documents, for example libraries
                // {10, 20, 30} when two selected documents together use them.
                mulListShowParameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname.id", "not in", mulExcludeDocLibName));
                // chooseSource "mulcollect" tells the list form that several directories may come
                // back.
                mulListShowParameter.setCustomParam("chooseSource", "mulcollect");
                this.getView().showForm(mulListShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 实体属性变化监听
     *
     * @param e the event info
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so its row index decides which row is
        // updated.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "group":
                // 当资料目录发生变化时，自动使用编码规则生成档案号
                String formId = "pmdc_fileno";
                // A blank pmdc_fileno object carrying the directory and its library is the input
                // the code rule is evaluated against.
                DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
                // Clearing the directory also clears that row's archive number, and the method
                // returns without a code-rule lookup.
                if (newValue == null) {
                    this.getModel().setValue("fileno", null, rowIndex);
                    this.getView().updateView("fileno", rowIndex);
                    return;
                }
                DynamicObject docDirectory = (DynamicObject) newValue;
                goal.set("doclibname", docDirectory.getDynamicObject("doclibname"));
                goal.set("docdirectory", docDirectory);
                // The rule is looked up for the current org; if no rule exists or no number comes
                // back, the existing fileno stays as it is.
                boolean isExistCodeRule = CodeRuleServiceHelper.isExist(
                        formId, goal, String.valueOf(RequestContext.get().getOrgId()));
                if (isExistCodeRule) {
                    String billNo = CodeRuleServiceHelper.getNumber(
                            formId, goal, String.valueOf(RequestContext.get().getOrgId()));
                    if (billNo != null) {
                        this.getModel().setValue("fileno", billNo, rowIndex);
                        // The cell is refreshed explicitly so the generated number shows on that
                        // row.
                        this.getView().updateView("fileno", rowIndex);
                    }
                }
                break;
            case "fileno":
                // A null or empty new value skips the duplicate check.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    return;
                }
                // fileno is multilingual, so both values arrive as locale collections and are
                // turned into LocaleString objects for comparison.
                LocaleString newLocale = getLocaleString((LocaleDynamicObjectCollection) newValue, "fileno");
                LocaleString oldLocale = getLocaleString((LocaleDynamicObjectCollection) oldValue, "fileno");

                // Only a non-blank value in the current locale is checked for duplicates.
                if (StringUtils.isBlank(newLocale.getLocaleValue())) {
                    return;
                }
                DynamicObjectCollection docItems = this.getModel().getDataEntity(true).getDynamicObjectCollection("collectentry");
                // Every other row is compared in the current locale. If row 0 holds "A-1" and row
                // 1 is changed to "A-1", a tip appears and row 1 gets its previous value back.
                for (int i = 0, len = docItems.size(); i < len; i++) {
                    if (i != rowIndex) {
                        if (newLocale.getLocaleValue().equals(docItems.get(i).getLocaleString("fileno").getLocaleValue())) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("该档案号存在重复，请重新填写。", "CollectManageEditPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
                            this.getModel().setValue("fileno", oldLocale, rowIndex);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 操作事件之后：处理反审核操作，将分录的归档状态重新设为启用
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "unaudit":
                // The full data entity is read so the loop reaches every entry row.
                DynamicObjectCollection collectEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("collectentry");
                // 把单据中的属性全部放开
                for (DynamicObject collectEntity : collectEntities) {
                    // 设置启用状态
                    collectEntity.set("collectenable", EnableEnum.ENABLE.getValue());
                }
                // Values were set on the entities rather than through the model, so the grid is
                // refreshed by hand.
                this.getView().updateView("collectentry");
                break;
            default:
                break;
        }
    }

    /**
     * Builds a LocaleString from a locale collection by mapping each element's localeid to its
     * value of the named field; rows {zh_CN: "F-01"} and {en_US: "F-01E"} give one string holding
     * both languages.
     */
    @NotNull
    private LocaleString getLocaleString(LocaleDynamicObjectCollection localeValues, String fieldName) {
        Map<String, String> nameMap = new HashMap<>(16);
        for (DynamicObject dyn : localeValues) {
            nameMap.put(dyn.getString("localeid"), dyn.getString(fieldName));
        }
        return LocaleString.fromMap(nameMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Three callbacks are told apart by action ID: single directory, document-item pick and
        // multi-directory; any other ID is ignored.
        String actionId = event.getActionId();
        if (ModifyEntry_ActionID.equalsIgnoreCase(actionId)) {
            // 把返回的数据设置到分录中
            Map<String, DynamicObject> returnData = (Map<String, DynamicObject>) event.getReturnData();
            // A cancelled dialog returns null or an empty map, which leaves the rows unchanged.
            if (returnData == null || returnData.size() == 0)
                return;
            // The chosen directory is carried under the "parent" key.
            DynamicObject docDir = returnData.get("parent");
            if (docDir == null)
                return;
            EntryGrid entryGrid = this.getView().getControl("collectentry");

            // Each row is set through the model, so the group branch of propertyChanged runs per
            // row and generates its archive number.
            for (int row : entryGrid.getSelectRows()) {
                this.getModel().setValue("group", docDir, row);
            }
        } else if ("pmdc_docitem".equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData == null)
                return;
            // The document-item list returns its selected rows; an empty selection adds nothing.
            Object[] rowsPk = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            if (rowsPk.length < 1)
                return;
            DynamicObject[] docItems = BusinessDataServiceHelper.load(
                    rowsPk,
                    EntityMetadataCache.getDataEntityType("pmdc_docitem"));
            DynamicObjectCollection collectEntry = this.getModel().getEntryEntity("collectentry");
            for (DynamicObject docItem : docItems) {
                // addNew creates each row, and the cache update and view refresh below then make
                // the new rows visible.
                DynamicObject newEntry = collectEntry.addNew();
                newEntry.set("docitem", docItem);
            }
            this.getModel().updateEntryCache(collectEntry);
            this.getView().updateView("collectentry");
        } else if (MulModifyEntry_ActionID.equalsIgnoreCase(actionId)) {
            // The multi-directory dialog returns its choice under "selectDocDirectory".
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.size() == 0)
                return;
            Object selectDocDirectory = returnData.getOrDefault("selectDocDirectory", null);
            if (selectDocDirectory == null)
                return;
            // Only a HashSet of id strings is handled; any other type leaves the rows unchanged.
            if (selectDocDirectory instanceof HashSet) {
                HashSet<String> selectDirectoryIds = (HashSet<String>) selectDocDirectory;
                if (selectDirectoryIds.size() < 1)
                    return;
                DynamicObject[] directoryArray = BusinessDataServiceHelper.load(
                        selectDirectoryIds.stream().map(Long::parseLong).toArray(),
                        EntityMetadataCache.getDataEntityType("pmdc_docdirectory"));
                // Directories are sorted by number ascending, so the lowest-numbered one goes onto
                // the selected rows and the rest become new rows in that order.
                List<DynamicObject> directoryList = Arrays.stream(directoryArray).sorted(Comparator.comparing(o -> o.getString("number"))).collect(Collectors.toList());
                if (directoryArray.length < 1)
                    return;
                EntryGrid entryGrid = this.getView().getControl("collectentry");

                // 先把当前选择的行新增这个行上，然后再把其余的目录新增到最后，根据排序规则。
                // 设置第一个数据
                for (int row : entryGrid.getSelectRows()) {
                    // The first directory replaces the group on each selected row.
                    DynamicObject entry = this.getModel().getEntryRowEntity("collectentry", row);
                    DynamicObject directory = directoryList.get(0);
                    // Writing group_id directly skips the property-change handling, so the archive
                    // number is generated explicitly on the next step.
                    entry.set("group_id", directory.getPkValue());
                    // 使用编码规则生成档案号
                    setFileCodeByCodeRule(directory, entry);
                }
                // 设置其余的目录为单据新增的选项，依赖于当前选择的行，防止遗漏
                DynamicObjectCollection collectEntry = this.getModel().getEntryEntity("collectentry");
                // With selected rows 0 and 2 and directories D1, D2, D3, rows 0 and 2 get D1, and
                // then (row 0 doc, D2), (row 2 doc, D2), (row 0 doc, D3), (row 2 doc, D3) are
                // appended.
                for (int i = 1; i < directoryList.size(); i++) {
                    for (int row : entryGrid.getSelectRows()) {
                        // New rows only go to the end, so the selected indices still point at the
                        // original rows while the loop runs.
                        DynamicObject entry = collectEntry.get(row);
                        DynamicObject docItem = entry.getDynamicObject("docitem");
                        Object remark = entry.get("remark");
                        DynamicObject directory = directoryList.get(i);
                        DynamicObject newEntry = collectEntry.addNew();
                        newEntry.set("docitem", docItem);
                        newEntry.set("group_id", directory.getPkValue());
                        // Each added row copies the document and remark of the row it was derived
                        // from.
                        newEntry.set("remark", remark);
                        // 使用编码规则生成档案号
                        setFileCodeByCodeRule(directory, newEntry);
                    }
                }
                // The entry cache and grid are refreshed once, after all rows have been changed.
                this.getModel().updateEntryCache(collectEntry);
                this.getView().updateView("collectentry");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On every close, "refresh" is returned to the parent form, whether the bill was saved or
        // not.
        this.getView().returnDataToParent("refresh");
    }

    /**
     * 点击来源单据编号时，以查看状态打开来源单据
     *
     * @param hyperLinkClickEvent 事件参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the sourcebillno column opens a form; clicks in other hyperlink columns do nothing.
        if (StringUtils.equals("sourcebillno", fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject collectEntryObj = this.getModel().getEntryRowEntity("collectentry", rowIndex);
            DynamicObject docItem = collectEntryObj.getDynamicObject("docitem");
            if (docItem != null) {
                // The document item's sourcebill reference supplies the form id through its
                // primary key, and billdataid gives the record to open.
                String sourceBillFormId = docItem.getDynamicObject("sourcebill").getPkValue().toString();
                String sourceBillDataId = docItem.getString("billdataid");
                // 跳转到详情表单
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(sourceBillDataId);
                showParameter.setFormId(sourceBillFormId);
                // The source bill opens read-only in a new main tab; rows without a document item
                // do nothing.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 根据所选目录给档案号设置编码规则
     */
    public void setFileCodeByCodeRule(DynamicObject docDirectory, DynamicObject entry) {
        // 使用编码规则，自动生成编号
        String formId = "pmdc_fileno";
        // Mirrors the group branch of propertyChanged but writes fileno on the entity itself, with
        // no change event or view update, so the caller must refresh the grid.
        DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        goal.set("doclibname", docDirectory.getDynamicObject("doclibname"));
        goal.set("docdirectory", docDirectory);
        boolean isExistCodeRule = CodeRuleServiceHelper.isExist(
                formId, goal, String.valueOf(RequestContext.get().getOrgId()));
        // With no code rule for the current org, or a null number, the entry's fileno is left as
        // it is.
        if (isExistCodeRule) {
            String billNo = CodeRuleServiceHelper.getNumber(
                    formId, goal, String.valueOf(RequestContext.get().getOrgId()));
            if (billNo != null) {
                entry.set("fileno", billNo);
            }
        }
    }
}
