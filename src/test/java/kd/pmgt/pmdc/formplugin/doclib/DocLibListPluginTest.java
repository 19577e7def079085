/*
 * Drives the pmdc_docitem library list through HostView: the licence check on opening, the
 * organisation filter, one tab per visible library, the directory tree, the items each tab and
 * node lists, and the list operations and hyperlinks. Most tests call open, which prepares
 * base.json and docitem.json, passes the project id as proId and calls start. start logs in first
 * and only then creates and loads the view, so the user and org decide permissions and defaults
 * during loading. Helpers map primary keys to row indexes (row, pick), find a library's tab page
 * (page), render the tree (tree) and read the newest message (last) or the returned items
 * (picked).
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterGridView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.HostTestSupport;

class DocLibListPluginTest extends HostTestSupport {
    /**
     * Preview URLs are this prefix followed by the file path.
     */
    private static final String PREVIEW = "http://localhost:8080/attachment/preview.do?path=";

    @Test
    void item1LicenceCheckRefusesOpening() {
        data("base.json");
        // list gives null when opening is cancelled, and the cancel message tells why.
        assertNull(list("pmdc_docitem"));
        assertEquals("当前用户没有该应用的许可，无法打开。", Host.lastCancelMessage());
        // With the app's record deleted, opening is still cancelled, but now with an error
        // message.
        DeleteServiceHelper.delete("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", "pmdc")});
        assertNull(list("pmdc_docitem"));
        assertTrue(Host.lastCancelMessage().startsWith("error: "));
    }

    @Test
    void item2FilterPanelDefaultsToCurrentOrgAndOffersPermittedOrgsOnly() {
        HostView view = open(1, null);
        CommonFilterColumn org = orgColumn(view);
        // User 1 in org 10 gets org 10 as the default, and both the combo and the F7 offer only
        // org 10.
        assertEquals("10", org.getDefaultValue());
        assertEquals("[10]", org.getComboItems().stream().map(it -> it.getValue()).collect(Collectors.toList()).toString());
        assertEquals("[10]", pks(view.filterF7("createorg")).toString());
    }

    @Test
    void adminUserKeepsTheOrgDefaultWithoutChoicesAndSeesTheOriginalTab() {
        HostView view = open(3, null);
        assertEquals("10", orgColumn(view).getDefaultValue());
        // User 3 keeps the default but gets no choices, and sees only the original tab.
        assertTrue(orgColumn(view).getComboItems().isEmpty());
        assertEquals("[原始库]", tab(view).pages().values().toString());
    }

    @Test
    void item3TabsListProjectOriginalThenLibrariesByNameAndAChangeGivesATip() {
        HostView view = open(2, "300");
        // With project 300 the project's library comes first, then the original tab, then the
        // other libraries by name.
        assertEquals("[跨江大桥资料库, 原始库, A档案库, B档案库]", tab(view).pages().values().toString());
        DynamicObject library = stored("pmdc_doclibname", 103L);
        library.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{library});
        // Library 103 is disabled, so refreshing the open view gives a tip but keeps its four
        // tabs; only newly started views drop it, e.g. three tabs for user 1 and one for user 4.
        view.invokeOperation("refresh");
        assertEquals("tip: 资料库有变动，请退出资料库列表以加载最新的资料库信息。", last(view));
        assertEquals(4, tab(view).pages().size());
        assertEquals("[原始库, B档案库, 跨江大桥资料库]", tab(start(listParameter("pmdc_docitem"), 1, 10)).pages().values().toString());
        assertEquals("[B档案库]", tab(start(listParameter("pmdc_docitem"), 4, 10)).pages().values().toString());
    }

    @Test
    void item4TreeKeepsTheTabLibrarysDirectoriesWithNumbers() {
        HostView view = open(1, null);
        // The original tab's tree shows cloud, application and bill, each with its number in
        // brackets.
        assertEquals("全部[项目云(PMGT)[项目资料(pmdc)[合同(biz_contract), 资料申请(pmdc_docapply)]]]", tree(view.getTreeModel().getRoot()));
        ListShowParameter parameter = listParameter("pmdc_docitem");
        parameter.setCustomParam("proId", "300");
        HostView project = start(parameter, 1, 10);
        // With proId 300 the tree and the list follow the project's library instead.
        assertEquals("全部[设计文件(01)[施工图(01.01)], 合同文件(02), 合同附件(03)] [500, 502, 503]", tree(project.getTreeModel().getRoot()) + " " + pks(project));
        HostView noOriginal = start(listParameter("pmdc_docitem"), 4, 10);
        // User 4, whose only tab is library B, gets that library's tree and items.
        assertEquals("全部[档案(B01)] [501, 502]", tree(noOriginal.getTreeModel().getRoot()) + " " + pks(noOriginal));
    }

    @Test
    void item5OriginalTabListsValidCheckedItemsOfPermittedOrgsAndLibraryTabItsArchivedOrAddedItems() {
        HostView view = open(1, null);
        assertEquals("[500, 501, 502, 503]", pks(view).toString());
        // Library 101's tab lists only its own items, leaving out 501.
        view.selectTab("tabap", page(view, 101));
        assertEquals("[500, 502, 503]", pks(view).toString());
    }

    @Test
    void docApplyNodeOfTheOriginalTabListsDocApplyItemsOfEveryDirectory() {
        HostView view = open(1, null);
        view.clickNode("202");
        // Node 202 narrows the original tab to 500 and 502.
        assertEquals("[500, 502]", pks(view).toString());
    }

    @Test
    void openedByTheArchiveBillListsPermittedOrgsWithoutTabsWhileThePanelOrgDecidesOtherwise() {
        data("base.json", "docitem.json");
        // In org 11 user 1 normally sees only 505; opened with openby pmdc_collectmanage, the same
        // login lists the permitted orgs' items, with no tab control and no other form shown.
        assertEquals("[505]", pks(start(listParameter("pmdc_docitem"), 1, 11)).toString());
        ListShowParameter parameter = listParameter("pmdc_docitem");
        parameter.setCustomParam("openby", "pmdc_collectmanage");
        HostView picking = start(parameter, 1, 11);
        assertEquals("[500, 501, 502, 503]", pks(picking).toString());
        assertNull(picking.getVisible("tabap"));
        assertTrue(picking.getShownForms().isEmpty());
    }

    @Test
    void item6LibraryTabFillsFileNoFromTheNewestRecordAndTheOriginalTabDropsThoseColumns() {
        HostView view = open(1, null);
        List<String> columns = view.getListColumns().stream().map(it -> it.getListFieldKey()).collect(Collectors.toList());
        // The original tab hides fileno and relateobject but keeps name.
        assertFalse(columns.contains("fileno") || columns.contains("relateobject"));
        assertTrue(columns.contains("name"));
        view.selectTab("tabap", page(view, 101));
        DynamicObject item = view.getListRows().get(0);
        // On library 101 the first row shows its file number and related object, while the second
        // row has no file number.
        assertEquals("F-002 新桥", item.getString("fileno") + " " + item.getString("relateobject"));
        assertNull(view.getListRows().get(1).getString("fileno"));
        HostView other = start(listParameter("pmdc_docitem"), 1, 10);
        // After a second view selects library 100, the first view, clicked on a node, still shows
        // the file number and both columns.
        other.selectTab("tabap", page(other, 100));
        view.clickNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        assertEquals("F-002", view.getListRows().get(0).getString("fileno"));
        columns = view.getListColumns().stream().map(it -> it.getListFieldKey()).collect(Collectors.toList());
        assertTrue(columns.contains("fileno") && columns.contains("relateobject"));
    }

    @Test
    void item7AddOpensTheDocApplyBillOnALeafNodeAndRefusesTheRoot() {
        HostView view = open(1, null);
        view.selectTab("tabap", page(view, 101));
        view.invokeOperation("add");
        // The root of the tab is no leaf, so add is refused with a tip.
        assertEquals("tip: 请选定明细目录。", last(view));
        view.clickNode("211");
        view.invokeOperation("add");
        assertEquals("pmdc_docapply", view.child().getFormShowParameter().getFormId());
        // The leaf's id reaches the doc-apply bill as the docdirectorypk parameter, as the string
        // "211".
        assertEquals("211", view.child().getFormShowParameter().getCustomParam("docdirectorypk"));
    }

    @Test
    void addIsRefusedOnANonLeafNodeOrWithoutTheDocApplyDirectory() {
        HostView view = open(1, null);
        view.selectTab("tabap", page(view, 101));
        view.clickNode("210");
        view.invokeOperation("add");
        // Non-leaf node 210 gets the same tip as the root.
        assertEquals("tip: 请选定明细目录。", last(view));
        DeleteServiceHelper.delete("pmdc_docdirectory", new QFilter[]{new QFilter("id", "=", 202L)});
        view.clickNode("211");
        view.invokeOperation("add");
        // Once directory 202 is deleted even a leaf is refused, with a different tip, and no form
        // opens.
        assertEquals("tip: 原始库中未添加项目云的资料申请单据，无法新增。请先在基础设置->原始库目录设置中添加后再试。", last(view));
        assertNull(view.child());
    }

    @Test
    void item8ArchiveOpensTheArchivingBillForTheSelectedItems() {
        HostView view = open(1, null);
        pick(view, 500L, 501L);
        view.invokeOperation("collect");
        HostView bill = view.child();
        assertEquals("pmdc_collectmanage", bill.getFormShowParameter().getFormId());
        // The archiving bill gets one collectentry row per selected item, in selection order.
        assertEquals("[500, 501]", bill.getModel().getEntryEntity("collectentry").stream()
                .map(row -> row.getLong("docitem")).collect(Collectors.toList()).toString());
    }

    @Test
    void item9ArchiveRecordsOfExactlyOneItemOpenReadOnly() {
        HostView view = open(1, null);
        view.invokeOperation("collectrecord");
        // Exactly one item must be selected: none and two each give their own tip.
        assertEquals("tip: 未选择资料条目，请选择一条。", last(view));
        pick(view, 500L, 501L);
        view.invokeOperation("collectrecord");
        assertEquals("tip: 不支持多选，请选中一条记录进行查询。", last(view));
        pick(view, 501L);
        view.invokeOperation("collectrecord");
        // Item 501 shows its single record 905 in a list that allows one selection and hides the
        // bottom buttons.
        assertEquals("[905]", pks(view.child()).toString());
        ListShowParameter shown = (ListShowParameter) view.child().getFormShowParameter();
        assertFalse(shown.isMultiSelect());
        assertEquals("false", shown.getCustomParam("showbottombtn"));
    }

    @Test
    void item10ClearArchiveRecordsDisablesThePickedRecords() {
        HostView view = open(1, null);
        view.invokeOperation("clearcollectrecord");
        assertEquals("tip: 未选择资料条目，请选择一条。", last(view));
        pick(view, 500L);
        view.invokeOperation("clearcollectrecord");
        // Closing the picker without returning adds no message, so only the first tip remains.
        view.child().close();
        assertEquals(1, view.getMessages().size());
        view.invokeOperation("clearcollectrecord");
        HostView picker = view.child();
        // Item 500 has records 901 and 900, listed in that order; returning row 0 disables 901 and
        // leaves 900 enabled.
        assertEquals("[901, 900]", pks(picker).toString());
        picker.select("billlistap", 0);
        picker.invokeOperation("returndata");
        assertEquals("success: 归档关系清除成功。", last(view));
        assertEquals("0 1", stored("pmdc_collectrecord", 901L).getString("enable") + " " + stored("pmdc_collectrecord", 900L).getString("enable"));
    }

    @Test
    void item11DeleteOnAProjectLibraryDisablesItemsExceptAutoArchivedOnes() {
        HostView view = open(1, null);
        pick(view, 500L);
        view.invokeOperation("deletedocitem");
        // On the original tab delete does nothing and says nothing.
        assertTrue(view.getMessages().isEmpty());
        view.selectTab("tabap", page(view, 101));
        view.invokeOperation("deletedocitem");
        assertEquals("tip: 请先选中附件记录。", last(view));
        pick(view, 500L, 503L);
        view.invokeOperation("deletedocitem");
        // Delete asks for confirmation before it changes anything.
        assertEquals("confirm: 删除选中记录后将无法恢复，确定删除记录吗？", last(view));
        view.answer(MessageBoxResult.Yes);
        // Each per-item tip ends with the line separator, so the expected text includes it.
        assertTrue(view.getMessages().contains("tip: 合同正文.pdf资料由业务单据自动归档，不可删除，可在对应单据中删除资料。" + System.lineSeparator()));
        assertEquals("success: 删除成功。", last(view));
        // 500 is disabled while the auto-archived 503 stays enabled, and the tab then lists 502
        // and 503.
        assertEquals("0 1", stored("pmdc_docitem", 500L).getString("enable") + " " + stored("pmdc_docitem", 503L).getString("enable"));
        assertEquals("[502, 503]", pks(view).toString());
    }

    @Test
    void deleteOnAnotherLibraryBlocksArchivedDocApplyItemsAndDisablesOthersRecords() {
        HostView view = open(1, null);
        view.selectTab("tabap", page(view, 102));
        pick(view, 501L, 502L);
        view.invokeOperation("deletedocitem");
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.getMessages().contains("tip: 施工图.dwg资料已归档，无法删除，请到原始库项目云->资料管理目录下，找到对应资料记录，清除归档关系后再试。"
                + System.lineSeparator()));
        // No item is disabled here; record 905 is switched off instead, which takes 501 off this
        // tab and leaves 502.
        assertEquals("0", stored("pmdc_collectrecord", 905L).getString("enable"));
        assertEquals("1 1", stored("pmdc_docitem", 501L).getString("enable") + " " + stored("pmdc_docitem", 502L).getString("enable"));
        assertEquals("[502]", pks(view).toString());
    }

    @Test
    void item12DownloadRegistersThePermissionAndNamesItemsWhoseBillIsNotEffective() {
        HostView view = open(1, null);
        view.invokeOperation("download");
        // Without a selection, download neither downloads nor warns.
        assertTrue(view.getDownloads().isEmpty() && view.getMessages().isEmpty());
        pick(view, 500L, 501L);
        view.invokeOperation("download");
        String url = "http://localhost:8080/attachment/download.do?path=/files/bridge.pdf";
        // Only 500's file is downloaded; 501, whose bill is not effective, is named in a tip
        // instead.
        assertEquals(Arrays.asList(url), view.getDownloads());
        // The URL is also registered in the distributed sessionless cache under fileUrlPermCheck:
        // followed by the URL.
        assertTrue(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("fileUrlPermCheck:" + url).contains("4730fc9f000004ae"));
        assertEquals("tip: DOC-002已经不存在或不为审核状态，请检查后再下载。" + System.lineSeparator(), last(view));
    }

    @Test
    void item13ConfirmReturnsTheItemsDirectoryAndLibraryAndCloses() {
        HostView view = open(1, null);
        pick(view, 500L);
        view.invokeOperation("confirm");
        // Each returned item prints as a sorted map of its directory, library and id.
        assertEquals("[{docdirectory=202, doclibname=100, id=500}]", picked(view));
        assertTrue(view.isClosed());
    }

    @Test
    void confirmOnALibraryTabTakesTheArchiveRecordAndLeavesOutUnarchivedItems() {
        HostView view = open(1, null);
        view.selectTab("tabap", page(view, 101));
        pick(view, 500L, 502L);
        view.invokeOperation("confirm");
        // On a library tab the directory and library come from the item's archive record, and 502,
        // which has none here, is left out.
        assertEquals("[{docdirectory=211, doclibname=101, id=500}]", picked(view));
    }

    @Test
    void item14NamePreviewsTheFileAndSourceBillNumberOpensTheBill() {
        HostView view = open(1, null);
        view.clickHyperLink("billlistap", row(view, 500L), "name");
        // Clicking name opens the preview of the item's file.
        assertEquals(Arrays.asList(PREVIEW + "/files/bridge.pdf"), view.getOpenedUrls());
        view.clickHyperLink("billlistap", row(view, 501L), "name");
        assertEquals("tip: DOC-002已经不存在或不为审核状态，请检查后再预览。", last(view));
        view.clickHyperLink("billlistap", row(view, 500L), "sourcebillno");
        // sourcebillno opens the source bill read-only.
        assertEquals(OperationStatus.VIEW, view.child().getStatus());
        assertEquals("APPLY-001", view.child().getModel().getValue("billno"));
    }

    @Test
    void namePreviewNeedsDownloadPermissionAndFindsABusinessBillsAttachment() {
        HostView view = open(1, null);
        view.clickHyperLink("billlistap", row(view, 503L), "name");
        // 503's file comes from its business bill's attachment.
        assertEquals(Arrays.asList(PREVIEW + "/files/ht1.pdf"), view.getOpenedUrls());
        HostView other = open(2, null);
        other.clickHyperLink("billlistap", row(other, 500L), "name");
        // User 2 lacks the list's download permission, so the preview is refused and nothing
        // opens.
        assertEquals("error: 无“资料库列表”的“下载”权限，请联系管理员。", last(other));
        assertTrue(other.getOpenedUrls().isEmpty());
    }

    @Test
    void item15ClickingABillDirectoryRefreshesItsItemsFromTheBusinessBills() {
        HostView view = open(1, null);
        view.clickNode("203");
        // Row 1 is the item created when the node was clicked; its fields come from the business
        // bill.
        DynamicObject added = stored("pmdc_docitem", pks(view).get(1));
        assertEquals("[503, " + added.getPkValue() + "]", pks(view).toString());
        assertEquals("合同附图.pdf HT-001 主体合同 /files/ht3.pdf 1 C", added.getString("name") + " " + added.getString("sourcebillno") + " "
                + added.getString("relateobject") + " " + added.getString("resourcepath") + " " + added.getString("doctype") + " " + added.getString("status"));
        // Item 501 is marked invalid, not deleted.
        assertFalse(stored("pmdc_docitem", 501L).getBoolean("isvalid"));
    }

    @Test
    void projectLibraryBillNodeRefreshesItemsOfItsOriginDirectory() {
        HostView view = open(1, null);
        view.selectTab("tabap", page(view, 101));
        view.clickNode("213");
        assertFalse(stored("pmdc_docitem", 501L).getBoolean("isvalid"));
        // Exactly one item for ht3.pdf exists after the refresh.
        assertEquals(1, BusinessDataServiceHelper.load("pmdc_docitem", "id", new QFilter[]{new QFilter("resourcepath", "=", "/files/ht3.pdf")}).length);
    }

    @Test
    void aDirectorysSavedFilterDecidesWhichBillsAreEffective() {
        data("base.json", "docitem.json");
        DynamicObject directory = stored("pmdc_originaldoclibdir", 203L);
        // The filter is stored as JSON; only bill HT-002 then counts as effective.
        directory.set("filterdata", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"values\":[\"HT-002\"]}]}");
        SaveServiceHelper.save(new DynamicObject[]{directory});
        HostView view = start(listParameter("pmdc_docitem"), 1, 10);
        view.clickNode("203");
        assertEquals("[501]", pks(view).toString());
        // 503, whose bill fails the filter, becomes invalid, while 501 can now be downloaded.
        assertFalse(stored("pmdc_docitem", 503L).getBoolean("isvalid"));
        pick(view, 501L);
        view.invokeOperation("download");
        assertEquals(Arrays.asList("http://localhost:8080/attachment/download.do?path=/files/ht2.pdf"), view.getDownloads());
    }

    @Test
    void item16SwitchingTabsRefreshesTreeListAndButtonsAndRefreshKeepsTheTab() {
        HostView view = open(1, null);
        String page = page(view, 101);
        view.selectTab("tabap", page);
        assertEquals("全部[设计文件(01)[施工图(01.01)], 合同文件(02), 合同附件(03)]", tree(view.getTreeModel().getRoot()));
        assertEquals("[500, 502, 503]", pks(view).toString());
        // On a library tab collect is hidden while new and delete are shown.
        assertEquals("false true true", view.getVisible("tblcollect") + " " + view.getVisible("tblnew") + " " + view.getVisible("tbldelete"));
        view.invokeOperation("refresh");
        // Refresh stays on the chosen tab with the same rows and buttons.
        assertEquals(page, tab(view).getCurrentTab());
        assertEquals("[500, 502, 503]", pks(view).toString());
        assertEquals("false true", view.getVisible("tblcollect") + " " + view.getVisible("tbldelete"));
    }

    private static HostView open(long user, String projectId) {
        data("base.json", "docitem.json");
        ListShowParameter parameter = listParameter("pmdc_docitem");
        parameter.setCustomParam("proId", projectId);
        // All views opened this way use org 10.
        return start(parameter, user, 10);
    }

    private static HostView start(ListShowParameter parameter, long user, long org) {
        // Login comes first so the loaded view sees this user and org.
        Host.login(user, org);
        HostView view = Host.create(parameter);
        view.load();
        return view;
    }

    private static String picked(HostView view) {
        Map<?, ?> items = (Map<?, ?>) ((Map<?, ?>) view.getReturnedData()).get("returnData");
        // Copying each item into a TreeMap prints its keys sorted, so the text is stable.
        return items.values().stream().map(it -> new TreeMap<Object, Object>((Map<?, ?>) it).toString()).collect(Collectors.toList()).toString();
    }

    private static Tab tab(HostView view) {
        return view.getControl("tabap");
    }

    private static String page(HostView view, long library) {
        // Page keys start with the library id and '#'; null is returned when the library has no
        // tab.
        return tab(view).pages().keySet().stream().filter(it -> it.startsWith(library + "#")).findFirst().orElse(null);
    }

    private static CommonFilterColumn orgColumn(HostView view) {
        // The org filter is the first column of the filter grid.
        return ((FilterGridView) view.getControl("filtercontainerap_grid")).getItems().get(0);
    }

    private static List<Object> pks(HostView view) {
        return view.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static int row(HostView view, Object pk) {
        // indexOf gives -1 when the key is not listed.
        return pks(view).indexOf(pk);
    }

    private static void pick(HostView view, Object... pks) {
        // Keys become row indexes in the order given before they are selected.
        view.select("billlistap", Arrays.stream(pks).mapToInt(pk -> row(view, pk)).toArray());
    }

    private static String last(HostView view) {
        List<String> messages = view.getMessages();
        // Returns null when there are no messages.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private static String tree(TreeNode node) {
        List<String> children = new ArrayList<>();
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            children.add(tree(child));
        }
        // Children print in brackets after the node's text, recursively; a leaf, with null or no
        // children, prints only its text, e.g. Root[A[B], C].
        return node.getText() + (children.isEmpty() ? "" : children.toString());
    }
}
