/*
 * Drives a tree list of archive document directories: a left tree of document libraries filters a
 * custom tree entry grid of directories, and toolbar operations create, enable, disable, delete,
 * import from templates and configure auto-collection for the selected rows. The page cache
 * carries state between requests: a rebuild flag set by createNewData and refresh and cleared by
 * rebuildDocLibNameTree, the filter pieces written in setFilter, a snapshot of selected rows that
 * autoSelect diffs against, and an F7 map of picks kept across pages. Disabling or deleting a
 * non-leaf directory first asks for confirmation and finishes in confirmCallBack; forms opened
 * here report back through closedCallBack.
 */
package kd.pmgt.pmdc.formplugin.directory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.business.directory.DirectoryService;
import kd.pmgt.pmdc.business.directory.DocDirectoryTreeEntryGrid;
import kd.pmgt.pmdc.business.directory.SelectedF7CacheHelper;

/**
 * 归档资料库目录操作
 */
public class DocDirectoryListPlugin extends AbstractTreeListPlugin implements ListRowClickListener ,
        F7SelectedListRemoveListener, HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener ,
        TreeNodeClickListener, CellClickListener, SearchEnterListener {
    //此KEY为旧页面的目录TreeEntryGrid
    public static final String KEY_TREEENTRYGRID = "outtreeentryentity";
    /**
     * Position of the directory grid inside the "treeflex" container. newTreeEntryGrid reads the
     * grid found at this slot, and enableTreeEntryGridSplitPage writes the replacement back to the
     * same slot, so both must use the same index.
     */
    private int indexNo = 0;
    public static final String FORM_ID = "pmdc_docdirectory";
    public static final String FIELD_LIBNO = "number";
    /**
     * Field list used for nearly every directory load in this class. The enable field is compared
     * below as the strings "1" and "0". The isleaf, parent and autogenerate fields drive the rules
     * for delete, disable and import.
     */
    public static final String SELECTED_FIELDS = "id,number,name,isleaf,enable,parent,level,autogenerate";
    public static final String FIELD_ENABLE = "enable";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ISLEAF = "isleaf";

    /**
     * Supplies the library list and tree nodes for rebuildDocLibNameTree, and the name-filtered
     * results for search.
     */
    private DirectoryService directoryService = new DirectoryService();

    // f7对话框缓存工具类
    public SelectedF7CacheHelper selectedF7CacheHelper = new SelectedF7CacheHelper();

    //缓存资料库列表树最终结果的key
    private static final String DOCLIBNAME_LIST_CACHE_KEY = "DOCLIBNAME_LIST_CACHE_KEY";
    /**
     * Holds a JSON list of the ids that the service returned when the tree was built. setFilter
     * turns this list into an extra doclibname "in" filter, so the grid shows only those entries.
     */
    private static final String DOCLIBNAME_LIST_DATA_CACHE_KEY = "DOCLIBNAME_LIST_DATA_CACHE_KEY";
    /**
     * Page-cache flag, stored as "true" or "false", that tells afterBindData whether to rebuild
     * the left tree.
     */
    private static final String NEED_TO_REBUILD_TREE = "NEED_TO_REBUILD_TREE";

    private static final String TREE_VIEW = "treeview";
    private static final String RETURN_DATA = "doreturndata";
    private static final String OPERATE_REFRESH = "refresh";
    /**
     * Operation keys matched in the switch of beforeDoOperation. Any other key gets only the
     * handling of the parent class.
     */
    private static final String OPERATE_DONEW = "donew";
    private static final String OPERATE_ENABLE = "doenable";
    private static final String OPERATE_DISABLE = "domydisable";
    private static final String OPERATE_DELETE = "dodelete";
    private static final String OPERATE_IMPORT = "doimport";
    private static final String OPERATE_AUTOCOLLECT = "doautocollect";
    /**
     * The two projectkind keys tag confirmation dialogs, which are handled in confirmCallBack. The
     * other keys tag forms whose closing is handled in closedCallBack.
     */
    private static final String CALLBACKKEY_DELETE = "projectkind_delete";
    private static final String CALLBACKKEY_IMPORT = "import";
    private static final String CALLBACKKEY_ADDNEW = "doclibtpl_addnew";
    private static final String CALLBACKKEY_EDIT = "doclibtpl_edit";
    private static final String CALLBACKKEY_DISABLE = "projectkind_disable";
    private static final String CALLBACKKEY_AUTOFETCHCONFIG = "autofetchconfig";

    //跨页面选择专用
    private static final String selectrows = "selectrows_tplplugin";
    /**
     * Page-cache key of a JSON map from tree key to row indexes that must stay selected.
     * processAutoSelect restores these rows when the selection becomes empty, and autoSelect
     * refuses to untick them.
     */
    private static final String fixedSeletedRowMapKey = "fixedseletedrowmap";

    // 模糊查找
    public static final String OLD_TREE_SEARCH_TEXT_KEY = "old_tree_search_text_key";
    /**
     * Page-cache key of the primary keys that matched the last name search, in query order, as
     * JSON; the cursor into them is kept under SEARCH_RESULT_LIST_POSITION.
     */
    private static final String SEARCH_RESULT_LIST = "search_result_list";
    /**
     * Page-cache key of the next index into searchResult. It is stored as a decimal string and
     * wraps back to "0" after the last match.
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";

    @Override
    public void initialize() {
        // Registering the key as a custom control makes onGetControl supply the control for it,
        // which is where the DocDirectoryTreeEntryGrid with this plugin's listeners is built.
        getView().addCustomControls(new String[]{KEY_TREEENTRYGRID});
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 模糊查找
        Search search = this.getView().getControl("treesearchap");
        if(search != null){
            search.addEnterListener(this);
        }

        // The right-hand list shows the F7 picks. Both the single-remove and the remove-all events
        // are handed to this plugin; f7Select_remove_click treats a null parameter as remove-all.
        F7SelectedList selectedList = this.getControl("rightselect");
        if(selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            selectedList.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only the old directory grid key is replaced; every other key keeps the framework's
        // default control.
        if (StringUtils.equalsIgnoreCase(KEY_TREEENTRYGRID, e.getKey())) {
            // A new grid is built on each lookup, so the hyperlink, cell-click and row-select
            // listeners have to be attached every time. Without them, clicks on the grid would not
            // reach this plugin.
            TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
            if (treeEntryGrid != null) {
                treeEntryGrid.addHyperClickListener(this);
                treeEntryGrid.addCellClickListener(this);
                treeEntryGrid.addSelectRowsListener(this);
                e.setControl(treeEntryGrid);
            }
        }
    }

    /**
     * Builds a DocDirectoryTreeEntryGrid that takes over the items, key, entry key, model and view
     * of the grid currently at indexNo in "treeflex". When that container is absent, the new grid
     * is returned bare, with no key or model. Both onGetControl and enableTreeEntryGridSplitPage
     * rely on this method.
     */
    private TreeEntryGrid newTreeEntryGrid() {
        TreeEntryGrid treeEntryGrid = new DocDirectoryTreeEntryGrid();
        Container container = this.getView().getControl("treeflex");
        if (container != null) {
            // The cast expects the slot at indexNo to hold a TreeEntryGrid; any other item type
            // there fails with a ClassCastException.
            TreeEntryGrid oldTreeEntryGrid = (TreeEntryGrid)container.getItems().get(indexNo);
            treeEntryGrid.getItems().addAll(oldTreeEntryGrid.getItems());
            treeEntryGrid.setKey(oldTreeEntryGrid.getKey());
            treeEntryGrid.setEntryKey(oldTreeEntryGrid.getEntryKey());
            IDataModel model = oldTreeEntryGrid.getModel();
            //重置数据变更标记
            model.setDataChanged(false);
            // The old grid's model object itself is handed over, so the new grid works on the same
            // entry rows as the one it replaces.
            treeEntryGrid.setModel(model);
            treeEntryGrid.setView(oldTreeEntryGrid.getView());
        }
        return treeEntryGrid;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the number column opens a form. The row index picks the entry row, and that row's
        // primary key opens the bill of the list's own entity.
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if(FIELD_NUMBER.equals(fieldName)){
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(gridRows.get(rowIndex).getPkValue());
            showParameter.setFormId(this.getView().getEntityId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Any non-null "viewStatus" parameter, whatever its value, opens the bill
            // read-only. The import operation sets this parameter on the template list it opens.
            Object viewStatus = formShowParameter.getCustomParam("viewStatus");
            if (viewStatus != null) {
                showParameter.setStatus(OperationStatus.VIEW);
            }else {
                showParameter.setStatus(OperationStatus.EDIT);
            }
            // When the form closes, closedCallBack refreshes the grid under CALLBACKKEY_EDIT, so
            // saved edits appear at once.
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_EDIT));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The replacement grid must be in the container before the parent class binds data, so
        // that binding goes through the custom grid.
        this.enableTreeEntryGridSplitPage();
        super.beforeBindData(e);
    }

    /**
     * Swaps the custom grid into the container slot and expands it. When the container is missing,
     * nothing changes.
     */
    private void enableTreeEntryGridSplitPage() {
        Container container = this.getView().getControl("treeflex");
        TreeEntryGrid treeEntryGrid = this.newTreeEntryGrid();
        if (container != null && treeEntryGrid != null) {
            container.getItems().set(indexNo, treeEntryGrid);
            treeEntryGrid.setCollapse(false);
        }
    }

    /**
     * Rewrites the list's merged filters into the page cache under "<pageId>-0", "<pageId>-1" and
     * so on, with the count under "<pageId>-filterCnt". The tree's "parent" filter is rewritten
     * onto doclibname, because tree node ids are libraries (donew loads the node id as
     * pmdc_doclibname). Example: the filters [parent = 5, X] plus the cached ids give -0
     * doclibname = 5, -1 X, -2 doclibname in ids, and filterCnt = 3.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        IPageCache pageCache = this.getPageCache();
        String preCacheKey = getView().getPageId() + "-";
        pageCache.remove(preCacheKey + "filterCnt");
        List<QFilter> mergeQFilters = e.getMergeQFilters();
        int index = 0;

        for (QFilter filter : mergeQFilters) {
            // Null entries are skipped without using up an index, which keeps the numbered keys
            // contiguous from 0 to filterCnt - 1.
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            if ("parent".equalsIgnoreCase(property)) {
                // Only the property changes; the comparison and the value are kept, so clicking
                // library 5 becomes doclibname = 5.
                QFilter docDirectoryFilter = new QFilter("doclibname", filter.getCP(), filter.getValue());
                pageCache.put(preCacheKey + index, docDirectoryFilter.toSerializedString());
            }else{
                pageCache.put(preCacheKey + index, filter.toSerializedString());
            }
            ++index;
        }

        //主列表节点缓存的ids需要重新过滤条件
        String docLibNameDataCache = this.getPageCache().get(DOCLIBNAME_LIST_DATA_CACHE_KEY);
        // This entry is absent until rebuildDocLibNameTree has loaded the list; until then, no
        // "in" restriction is added.
        if(docLibNameDataCache != null) {
            List<Long> docLibNames = SerializationUtils.fromJsonStringToList(docLibNameDataCache, Long.class);
            QFilter docLibNameFilter = new QFilter("doclibname", "in", docLibNames);
            pageCache.put(preCacheKey + index, docLibNameFilter.toSerializedString());
            ++index;
        }
        pageCache.put(preCacheKey + "filterCnt", String.valueOf(index));
        // The grid is refreshed after the cache has been written, so it sees the new filter set;
        // the parent call then applies the filter to the list itself.
        this.getView().updateView(KEY_TREEENTRYGRID);
        super.setFilter(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // A new data model means the tree must be rebuilt on the next afterBindData.
        this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
    }

    //构造树的根节点
    protected TreeNode rebuildDocLibNameTreeRoot() {
        TreeNode root = new TreeNode();
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(ResManager.loadKDString("全部", "DocDirectoryListPlugin_35", "pmgt-pmdc-formplugin", new Object[0]));
        return root;
    }

    /**
     * 重建树节点
     * @param treeListView
     * @param root
     * @param focusNodeId        刷新树时，焦点定位的节点id
     */
    protected void rebuildDocLibNameTree(ITreeListView treeListView, TreeNode root, String focusNodeId) {
        // Does nothing when the tree list view has no model or root yet. In that case the rebuild
        // flag is left unchanged, so a later afterBindData tries again.
        if (this.getTreeListView() != null && this.getTreeListView().getTreeModel() != null && this.getTreeListView().getTreeModel().getRoot() != null) {
            // The flag is cleared first, so later binds rebuild only when refresh or createNewData
            // sets it again.
            this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.FALSE.toString());
            String docLibNameTreeCache = this.getPageCache().get(DOCLIBNAME_LIST_CACHE_KEY);
            // The tree is emptied and the given root is added again, so nodes from an earlier
            // build do not remain.
            treeListView.getTreeView().deleteAllNodes();
            treeListView.getTreeView().addNode(root);
            List<TreeNode> childrenNodes;
            if (StringUtils.isBlank(docLibNameTreeCache)) {
                // With a null filter list, the service is asked for its whole list. The ids go to
                // the data cache for setFilter, and the same objects are turned into child nodes.
                DynamicObject[] authorizedDirectoryList = this.directoryService.getAuthorizedDirectoryList(null);
                IPageCache pageCache = this.getPageCache();
                List<Long> directoryIdList = Arrays.stream(authorizedDirectoryList).map(o -> o.getLong("id")).collect(Collectors.toList());
                pageCache.put(DOCLIBNAME_LIST_DATA_CACHE_KEY, SerializationUtils.toJsonString(directoryIdList));
                childrenNodes = this.directoryService.getNodes(authorizedDirectoryList);
            } else {
                // When a serialized node list is cached under this key, it is reused instead of
                // querying the service.
                childrenNodes = SerializationUtils.fromJsonStringToList(docLibNameTreeCache, TreeNode.class);
            }
            // With no children, the root keeps no child list and only "全部" is shown.
            if (!childrenNodes.isEmpty()) {
                root.setChildren(childrenNodes);
            }
            // 默认展开根节点
            root.setIsOpened(true);

            // 刷新结束，同步点击节点
            TreeView treeView = getControl(TREE_VIEW);
            // Clicking the focus node after the rebuild makes the list reload for that node, so
            // the grid and the tree stay in step.
            treeView.treeNodeClick(null, focusNodeId);
            treeView.focusNode(root.getTreeNode(focusNodeId));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // parseBoolean treats a missing value as false, so the tree is rebuilt only after
        // createNewData or refresh has set the flag.
        boolean needToRebuildTree = Boolean.parseBoolean(this.getPageCache().get(NEED_TO_REBUILD_TREE));
        if (needToRebuildTree) {
            TreeNode root = this.rebuildDocLibNameTreeRoot();
            this.rebuildDocLibNameTree(this.getTreeListView(), root, root.getId());
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object kindTree = formShowParameter.getCustomParam("kindTree");
        // The left panel is shown unless the caller passed kindTree = false; a missing parameter
        // also means the panel is shown.
        boolean hasKindTree = kindTree == null || (Boolean)kindTree;
        this.getView().setVisible(hasKindTree, new String[]{"flexpanelapleft"});
        this.getView().setStatus(OperationStatus.VIEW);
        // Stores each grid's current selection as a JSON set. autoSelect uses it as the baseline
        // for telling a tick from an untick in the next selection change.
        String[] treeEntryKeyArray = this.getTreeEntryKeyArray();
        for (String treekey : treeEntryKeyArray) {
            String cacheKey = this.getCacheKey(treekey);
            Set<Integer> selectRows = this.getSelectRows(treekey);
            this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        }
        boolean isFromMulCollectManage = this.isFromMulCollectManage();
        // In the multi-pick mode, the grid re-selects the rows already held in the F7 cache; in
        // any other mode, the picks list is hidden.
        if (isFromMulCollectManage) {
            refreshSelectVars();
        } else {
            this.getView().setVisible(false, "rightselect");
        }
    }

    public String[] getTreeEntryKeyArray() {
        return new String[]{KEY_TREEENTRYGRID};
    }

    /**
     * For the single grid, this gives "selectrows_tplplugin_outtreeentryentity".
     */
    protected String getCacheKey(String treekey) {
        return selectrows + "_" + treekey;
    }

    /**
     * Reads the grid's selected indexes into a set. A missing grid or an empty selection gives an
     * empty set, never null.
     */
    private Set<Integer> getSelectRows(String treeKey) {
        TreeEntryGrid treeEntryGrid = this.getControl(treeKey);
        Set<Integer> selectRows = new HashSet<>();
        if (treeEntryGrid != null) {
            int[] selectedRows = treeEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                selectRows.addAll(Arrays.stream(selectedRows).boxed().collect(Collectors.toSet()));
            }
        }
        return selectRows;
    }

    /**
     * 获取所有的子目录id
     * @param ids
     * @param parentIds
     */
    private void addAllSons(Set<Object> ids, Set<Object> parentIds) {
        // Recursion by level: each call loads the children of parentIds and adds every child id to
        // ids. It then recurses with the non-leaf children as the next parents, and stops when a
        // level finds no children. deleteDirectory and confirmCallBack pass the same set as both
        // arguments, so the set starts with the roots and grows in place to the whole subtree.
        // Example: for root 1 with children 2 (non-leaf) and 3, and child 4 under 2, the set
        // becomes {1, 2, 3, 4}.
        DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID,
                DocDirectoryListPlugin.SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_PARENT, "in", parentIds)});
        Set<Object> parentPkList = new HashSet<>();
        if(sons != null && sons.length > 0) {
            for (DynamicObject son : sons) {
                if (!son.getBoolean(FIELD_ISLEAF)) {
                    parentPkList.add(son.getPkValue());
                }
                ids.add(son.getPkValue());
            }
            addAllSons(ids, parentPkList);
        }
    }

    /**
     * 删除目录以及其所有子目录
     * 将其父目录变为叶子节点
     * @param deleteIds
     */
    private void deleteDirectory(Set<Object> deleteIds, DynamicObject[] parents) {
        // Expands deleteIds in place with every descendant before deleting. This lets whole
        // subtrees go in one delete call, and the callers' success counts include the descendants.
        addAllSons(deleteIds, deleteIds);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_ID), deleteIds.toArray(new Object[0]));
        LinkedList<DynamicObject> updateList = new LinkedList<>();
        // After the delete, every former parent that has no child left is flipped to a leaf and
        // saved, so later disable and delete checks see the correct isleaf.
        ORM orm = ORM.create();
        for (DynamicObject parent : parents) {
            QFilter qFilter = new QFilter(FIELD_PARENT, "=", parent.getPkValue());
            boolean isExist = orm.exists(FORM_ID, new QFilter[]{qFilter});
            if (!isExist) {
                parent.set(FIELD_ISLEAF, true);
                updateList.add(parent);
            }
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The current node is compared with the root id to tell whether a specific library node is
        // selected; donew and doimport need one.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        boolean isRoot = this.getTreeModel().getRoot().getId().equals(currentNodeId);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        List<Object> pkList = new ArrayList<>();
        // A null array, or the single index -1, means nothing is selected, and pkList then stays
        // empty.
        if (!(selectRows == null || (selectRows.length == 1 && selectRows[0] == -1))) {
            for (int rowIndex : selectRows) {
                pkList.add(gridRows.get(rowIndex).get("id"));
            }
        }
        // Loaded once for all operations. The code indexes this array directly only when exactly
        // one row is selected, where docDirectories[0] is that row's directory.
        DynamicObject[] docDirectories = BusinessDataServiceHelper.load(FORM_ID,
                SELECTED_FIELDS, new QFilter[]{new QFilter("id", "in", pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        boolean showConfirm = false;
        Set<Object> deleteIds = new HashSet<>();
        List<DynamicObject> updateList = new ArrayList<>();
        // Each case either handles the operation here or defers it to a dialog, whose result comes
        // back through confirmCallBack or closedCallBack. Some rejections also set cancel.
        switch(operateKey) {
            case RETURN_DATA: {
                Map<String, Object> returnMap = new HashMap<>();
                // In multi-pick mode the answer comes from the F7 cache, which spans pages, not
                // from the grid's current selection.
                boolean isFromMulCollectManage = this.isFromMulCollectManage();
                if (isFromMulCollectManage) {
                    HashSet<String> selectDocDirectory = getSelectDocDirectory();
                    if (selectDocDirectory == null || selectDocDirectory.size() == 0) {
                        getView().showMessage(ResManager.loadKDString("没有选中行。", "DocDirectoryListPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // The cached ids are strings, so they are parsed back to longs before loading.
                    // The first non-leaf directory cancels the whole return, and its number is
                    // shown in the message.
                    DynamicObject[] directoryArray = BusinessDataServiceHelper.load(selectDocDirectory.stream().map(Long::parseLong).toArray(), EntityMetadataCache.getDataEntityType(FORM_ID));
                    for (DynamicObject directory : directoryArray) {
                        boolean isLeaf = directory.getBoolean("isleaf");
                        if (!isLeaf) {
                            getView().showMessage(String.format(
                                    ResManager.loadKDString("%s：为非叶子节点。", "DocDirectoryListPlugin_53", "pmgt-pmdc-formplugin", new Object[0]),
                                    directory.getString("number")));
                            args.setCancel(true);
                            return;
                        }
                    }
                    // The caller receives the id strings under "selectDocDirectory", and then this
                    // list closes itself.
                    returnMap.put("selectDocDirectory", selectDocDirectory);
                    this.getView().returnDataToParent(returnMap);
                    this.getView().invokeOperation("close");
                    return;
                }
                if (selectRows == null || selectRows.length == 0) {
                    getView().showMessage(ResManager.loadKDString("没有选中行。", "DocDirectoryListPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
                boolean multiSelect = listShowParameter.isMultiSelect();
                // A single-select list rejects more than one row; a multi-select list returns
                // every selected row.
                if (!multiSelect && selectRows.length > 1) {
                    getView().showMessage(ResManager.loadKDString("只能选中1行。", "DocDirectoryListPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // In single select, the row is returned under "parent". In multi select, an array
                // of rows is returned under "importDirectory", the key that closedCallBack reads
                // for CALLBACKKEY_IMPORT.
                if (!multiSelect) {
                    int selectRow = selectRows[0];
                    returnMap.put("parent", gridRows.get(selectRow));
                }else{
                    DynamicObject[] importDirectory = new DynamicObject[selectRows.length];
                    int index = 0;
                    for(int selectIndex : selectRows) {
                        DynamicObject importCurr = gridRows.get(selectIndex);
                        importDirectory[index] = importCurr;
                        index++;
                    }
                    returnMap.put("importDirectory", importDirectory);
                }
                this.getView().returnDataToParent(returnMap);
                this.getView().invokeOperation("close");
                break;
            }
            case OPERATE_REFRESH:
                // Setting the flag and moving the current node to the root makes the next bind
                // rebuild the tree and focus on the root.
                this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
                this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
                break;
            case OPERATE_DONEW: {
                // A new directory needs a library, so the root node is rejected.
                if (isRoot) {
                    getView().showTipNotification(ResManager.loadKDString("请选中具体资料库。", "DocDirectoryListPlugin_20", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(DocDirectoryListPlugin.FORM_ID);
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_ADDNEW));
                Map<String, Object> paramMap = new HashMap<>();
                // The tree node id is parsed as the library's primary key. The new form receives
                // the library and the library's project as custom parameters.
                DynamicObject docLibNameDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()),
                        "pmdc_doclibname");
                paramMap.put("docLibName", docLibNameDO);
                paramMap.put("project", docLibNameDO.get("project"));
                if(selectRows != null) {
                    if (selectRows.length == 1) {
                        DynamicObject directory = docDirectories[0];
                        boolean autoGenerate = directory.getBoolean("autogenerate");
                        if(autoGenerate) {
                            getView().showTipNotification(ResManager.loadKDString("无法选择原始库目录作为其上级，请重新选择。",
                                    "DocDirectoryListPlugin_50", "pmgt-pmdc-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        paramMap.put("parent", directory);
                    }
                }
                parameter.setCustomParams(paramMap);
                this.getView().showForm(parameter);
                break;
            }
            case OPERATE_ENABLE: {
                if(selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                String oneFailMessage = "";
                // Each directory is sorted into one of three cases: already enabled, blocked
                // because its parent is disabled, or set to "1". Only the last case is saved.
                for (DynamicObject directory : docDirectories) {
                    String isEnable = directory.getString(FIELD_ENABLE);
                    if ("1".equals(isEnable)) {
                        failMessage.append(String.format(
                                ResManager.loadKDString("%s：数据已为可用状态。", "DocDirectoryListPlugin_26", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                directory.getString(FIELD_NUMBER)
                        ));
                        oneFailMessage = ResManager.loadKDString("数据已为可用状态。", "DocDirectoryListPlugin_27", "pmgt-pmdc-formplugin", new Object[0]);
                        failCount++;
                    } else {
                        DynamicObject parent = directory.getDynamicObject(FIELD_PARENT);
                        // A directory without a parent is enabled without the parent check.
                        if (parent != null && "0".equals(parent.getString(FIELD_ENABLE))) {
                            failMessage.append(String.format(
                                    ResManager.loadKDString("%s：父节点未启用。", "DocDirectoryListPlugin_6", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                    directory.getString(FIELD_NUMBER)
                            ));
                            oneFailMessage = ResManager.loadKDString("启用失败，父节点未启用。", "DocDirectoryListPlugin_36", "pmgt-pmdc-formplugin", new Object[0]);
                            failCount++;
                        } else {
                            directory.set(FIELD_ENABLE, "1");
                            updateList.add(directory);
                        }
                    }
                }
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                // With one selected row, that row's own reason is shown. With several rows, a
                // summary and the reason for each number are shown. Example: 3 rows selected with
                // 1 already enabled gives the counts 3, 2 and 1.
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(oneFailMessage);
                    } else {
                        String msg = String.format(
                                ResManager.loadKDString("共%1$s张单据，成功启用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_7", "pmgt-pmdc-formplugin", new Object[0]),
                                selectRows.length,
                                selectRows.length - failCount,
                                failCount
                        );
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DocDirectoryListPlugin_8", "pmgt-pmdc-formplugin", new Object[0]));
                }
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            }
            case OPERATE_DISABLE: {
                if(selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                // If the selection contains any non-leaf directory, the whole operation goes to a
                // confirmation dialog. The disable is then done in confirmCallBack, which also
                // disables all descendants.
                for (DynamicObject directory : docDirectories) {
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    if(!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                if (showConfirm) {
                    this.getView().showConfirm(ResManager.loadKDString("禁用提示", "DocDirectoryListPlugin_9",
                            "pmgt-pmdc-formplugin", new Object[0]),
                            ResManager.loadKDString("选中目录有下级目录，此次禁用将禁用其所有下级目录，是否继续？", "DocDirectoryListPlugin_10",
                                    "pmgt-pmdc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(CALLBACKKEY_DISABLE, this));
                    return;
                }
                // Only reached when every selected directory is a leaf, so only each directory's
                // own state and references are checked.
                String oneFailMessage = "";
                for (DynamicObject directory : docDirectories) {
                    String isEnable = directory.getString(FIELD_ENABLE);
                    if ("0".equals(isEnable)) {
                        failMessage.append(String.format(
                                ResManager.loadKDString("%s：数据已为禁用状态。", "DocDirectoryListPlugin_11", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                directory.getString(FIELD_NUMBER)
                        ));
                        oneFailMessage = ResManager.loadKDString("数据已为禁用状态。", "DocDirectoryListPlugin_28", "pmgt-pmdc-formplugin", new Object[0]);
                        failCount++;
                    } else {
                        boolean isRefrenced = false;
                        String formId = "";
                        // References from pmdc_docapply or pmdc_collectrecord block the disable.
                        // When both kinds of reference exist, the last matching one in the list
                        // decides the message.
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, directory.getPkValue());
                        for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if(isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_37", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。", "DocDirectoryListPlugin_38", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_39", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_40", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                        directory.set(FIELD_ENABLE, "0");
                        updateList.add(directory);
                    }
                }
                // The success count is updateList.size(). Example: 4 rows selected with 1 failure
                // reports 4, 3 and 1.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(oneFailMessage);
                    } else {
                        String msg = String.format(
                                ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_12", "pmgt-pmdc-formplugin", new Object[0]),
                                selectRows.length,
                                updateList.size(),
                                failCount
                        );
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryListPlugin_13", "pmgt-pmdc-formplugin", new Object[0]));
                }
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            }
            case OPERATE_DELETE: {
                if(selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                    return;
                }
                // Same rule as for disable: a selection containing a non-leaf directory is
                // confirmed first and then deleted in confirmCallBack under CALLBACKKEY_DELETE.
                for(DynamicObject directory : docDirectories) {
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                if (showConfirm) {
                    this.getView().showConfirm(ResManager.loadKDString("删除提示", "DocDirectoryListPlugin_14",
                            "pmgt-pmdc-formplugin", new Object[0]),
                            ResManager.loadKDString("选中目录有下级目录，此次删除将删除其所有下级目录，是否继续？",
                                    "DocDirectoryListPlugin_15", "pmgt-pmdc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                    return;
                }
                String oneFailMessage = "";
                LinkedList<Object> parentIdList = new LinkedList<>();
                for (DynamicObject directory : docDirectories) {
                    boolean autoGenerate = directory.getBoolean("autogenerate");
                    if (autoGenerate) {
                        failMessage.append(String.format(
                                ResManager.loadKDString("%s：数据为自动生成，不能删除。", "DocDirectoryListPlugin_51", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                directory.getString(FIELD_NUMBER)
                        ));
                        oneFailMessage = ResManager.loadKDString("数据为自动生成，不能删除。",
                                "DocDirectoryListPlugin_52", "pmgt-pmdc-formplugin", new Object[0]);
                        failCount++;
                        continue;
                    }
                    String isEnable = directory.getString(FIELD_ENABLE);
                    // A disabled directory is refused as a delete failure with its own message.
                    if ("0".equals(isEnable)) {
                        failMessage.append(String.format(
                                ResManager.loadKDString("%s：数据已禁用，不能删除。", "DocDirectoryListPlugin_41", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                directory.getString(FIELD_NUMBER)
                        ));
                        oneFailMessage = ResManager.loadKDString("数据已禁用，不能删除。", "DocDirectoryListPlugin_16", "pmgt-pmdc-formplugin", new Object[0]);
                        failCount++;
                    } else {
                        boolean isRefrenced = false;
                        String formId = "";
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, directory.getPkValue());
                        for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if (isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_42", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString(FIELD_NUMBER)));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。", "DocDirectoryListPlugin_43", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_44", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString(FIELD_NUMBER)));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_45", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                        boolean isDisable = "0".equals(directory.get("enable"));
                        if (isDisable) {
                            failMessage.append(String.format(ResManager.loadKDString("%s：其下级目录已被禁用。", "DocDirectoryListPlugin_29", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString(FIELD_NUMBER)));
                            oneFailMessage = ResManager.loadKDString("其下级目录已被禁用。", "DocDirectoryListPlugin_46", "pmgt-pmdc-formplugin", new Object[0]);
                            failCount++;
                        } else {
                            // Accepted directories are collected together with their parents' ids.
                            // deleteDirectory uses these ids to mark any parent left without
                            // children as a leaf.
                            deleteIds.add(directory.getPkValue());
                            DynamicObject parent = directory.getDynamicObject("parent");
                            if (parent != null) {
                                parentIdList.add(parent.getPkValue());
                            }
                        }
                    }
                }
                QFilter qFilter = new QFilter(FIELD_ID, "in", parentIdList);
                DynamicObject[] parents = BusinessDataServiceHelper.load(DocDirectoryListPlugin.FORM_ID,
                        SELECTED_FIELDS, new QFilter[]{qFilter});
                deleteDirectory(deleteIds, parents);

                // By this point deleteDirectory has expanded deleteIds, so the success count is
                // the size of the set after expansion.
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(oneFailMessage);
                    } else {
                        String msg = String.format(
                                ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryListPlugin_18", "pmgt-pmdc-formplugin", new Object[0]),
                                selectRows.length,
                                deleteIds.size(),
                                failCount
                        );
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryListPlugin_19", "pmgt-pmdc-formplugin", new Object[0]));
                }
                this.getView().updateView(KEY_TREEENTRYGRID);
                break;
            }
            case OPERATE_IMPORT: {
                // Like donew, import needs a specific library node in the tree.
                if(isRoot) {
                    getView().showTipNotification(ResManager.loadKDString("请选中具体资料库。", "DocDirectoryListPlugin_20", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(selectRows != null) {
                    if (selectRows.length == 1) {
                        DynamicObject directory = docDirectories[0];
                        boolean autoGenerate = directory.getBoolean("autogenerate");
                        if(autoGenerate) {
                            getView().showTipNotification(ResManager.loadKDString("无法选择原始库目录作为其上级，请重新选择。",
                                    "DocDirectoryListPlugin_50", "pmgt-pmdc-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

                // Opens the template list with a close callback. closedCallBack reads the chosen
                // templates from "importDirectory" and copies them.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmdc_docdirectorytpl",
                        true, 3, true);
                CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKKEY_IMPORT);
                listShowParameter.setCloseCallBack(closeCallBack);
                listShowParameter.setCaption(ResManager.loadKDString("资料目录模板列表", "DocDirectoryListPlugin_21", "pmgt-pmdc-formplugin", new Object[0]));
                //只显示启用的目录模板
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", true));
                // Numbers already used in this library are collected and excluded from the
                // template list, so a template number cannot be imported twice into the same
                // library. The set is also passed as the "numberSet" parameter.
                DynamicObject[] numbers = BusinessDataServiceHelper.load(FORM_ID, "number",
                        new QFilter[]{new QFilter("doclibname", "=", Long.valueOf(currentNodeId.toString()))});
                Set<String> numberSet = new HashSet<>(numbers.length);
                for(DynamicObject o : numbers) {
                    numberSet.add((String) o.get("number"));
                }
                listShowParameter.setCustomParam("numberSet", numberSet);
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "not in", numberSet));
                // This is the same parameter whose presence makes hyperLinkClick open bills
                // read-only.
                listShowParameter.setCustomParam("viewStatus", OperationStatus.VIEW);
                getView().showForm(listShowParameter);
                break;
            }
            case OPERATE_AUTOCOLLECT: {
                if(selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "DocDirectoryListPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Auto-collection is configured for one directory at a time.
                if (selectRows.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("只能选中1行。",
                            "DocDirectoryListPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object id = gridRows.get(selectRows[0]).get("id");
                DynamicObject directory = BusinessDataServiceHelper.loadSingle(id, DocDirectoryListPlugin.FORM_ID);
                boolean autoGenerate = directory.getBoolean("autogenerate");
                if (autoGenerate) {
                    getView().showTipNotification(ResManager.loadKDString("此资料库目录按原始库目录自动归档，无需再进行配置。", "DocDirectoryListPlugin_54",
                            "pmgt-pmdc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //展示自动归档配置弹窗
                this.showAutoFetchConfig(id);
                break;
            }
        }
    }

    /**
     * Opens the auto-fetch configuration form modally in add-new mode, with the directory key
     * passed as "docdirectorypk". Closing it refreshes the grid via CALLBACKKEY_AUTOFETCHCONFIG.
     */
    private void showAutoFetchConfig(Object docDirectoryPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmdc_direfetchconfig");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKKEY_AUTOFETCHCONFIG);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("docdirectorypk", docDirectoryPk);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The current tree node id is the library that the imported directories are attached to.
        Object currentNodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
        switch(actionId) {
            case CALLBACKKEY_ADDNEW:
                getView().updateView(KEY_TREEENTRYGRID);
                break;
            case CALLBACKKEY_EDIT:
                getView().updateView(KEY_TREEENTRYGRID);
                break;
            case CALLBACKKEY_IMPORT:
                // A null return means the template list was closed without a choice, and nothing
                // is imported.
                Object returnMap = closedCallBackEvent.getReturnData();
                if (returnMap != null) {
                    Map<String, Object> map = (HashMap<String, Object>)returnMap;
                    Object importDirectory = map.getOrDefault("importDirectory", null);
                    if(importDirectory != null) {
                        DynamicObject[] importDirectorys = (DynamicObject[])importDirectory;
                        TreeEntryGrid grid = getView().getControl(KEY_TREEENTRYGRID);
                        int[] selectRows = grid.getSelectRows();
                        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
                        int index;
                        StringBuilder failMessage = new StringBuilder();
                        boolean isFail = false;
                        // With exactly one grid row selected, the templates are imported under
                        // that row's directory. Otherwise they are copied with their own template
                        // links, and templates without a parent stay at the top of the library.
                        if (selectRows != null && selectRows.length == 1) {
                            index = selectRows[0];
                            // The grid row keeps the directory reference in its "number" field, so
                            // its primary key is used to load the full parent directory.
                            DynamicObject upImportDO = BusinessDataServiceHelper.loadSingle(
                                    ((DynamicObject) gridRows.get(index).get("number")).getPkValue(),
                                    DocDirectoryListPlugin.FORM_ID);
                            //父节点不为空
                            Set<Long> ids = new HashSet<>(importDirectorys.length);
                            for (DynamicObject importDirectoryDo : importDirectorys) {
                                ids.add(Long.parseLong(importDirectoryDo.getPkValue().toString()));
                            }
                            DynamicObject docLibNameKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()),
                                    "pmdc_doclibname");
                            QFilter idsQfilter = new QFilter("id", "in", ids);
                            DynamicObject[] toAddDirectorys = BusinessDataServiceHelper.load("pmdc_docdirectorytpl",
                                    "createtime,creator,enable,id,isleaf,kind,level,longnumber,masterid,modifier,modifytime,name,note,number,parent,status",
                                    new QFilter[]{idsQfilter});
                            Map<Long, Integer> parentMap = new HashMap<>(toAddDirectorys.length);
                            // The array has one slot more than the number of templates. After the
                            // copy loops, index equals the template count, so the last slot
                            // receives the parent directory, which is saved with isleaf false in
                            // the same call. Example: 3 templates fill slots 0 to 2, and the
                            // parent goes into slot 3.
                            DynamicObject[] newDirectory = new DynamicObject[toAddDirectorys.length + 1];
                            ORM orm = ORM.create();
                            // One new id is generated per template before building, and each new
                            // id is also stored as masterid.
                            long[] entryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType(DocDirectoryListPlugin.FORM_ID), toAddDirectorys.length);
                            for (index = 0; index < toAddDirectorys.length; ++index) {
                                DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                                DynamicObjectUtils.copy(toAddDirectorys[index], newDirectoryDO);
                                long pkid = entryIds[index];
                                newDirectoryDO.set("id", pkid);
                                newDirectoryDO.set("masterid", pkid);
                                newDirectoryDO.set("doclibname", docLibNameKindDO);
                                newDirectoryDO.set("level", (int) upImportDO.get("level") + 1);
                                newDirectoryDO.set("remark", toAddDirectorys[index].get("note"));
                                // Maps each template id to its slot, so the second pass can
                                // replace a template parent with the new copy in that slot.
                                parentMap.put(Long.parseLong(toAddDirectorys[index].getPkValue().toString()), index);
                                newDirectory[index] = newDirectoryDO;
                            }
                            // Second pass, run after all copies exist. A copy whose parent is
                            // missing, or whose parent was not chosen, is placed under the
                            // selected directory. Otherwise its parent becomes the new copy of
                            // that template parent. Example: importing A together with its child B
                            // places A under the selected directory and B under the new A.
                            for (index = 0; index < toAddDirectorys.length; ++index) {
                                Object parent = newDirectory[index].get("parent");
                                if (parent == null || !ids.contains(((DynamicObject) parent).getPkValue())) {
                                    newDirectory[index].set("parent", upImportDO);
                                } else {
                                    Object parentID = ((DynamicObject) parent).getPkValue();
                                    Integer parentIndex = parentMap.getOrDefault((Long) parentID, -1);
                                    if (parentIndex != -1) {
                                        newDirectory[index].set("parent", newDirectory[parentIndex]);
                                    }
                                }
                            }
                            newDirectory[index] = upImportDO;
                            upImportDO.set(DocDirectoryListPlugin.FIELD_ISLEAF, false);
                            SaveServiceHelper.save(newDirectory);
                            getView().updateView(KEY_TREEENTRYGRID);
                        } else {
                            // Same copy as above but with no parent directory: the level is left
                            // as copied, and there is no extra slot or leaf update.
                            Set<Long> ids = new HashSet<>(importDirectorys.length);
                            for (DynamicObject importDirectoryDo : importDirectorys) {
                                ids.add(Long.parseLong(importDirectoryDo.getPkValue().toString()));
                            }
                            DynamicObject docLibNameKindDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentNodeId.toString()),
                                    "pmdc_doclibname");
                            QFilter idsQfilter = new QFilter("id", "in", ids);
                            DynamicObject[] toAddDirectorys = BusinessDataServiceHelper.load("pmdc_docdirectorytpl",
                                    "createtime,creator,enable,id,isleaf,kind,level,longnumber,masterid,modifier,modifytime,name,note,number,parent,status",
                                    new QFilter[]{idsQfilter});
                            Map<Long, Integer> parentMap = new HashMap<>(toAddDirectorys.length);
                            DynamicObject[] newDirectory = new DynamicObject[toAddDirectorys.length];
                            ORM orm = ORM.create();
                            long[] entryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType(DocDirectoryListPlugin.FORM_ID), toAddDirectorys.length);
                            for (index = 0; index < toAddDirectorys.length; ++index) {
                                DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                                DynamicObjectUtils.copy(toAddDirectorys[index], newDirectoryDO);
                                long pkid = entryIds[index];
                                newDirectoryDO.set("id", pkid);
                                newDirectoryDO.set("masterid", pkid);
                                newDirectoryDO.set("doclibname", docLibNameKindDO);
                                newDirectoryDO.set("remark", toAddDirectorys[index].get("note"));
                                parentMap.put(Long.parseLong(toAddDirectorys[index].getPkValue().toString()), index);
                                newDirectory[index] = newDirectoryDO;
                            }
                            // Only parents that were imported in the same choice are replaced by
                            // their new copies.
                            for (index = 0; index < toAddDirectorys.length; ++index) {
                                Object parent = newDirectory[index].get("parent");
                                if (parent != null) {
                                    Object parentID = ((DynamicObject) parent).getPkValue();
                                    Integer parentIndex = parentMap.getOrDefault((Long) parentID, -1);
                                    if (parentIndex != -1) {
                                        newDirectory[index].set("parent", newDirectory[parentIndex]);
                                    }
                                }
                            }
                            SaveServiceHelper.save(newDirectory);
                            getView().updateView(KEY_TREEENTRYGRID);
                        }
                    }
                }
                break;
            case CALLBACKKEY_AUTOFETCHCONFIG:
                getView().updateView(KEY_TREEENTRYGRID);
                break;
        }
    }

    /**
     * 传入禁用的父目录，将其下所有子目录相关信息加入到集合当中
     * @param enableSonList        集合
     * @param parentIds     父id
     */
    private void addAllEnableSons(Set<DynamicObject> enableSonList, List<Object> parentIds) {
        // Recursively collects the enabled descendants of parentIds. Each level loads the enabled
        // children, sets their enable to "0" in memory only, adds them to the set, and then
        // descends with their ids. An empty parent list ends the recursion, and disabled children
        // are not descended into. The caller does the saving.
        if(parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
            qFilter.and(new QFilter(FIELD_ENABLE, "=", "1"));
            DynamicObject[] enableSons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS,
                    new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (enableSons != null && enableSons.length > 0) {
                for (DynamicObject son : enableSons) {
                    son.set(FIELD_ENABLE, "0");
                    enableSonList.add(son);
                    parentPkList.add(son.getPkValue());
                }
            }
            this.addAllEnableSons(enableSonList, parentPkList);
        }
    }

    /**
     * 传入禁用的父目录，将其下所有子叶子节点相关信息加入到集合当中
     * @param leafSons        集合
     * @param parentIds     父id
     */
    private void getAllLeafSons(Set<DynamicObject> leafSons, List<Object> parentIds) {
        // Loads the direct children of parentIds, keeps the leaves with their stored state, and
        // descends with the non-leaf ids, so every leaf below arrives.
        if(parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
            DynamicObject[] sons = BusinessDataServiceHelper.load(FORM_ID, SELECTED_FIELDS,
                    new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (sons != null && sons.length > 0) {
                for (DynamicObject son : sons) {
                    if(son.getBoolean(FIELD_ISLEAF)) {
                        leafSons.add(son);
                    }else {
                        parentPkList.add(son.getPkValue());
                    }
                }
            }
            this.getAllLeafSons(leafSons, parentPkList);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The selection is read again because the confirmation is answered in a later request. The
        // grid's selected rows at that point decide which directories are processed.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        TreeEntryGrid grid = getView().getControl(KEY_TREEENTRYGRID);
        int[] selectRows = grid.getSelectRows();
        ArrayList<Object> pkList = new ArrayList<>();
        for (int rowIndex : selectRows) {
            pkList.add(gridRows.get(rowIndex).get("id"));
        }
        DynamicObject[] docDirectories = BusinessDataServiceHelper.load(FORM_ID,
                SELECTED_FIELDS, new QFilter[]{new QFilter("id", "in", pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        Set<DynamicObject> updateList = new HashSet<>();
        HashSet<Object> deleteIds = new HashSet<>();
        // Only a Yes answer proceeds; any other answer leaves the data unchanged.
        if(CALLBACKKEY_DISABLE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String oneFailMessage = "";
            ArrayList<Object> parentIds = new ArrayList<>();
            for (DynamicObject directory : docDirectories) {
                String isEnable = directory.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)) {
                    failMessage.append(String.format(
                            ResManager.loadKDString("%s：数据已为禁用状态。", "DocDirectoryListPlugin_11", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                            directory.getString(FIELD_NUMBER)
                    ));
                    oneFailMessage = ResManager.loadKDString("数据已为禁用状态。", "DocDirectoryListPlugin_28", "pmgt-pmdc-formplugin", new Object[0]);
                    failCount++;
                } else {
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    // For a parent, every gathered leaf beneath it is checked for references. The
                    // scan stops at the first referenced leaf.
                    if (!isLeaf) {
                        //是父级目录，获取到所有子叶子节点，如果有一个被在单据中使用则不能禁用
                        Set<DynamicObject> leafSons = new LinkedHashSet<>();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(directory.getPkValue());
                        this.getAllLeafSons(leafSons, queryParentList);
                        boolean isRefrenced = false;
                        String formId = "";
                        for (DynamicObject leaf : leafSons) {
                            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, leaf.getPkValue());
                            for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                                String refFormId = baseDataRefenceKey.getRefEntityKey();
                                if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                    isRefrenced = true;
                                    formId = refFormId;
                                }
                            }
                            if(isRefrenced) {
                                break;
                            }
                        }
                        // A referenced leaf anywhere below the parent blocks the whole parent and
                        // counts as one failure.
                        if(isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_37", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_47", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_39", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_40", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                        // Accepted parents are remembered so that their enabled descendants can be
                        // disabled in one cascade after the loop.
                        parentIds.add(directory.getPkValue());
                    }else {
                        boolean isRefrenced = false;
                        String formId = "";
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, directory.getPkValue());
                        for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if (isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_37", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法禁用，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_47", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_39", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_40", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                    }
                    // Reached by accepted leaves and accepted parents alike. The change is made in
                    // memory and saved together with the cascade.
                    directory.set(FIELD_ENABLE, "0");
                    updateList.add(directory);
                }
            }
            // Adds the descendants to updateList before the single save, so each parent and its
            // subtree change together.
            this.addAllEnableSons(updateList, parentIds);
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(oneFailMessage);
                } else {
                    // The reported total is successes plus failures, and updateList includes the
                    // cascaded descendants. Example: 2 rows selected, one parent accepted with 3
                    // enabled descendants and one failure, reports 5, 4 and 1.
                    String msg = String.format(
                            ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "DocDirectoryListPlugin_12", "pmgt-pmdc-formplugin", new Object[0]),
                            updateList.size() + failCount,
                            updateList.size(),
                            failCount
                    );
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DocDirectoryListPlugin_13", "pmgt-pmdc-formplugin", new Object[0]));
            }
            this.getView().updateView(KEY_TREEENTRYGRID);
        }else if (CALLBACKKEY_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String oneFailMessage = "";
            LinkedList<Object> parentIdList = new LinkedList<>();
            for (DynamicObject directory : docDirectories) {
                boolean autoGenerate = directory.getBoolean("autogenerate");
                if (autoGenerate) {
                    failMessage.append(String.format(
                            ResManager.loadKDString("%s：数据为自动生成，不能删除。", "DocDirectoryListPlugin_51", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                            directory.getString(FIELD_NUMBER)
                    ));
                    oneFailMessage = ResManager.loadKDString("数据为自动生成，不能删除。",
                            "DocDirectoryListPlugin_52", "pmgt-pmdc-formplugin", new Object[0]);
                    failCount++;
                    continue;
                }
                String isEnable = directory.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)) {
                    failMessage.append(String.format(
                            ResManager.loadKDString("%s：数据已禁用，不能删除。", "DocDirectoryListPlugin_41", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                            directory.getString(FIELD_NUMBER)
                    ));
                    oneFailMessage = ResManager.loadKDString("数据已禁用，不能删除。", "DocDirectoryListPlugin_16", "pmgt-pmdc-formplugin", new Object[0]);
                    failCount++;
                } else {
                    boolean isLeaf = directory.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        //是父级目录，获取到所有子叶子节点，如果有一个被在单据中使用则不能删除
                        Set<DynamicObject> leafSons = new LinkedHashSet<>();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(directory.getPkValue());
                        this.getAllLeafSons(leafSons, queryParentList);
                        boolean isRefrenced = false;
                        String formId = "";
                        boolean isDisable = false;
                        for (DynamicObject leaf : leafSons) {
                            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, leaf.getPkValue());
                            for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                                String refFormId = baseDataRefenceKey.getRefEntityKey();
                                if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                    isRefrenced = true;
                                    formId = refFormId;
                                }
                            }
                            isDisable = "0".equals(leaf.get("enable"));
                            if(isDisable || isRefrenced) {
                                break;
                            }
                        }
                        if(isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_42", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。", "DocDirectoryListPlugin_43", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_44", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_45", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                        // Builds the full subtree, including the directory itself, and refuses the
                        // delete if any member of it is disabled.
                        HashSet<Object> childrenIds = new HashSet<>();
                        childrenIds.add(directory.getPkValue());
                        this.addAllSons(childrenIds, childrenIds);
                        DynamicObject[] allChildren = BusinessDataServiceHelper.load(childrenIds.toArray(new Object[0]),
                                EntityMetadataCache.getDataEntityType(FORM_ID));
                        for (DynamicObject children : allChildren) {
                            isDisable = "0".equals(children.get("enable"));
                            if (isDisable) {
                                break;
                            }
                        }
                        if(isDisable) {
                            failMessage.append(String.format(
                                    ResManager.loadKDString("%s：其下级目录已被禁用，不能删除。", "DocDirectoryListPlugin_48", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                    directory.getString(FIELD_NUMBER)
                            ));
                            oneFailMessage = ResManager.loadKDString("其下级目录已被禁用，不能删除。",
                                    "DocDirectoryListPlugin_49", "pmgt-pmdc-formplugin", new Object[0]);
                            failCount++;
                            continue;
                        }
                    }else {
                        boolean isRefrenced = false;
                        String formId = "";
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(DocDirectoryListPlugin.FORM_ID, directory.getPkValue());
                        for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if ("pmdc_docapply".equalsIgnoreCase(refFormId) || "pmdc_collectrecord".equalsIgnoreCase(refFormId)) {
                                isRefrenced = true;
                                formId = refFormId;
                            }
                        }
                        if (isRefrenced) {
                            if ("pmdc_docapply".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。",
                                        "DocDirectoryListPlugin_42", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。", "DocDirectoryListPlugin_43", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                            if ("pmdc_collectrecord".equalsIgnoreCase(formId)) {
                                failMessage.append(String.format(ResManager.loadKDString("%s：当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。",
                                        "DocDirectoryListPlugin_44", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n", directory.getString("number")));
                                oneFailMessage = ResManager.loadKDString("当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。", "DocDirectoryListPlugin_45", "pmgt-pmdc-formplugin", new Object[0]);
                                failCount++;
                                continue;
                            }
                        }
                        boolean isDisable = "0".equals(directory.get("enable"));
                        if (isDisable) {
                            failMessage.append(String.format(
                                    ResManager.loadKDString("%s：其下级目录已被禁用，不能删除。", "DocDirectoryListPlugin_48", "pmgt-pmdc-formplugin", new Object[0]) + "\r\n",
                                    directory.getString(FIELD_NUMBER)
                            ));
                            oneFailMessage = ResManager.loadKDString("其下级目录已被禁用，不能删除。",
                                    "DocDirectoryListPlugin_49", "pmgt-pmdc-formplugin", new Object[0]);
                            failCount++;
                            continue;
                        }
                    }
                    // Accepted directories, leaf or parent, go to deleteDirectory, which adds all
                    // their descendants before deleting.
                    deleteIds.add(directory.getPkValue());
                    DynamicObject parent = directory.getDynamicObject("parent");
                    if (parent != null) {
                        parentIdList.add(parent.getPkValue());
                    }
                }
            }

            QFilter qFilter = new QFilter(FIELD_ID, "in", parentIdList);
            DynamicObject[] parents = BusinessDataServiceHelper.load(DocDirectoryListPlugin.FORM_ID,
                    SELECTED_FIELDS, new QFilter[]{qFilter});
            deleteDirectory(deleteIds, parents);
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(oneFailMessage);
                } else {
                    String msg = String.format(
                            ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "DocDirectoryListPlugin_18", "pmgt-pmdc-formplugin", new Object[0]),
                            selectRows.length,
                            deleteIds.size(),
                            failCount
                    );
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocDirectoryListPlugin_19", "pmgt-pmdc-formplugin", new Object[0]));
            }
            this.getView().updateView(KEY_TREEENTRYGRID);
        }
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // The form id tells apart the F7 variant of this list, where multi-select ticks cascade
        // through the tree.
        String formId = getView().getFormShowParameter().getFormId();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        TreeEntryGrid grid = (TreeEntryGrid) cellClickEvent.getSource();
        int row = cellClickEvent.getRow();
        int[] selectRows = grid.getSelectRows();
        // In single select, a click replaces the current selection with the clicked row. The click
        // changes nothing while the grid has no selection.
        if (!isMultiSelect && selectRows != null && selectRows.length > 0) {
            // 点击一行，仅选中一行
            grid.selectRows(new int[]{row}, row);
            Object chooseSource = listShowParameter.getCustomParam("chooseSource");
            // When picking for collection, only leaf directories may be chosen; clicking a
            // non-leaf row clears the selection and shows a tip.
            if ("collect".equals(chooseSource)) {
                DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
                DynamicObject rowEntity = gridRows.get(row);
                DynamicObject docDirectory = (DynamicObject) rowEntity.get("number");
                // The row's "number" field holds the directory reference, and its isleaf value is
                // compared in string form.
                if("false".equals(docDirectory.get(FIELD_ISLEAF).toString())) {
                    getView().showTipNotification(ResManager.loadKDString("请选择叶子节点。",
                            "DocDirectoryListPlugin_33", "pmgt-pmdc-formplugin", new Object[0]));
                    grid.selectRows(new int[]{}, 0);
                }else {
                    grid.selectRows(new int[]{row}, row);
                }
            } else {
                grid.selectRows(new int[]{row}, row);
            }
        }

        // Multi-select on the F7 form cascades each tick to parents and children through
        // processAutoSelect.
        if (isMultiSelect && "pmdc_docdirectoryf7".equals(formId)) {
            if(!(cellClickEvent.getSource() instanceof TreeEntryGrid)) {
                return;
            }
            this.processAutoSelect(cellClickEvent, fieldKey);
        }
    }

    /**
     * Synchronized on the plugin instance. The steps are: an optional checkbox gate, restoring the
     * fixed rows when the selection has become empty, and then autoSelect, which compares the
     * selection with the cached baseline.
     */
    private synchronized void processAutoSelect (EventObject evt, String fieldKey) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) evt.getSource();
        // When an "includetreeclick" control exists, its value can switch cascading off. Without
        // that control, cascading always runs.
        Control control = getControl("includetreeclick");
        if(control != null) {
            Boolean includetree = (Boolean) getModel().getValue("includetreeclick");
            if(!includetree) {
                return;
            }
        }
        String treekey = treeEntryGrid.getKey();
        String cacheKey = this.getCacheKey(treekey);
        Set<Integer> selectRows = getSelectRows(treekey);
        // An empty selection with fixed rows configured re-selects those rows and caches them, so
        // the fixed rows cannot be unticked.
        if (selectRows.size() == 0) {
            Map<String, int[]> treeFixedSeletedRowMap = this.getTreeFixedSeletedRowMap();
            int[] ints = treeFixedSeletedRowMap.get(treekey);
            if (ints != null && ints.length > 0) {
                Set<Integer> fixedSelectedRow = Arrays.stream(ints).boxed().collect(Collectors.toSet());
                unSelectAll(treeEntryGrid, this.getCacheKey(treekey), selectRows, fixedSelectedRow);
            }
        }
        autoSelect(treekey, cacheKey);
    }

    /**
     * Parses the fixed-row map from JSON in the page cache; a missing entry gives an empty map.
     */
    public Map<String, int[]> getTreeFixedSeletedRowMap() {
        Map<String, int[]> map = new HashMap<>();
        String fixedSelectedRowMapCahceStr = this.getPageCache().get(fixedSeletedRowMapKey);
        if (fixedSelectedRowMapCahceStr != null) {
            map = JSON.parseObject(fixedSelectedRowMapCahceStr, new TypeReference<HashMap<String, int[]>>() {
            });
        }
        return map;
    }

    /**
     * Adds the fixed rows to the selection, caches the result as the new baseline, and applies it
     * with the first row as focus. The only caller passes a non-empty fixed set.
     */
    private void unSelectAll(TreeEntryGrid treeEntryGrid, String cacheKey, Set<Integer> selectRows, Set<Integer> fixedSelectedRow) {
        selectRows.addAll(fixedSelectedRow);
        this.getPageCache().put(cacheKey, JSON.toJSONString(selectRows));
        int[] ints = selectRows.stream().mapToInt(o -> o).toArray();
        treeEntryGrid.selectRows(ints, ints[0]);
    }

    /**
     * 获取当前行的所有父级 用于勾选
     * @param curRow 当前行 dy
     * @param resultRows
     * @return Set<Integer>
     */
    private Set<Integer> getParents(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows) {
        // Walks up through the pid links and adds each ancestor's row index. A pid of null or 0
        // marks a top-level row, and a pid with no matching row ends the walk with what has been
        // found. Example: row 3 whose pid is row 1's id, where row 1 has pid 0, gives {1}.
        DynamicObject parent = null;
        Long pid = (Long) curRow.get("pid");
        if(pid != null && !pid.equals(0L)) {
            Object[] rowparent = findRowEntiy(entries, pid);
            if(rowparent == null) {
                return resultRows;
            }
            Integer prow = (Integer) rowparent[0];
            parent = (DynamicObject) rowparent[1];
            if(rowparent[1] != null) {
                resultRows.add(prow);
                return getParents(entries, parent, resultRows);
            }else {
                throw new KDBizException(ResManager.loadKDString("目录树异常","DocDirectoryListPlugin_24",
                        "pmgt-pmdc-formplugin", new Object[0]));
            }
        }else {
            return resultRows;
        }
    }

    /**
     * Finds the one row that changed by comparing the grid's selection with the cached baseline.
     * If rows were added, the first added row is ticked along with its ancestors and descendants.
     * If rows were removed, the first removed row is unticked with its descendants and any
     * ancestors left without a selected child, unless that row is fixed. Example: rows 0, 1 and 2,
     * with 1 and 2 under 0; ticking 1 gives {0, 1}, and then unticking 1 gives {}.
     */
    private void autoSelect(String treekey, String cacheKey) {
        String selectRowsStr = this.getPageCache().get(cacheKey);
        Set<Integer> selectCache = new HashSet<>();
        if(selectRowsStr != null) {
            selectCache = JSON.parseObject(selectRowsStr, new TypeReference<HashSet<Integer>>(){});
        }
        Set<Integer> selectRows = getSelectRows(treekey);
        Set<Integer> newSelectRows = getSelectRows(treekey);
        int clickRow = -1;
        boolean isSelect = false;
        Optional<Integer> clickRowOption;
        // More rows than the baseline counts as a tick; the same number or fewer counts as an
        // untick.
        if(selectRows.size() > selectCache.size()) {
            isSelect = true;
            selectRows.removeAll(selectCache);
            clickRowOption = selectRows.stream().findFirst();
        }else {
            isSelect = false;
            selectCache.removeAll(selectRows);
            clickRowOption = selectCache.stream().findFirst();
        }
        // When no row differs, neither the grid nor the cache is touched.
        if(clickRowOption.isPresent()) {
            clickRow = clickRowOption.get();
            DynamicObject rowEntity = getModel().getEntryRowEntity(treekey, clickRow);
            DynamicObjectCollection entries = getModel().getEntryEntity(treekey);
            if(isSelect) {
                Set<Integer> parents = getParents(entries, rowEntity, new HashSet<Integer>());
                Set<Integer> children = getChildren(entries, rowEntity, new HashSet<Integer>());
                newSelectRows.addAll(parents);
                newSelectRows.addAll(children);
            }else {
                // A fixed row cannot be unticked, so it is added back instead.
                if(!isFixedSelectRow(treekey, clickRow)) {
                    removeNoChildrenParents(entries, rowEntity, clickRow, newSelectRows);
                    Set<Integer> children = getChildren(entries, rowEntity, new HashSet<Integer>());
                    newSelectRows.removeAll(children);
                }else {
                    newSelectRows.add(clickRow);
                }
            }
            int[] ints = newSelectRows.stream().mapToInt(o->o).toArray();
            TreeEntryGrid treeEntryGrid = this.getControl(treekey);
            treeEntryGrid.selectRows(ints, clickRow);
            this.getPageCache().put(cacheKey, JSON.toJSONString(newSelectRows));
        }
    }

    /**
     * 从当前行向上找，如果没有子级（即取消选中当前行，因为已经没有子级选中的行）的父级全部去掉
     * @param entries
     * @param rowEntity
     * @param curRow
     * @param selectRows
     */
    private void removeNoChildrenParents(DynamicObjectCollection entries, DynamicObject rowEntity, int curRow, Set<Integer> selectRows) {
        // Removes curRow, then scans all rows once to find the parent row and to check whether any
        // row with the same pid is still selected. If none is, it repeats for the parent. It stops
        // at a row whose pid is null or 0.
        if(rowEntity == null) {
            return;
        }
        Long pid = (Long) rowEntity.get("pid");
        selectRows.remove(curRow);
        if(pid != null && !pid.equals(0L)) {
            boolean hasChildren  = false;
            int row = -1;
            DynamicObject noChildrenParent = null;
            for(int i = 0; i < entries.size(); i++) {
                DynamicObject entity = entries.get(i);
                Long rowPid = (Long) entity.get("pid");
                Long id = (Long) entity.get("id");
                if(row == -1 && pid.equals(id)) {
                    noChildrenParent = entity;
                    row = i;
                }
                if(pid.equals(rowPid) && selectRows.contains(i)) {
                    hasChildren = true;
                }
            }
            if(hasChildren) {
                return;
            }else {
                removeNoChildrenParents(entries, noChildrenParent, row, selectRows);
            }
        }else {
            return;
        }
    }

    /**
     * 判断当前行是否为固定行
     * @param treeKey
     * @param row
     * @return
     */
    public boolean isFixedSelectRow(String treeKey, int row){
        // A row is fixed when its index appears in the fixed list for the tree; a tree key without
        // a list has no fixed rows.
        Map<String, int[]> treeFixedSeletedRowMap = this.getTreeFixedSeletedRowMap();
        int[] ints = treeFixedSeletedRowMap.get(treeKey);
        if(ints != null) {
            long count = Arrays.stream(ints).filter(i -> i == row).count();
            if(count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有的子级，用于勾选
     * @param curRow
     * @param resultRows
     * @return
     */
    public Set<Integer> getChildren(DynamicObjectCollection entries, DynamicObject curRow, Set<Integer> resultRows) {
        if(curRow == null) {
            return resultRows;
        }
        // Depth first: each child's index is added and then its own children are searched. Each
        // visited row costs one full scan of the entries.
        Long id = (Long) curRow.get("id");
        List<Object[]> children = findChildren(entries, id);
        if(children != null && children.size() > 0) {
            for(Object[] child : children) {
                resultRows.add((Integer)child[0]);
                getChildren(entries, (DynamicObject)child[1], resultRows);
            }
            return resultRows;
        }else {
            return resultRows;
        }
    }

    /**
     * 获取所有的子级，object[] {row, dy}
     * @param entries
     * @param id
     * @return
     */
    public List<Object[]> findChildren(DynamicObjectCollection entries, Long id) {
        // A linear scan for rows whose pid equals id. It returns an empty list, never null.
        List<Object[]> rowObjects = new ArrayList<Object[]>();
        for(int i = 0;i <entries.size(); i++) {
            DynamicObject rowEntity = entries.get(i);
            if(id.equals(rowEntity.getLong("pid"))) {
                Object[] rowObject = new Object[2];
                rowObject[0] = i;
                rowObject[1] = rowEntity;
                rowObjects.add(rowObject);
            }
        }
        return rowObjects;
    }

    /**
     * Returns {row index, row} for the first row whose id matches, or null when no row matches.
     */
    public Object[] findRowEntiy(DynamicObjectCollection entries, Long id) {
        Object[] rowObject = null;
        for(int i = 0;i <entries.size(); i++) {
            DynamicObject rowEntity = entries.get(i);
            if(id.equals(rowEntity.getLong("id"))) {
                rowObject = new Object[2];
                rowObject[0] = i;
                rowObject[1] = rowEntity;
                break;
            }
        }
        return rowObject;
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 模糊搜索
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Pressing Enter again with the same text steps to the next match, while new text runs a
        // new name query. Example: with 3 matches, the position goes 0, 1, 2 and then back to 0.
        Search search = (Search)evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // 查找树节点
        if(null == searchText || searchText.length() == 0){
            return;
        }
        if("treesearchap".equals(searchKey)){
            //新输入的字符串和旧字符串一致的情况下 从上次查找的列表中标号进行定位
            String searchPos;
            String oldSearchText = pageCache.get(OLD_TREE_SEARCH_TEXT_KEY);
            if (oldSearchText != null && oldSearchText.equals(searchText)) {
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            } else {
                pageCache.put(OLD_TREE_SEARCH_TEXT_KEY, searchText);
                // 查询条件
                List<QFilter> filterList = new ArrayList<>();
                // Substring match on the name, passed as the filter to getAuthorizedDirectoryList.
                filterList.add(new QFilter("name", "like", "%" + searchText + "%"));
                DynamicObject[] authorizedDirectoryList = directoryService.getAuthorizedDirectoryList(filterList);
                pageCache.put(SEARCH_RESULT_LIST, SerializationUtils.toJsonString(Arrays.stream(authorizedDirectoryList).map(DataEntityBase::getPkValue).collect(Collectors.toList())));
                searchPos = "0";
                pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            }
            List<Long> searchResult = SerializationUtils.fromJsonStringToList(pageCache.get(SEARCH_RESULT_LIST), Long.class);
            if(searchResult == null || searchResult.size() == 0){
                getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。",
                        "DocDirectoryListPlugin_34", "pmgt-pmdc-formplugin", new Object[0]));
                return;
            }
            // A position past the end of the list skips the focus step, and the wrap below resets
            // the position.
            if(Integer.parseInt(searchPos) < searchResult.size()) {
                Long node = searchResult.get(Integer.parseInt(searchPos));
                if (node != null) {
                    // 聚焦到指定的节点
                    TreeView treeView = this.getView().getControl(TREE_VIEW);
                    // A node built from only the id is enough to focus, reveal and click the tree
                    // node with that id.
                    TreeNode searchPosNode = new TreeNode("", node.toString(), "");
                    treeView.focusNode(searchPosNode);
                    treeView.showNode(searchPosNode.getId());
                    // 同步点击节点
                    treeView.treeNodeClick("", searchPosNode.getId());
                }
            }
            // 记录位置
            if(Integer.parseInt(searchPos) + 1 >= searchResult.size()){
                pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
            }else{
                pageCache.put(SEARCH_RESULT_LIST_POSITION, Integer.parseInt(searchPos) + 1 + "");
            }

        }

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // 退出勾选方式
        boolean isFromMulCollectManage = this.isFromMulCollectManage();
        // Outside the multi-pick mode the F7 cache is not maintained.
        if(!isFromMulCollectManage) {
            return;
        }
        // The cached map is read, changed and written under the instance lock, so two handlers in
        // this instance cannot interleave their updates.
        synchronized (this) {
            //选择监听，更新缓存
            Map<String, Map<String, String>> selectedDatas = selectedF7CacheHelper.getSelectedIdsFromCache(getPageCache());
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            if (entryGrid != null) {
                DynamicObjectCollection vars = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
                if (vars != null) {
                    Set<Integer> newSel = new HashSet<>(evt.getNewRows());
                    Set<Integer> oldSel = new HashSet<>(evt.getOldRows());
                    // The rows in oldSel but not in newSel were unticked in this event, so their
                    // directory ids leave the cached map. Picks made on other pages are in neither
                    // set and are kept.
                    oldSel.removeAll(newSel);
                    for (int rowIndex : oldSel) {//删除未选中项
                        DynamicObject rowData = vars.get(rowIndex);
                        if (rowData != null) {
                            DynamicObject docDirectory = rowData.getDynamicObject("number");
                            selectedDatas.remove(String.valueOf(docDirectory.getLong("id")));
                        }
                    }
                    // Every ticked row is written again under its id with the short keys id, nu
                    // and na.
                    for (int rowIndex : evt.getNewRows()) {//新增选中项
                        DynamicObject rowData = vars.get(rowIndex);
                        if (rowData != null) {
                            DynamicObject docDirectory = rowData.getDynamicObject("number");
                            String id = String.valueOf(docDirectory.getLong("id"));
                            String number = docDirectory.getString("number");
                            String name = docDirectory.getString("name");
                            Map<String, String> selected = new HashMap<>(16);
                            selected.put("id", id);
                            selected.put("nu", number);
                            selected.put("na", name);
                            selectedDatas.put(id, selected);
                        }
                    }
                }
            }
            selectedF7CacheHelper.cacheSelectMember(getPageCache(), selectedDatas);
        }
        //更新控件中选中项目
        selectedF7CacheHelper.updateSelected(getView(), getPageCache());
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // 退出勾选方式
        boolean isFromMulCollectManage = this.isFromMulCollectManage();
        if(!isFromMulCollectManage) {
            return;
        }
        this.f7Select_remove_click(evt);
    }


    public void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        // A null parameter is the remove-all case: the cache is emptied and the grid's selection
        // is cleared. Otherwise the id is removed from the cache and the remaining picks are
        // selected again in the grid.
        Object param = evt.getParam();
        if (param == null) {
            this.selectedF7CacheHelper.cacheSelectMember(getPageCache(), null);
            this.removeSelectRowState(null, null);
        }else {
            String removeId = param.toString();
            Map<String, Map<String, String>> selectedDatas;
            synchronized (this) {
                selectedDatas = this.selectedF7CacheHelper.getSelectedIdsFromCache(this.getPageCache());
                selectedDatas.remove(removeId);
                this.selectedF7CacheHelper.cacheSelectMember(getPageCache(), selectedDatas);
            }
            this.removeSelectRowState(removeId, selectedDatas.keySet());
        }
    }

    /**
     * Clears the grid's selection state. When an id was removed and other picks remain, it
     * re-selects the rows whose directory id is still picked, matching each row by the id in its
     * "number" reference.
     */
    public void removeSelectRowState(String rowId, Set<String> selectIds) {
        EntryGrid entryGrid = this.getControl(KEY_TREEENTRYGRID);
        if(entryGrid != null) {
            entryGrid.clearEntryState();
            if(rowId!= null && selectIds != null && !selectIds.isEmpty()) {
                int[] selRows = new int[selectIds.size()];
                DynamicObjectCollection vars = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
                int index = 0;
                for (int i = 0; i < vars.size(); i++) {
                    DynamicObject docDirectory = vars.get(i).getDynamicObject("number");
                    String id = String.valueOf(docDirectory.getLong("id"));
                    if (selectIds.contains(id)) {
                        selRows[index++] = i;
                    }
                }
                entryGrid.selectRows(Arrays.copyOf(selRows, index), 0);
            }
        }
    }

    /**
     * Applies the cached picks to the current grid rows after binding, so earlier picks survive
     * paging and refreshes. Ids that are not on the grid are ignored.
     */
    public void refreshSelectVars() {
        Map<String, Map<String, String>> selectedData = selectedF7CacheHelper.getSelectedIdsFromCache(this.getPageCache());
        EntryGrid grid = getControl(KEY_TREEENTRYGRID);
        HashSet<String> selectIdSet = new HashSet<>();
        for(Map<String, String> member : selectedData.values()) {
            String id = member.get("id");
            selectIdSet.add(id);
        }
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYGRID);
        List<Integer> selectRowList = new ArrayList<>();
        for(int i = 0; i < gridRows.size(); i++) {
            DynamicObject docDirectory = gridRows.get(i).getDynamicObject("number");
            String id = String.valueOf(docDirectory.getLong("id"));
            if(selectIdSet.contains(id)) {
                selectRowList.add(i);
            }
        }
        int[] ints = selectRowList.stream().mapToInt(Integer::intValue).toArray();
        if (grid != null) {
            if (ints.length > 0) {
                grid.selectRows(ints, ints[0]);
            }
        }
    }

    /**
     * 判断是否是从多选归档管理标签打开的目录
     * @return
     */
    public boolean isFromMulCollectManage() {
        // The cast expects the page to have been opened as a list. The mode is on only when
        // chooseSource equals "mulcollect".
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object chooseSource = listShowParameter.getCustomParam("chooseSource");
        return  "mulcollect".equals(chooseSource);
    }

    public HashSet<String> getSelectDocDirectory() {
        // Collects the picked ids as strings. The result is never null and is empty when nothing
        // is cached.
        Map<String, Map<String, String>> selectedData = selectedF7CacheHelper.getSelectedIdsFromCache(this.getPageCache());
        HashSet<String> selectIdSet = new HashSet<>();
        for(Map<String, String> member : selectedData.values()) {
            String id = member.get("id");
            selectIdSet.add(id);
        }
        return selectIdSet;
    }
}
