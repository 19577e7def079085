/*
 * Tests the directory list: a library tree on the left filters a grid of directories, and
 * operations on ticked grid rows enable, disable, delete, add, import templates, open the
 * auto-collection setup or return the selection. Most tests load base.json and directory.json
 * through open, then act on grid rows whose numbers are listed in the block comment above the
 * class; keys run from 210 for 01 through 219 for 07, with 230 for 09. Batch enable, disable and
 * delete answer with a confirm summary, a single row with a tip, and parents first ask for
 * confirmation, answered through view.answer. Helpers read grid numbers, ticked rows, right-hand
 * picks and the stored enable flags, so the checks see both screen and database.
 */
package kd.pmgt.pmdc.formplugin.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmdc.HostTestSupport;

/*
 * Grid rows of the full list (root node, directory.json loaded): 0 01, 1 01.01 (doc apply), 2 02,
 * 3 03, 4 03.01, 5 04 (disabled), 6 04.01 (disabled), 7 05 (disabled), 8 06 (collect record),
 * 9 07 (auto-generated), 10 09 (library 102).
 */
class DocDirectoryListPluginTest extends HostTestSupport {
    /**
     * Entry key of the directory grid, used both by this list and by the template list opened from
     * import.
     */
    private static final String GRID = "outtreeentryentity";
    /**
     * Tip every batch operation shows when no row is ticked.
     */
    private static final String NONE_SELECTED = "tip: 请选择要执行的数据。";

    @Test
    void openingBuildsTheLibraryTreeAndTheDirectoryGrid() {
        data("base.json");
        HostView view = list("pmdc_docdirectory");
        List<String> libraries = view.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
        assertEquals("[跨江大桥资料库]", libraries.toString());
        // With only base.json loaded the grid holds three directories.
        assertEquals(3, view.getModel().getEntryEntity("outtreeentryentity").size());
    }

    @Test
    void kindTreeFalseHidesTheLibraryPanel() {
        data("base.json");
        ListShowParameter parameter = listParameter("pmdc_docdirectory");
        parameter.setCustomParam("kindTree", false);
        // kindTree false hides the left library panel; a list opened without it keeps the panel
        // visible.
        assertFalse(Host.open(parameter).getVisible("flexpanelapleft"));
        assertTrue(list("pmdc_docdirectory").getVisible("flexpanelapleft"));
    }

    @Test
    void clickingALibraryShowsOnlyItsDirectories() {
        HostView view = directories();
        // Library 102 holds only directory 09; clicking 101 afterwards swaps the grid to that
        // library's ten directories.
        view.clickNode("102");
        assertEquals("[09]", numbers(view));
        view.clickNode("101");
        assertEquals("[01, 01.01, 02, 03, 03.01, 04, 04.01, 05, 06, 07]", numbers(view));
    }

    @Test
    void theGridKeepsTheListFiltersAndTheAuthorizedLibrariesOnly() {
        ListShowParameter parameter = listParameter("pmdc_docdirectory");
        // An extra list filter on enable is kept alongside the plugin's own library filter.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        HostView view = open(parameter);
        // 04, 04.01 and 05 are disabled; PMGT, pmdc and pmdc_docapply lie in the original library, which the user may not see
        assertEquals("[01, 01.01, 02, 03, 03.01, 06, 07, 09]", numbers(view));
    }

