/*
 * Drives the pmdc_originaldoclibdir list, whose tree arranges original-library directories as
 * cloud, application and bill. It checks the tree and list, adding bills together with their
 * project-library copies, deletion guarded by existing items, field configuration of one directory
 * and focusing a row's application node. open prepares base.json and original.json and opens the
 * list, and the checks then read pmdc_docdirectory through BusinessDataServiceHelper. chain climbs
 * the parent links, longNumbers lists every stored longnumber for a number across libraries, and
 * all loads every directory so counts show what an operation created or removed.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmdc.HostTestSupport;

/** The list starts at the root with the leaves 202 (资料申请, holding item 500) and 222 (应付单). */
class OriginalDocLibListPluginTest extends HostTestSupport {
    private static HostView open() {
        data("base.json", "original.json");
        return list("pmdc_originaldoclibdir");
    }

    private static String tree(TreeNode node) {
        // Unlike the tree helper of the library list test, an empty child list still prints as []
        // after the text; only null is left bare.
        return node.getText() + (node.getChildren() == null ? ""
                : node.getChildren().stream().map(OriginalDocLibListPluginTest::tree).collect(Collectors.toList()).toString());
    }

    private static String ids(DynamicObject[] rows) {
        // Keys are sorted so the text, e.g. "[202, 222]", does not depend on load order.
        return Arrays.stream(rows).map(DynamicObject::getPkValue).sorted().collect(Collectors.toList()).toString();
    }

