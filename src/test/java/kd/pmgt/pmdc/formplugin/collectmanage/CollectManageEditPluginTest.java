/*
 * Exercises the collect-manage bill form through the test host: before every test the base.json
 * and collect.json fixtures are loaded, then a test opens bill 700, bill 701 or a new page, acts
 * as a user (row selection, F7 pickers, operations, hyperlinks, closing) and asserts the entry
 * rows, messages and forms shown. The column, fileNo, pks and gridRow helpers turn the form state
 * into short strings or indexes so each expectation is one comparison. Directory pickers opened by
 * the batch operations are driven through their own child view, whose returned data flows back
 * into the bill's collectentry rows.
 */
package kd.pmgt.pmdc.formplugin.collectmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmdc.HostTestSupport;

class CollectManageEditPluginTest extends HostTestSupport {
    /**
     * Form id shared by every bill opened here and by the page built in collectPage.
     */
    private static final String FORM = "pmdc_collectmanage";

    @BeforeEach
    void loadData() {
        // Runs before each test, so a test that deletes records, such as the code rule below,
        // starts from this fixture state.
        data("base.json", "collect.json");
    }

    @Test
    void col1OpeningIsRefusedWithoutArchivistOrg() {
        // Logging in with a different identity makes the opening cancel, so bill returns null and
        // the refusal text is read from the host's last cancel message.
        Host.login(2, 10);
        assertNull(bill(FORM, 701));
        assertEquals("非资料管理员，无法归档。", Host.lastCancelMessage());
    }