    @Test
    void clickingANumberOpensTheDirectoryAndClosingRefreshesTheGrid() {
        HostView view = directories();
        // Grid row 2 is directory 02, key 212.
        assertEquals("合同文件", row(view, 2).getString("name"));
        view.clickHyperLink(GRID, 2, "number");
        HostView bill = view.child();
        assertEquals(212L, ((BillShowParameter) bill.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        bill.getModel().setValue("name", "合同", 0);
        bill.invokeOperation("save");
        bill.close();
        // After saving in the child and closing it, the grid is reloaded, so row 2 shows the new
        // name.
        assertEquals("合同", row(view, 2).getString("name"));
    }

    @Test
    void aListOpenedWithViewStatusOpensDirectoriesReadOnly() {
        ListShowParameter parameter = listParameter("pmdc_docdirectory");
        // viewStatus is passed on to every bill the list opens, including templates opened from
        // the import list.
        parameter.setCustomParam("viewStatus", OperationStatus.VIEW);
        HostView view = open(parameter);
        view.clickHyperLink(GRID, 2, "number");
        assertEquals(OperationStatus.VIEW, view.child().getStatus());
        view.child().close();
        view.clickNode("101");
        view.invokeOperation("doimport");
        HostView templates = view.child();
        templates.clickHyperLink(GRID, 0, "number");
        HostView template = templates.child();
        assertEquals("pmdc_docdirectorytpl 400 VIEW", template.getFormShowParameter().getFormId() + " "
                + ((BillShowParameter) template.getFormShowParameter()).getPkId() + " " + template.getStatus());
        assertEquals("竣工资料", String.valueOf(template.getModel().getValue("name")));
        assertTrue(templates.getMessages().isEmpty());
    }

    @Test
    void returningTheSelectionGivesTheRowAsParent() {
        HostView view = directories();
        view.invokeOperation("doreturndata");
        // With no row ticked nothing is returned and the list stays open.
        assertEquals("[message: 没有选中行。]", view.getMessages().toString());
        view.select(GRID, 2);
        view.invokeOperation("doreturndata");
        // The ticked row comes back under "parent", and returning closes the list.
        assertEquals(212L, ((DynamicObject) ((Map<?, ?>) view.getReturnedData()).get("parent")).getPkValue());
        assertTrue(view.isClosed());
    }

    @Test
    void aSingleSelectListReturnsOneRowOnlyAndAMultiSelectListEveryRow() {
        HostView view = directories();
        view.select(GRID, 2, 3);
        view.invokeOperation("doreturndata");
        // A single-select list refuses two ticked rows and stays open.
        assertEquals("[message: 只能选中1行。]", view.getMessages().toString());
        assertFalse(view.isClosed());
        ListShowParameter parameter = listParameter("pmdc_docdirectory");
        parameter.setMultiSelect(true);
        view = Host.open(parameter);
        view.select(GRID, 2, 3);
        view.invokeOperation("doreturndata");
        // A multi-select list returns every ticked row as an array under "importDirectory".
        DynamicObject[] rows = (DynamicObject[]) ((Map<?, ?>) view.getReturnedData()).get("importDirectory");
        assertEquals("[212, 213]", Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList()).toString());
    }

    @Test
    void newDirectoryOpensTheBillWithLibraryProjectAndParent() {
        HostView view = directories();
        view.invokeOperation("donew");
        // Without a library node clicked, donew stops with a tip.
        assertEquals("[tip: 请选中具体资料库。]", view.getMessages().toString());
        view.clickNode("101");
        view.select(GRID, 2);
        view.invokeOperation("donew");
        HostView bill = view.child();
        Map<String, Object> params = bill.getFormShowParameter().getCustomParams();
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        // The new bill receives the clicked library, its project 300 and the ticked row as parent.
        assertEquals(101L, ((DynamicObject) params.get("docLibName")).getPkValue());
        assertEquals(300L, ((DynamicObject) params.get("project")).getPkValue());
        assertEquals(212L, ((DynamicObject) params.get("parent")).getPkValue());
    }

    @Test
    void anAutoGeneratedDirectoryTakesNoNewOrImportedChildrenNorCollectionSetup() {
        HostView view = directories();
        view.clickNode("101");
        view.select(GRID, 9);
        view.invokeOperation("donew");
        view.invokeOperation("doimport");
        view.invokeOperation("doautocollect");
        assertEquals("[tip: 无法选择原始库目录作为其上级，请重新选择。, tip: 无法选择原始库目录作为其上级，请重新选择。, "
                + "tip: 此资料库目录按原始库目录自动归档，无需再进行配置。]", view.getMessages().toString());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void enableReportsEnabledRowsAndDisabledParentsAndEnablesTheRest() {
        HostView view = directories();
        view.invokeOperation("doenable");
        // Rows 2, 6 and 7 are 02 (already enabled), 04.01 (parent 04 disabled) and 05; only 05 is
        // enabled, so 216 stays 0 and 217 becomes 1.
        view.select(GRID, 2, 6, 7);
        view.invokeOperation("doenable");
        assertEquals(Arrays.asList(NONE_SELECTED, "confirm: 共3张单据，成功启用1张，失败2张。\n02：数据已为可用状态。\r\n04.01：父节点未启用。\r\n"),
                view.getMessages());
        assertEquals("[0, 1]", enabled(216, 217));
    }

    @Test
    void enablingOneRowShowsItsReasonUntilItsParentIsEnabled() {
        HostView view = directories();
        view.select(GRID, 6);
        view.invokeOperation("doenable");
        view.select(GRID, 5);
        view.invokeOperation("doenable");
        view.select(GRID, 6);
        view.invokeOperation("doenable");
        // One ticked row gets a tip or success message instead of a summary; 04.01 fails until 04
        // is enabled, then succeeds.
        assertEquals("[tip: 启用失败，父节点未启用。, success: 启用成功。, success: 启用成功。]", view.getMessages().toString());
        assertEquals("[1, 1]", enabled(215, 216));
    }

    @Test
    void disableReportsDisabledAndReferencedLeavesAndDisablesTheRest() {
        HostView view = directories();
        view.invokeOperation("domydisable");
        // Rows 1, 2, 7 and 8 are 01.01 (used by a doc apply), 02, 05 (already disabled) and 06
        // (has a collect record); only 02 is disabled.
        view.select(GRID, 1, 2, 7, 8);
        view.invokeOperation("domydisable");
        assertEquals(Arrays.asList(NONE_SELECTED, "confirm: 共4张单据，成功禁用1张，失败3张。\n"
                + "01.01：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。\r\n05：数据已为禁用状态。\r\n"
                + "06：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。\r\n"), view.getMessages());
        assertEquals("[1, 0, 1]", enabled(211, 212, 218));
        view.select(GRID, 8);
        view.invokeOperation("domydisable");
        // The message list now holds the two earlier messages, so the single-row tip for 06 is at
        // index 2.
        assertEquals("tip: 当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。", view.getMessages().get(2));
    }

    @Test
    void disablingAParentAsksFirstAndDisablesItsSubtreeUnlessALeafIsReferenced() {
        HostView view = directories();
        view.select(GRID, 0, 3);
        view.invokeOperation("domydisable");
        // Both 01 and 03 have children, so nothing changes until the confirmation is answered.
        assertEquals("[1, 1, 1, 1]", enabled(210, 211, 213, 214));
        view.answer(MessageBoxResult.Yes);
        // The summary counts three: 03 and its child 03.01 are disabled, while 01 fails because
        // its child 01.01 is referenced.
        assertEquals(Arrays.asList("confirm: 禁用提示\n选中目录有下级目录，此次禁用将禁用其所有下级目录，是否继续？",
                "confirm: 共3张单据，成功禁用2张，失败1张。\n01：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。\r\n"),
                view.getMessages());
        assertEquals("[1, 1, 0, 0]", enabled(210, 211, 213, 214));
    }

    @Test
    void aReferencedLeafAnywhereBelowBlocksDisablingAndDeletingTheParent() {
        // subtree.json adds deeper directories on top of the usual fixtures, since open loads its
        // own files after this.
        data("subtree.json");
        HostView view = directories();
        view.clickNode("101");
        // Rows 10 and 14 are directories 12 and 13, each with a referenced leaf further down; both
        // fail, and the delete that follows is refused too.
        view.select(GRID, 10, 14);
        view.invokeOperation("domydisable");
        view.answer(MessageBoxResult.Yes);
        assertEquals("confirm: 共2张单据，成功禁用0张，失败2张。\n12：当前目录下已有归档资料，无法禁用，请先删除其下归档资料后再试。\r\n"
                + "13：当前目录下已有资料申请资料，无法禁用，请先删除其下资料申请资料后再试。\r\n", view.getMessages().get(1));
        assertEquals("[1, 1, 1, 1, 1, 0, 1]", enabled(240, 241, 242, 243, 244, 245, 246));
        view.select(GRID, 10);
        view.invokeOperation("dodelete");
        view.answer(MessageBoxResult.Yes);
        // Messages so far are the disable confirm, its summary and the delete confirm, so the
        // refusal tip is the fourth.
        assertEquals("tip: 当前目录下已有归档资料，无法删除，请先删除其下归档资料后再试。", view.getMessages().get(3));
        assertNotNull(stored("pmdc_docdirectory", 243L));
    }

    @Test
    void answeringNoToDisablingOrDeletingAParentChangesNothing() {
        HostView view = directories();
        view.select(GRID, 3);
        view.invokeOperation("domydisable");
        view.answer(MessageBoxResult.No);
        view.invokeOperation("dodelete");
        view.answer(MessageBoxResult.No);
        assertEquals("[1, 1]", enabled(213, 214));
        // The two messages are the two confirmations; answering No runs neither operation.
        assertEquals(2, view.getMessages().size());
    }

    @Test
    void deleteRefusesAutoGeneratedDisabledAndReferencedLeavesAndDeletesTheRest() {
        HostView view = directories();
        view.invokeOperation("dodelete");
        view.select(GRID, 1, 4, 7, 9);
        view.invokeOperation("dodelete");
        assertEquals(Arrays.asList(NONE_SELECTED, "confirm: 共4张单据，成功删除1张，失败3张。\n"
                + "01.01：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。\r\n05：数据已禁用，不能删除。\r\n"
                + "07：数据为自动生成，不能删除。\r\n"), view.getMessages());
        assertNull(stored("pmdc_docdirectory", 214L));
        // Deleting its only child turns 03 back into a leaf.
        assertTrue(stored("pmdc_docdirectory", 213L).getBoolean("isleaf"));
        assertEquals("[1, 0, 1]", enabled(211, 217, 219));
        assertFalse(numbers(view).contains("03.01"));
        // The grid is reloaded without 03.01 and no row stays ticked.
        assertEquals("[]", ticked(view));
    }

    @Test
    void deletingAParentAsksFirstAndDeletesItsSubtreeUnlessDisabledOrReferenced() {
        HostView view = directories();
        // Rows 0, 3 and 5 are 01, 03 and 04; 03 and its child 03.01 are deleted, 01 and 04 are
        // refused.
        view.select(GRID, 0, 3, 5);
        view.invokeOperation("dodelete");
        view.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("confirm: 删除提示\n选中目录有下级目录，此次删除将删除其所有下级目录，是否继续？",
                "confirm: 共3张单据，成功删除2张，失败2张。\n01：当前目录下已有资料申请资料，无法删除，请先删除其下资料申请资料后再试。\r\n"
                        + "04：数据已禁用，不能删除。\r\n"), view.getMessages());
        assertNull(stored("pmdc_docdirectory", 213L));
        assertNull(stored("pmdc_docdirectory", 214L));
        assertEquals("[1, 1, 0]", enabled(210, 211, 215));
    }

    @Test
    void aParentWithADisabledDirectoryBelowIsNotDeleted() {
        HostView view = directories();
        view.select(GRID, 4);
        // Disabling the leaf 03.01 first makes its parent 03 undeletable.
        view.invokeOperation("domydisable");
        view.select(GRID, 3);
        view.invokeOperation("dodelete");
        view.answer(MessageBoxResult.Yes);
        // Index 2 follows the disable result and the delete confirmation.
        assertEquals("tip: 其下级目录已被禁用，不能删除。", view.getMessages().get(2));
        assertNotNull(stored("pmdc_docdirectory", 213L));
    }

    @Test
    void importCopiesTheChosenTemplatesUnderTheSelectedDirectory() {
        HostView view = directories();
        view.invokeOperation("doimport");
        assertEquals("[tip: 请选中具体资料库。]", view.getMessages().toString());
        view.clickNode("101");
        view.select(GRID, 2);
        view.invokeOperation("doimport");
        HostView templates = view.child();
        // The template list offers the two templates T01 and T01.01.
        assertEquals("[T01, T01.01]", numbers(templates));
        templates.select(GRID, 0, 1);
        templates.invokeOperation("doreturndata");
        DynamicObject top = copy("T01");
        DynamicObject child = copy("T01.01");
        // The top copy hangs under the ticked directory 212 at level 2 in library 101.
        assertEquals("212 2 101", top.get("parent_id") + " " + top.get("level") + " " + top.get("doclibname_id"));
        // The child copy links to the new top copy rather than to the template's own parent.
        assertEquals(top.getPkValue() + " 2", child.get("parent_id") + " " + child.get("level"));
        // Directory 212 gains children, so it is no longer a leaf.
        assertFalse(stored("pmdc_docdirectory", 212L).getBoolean("isleaf"));
        assertTrue(numbers(view).endsWith("07, T01, T01.01]"));
    }

    @Test
    void importWithNoDirectorySelectedKeepsTheTemplatesOwnParentLinks() {
        HostView view = directories();
        view.clickNode("101");
        // With no grid row ticked the copies keep the template's parent links: the top copy has
        // parent 0 at level 1.
        view.invokeOperation("doimport");
        view.child().select(GRID, 0, 1);
        view.child().invokeOperation("doreturndata");
        DynamicObject top = copy("T01");
        DynamicObject child = copy("T01.01");
        assertEquals("0 1", top.get("parent_id") + " " + top.get("level"));
        assertEquals(top.getPkValue() + " 2", child.get("parent_id") + " " + child.get("level"));
    }

    @Test
    void autoCollectionSetupOpensForOneDirectoryAndClosingRefreshes() {
        HostView view = directories();
        view.invokeOperation("doautocollect");
        view.select(GRID, 2, 8);
        view.invokeOperation("doautocollect");
        // Both none and two ticked rows are refused; the setup opens for exactly one row.
        assertEquals(Arrays.asList(NONE_SELECTED, "tip: 只能选中1行。"), view.getMessages());
        view.select(GRID, 8);
        view.invokeOperation("doautocollect");
        HostView config = view.child();
        assertEquals("pmdc_direfetchconfig", config.getFormShowParameter().getFormId());
        // The config form receives the directory key, here 218 for 06.
        assertEquals(218L, config.getFormShowParameter().getCustomParam("docdirectorypk"));
        assertTrue(row(view, 8).getBoolean("isautocollect"));
        config.invokeOperation("confirm");
        // Confirming in the config form closes it and the grid reloads, so 06 no longer shows as
        // auto-collected.
        assertFalse(row(view, 8).getBoolean("isautocollect"));
    }

    @Test
    void singleSelectClickKeepsOnlyThatRowAndPickingForCollectionRefusesAParent() {
        ListShowParameter parameter = listParameter("pmdc_docdirectory");
        // chooseSource "collect" makes the list accept only leaf directories.
        parameter.setCustomParam("chooseSource", "collect");
        HostView view = open(parameter);
        view.select(GRID, 0, 2);
        view.clickCell(GRID, 2, "number");
        // In single-select mode clicking a cell keeps only that row ticked.
        assertEquals("[2]", ticked(view));
        view.clickCell(GRID, 0, "number");
        assertEquals("[]", ticked(view));
        // Row 0 is the parent 01, so clicking it clears the ticks and shows a tip.
        assertEquals("[tip: 请选择叶子节点。]", view.getMessages().toString());
    }

    @Test
    void multiSelectF7TicksAncestorsAndDescendantsAndUntickRemovesThem() {
        HostView view = multiSelect("pmdc_docdirectoryf7", null);
        // Ticking 03.01 also ticks its ancestor 03; unticking it clears both.
        click(view, 4, 4);
        assertEquals("[3, 4]", ticked(view));
        click(view, 4, 3);
        assertEquals("[]", ticked(view));
        // Ticking 01 also ticks its child 01.01; unticking 01 clears both.
        click(view, 0, 0);
        assertEquals("[0, 1]", ticked(view));
        click(view, 0, 1);
        assertEquals("[]", ticked(view));
    }

    @Test
    void fixedRowsOfTheF7StayTicked() {
        HostView view = multiSelect("pmdc_docdirectoryf7", null);
        // The page cache entry marks grid row 3 as fixed, so it stays ticked whatever the user
        // unticks.
        view.getPageCache().put("fixedseletedrowmap", "{\"outtreeentryentity\":[3]}");
        click(view, 4, 4);
        click(view, 3, 4);
        assertEquals("[3, 4]", ticked(view));
        click(view, 4);
        assertEquals("[3]", ticked(view));
    }

    @Test
    void searchingLibrariesByNameFocusesEachMatchInTurn() {
        HostView view = directories();
        StringBuilder focused = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Each search moves to the next matching library and wraps: 101, 102, then 101 again.
            view.search("treesearchap", "库");
            focused.append(view.state("treeview").get("focus")).append(view.getTreeModel().getCurrentNodeId()).append(' ');
        }
        assertEquals("101101 102102 101101 ", focused.toString());
        // The grid follows the focused library, so after the third search it lists 101's
        // directories.
        assertEquals("[01, 01.01, 02, 03, 03.01, 04, 04.01, 05, 06, 07]", numbers(view));
        // A search in another view leaves this view's position alone; the next search here still
        // moves on to 102.
        Host.open(listParameter("pmdc_docdirectory")).search("treesearchap", "桥梁");
        view.search("treesearchap", "库");
        assertEquals("102", view.state("treeview").get("focus"));
        view.search("treesearchap", "桥梁");
        // A name that matches no library gives a tip.
        assertEquals("[tip: 搜索已完成，未找到匹配项。]", view.getMessages().toString());
    }

