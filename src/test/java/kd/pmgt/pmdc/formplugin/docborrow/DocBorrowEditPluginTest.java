/*
 * Tests the doc borrow bill: the borrower F7 and the seeding of borrowlistentry from parameters
 * passed when a new bill opens. borrow builds the open parameter, optionally with two rows in
 * paramsList and the three key sets, and rows flattens the entry to
 * "docitem/library/directory/fileno;" text so each case is one string comparison.
 */
package kd.pmgt.pmdc.formplugin.docborrow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.pmgt.pmdc.HostTestSupport;

class DocBorrowEditPluginTest extends HostTestSupport {
    private static BillShowParameter borrow(boolean withRows) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmdc_docborrow");
        if (withRows) {
            // The second row names doc item 9, which is not in docItemPKBorrowSet; the seeded row
            // shows 0 for it while library, directory and file number come through.
            parameter.setCustomParam("paramsList", JSON.parseArray("[{\"docitemid\": 500, \"doclib\": {\"id\": 101},"
                    + " \"docdirectory\": {\"id\": 211}, \"fileno\": \"F-01\"}, {\"docitemid\": 9, \"doclib\": {\"id\": 100},"
                    + " \"docdirectory\": {\"id\": 202}, \"fileno\": \"F-02\"}]"));
            parameter.setCustomParam("docLibPKBorrowSet", JSON.parseArray("[101, 100]"));
            parameter.setCustomParam("docItemPKBorrowSet", JSON.parseArray("[500]"));
            parameter.setCustomParam("docDirectoryPKBorrowSet", JSON.parseArray("[211, 202]"));
        }
        return parameter;
    }

    private static String rows(HostView view) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("borrowlistentry")) {
            text.append(row.get("docitemid_id")).append('/').append(row.get("doclib_id")).append('/')
                    .append(row.get("docdirectory_id")).append('/').append(row.get("docfileno")).append(';');
        }
        return text.toString();
    }

    @Test
    void borrowerLookupUsesStyle3AndTheUsersOrgRange() {
        data("base.json", "forms9.json");
        // Opens the borrower F7 on row 0 of a bill without rows, using the users loaded from
        // forms9.json.
        HostView lookup = Host.open(borrow(false)).f7("borrowuser", 0, null);
        assertEquals(3, ((ListShowParameter) lookup.getFormShowParameter()).getF7Style());
        // The lookup lists exactly one user, key 2, from the user's organization range.
        assertEquals(1, lookup.getListRows().size());
        assertEquals(2L, lookup.getListRows().get(0).getPkValue());
    }

    @Test
    void aNewBillGetsOneRowPerPassedRow() {
        data("base.json");
        // Each passed row becomes one entry row in order.
        assertEquals("500/101/211/F-01;0/100/202/F-02;", rows(Host.open(borrow(true))));
    }

    @Test
    void noRowsWithoutParamsListOrWhenNotNew() {
        data("base.json");
        assertEquals("", rows(Host.open(borrow(false))));
        BillShowParameter edit = borrow(true);
        // The same rows passed to a bill opened in edit status seed nothing.
        edit.setStatus(OperationStatus.EDIT);
        assertEquals("", rows(Host.open(edit)));
    }
}