    @Test
    void col2DocItemPksFillTheNewBill() {
        // The trailing comma leaves an empty last segment, yet only two rows appear, so empty
        // segments add no doc item.
        HostView view = Host.open(collectPage("500,501,"));
        assertEquals("[500, 501]", column(view, "docitem").toString());
        Date date = (Date) view.getModel().getValue("businessdate");
        // A new bill defaults businessdate to today; comparing local dates in the system zone
        // avoids failures from the time part.
        assertEquals(LocalDate.now(), date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    void col3GroupLookupListsUsableDirectories() {
        HostView view = bill(FORM, 701);
        // Selecting row 1 first makes it the current row for the F7 that follows.
        view.select("collectentry", 1);
        HostView child = view.f7("group", 1, "getLookUpList");
        // The getLookUpList route narrows the list to directories 220 and 222 and opens it as a
        // single pick.
        assertEquals("[220, 222]", pks(child).toString());
        assertFalse(((ListShowParameter) child.getFormShowParameter()).isMultiSelect());
        // The F7 button keeps non-leaf, original and unauthorized directories; doc 501's library 103 stays.
        assertEquals("[200, 201, 202, 220, 222, 230]", pks(view.f7("group", 1, null)).toString());
    }

    @Test
    void col4AddedDocItemsBecomeRows() {
        HostView view = bill(FORM, 701);
        // addrow opens a doc item picker instead of adding a blank row; the closed callback then
        // adds the rows.
        view.invokeOperation("addrow");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("pmdc_docitem", shown.getFormId());
        assertTrue(shown.isMultiSelect());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Picking doc item 501 and firing the picker's close callback by hand stands in for the
        // user confirming the list.
        rows.add(new ListSelectedRow(501L));
        ((AbstractFormPlugin) shown.getCloseCallBack().getPlugin()).closedCallBack(
                new ClosedCallBackEvent(view, shown.getCloseCallBack().getActionId(), rows));
        // One row is added per picked doc item, so the bill's three rows become four.
        assertEquals("[500, 500, 501, 501]", column(view, "docitem").toString());
    }

    @Test
    void col5BatchSetOneDirectory() {
        HostView view = bill(FORM, 701);
        // With no row selected the operation only shows a tip and opens nothing.
        view.invokeOperation("batchsetcollect");
        assertEquals("[tip: 请先选中归档文档。]", view.getMessages().toString());
        view.select("collectentry", 1);
        view.invokeOperation("batchsetcollect");
        HostView child = view.child();
        // The picker for the selected row filters out library 101.
        assertTrue(child.getListFilters().toString().contains("doclibname.id not in [101]"));
        child.select("outtreeentryentity", gridRow(child, 220));
        child.invokeOperation("doreturndata");
        // Only row 1, whose group was 0, takes the picked directory 220; rows 0 and 2 keep 211 and
        // 230.
        assertEquals("[211, 220, 230]", column(view, "group").toString());
        // Choosing the directory also gives row 1 a generated file number.
        assertEquals("P002-LIB-03-0001", fileNo(view, 1));
    }

    @Test
    void col6BatchSetSeveralDirectories() {
        HostView view = bill(FORM, 701);
        view.invokeOperation("batchcollectmul");
        // The multi-directory operation uses a different tip text from batchsetcollect when
        // nothing is selected.
        assertEquals("[tip: 请先选中归档文件。]", view.getMessages().toString());
        view.select("collectentry", 1, 2);
        view.invokeOperation("batchcollectmul");
        HostView child = view.child();
        // Directory 222 is ticked before 220, yet the rows come out ordered with 220 first.
        child.select("outtreeentryentity", gridRow(child, 222), gridRow(child, 220));
        child.invokeOperation("doreturndata");
        // Each of the two selected rows (doc items 500 and 501) gets one row per picked directory:
        // 2 × 2 = 4 rows plus untouched row 0 gives five.
        assertEquals("[211, 220, 220, 222, 222]", column(view, "group").toString());
        assertEquals("[500, 500, 501, 500, 501]", column(view, "docitem").toString());
        // Rows 1 and 2 share directory 220, so the second of them ends in 0002; row 4 is likewise
        // the second row in 222.
        assertEquals("P002-LIB-03-0002", fileNo(view, 2));
        assertEquals("P002-LIB-06-0002", fileNo(view, 4));
    }

    @Test
    void col7DirectoryNumbersTheRow() {
        HostView view = bill(FORM, 701);
        view.getModel().setValue("group", 212L, 1);
        assertEquals("P001-LIB-02-0001", fileNo(view, 1));
        // Clearing the group clears the file number too, so fileNo returns null.
        view.getModel().setValue("group", null, 1);
        assertNull(fileNo(view, 1));
    }

    @Test
    void col8DuplicateFileNoIsRefused() {
        HostView view = bill(FORM, 701);
        // A1 is already used, so the change is refused with a tip and the row keeps its previous
        // B-1.
        view.getModel().setValue("fileno", "A-1", 2);
        assertEquals("[tip: 该档案号存在重复，请重新填写。]", view.getMessages().toString());
        assertEquals("B-1", fileNo(view, 2));
    }

    @Test
    void col9UnauditReenablesRows() {
        HostView view = bill(FORM, 700);
        // Unaudit turns collectenable back on for both rows of bill 700.
        view.invokeOperation("unaudit");
        assertEquals("[1, 1]", column(view, "collectenable").toString());
    }

    @Test
    void col10SourceBillOpensReadOnly() {
        HostView view = bill(FORM, 700);
        // The docitem hyperlink opens no form; only the sourcebillno link does.
        view.clickHyperLink("collectentry", 0, "docitem");
        assertTrue(view.getShownForms().isEmpty());
        view.clickHyperLink("collectentry", 0, "sourcebillno");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("600", shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The opened child view is the source bill 600, whose number confirms the right record was
        // loaded.
        assertEquals("APPLY-001", view.child().getModel().getValue("billno"));
    }

    @Test
    void col11ClosingReturnsRefresh() {
        HostView view = bill(FORM, 701);
        view.close();
        // Closing hands back "refresh" as returned data to whatever opened the bill.
        assertEquals("refresh", view.getReturnedData());
    }

    @Test
    void docItemPksSeedOnlyATempSavedBillThatHasThem() {
        // Without docitempks the new bill starts with no rows.
        assertEquals(0, Host.open(collectPage(null)).getModel().getEntryEntity("collectentry").size());
        BillShowParameter audited = new BillShowParameter();
        audited.setFormId(FORM);
        audited.setPkId(700L);
        // Bill 700 is opened with docitempks 501, yet its rows stay 500 and 501 and businessdate
        // stays null: the parameter seeds no rows and no date for this bill.
        audited.setCustomParam("docitempks", "501");
        HostView view = Host.open(audited);
        assertEquals("[500, 501]", column(view, "docitem").toString());
        assertNull(view.getModel().getValue("businessdate"));
    }

    @Test
    void closingAPickerWithoutAPickChangesNoRow() {
        HostView view = bill(FORM, 701);
        view.select("collectentry", 1);
        // Each of the three pickers is closed without a pick; none may change a row or post a
        // message.
        view.f7("group", 1, "getLookUpList").close();
        view.invokeOperation("batchsetcollect");
        view.child().close();
        view.invokeOperation("batchcollectmul");
        view.child().close();
        assertEquals("[211, 0, 230]", column(view, "group").toString());
        assertEquals("[]", view.getMessages().toString());
    }

    @Test
    void onlyTheMultiPickExcludesTheSelectedRowsOwnLibraries() {
        HostView view = bill(FORM, 701);
        // Row 0 already has directory 211; batchsetcollect passes an empty exclusion list while
        // batchcollectmul excludes library 101.
        view.select("collectentry", 0);
        view.invokeOperation("batchsetcollect");
        assertTrue(view.child().getListFilters().toString().contains("doclibname.id not in []"));
        view.invokeOperation("batchcollectmul");
        assertTrue(view.child().getListFilters().toString().contains("doclibname.id not in [101]"));
    }

    @Test
    void withoutACodeRuleANewDirectoryKeepsTheFileNo() {
        // Removing the code rule for pmdc_fileno leaves nothing to generate file numbers from.
        DeleteServiceHelper.delete("bos_coderule", new QFilter[]{new QFilter("formid", "=", "pmdc_fileno")});
        HostView view = bill(FORM, 701);
        view.getModel().setValue("group", 212L, 2);
        assertEquals("[211, 0, 212]", column(view, "group").toString());
        // The group changes to 212 but the file number stays B-1 because no number can be
        // generated.
        assertEquals("B-1", fileNo(view, 2));
    }

    /**
     * Builds a plain form page from a map; docItemPks may be null, which the seeding test uses.
     */
    private static FormShowParameter collectPage(String docItemPks) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", FORM);
        map.put("docitempks", docItemPks);
        return FormShowParameter.createFormShowParameter(map);
    }

    private static List<Object> column(HostView view, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("collectentry")) {
            // Reference fields are read through their "_id" property so the column holds primary
            // keys (0 when empty) rather than objects.
            values.add(row.getDynamicObjectType().getProperty(field).getType().startsWith("ref") ? row.get(field + "_id") : row.get(field));
        }
        return values;
    }

    private static String fileNo(HostView view, int row) {
        // fileno is a localized field; the value for the current locale is returned.
        return view.getModel().getEntryRowEntity("collectentry", row).getLocaleString("fileno").getLocaleValue();
    }

    private static List<Object> pks(HostView list) {
        List<Object> pks = new ArrayList<>();
        // Collects the primary key of each row the child list shows, in display order.
        list.getListRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    /**
     * Finds the grid index of a directory in a picker by comparing each row's number field, read
     * as a long, with the directory key.
     */
    private static int gridRow(HostView child, long directory) {
        List<DynamicObject> rows = child.getModel().getEntryEntity("outtreeentryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong("number") == directory) {
                return i;
            }
        }
        // Failing with a dump of the child view shows what the picker actually listed.
        throw new AssertionError(child.dump());
    }
}