    @Test
    void multiPickModeKeepsPicksAcrossLibrariesAndReturnsThem() {
        HostView view = multiSelect("pmdc_docdirectory", "mulcollect");
        view.clickNode("101");
        // Picks made in library 101 stay in the right-hand list after switching to 102 and adding
        // 09.
        view.select(GRID, 2, 4);
        view.clickNode("102");
        view.select(GRID, 0);
        assertEquals("{212=02 合同文件, 214=03.01 批文, 230=09 其他}", picks(view));
        view.removeSelected("rightselect", "214");
        assertEquals("{212=02 合同文件, 230=09 其他}", picks(view));
        // Removing 214 from the right-hand list also drops its tick; the grid currently shows
        // library 102, where only 09 is ticked.
        assertEquals("[0]", ticked(view));
        view.invokeOperation("refresh");
        // Refresh reloads the full grid and ticks the remaining picks 02 and 09 at rows 2 and 10.
        assertEquals("[2, 10]", ticked(view));
        view.invokeOperation("doreturndata");
        Set<?> returned = (Set<?>) ((Map<?, ?>) view.getReturnedData()).get("selectDocDirectory");
        // The returned keys come as a set; a TreeSet sorts them for a stable comparison.
        assertEquals("[212, 230]", new TreeSet<>(returned).toString());
        assertTrue(view.isClosed());
    }