    /** A directory and its ancestors as number:library. */
    private static String chain(String number, long library) {
        StringBuilder out = new StringBuilder();
        DynamicObject dir = BusinessDataServiceHelper.loadSingle("pmdc_docdirectory",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("doclibname", "=", library)});
        // Walks up the parent links until the top directory, whose parent is null.
        for (; dir != null; dir = dir.getDynamicObject("parent")) {
            out.append(dir.getString("number")).append(':').append(dir.getLong("doclibname")).append(' ');
        }
        // trim drops the space after the last pair.
        return out.toString().trim();
    }

    private static String longNumbers(String number) {
        return Arrays.stream(BusinessDataServiceHelper.load("pmdc_docdirectory", "longnumber", new QFilter[]{new QFilter("number", "=", number)}))
                .map(dir -> dir.getString("longnumber")).collect(Collectors.toList()).toString();
    }

    private static DynamicObject[] all() {
        // With no filter every directory is loaded; only the count or the ids are used.
        return BusinessDataServiceHelper.load("pmdc_docdirectory", "id", new QFilter[0]);
    }

    @Test
    void openingShowsCloudsAndApplicationsOfTheOriginalLibrary() {
        HostView view = open();
        assertEquals("原始库目录设置", view.getTitle());
        assertEquals("全部[财务云(FI)[应付(ap)], 项目云(PMGT)[项目资料(pmdc)]]", tree(view.getTreeModel().getRoot()));
    }

    @Test
    void listShowsTheLeavesBelowTheNode() {
        HostView view = open();
        assertEquals("[202, 222]", ids(view.getListRows().toArray(new DynamicObject[0])));
        view.clickNode("220");
        assertEquals("[222]", ids(view.getListRows().toArray(new DynamicObject[0])));
        view.clickNode("222");
        // Clicking leaf 222 filters the list by the original library's number and parent 222.
        assertEquals("[doclibname.number = \"originaldoclib\", parent = \"222\"]", view.getListFilters().toString());
    }

    @Test
    void addingBillsBuildsTheirDirectoriesAndProjectCopies() {
        HostView view = open();
        view.invokeOperation("add");
        view.child().close();
        // Closing the first picker without a choice creates nothing, so 15 directories remain.
        assertEquals(15, all().length);
        view.invokeOperation("add");
        HostView picker = view.child();
        // pmdc_docapply and ap_finapbill are added already, pmdc_report is no bill
        assertEquals("[hrpi_person, pmdc_docborrow]", picker.getListRows().stream().map(row -> row.getString("number"))
                .collect(Collectors.toList()).toString());
        picker.select("billlistap", 0, 1);
        picker.invokeOperation("returndata");
        // Each bill gets its chain of bill, application and cloud in library 100 and a copy of
        // that chain in library 101.
        assertEquals("hrpi_person:100 hrpi:100 HR:100", chain("hrpi_person", 100));
        assertEquals("[HR.hrpi.hrpi_person, HR.hrpi.hrpi_person]", longNumbers("hrpi_person"));
        assertEquals("[PMGT.pmdc.pmdc_docborrow, PMGT.pmdc.pmdc_docborrow]", longNumbers("pmdc_docborrow"));
        assertEquals("hrpi_person:101 hrpi:101 HR:101", chain("hrpi_person", 101));
        assertEquals("pmdc_docborrow:100 pmdc:100 PMGT:100", chain("pmdc_docborrow", 100));
        assertEquals("pmdc_docborrow:101 pmdc:101 PMGT:101", chain("pmdc_docborrow", 101));
        assertEquals(23, all().length); // HR, hrpi and both bills, each with a copy: PMGT and pmdc reused
        // The new HR cloud appears in the tree beside the existing clouds.
        assertEquals("全部[财务云(FI)[应付(ap)], 人力云(HR)[人员(hrpi)], 项目云(PMGT)[项目资料(pmdc)]]", tree(view.getTreeModel().getRoot()));
    }

    @Test
    void deleteIsRefusedWhileItemsExistElseRemovesCopiesAndEmptiedParents() {
        HostView view = open();
        view.select("billlistap", 0, 1);
        view.invokeOperation("customdelete");
        assertEquals(1, view.getMessages().size());
        // Both rows are refused with one error because 202 still holds item 500, and nothing is
        // deleted.
        assertTrue(view.getMessages().get(0).startsWith("error: 资料申请目录下已有资料记录，无法删除"));
        assertEquals(15, all().length);
        view.clickNode("221");
        view.select("billlistap", 0);
        view.invokeOperation("customdelete");
        // Deleting 222 alone leaves 9 of 15 directories: 6 go, among them 220, 221 and 222.
        assertEquals("[200, 201, 202, 210, 211, 212, 230, 231, 232]", ids(all()));
        // The FI cloud disappears from the tree and the list then holds only 202.
        assertEquals("全部[项目云(PMGT)[项目资料(pmdc)]]", tree(view.getTreeModel().getRoot()));
        assertEquals("[202]", ids(view.getListRows().toArray(new DynamicObject[0])));
    }

    private static HostView configure(HostView view, String billNoField, SimpleFilterRow row) {
        // Row 0 is directory 202, which must reach the config form as originaldoclibpk.
        view.select("billlistap", 0);
        view.invokeOperation("fieldconfig");
        HostView config = view.child();
        assertEquals(202L, config.getFormShowParameter().getCustomParam("originaldoclibpk"));
        config.getModel().setValue("billnofield", billNoField);
        FilterCondition condition = new FilterCondition();
        // A null row leaves the condition empty.
        if (row != null) {
            condition.getFilterRow().add(row);
        }
        ((FilterGrid) config.getControl("filtergridap")).SetValue(condition);
        // The caller decides whether to confirm or close the form.
        return config;
    }

    @Test
    void fieldConfigurationIsSavedOnTheSelectedDirectory() {
        HostView view = open();
        view.invokeOperation("fieldconfig");
        // Without a selection only a tip is shown.
        assertEquals("[tip: 未选择原始库目录，请选择一条。]", view.getMessages().toString());
        configure(view, "billno", new SimpleFilterRow("1", "billstatus", "=", Arrays.asList("C"))).invokeOperation("confirm");
        DynamicObject dir = stored("pmdc_originaldoclibdir", 202L);
        assertEquals("billno", dir.getString("billnofield"));
        assertTrue(dir.getBoolean("isfieldconfig"));
        assertTrue(dir.getString("filterdata").contains("\"billstatus\""));
        // The success message is the second one, after the earlier tip, and the selection is
        // cleared afterwards.
        assertEquals("success: 字段配置成功。", view.getMessages().get(1));
        assertTrue(view.getSelectedRows().isEmpty());
    }

    @Test
    void fieldConfigurationNeedsOneRowAndClosingSavesNothing() {
        HostView view = open();
        view.select("billlistap", 0, 1);
        view.invokeOperation("fieldconfig");
        // Two selected rows give a tip and no form.
        assertEquals("[tip: 不支持多选，请选中一条原始库目录进行配置。]", view.getMessages().toString());
        assertNull(view.child());
        configure(view, "billno", null).close();
        // Closing instead of confirming keeps isfieldconfig false.
        assertFalse(stored("pmdc_originaldoclibdir", 202L).getBoolean("isfieldconfig"));
    }

    @Test
    void clickingARowFocusesItsApplicationNode() {
        HostView view = open();
        view.select("billlistap", 1);
        // Selecting leaf 222 focuses its application node 221; an empty selection focuses the
        // root.
        assertEquals("221", view.state("treeview").get("focus"));
        view.select("billlistap");
        assertEquals(HostView.ROOT_ID, view.state("treeview").get("focus"));
    }
}
