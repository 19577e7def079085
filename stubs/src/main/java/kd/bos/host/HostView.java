/*
 * Stand-in for the host platform's runtime (kd.bos): one open form (a bill, a plain form, a list or
 * a tree list) playing both the client and the form engine. It keeps the model, the controls and
 * their state, the tree, the list rows, messages, shown forms and child views, runs the plug-ins'
 * events, and offers every user action as a public method. Plug-in exceptions become "error: "
 * messages, as the client shows them.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class HostView implements ITreeListView {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String LIST_KEY = "billlistap";

    private final FormShowParameter parameter;
    private final JSONObject part;
    /** bill, form, list or treelist. */
    private final String kind;
    private final String entityId;
    private final HostView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final HostModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> customKeys = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> states = new HashMap<>();
    private final TreeListModel treeModel = new TreeListModel();
    private DynamicObjectCollection listRows;
    private List<IListColumn> listColumns = new ArrayList<>();
    private List<QFilter> listFilters = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<HostView> children = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnedData;
    private boolean closed;
    private String title;
    private OperationStatus status;
    private String f7Field;
    private int f7Row;
    private int depth;

    HostView(FormShowParameter parameter, String partName, JSONObject part, HostView parent) {
        this.parameter = parameter;
        this.part = part;
        this.parent = parent;
        this.kind = "list".equals(partName) ? part.getString("kind") == null ? "list" : part.getString("kind") : partName;
        this.entityId = part.getString("entity") != null ? part.getString("entity") : parameter.getFormId();
        this.title = parameter.getCaption();
        this.status = parameter.getStatus();
        JSONObject spec = part.getJSONObject("model") == null ? new JSONObject() : part.getJSONObject("model");
        MainEntityType modelType = "bill".equals(kind) ? Schemas.build(entityId, spec, Schemas.get(entityId))
                : Schemas.build(parameter.getFormId() + "_model", spec, null);
        this.model = new HostModel(this, modelType);
        buildControls(modelType);
        for (Object plugin : part.getJSONArray("plugins") == null ? new ArrayList<>() : part.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin.toString(), true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                instance.setView(this);
                plugins.add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + plugin, e);
            }
        }
    }

    // ---- layout ----------------------------------------------------------------------------------

    private void buildControls(MainEntityType modelType) {
        for (DynamicProperty property : modelType.getProperties()) {
            if ("entry".equals(property.getType())) {
                register(property.getName(), new EntryGrid());
                for (DynamicProperty field : property.getEntryType().getProperties()) {
                    register(field.getName(), "ref".equals(field.getType()) ? new BasedataEdit() : new Control());
                }
            } else {
                register(property.getName(), "ref".equals(property.getType()) ? new BasedataEdit() : new Control());
            }
        }
        if (isList()) {
            register(LIST_KEY, new BillList());
        }
        if ("treelist".equals(kind)) {
            register("treeview", new TreeView());
        }
        JSONObject specs = part.getJSONObject("controls");
        if (specs != null) {
            for (String key : specs.keySet()) {
                build(key, specs.get(key));
            }
        }
    }

    private Control build(String key, Object spec) {
        JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : json.getString("type");
        Control control;
        switch (type) {
            case "Container": control = new Container(); break;
            case "Tab": control = new Tab(); break;
            case "EntryGrid": control = new EntryGrid(); break;
            case "TreeEntryGrid": control = new TreeEntryGrid(); break;
            case "BillList": control = new BillList(); break;
            case "TreeView": control = new TreeView(); break;
            case "Search": control = new Search(); break;
            case "F7SelectedList": control = new F7SelectedList(); break;
            case "FilterGrid": control = new FilterGrid(); break;
            case "FilterContainer": control = new FilterContainer(); break;
            case "BasedataEdit": control = new BasedataEdit(); break;
            default: control = new Control();
        }
        register(key, control);
        JSONObject items = json.getJSONObject("items");
        if (items != null) {
            for (String item : items.keySet()) {
                ((Container) control).getItems().add(build(item, items.get(item)));
            }
        }
        if (json.getJSONArray("columns") != null) {
            FilterGridView grid = new FilterGridView();
            register(key + "_grid", grid);
            for (Object column : json.getJSONArray("columns")) {
                grid.getItems().add(new CommonFilterColumn(column.toString()));
            }
            ((Container) control).getItems().add(grid);
        }
        return control;
    }

    private void register(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).setEntryKey(key);
            ((EntryGrid) control).setModel(model);
        }
        controls.put(key, control);
    }

    // ---- running plug-in code ----------------------------------------------------------------------

    /** Runs a user action; an exception at the outermost level becomes an "error: " message. */
    <T> T call(Supplier<T> action, T onError) {
        if (depth > 0) {
            return action.get();
        }
        depth++;
        try {
            return action.get();
        } catch (KDBizException e) {
            messages.add("error: " + e.getMessage());
        } catch (RuntimeException e) {
            messages.add("error: " + e);
        } finally {
            depth--;
        }
        return onError;
    }

    void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        }, null);
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    private void fireTree(Consumer<AbstractTreeListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) plugin);
            }
        });
    }

    // ---- opening -----------------------------------------------------------------------------------

    /**
     * Runs the opening events after preOpenForm: initialize, new data, the filter panel, binding,
     * then the tree's nodes (unless a plug-in gave them through the TreeView while binding) and the
     * list. A tree list's model holds its bare root from the start.
     */
    public void load() {
        run(() -> {
            fire(plugin -> plugin.initialize());
            fire(plugin -> plugin.registerListener(new EventObject(this)));
            createData();
            TreeNode root = "treelist".equals(kind) ? new TreeNode("", ROOT_ID, "全部") : null;
            treeModel.setRoot(root);
            if (root != null && treeModel.getCurrentNodeId() == null) {
                treeModel.setCurrentNodeId(ROOT_ID);
            }
            if (isList()) {
                for (Control control : controls.values()) {
                    if (control instanceof FilterContainer) {
                        fireList(plugin -> plugin.filterContainerInit(new FilterContainerInitArgs(this)));
                    }
                }
            }
            bind();
            if (root != null && treeModel.getRoot() == root) {
                buildTree();
            }
            if (isList()) {
                loadList();
            }
        });
    }

    private void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if ("bill".equals(kind) && !Store.isEmptyId(pk)) {
            List<Map<String, Object>> rows = Store.rows(Schemas.get(entityId), new QFilter[]{new QFilter("id", "=", pk)}, null);
            if (rows.isEmpty()) {
                throw new KDBizException("数据不存在：" + pk);
            }
            model.setData(Store.toObject(model.getType(), rows.get(0)));
            return;
        }
        BizDataEventArgs args = new BizDataEventArgs(this);
        fire(plugin -> plugin.createNewData(args));
        DynamicObject data = new DynamicObject(model.getType());
        if ("bill".equals(kind) && model.getType() instanceof BillEntityType) {
            data.set(((BillEntityType) model.getType()).getBillStatus(), "A");
        }
        model.setData(data);
        fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    private void bind() {
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        Set<String> keys = new LinkedHashSet<>(controls.keySet());
        keys.addAll(customKeys);
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.bindData();
            }
        }
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    // ---- tree and list ----------------------------------------------------------------------------

    private void buildTree() {
        TreeNode root = new TreeNode("", ROOT_ID, "全部");
        treeModel.setRoot(root);
        if (treeModel.getCurrentNodeId() == null) {
            treeModel.setCurrentNodeId(ROOT_ID);
        }
        treeModel.getTreeFilter().clear();
        fireTree(plugin -> plugin.refreshNode(new RefreshNodeEvent(this)));
        MainEntityType type = Schemas.get(part.getJSONObject("tree").getString("entity"));
        Object order = treeModel.getQueryParas().get("order");
        List<DynamicObject> objects = Store.load(type, treeModel.getTreeFilter().toArray(new QFilter[0]), order == null ? null : order.toString());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            String id = String.valueOf(object.getPkValue());
            String text = type.getProperty("name") != null ? object.getString("name") : object.getString("number");
            TreeNode node = new TreeNode(ROOT_ID, id, text);
            String longNumber = type.getProperty("longnumber") != null ? object.getString("longnumber") : null;
            node.setLongNumber(longNumber == null || longNumber.isEmpty() ? object.getString("number") : longNumber);
            nodes.put(id, node);
        }
        for (DynamicObject object : objects) {
            TreeNode node = nodes.get(String.valueOf(object.getPkValue()));
            TreeNode parentNode = type.getProperty("parent") == null ? null : nodes.get(String.valueOf(object.get("parent_id")));
            if (parentNode == null || parentNode == node) {
                parentNode = root;
            }
            node.setParentid(parentNode.getId());
            parentNode.addChild(node);
        }
        fireTree(plugin -> plugin.buildTreeListFilter(new BuildTreeListFilterEvent(this)));
    }

    /**
     * Creates the list's columns (each load does so again) and loads its rows: filters from the layout, the
     * show parameter, the tree node and the filter panel, then setFilter and the data provider.
     */
    public void loadList() {
        List<IListColumn> columns = new ArrayList<>();
        for (DynamicProperty property : Schemas.get(entityId).getProperties()) {
            if (!"entry".equals(property.getType()) && !"id".equals(property.getName())) {
                columns.add(new ListColumn(property.getName()));
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(plugin -> plugin.beforeCreateListColumns(columnsArgs));
        listColumns = columnsArgs.getListColumns();
        List<QFilter> filters = new ArrayList<>();
        for (Object preset : part.getJSONArray("filters") == null ? new ArrayList<>() : part.getJSONArray("filters")) {
            filters.add(QFilter.fromSerializedString(preset.toString()));
        }
        String orderBy = null;
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        }
        Object current = treeModel.getCurrentNodeId();
        if ("treelist".equals(kind) && current != null && !ROOT_ID.equals(current.toString())) {
            filters.add(new QFilter(part.getJSONObject("tree").getString("field"), "=", current.toString()));
        }
        for (CommonFilterColumn column : filterColumns()) {
            if (column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                filters.add(new QFilter(column.getFilterField().getSrcFieldKey() + ".id", "=", column.getDefaultValue()));
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(orderBy);
        fireList(plugin -> plugin.setFilter(event));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        fireList(plugin -> plugin.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntityId(entityId);
        provider.setQFilters(event.getQFilters());
        provider.setOrderBy(event.getOrderBy());
        listFilters = new ArrayList<>(event.getQFilters());
        // Only the first 1000 rows are read, once per load; the platform list fetches its rows a
        // page at a time.
        listRows = provider.getData(0, 1000);
        state(LIST_KEY).remove("selection");
        state(LIST_KEY).remove("focus");
    }

    private List<CommonFilterColumn> filterColumns() {
        List<CommonFilterColumn> columns = new ArrayList<>();
        for (Control control : controls.values()) {
            if (control instanceof FilterGridView) {
                columns.addAll(((FilterGridView) control).getItems());
            }
        }
        return columns;
    }

    public ListSelectedRow listRow(int index) {
        DynamicObject row = listRows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        if (row.getDynamicObjectType().getProperty("number") != null) {
            selected.setNumber(row.getString("number"));
        }
        if (row.getDynamicObjectType().getProperty("name") != null) {
            selected.setName(row.getString("name"));
        }
        return selected;
    }

    public ListSelectedRowCollection selectedRows(String key) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        int[] selection = (int[]) state(key).get("selection");
        if (listRows != null && selection != null) {
            for (int index : selection) {
                rows.add(listRow(index));
            }
        }
        return rows;
    }

    private int rowCount(String key) {
        if (LIST_KEY.equals(key) && listRows != null) {
            return listRows.size();
        }
        DynamicProperty entry = model.getType().getProperty(key);
        return entry != null && "entry".equals(entry.getType()) ? model.getEntryEntity(key).size() : 0;
    }

    // ---- IFormView, IListView, ITreeListView -------------------------------------------------------

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (customKeys.contains(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(plugin -> plugin.onGetControl(args));
            Control control = args.getControl();
            if (control != null) {
                if (control.getKey() == null) {
                    control.setKey(key);
                }
                if (control.getView() == null) {
                    control.setView(this);
                }
                return (T) control;
            }
        }
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void addCustomControls(String... keys) {
        customKeys.addAll(Arrays.asList(keys));
    }

    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control != null) {
            control.bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
        // row is ignored and the whole control binds again; on the platform only that row of the
        // control is refreshed.
        updateView(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only recorded here, for getVisible and dump; on the platform the client
        // shows or hides the controls.
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // options is not used and the message is only recorded; on the platform the options choose
        // the buttons the message box shows.
        messages.add("confirm: " + message);
        if (listener != null) {
            pendingConfirm = listener;
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + "\n" + detail, options, listener);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        open(shown);
    }

    /** Shows a form: a tab page when it targets a Tab control, else a child view (null when none opened). */
    private HostView open(FormShowParameter shown) {
        shownForms.add(shown);
        String target = shown.getOpenStyle().getTargetKey();
        if (target != null && controls.get(target) instanceof Tab) {
            if (shown.getPageId() == null) {
                shown.setPageId(Host.nextPageId());
            }
            ((Tab) controls.get(target)).addPage(shown.getPageId(), shown.getCaption());
            return null;
        }
        HostView child = Host.open(shown, this);
        if (child != null) {
            children.add(child);
        }
        return child;
    }

    @Override
    public boolean invokeOperation(String operateKey) {
        return call(() -> {
            FormOperate operate = new FormOperate(operateKey);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, isList() ? getSelectedRows() : new ListSelectedRowCollection());
            fire(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return false;
            }
            doBuiltIn(operateKey);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
            fire(plugin -> plugin.afterDoOperation(after));
            return true;
        }, false);
    }

    private void doBuiltIn(String operateKey) {
        String billStatus = model.getType() instanceof BillEntityType ? ((BillEntityType) model.getType()).getBillStatus() : null;
        switch (operateKey) {
            case "submit":
            case "audit":
            case "unaudit":
                if (billStatus != null) {
                    model.getDataEntity().set(billStatus, "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A");
                }
                Store.save(model.getDataEntity());
                break;
            case "save":
                // The data goes straight to the store with no validation, unlike the platform's
                // save operation, which runs its validators first.
                Store.save(model.getDataEntity());
                break;
            case "delete":
                if (isList()) {
                    Store.deleteByPks(Schemas.get(entityId), getSelectedRows().getPrimaryKeyValues());
                    loadList();
                } else {
                    Store.deleteByPks(Schemas.get(entityId), new Object[]{model.getDataEntity().getPkValue()});
                }
                break;
            case "refresh":
                if (isList()) {
                    loadList();
                }
                bind();
                break;
            case "returndata":
                returnDataToParent(getSelectedRows());
                closeView();
                break;
            case "close":
                closeView();
                break;
            // Any other key only gets the before and after events here; on the platform the
            // operation configured for that key on the form runs.
            default:
                break;
        }
    }

    private void closeView() {
        if (closed) {
            return;
        }
        // No plug-in can stop the close here, since the event offers no cancel; on the platform a
        // BeforeClosedEvent can be cancelled.
        fire(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(HostView child) {
        run(() -> {
            Object callBack = child.parameter.getCloseCallBack() == null ? null : child.parameter.getCloseCallBack().getPlugin();
            if (callBack instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack).closedCallBack(new ClosedCallBackEvent(this,
                        child.parameter.getCloseCallBack().getActionId(), child.returnedData));
            } else if (child.f7Field != null && child.returnedData instanceof ListSelectedRowCollection
                    && !((ListSelectedRowCollection) child.returnedData).isEmpty()) {
                model.setValue(child.f7Field, ((ListSelectedRowCollection) child.returnedData).get(0).getPrimaryKeyValue(), child.f7Row);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void download(String url) {
        // The URL is only recorded; on the platform the client downloads it.
        downloads.add(url);
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows(LIST_KEY);
    }

    @Override
    public TreeView getTreeView() {
        return (TreeView) controls.get("treeview");
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void focusRootNode() {
        treeModel.setCurrentNodeId(ROOT_ID);
        state("treeview").put("focus", ROOT_ID);
    }

    @Override
    public void refresh() {
        buildTree();
        loadList();
    }

    @Override
    public void refreshTreeView() {
        buildTree();
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        // nodeId is ignored and the whole tree is rebuilt; on the platform only that node is
        // refreshed.
        buildTree();
    }

    // ---- user actions --------------------------------------------------------------------------------

    /** Selects rows of a grid or of the list, as the user ticks them. */
    public void select(String key, int... rows) {
        run(() -> {
            EntryGrid grid = getControl(key);
            int[] old = grid.getSelectRows();
            if (rows.length == 0) {
                grid.clearEntryState();
            } else {
                grid.selectRows(rows, rows[rows.length - 1]);
            }
            SelectRowsEvent event = new SelectRowsEvent(grid, boxed(old), boxed(rows));
            for (SelectRowsEventListener listener : grid.getSelectRowsListeners()) {
                listener.selectRowsChange(event);
            }
            if (grid instanceof BillList) {
                BillList list = (BillList) grid;
                if (rows.length > 0 && rows.length == rowCount(key)) {
                    for (ListRowSelectAllListener listener : list.getSelectAllListeners()) {
                        listener.listRowSelectAll(new ListRowSelectAllEvent(list));
                    }
                }
                if (rows.length == 0 && old.length > 0) {
                    for (ClearSelectionListener listener : list.getClearSelectionListeners()) {
                        listener.clearSelection(new EventObject(list));
                    }
                }
            }
            if (isList() && LIST_KEY.equals(key)) {
                ListRowClickEvent click = new ListRowClickEvent(grid, rows.length == 0 ? null : listRow(rows[rows.length - 1]), getSelectedRows());
                fireList(plugin -> plugin.listRowClick(click));
            }
        });
    }

    private static List<Integer> boxed(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int row : rows) {
            list.add(row);
        }
        return list;
    }

    public void clickCell(String key, int row, String fieldKey) {
        run(() -> {
            EntryGrid grid = getControl(key);
            CellClickEvent event = new CellClickEvent(grid, row, fieldKey);
            for (CellClickListener listener : grid.getCellClickListeners()) {
                listener.cellClick(event);
            }
        });
    }

    public void clickHyperLink(String key, int row, String fieldName) {
        run(() -> {
            EntryGrid grid = getControl(key);
            HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
            if (isList() && LIST_KEY.equals(key)) {
                grid.selectRows(new int[]{row}, row);
                fireList(plugin -> plugin.billListHyperLinkClick(new HyperLinkClickArgs(event)));
            } else {
                for (HyperLinkClickListener listener : grid.getHyperClickListeners()) {
                    listener.hyperLinkClick(event);
                }
            }
        });
    }

    /** Clicks a tree node: it becomes current, the tree-node listeners run and the list reloads. */
    public void clickNode(String nodeId) {
        run(() -> {
            treeModel.setCurrentNodeId(nodeId);
            state("treeview").put("focus", nodeId);
            TreeNodeEvent event = new TreeNodeEvent(getTreeView());
            fire(plugin -> {
                if (plugin instanceof TreeNodeClickListener) {
                    ((TreeNodeClickListener) plugin).treeNodeClick(event);
                }
            });
            loadList();
        });
    }

    public void selectTab(String key, String pageId) {
        run(() -> {
            Tab tab = getControl(key);
            state(key).put("current", pageId);
            TabSelectEvent event = new TabSelectEvent(tab);
            for (TabSelectListener listener : tab.getTabSelectListeners()) {
                listener.tabSelected(event);
            }
        });
    }

    public void search(String key, String text) {
        run(() -> {
            Search search = getControl(key);
            SearchEnterEvent event = new SearchEnterEvent(search, text);
            for (SearchEnterListener listener : search.getEnterListeners()) {
                listener.search(event);
            }
        });
    }

    /** Removes one pick (or all, for a null id) from a picks panel, as its client does, then tells the listeners. */
    public void removeSelected(String key, Object id) {
        run(() -> {
            F7SelectedList list = getControl(key);
            list.getItems().keySet().removeIf(item -> id == null || item.equals(String.valueOf(id)));
            F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(list, id);
            for (F7SelectedListRemoveListener listener : id == null ? list.getRemoveAllListeners() : list.getRemoveListeners()) {
                listener.RemoveClick(event);
            }
        });
    }

    /** Opens a field's lookup: the list goes through beforeF7Select and opens as a child, which is returned. */
    public HostView f7(String fieldKey, int row, String sourceMethod) {
        return call(() -> {
            DynamicProperty property = model.property(fieldKey);
            ListShowParameter lookup = new ListShowParameter();
            JSONObject f7Forms = part.getJSONObject("f7");
            String form = f7Forms == null ? null : f7Forms.getString(fieldKey);
            lookup.setFormId(form == null ? property.getRefEntity() : form);
            lookup.setBillFormId(property.getRefEntity());
            lookup.getOpenStyle().setShowType(ShowType.Modal);
            Control control = getControl(fieldKey);
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, lookup, sourceMethod);
            if (control instanceof BasedataEdit) {
                for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                    listener.beforeF7Select(event);
                }
            }
            HostView child = open(lookup);
            if (child != null) {
                child.f7Field = fieldKey;
                child.f7Row = row;
            }
            return child;
        }, null);
    }

    /** Opens the lookup of a filter-panel column, after filterContainerBeforeF7Select. */
    public HostView filterF7(String column) {
        return call(() -> {
            String refEntity = Store.propertyAt(Schemas.get(entityId), column).getRefEntity();
            List<QFilter> filters = new ArrayList<>();
            for (CommonFilterColumn filterColumn : filterColumns()) {
                if (filterColumn.getFilterField().getSrcFieldKey().equals(column) && !filterColumn.getComboItems().isEmpty()) {
                    List<String> values = new ArrayList<>();
                    filterColumn.getComboItems().forEach(item -> values.add(item.getValue()));
                    filters.add(new QFilter("id", "in", values));
                }
            }
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, refEntity, filters);
            fireList(plugin -> plugin.filterContainerBeforeF7Select(event));
            ListShowParameter lookup = new ListShowParameter();
            lookup.setFormId(refEntity);
            lookup.setBillFormId(refEntity);
            lookup.getListFilterParameter().getQFilters().addAll(event.getQfilters());
            return open(lookup);
        }, null);
    }

    /** Answers the latest confirm that has a listener. */
    public void answer(MessageBoxResult result) {
        run(() -> {
            ConfirmCallBackListener listener = pendingConfirm;
            pendingConfirm = null;
            if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
            }
        });
    }

    /** The latest child view. */
    public HostView child() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** Closes the form, as the user would. */
    public void close() {
        invokeOperation("close");
    }

    // ---- state for controls, tests and the example ------------------------------------------------------

    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private boolean isList() {
        return "list".equals(kind) || "treelist".equals(kind);
    }

    public List<String> getMessages() {
        return messages;
    }

    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<QFilter> getListFilters() {
        return listFilters;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getTitle() {
        return title;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** The visibility a plug-in set on the key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visibility.get(key);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** The view as a person would read it. */
    public String dump() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(parameter.getFormId()).append(" (").append(kind).append(" of ").append(entityId)
                .append(") page ").append(getPageId()).append(closed ? " [closed]" : "").append(" ==\n");
        out.append("title: ").append(title).append("; status: ").append(status).append('\n');
        if (!visibility.isEmpty()) {
            out.append("visibility: ").append(visibility).append('\n');
        }
        if (treeModel.getRoot() != null) {
            out.append("tree (current ").append(treeModel.getCurrentNodeId()).append("):\n");
            dumpNode(out, treeModel.getRoot(), "  ");
        }
        if (listRows != null) {
            out.append("list filters: ").append(listFilters).append('\n');
            out.append("list rows (").append(listRows.size()).append("):\n");
            int[] selection = (int[]) state(LIST_KEY).get("selection");
            for (int i = 0; i < listRows.size(); i++) {
                ListSelectedRow row = listRow(i);
                boolean selected = selection != null && Arrays.stream(selection).anyMatch(index -> index == row.getRowKey());
                out.append(selected ? "  * " : "    ").append(row.getPrimaryKeyValue()).append(" | ").append(row.getNumber())
                        .append(" | ").append(row.getName()).append('\n');
            }
        }
        out.append("model:");
        DynamicObject data = model.getDataEntity();
        for (DynamicProperty property : model.getType().getProperties()) {
            if ("entry".equals(property.getType())) {
                continue;
            }
            Object value = "ref".equals(property.getType()) ? data.get(property.getName() + "_id") : data.get(property.getName());
            if (value != null && !Store.isEmptyId(value) && !"".equals(value.toString()) && !Boolean.FALSE.equals(value)) {
                out.append(' ').append(property.getName()).append('=').append(value);
            }
        }
        out.append('\n');
        for (DynamicProperty property : model.getType().getProperties()) {
            if ("entry".equals(property.getType())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                Object selection = state(property.getName()).get("selection");
                out.append("entry ").append(property.getName()).append(" (").append(rows.size()).append(" rows")
                        .append(selection == null ? "" : ", selected " + Arrays.toString((int[]) selection)).append("):\n");
                for (DynamicObject row : rows) {
                    out.append("   ");
                    for (DynamicProperty field : row.getDynamicObjectType().getProperties()) {
                        Object value = "ref".equals(field.getType()) ? row.get(field.getName() + "_id") : row.get(field.getName());
                        out.append(' ').append(field.getName()).append('=').append(value);
                    }
                    out.append('\n');
                }
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : states.entrySet()) {
            if (!entry.getValue().isEmpty() && !LIST_KEY.equals(entry.getKey()) && model.getType().getProperty(entry.getKey()) == null) {
                out.append("control ").append(entry.getKey()).append(": ").append(describe(entry.getValue())).append('\n');
            }
        }
        for (String message : messages) {
            out.append(message).append('\n');
        }
        for (FormShowParameter shown : shownForms) {
            out.append("shown: ").append(shown.getClass().getSimpleName()).append(' ').append(shown.getFormId())
                    .append(shown.getCaption() == null ? "" : " \"" + shown.getCaption() + "\"").append(' ').append(shown.getCustomParams()).append('\n');
        }
        if (returnedData != null) {
            out.append("returned: ").append(returnedData).append('\n');
        }
        for (String url : downloads) {
            out.append("download: ").append(url).append('\n');
        }
        for (String url : openedUrls) {
            out.append("opened: ").append(url).append('\n');
        }
        return out.toString();
    }

    private static String describe(Map<String, Object> state) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            shown.put(entry.getKey(), entry.getValue() instanceof int[] ? Arrays.toString((int[]) entry.getValue()) : entry.getValue());
        }
        return shown.toString();
    }

    private static void dumpNode(StringBuilder out, TreeNode node, String indent) {
        out.append(indent).append(node.getText()).append(" [").append(node.getId()).append("]\n");
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                dumpNode(out, child, indent + "  ");
            }
        }
    }
}