    @Test
    void multiPickModeRefusesAParentAndReturnsNothingAfterRemovingAll() {
        HostView view = multiSelect("pmdc_docdirectory", "mulcollect");
        // Ticks row 0, the parent 01, so the return is refused with a message naming it.
        view.select(GRID, 0, 2);
        view.invokeOperation("doreturndata");
        // A null id removes every pick, so the second return finds nothing.
        view.removeSelected("rightselect", null);
        view.invokeOperation("doreturndata");
        assertEquals("[message: 01：为非叶子节点。, message: 没有选中行。]", view.getMessages().toString());
        assertEquals("{}", picks(view));
        assertEquals("[]", ticked(view));
        assertFalse(view.isClosed());
    }

    private static HostView directories() {
        return open(listParameter("pmdc_docdirectory"));
    }

    /**
     * Loads base.json and directory.json on each call before opening, so a test's own data call
     * must come first.
     */
    private static HostView open(ListShowParameter parameter) {
        data("base.json", "directory.json");
        return Host.open(parameter);
    }

    /**
     * chooseSource may be null, in which case the list runs in its plain multi-select mode.
     */
    private static HostView multiSelect(String formId, String chooseSource) {
        ListShowParameter parameter = listParameter(formId);
        parameter.setMultiSelect(true);
        parameter.setCustomParam("chooseSource", chooseSource);
        return open(parameter);
    }

