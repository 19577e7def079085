/*
 * Exercises the pmdc_doclibname bill form: user rows fill in their main organisation, a chosen
 * project rebuilds the authorised user and organisation entries, unsuitable projects are refused,
 * new bills default their creating org, and the lookups are narrowed. column and lookup turn entry
 * rows or lookup rows into sorted text such as "[1,2,3]", so the assertions do not depend on row
 * order.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmdc.HostTestSupport;

class DocLibEditPluginTest extends HostTestSupport {
    private static String column(DynamicObjectCollection rows, String field) {
        // Sorting compares the values as strings, so for example "10" sorts before "9".
        return rows.stream().map(row -> row.getString(field)).sorted().collect(Collectors.joining(",", "[", "]"));
    }

    private static String lookup(HostView view, String field, int row) {
        HostView child = view.f7(field, row, null);
        return column(child.getListRows(), "id");
    }

    @Test
    void pickingAUserFillsTheirMainOrgAndClearingClearsIt() {
        data("base.json");
        IDataModel model = bill("pmdc_doclibname", null).getModel();
        // The row has to exist before values can be set at index 0.
        model.insertEntryRow("authuserentry", 0);
        model.setValue("authuserid", 2L, 0);
        // User 2's main organisation in the data is 10.
        assertEquals(10L, model.getEntryRowEntity("authuserentry", 0).getLong("authuserdep"));
        model.setValue("authuserid", null, 0);
        assertNull(model.getEntryRowEntity("authuserentry", 0).get("authuserdep"));
    }

    @Test
    void choosingAProjectRebuildsBothEntriesAndClearingEmptiesThem() {
        data("base.json", "forms9.json");
        IDataModel model = bill("pmdc_doclibname", null).getModel();
        model.setValue("project", 301L);
        DynamicObjectCollection users = model.getEntryEntity("authuserentry");
        // Project 301 yields users 1 to 3 with departments 10 to 12 and the same three authorised
        // orgs, and each user row is marked as generated.
        assertEquals("[1,2,3]", column(users, "authuserid"));
        assertEquals("[10,11,12]", column(users, "authuserdep"));
        assertEquals("[10,11,12]", column(model.getEntryEntity("authorizedorgentry"), "authorgid"));
        assertEquals("[true,true,true]", column(users, "userautogen"));
        model.setValue("project", null);
        // The sum is zero only when clearing the project emptied both entries.
        assertEquals(0, users.size() + model.getEntryEntity("authorizedorgentry").size());
    }

    @Test
    void aProjectWithALibraryOrNoApprovalOrNoOriginalDirectoriesIsRefused() {
        data("base.json", "forms9.json");
        HostView view = bill("pmdc_doclibname", null);
        // 300 fails because it already has a library and 302 because it lacks approval; removing
        // the directories of library 100 then makes 301 fail as well, and each refusal adds one
        // tip in that order.
        view.getModel().setValue("project", 300L);
        view.getModel().setValue("project", 302L);
        DeleteServiceHelper.delete("pmdc_docdirectory", new QFilter[]{new QFilter("doclibname", "=", 100L)});
        view.getModel().setValue("project", 301L);
        assertEquals(Arrays.asList("tip: 该项目已存在项目库，请重新选择项目。", "tip: 项目未立项，请先立项。",
                "tip: 原始资料库目录未设置，请先设置。"), view.getMessages());
        // Every refusal leaves the project empty and builds no user rows.
        assertNull(view.getModel().getValue("project"));
        assertEquals(0, view.getModel().getEntryEntity("authuserentry").size());
    }

    @Test
    void aNewLibraryGetsTheUsersMainOrgAsCreatingOrg() {
        data("base.json");
        // A new bill takes the user's main org, 11 here, while library 101 opened for editing
        // keeps its stored org 10.
        assertEquals(11L, bill("pmdc_doclibname", null).getModel().getDataEntity().getLong("createorg"));
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("pmdc_doclibname");
        edit.setPkId(101L);
        edit.setStatus(OperationStatus.EDIT);
        assertEquals(10L, Host.open(edit).getModel().getDataEntity().getLong("createorg"));
    }

    @Test
    void lookupsOfferPermittedUsersAndOrgsNotYetChosenAndOwnDepartments() {
        data("base.json", "forms9.json");
        HostView view = bill("pmdc_doclibname", null);
        view.getModel().insertEntryRow("authuserentry", 0);
        view.getModel().setValue("authuserid", 2L, 0);
        view.getModel().insertEntryRow("authorizedorgentry", 0);
        view.getModel().setValue("authorgid", 10L, 0);
        // User 2 is already chosen, so only 3 is left; with org 10 chosen only 12 is offered, and
        // createorg offers 11.
        assertEquals("[3]", lookup(view, "authuserid", 0));
        // The user lookup opens with F7 style 3.
        assertEquals(3, ((ListShowParameter) view.child().getFormShowParameter()).getF7Style());
        assertEquals("[12]", lookup(view, "authorgid", 0));
        assertEquals("[11]", lookup(view, "createorg", 0));
    }
}