    /** The user ticks or unticks a row: the grid shows the new ticks, then the cell click arrives. */
    private static void click(HostView view, int row, int... ticked) {
        // The ticks are set before the click, matching the order in which the grid reports them.
        view.select(GRID, ticked);
        view.clickCell(GRID, row, "number");
    }

    private static DynamicObject row(HostView view, int index) {
        // The grid's number field references the directory itself, so its name and flags are read
        // from the referenced object.
        return view.getModel().getEntryEntity(GRID).get(index).getDynamicObject("number");
    }

    private static String numbers(HostView view) {
        return view.getModel().getEntryEntity(GRID).stream().map(r -> r.getDynamicObject("number").getString("number"))
                .collect(Collectors.toList()).toString();
    }

    private static String ticked(HostView view) {
        // Reads the ticked grid indexes from the control, not from the model.
        return Arrays.toString(((EntryGrid) view.getControl(GRID)).getSelectRows());
    }

    private static String picks(HostView view) {
        // The right-hand list shows each pick as key and "number name", such as 212=02 合同文件.
        return ((F7SelectedList) view.getControl("rightselect")).getItems().toString();
    }

    private static String enabled(long... pks) {
        // Reads enable from stored records, so the check sees what was saved rather than the grid.
        return Arrays.stream(pks).mapToObj(pk -> stored("pmdc_docdirectory", pk).getString("enable")).collect(Collectors.toList()).toString();
    }

    private static DynamicObject copy(String number) {
        // Copies made by import keep the template's number, so the number alone finds each copy.
        return BusinessDataServiceHelper.loadSingle("pmdc_docdirectory", new QFilter[]{new QFilter("number", "=", number)});
    }
}
