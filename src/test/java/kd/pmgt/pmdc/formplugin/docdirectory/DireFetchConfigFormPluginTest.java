/*
 * Drives the pmdc_direfetchconfig form through HostView to check how a document directory's
 * collection source and archiving condition are shown on opening, picked through the source
 * lookup, validated on confirm and saved. open prepares the base.json and forms9.json data and
 * hands the directory key over as the docdirectorypk custom parameter. grid reads the commonfilter
 * control, fill puts a one-row billstatus condition into it, and enables reads back a
 * collect-manage bill's entry flags. Results come from the view's messages, closed state and grid
 * entity, and from stored pmdc_docdirectory and pmdc_collectmanage records.
 */
package kd.pmgt.pmdc.formplugin.docdirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.pmgt.pmdc.HostTestSupport;

class DireFetchConfigFormPluginTest extends HostTestSupport {
    /**
     * The key is passed as given, so a null reaches the form unchanged and the missing-directory
     * case can be tested.
     */
    private static HostView open(Object directory) {
        data("base.json", "forms9.json");
        FormShowParameter parameter = formParameter("pmdc_direfetchconfig");
        parameter.setCustomParam("docdirectorypk", directory);
        return Host.open(parameter);
    }

    private static FilterGrid grid(HostView view) {
        return view.getControl("commonfilter");
    }

    private static void fill(HostView view, String id, String status) {
        // The condition holds exactly one row comparing billstatus with status, e.g. billstatus =
        // [B].
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow(id, "billstatus", "=", Collections.singletonList(status)));
        grid(view).SetValue(condition);
    }

    private static String enables(long bill) {
        // Lists the collectenable value of each collectentry row in entry order as List.toString
        // text, e.g. "[0, 0]" for two disabled rows.
        return stored("pmdc_collectmanage", bill).getDynamicObjectCollection("collectentry").stream()
                .map(row -> row.getString("collectenable")).collect(Collectors.toList()).toString();
    }

    @Test
    void openingShowsTheStoredSourceAndCondition() {
        HostView view = open(213L);
        assertEquals(202L, ((DynamicObject) view.getModel().getValue("collectorigindirectory")).getPkValue());
        assertEquals("pmdc_docapply", grid(view).getEntityNumber());
        SimpleFilterRow row = grid(view).getFilterGridState().getFilterCondition().getFilterRow().get(0);
        // Field, compare type and values are joined so one assertion checks the whole stored row;
        // the values print as a list, hence [C].
        assertEquals("billstatus = [C]", row.getFieldName() + " " + row.getCompareType() + " " + row.getValues());
    }

    @Test
    void openingWithoutDirectoryStopsWithItsError() {
        assertEquals(Collections.singletonList("error: 未指定目录信息。"), open(null).getMessages());
    }

    @Test
    void choosingASourceSetsTheGridEntityAndClearingEmptiesIt() {
        HostView view = open(212L);
        HostView lookup = view.f7("collectorigindirectory", 0, null);
        assertEquals("原始库目录。", lookup.getFormShowParameter().getCaption());
        // Searches by primary key rather than by position, so the test does not depend on the
        // lookup's row order.
        for (int i = 0; i < lookup.getListRows().size(); i++) {
            if (Long.valueOf(202L).equals(lookup.getListRows().get(i).getPkValue())) {
                lookup.select("billlistap", i);
            }
        }
        lookup.invokeOperation("returndata");
        assertEquals("pmdc_docapply", grid(view).getEntityNumber());
        view.getModel().setValue("collectorigindirectory", null);
        // Clearing the source resets the grid to no entity, which reads back as an empty string.
        assertEquals("", grid(view).getEntityNumber());
        view.getModel().setValue("collectorigindirectory", 201L);
        // Source 201 is refused with an error and the field is emptied again.
        assertEquals("error: 元数据pmdc不存在，请检查原始库目录对应的元数据。", view.getMessages().get(0));
        assertNull(view.getModel().getValue("collectorigindirectory"));
    }

    @Test
    void confirmSavesANewConditionAndCloses() {
        HostView view = open(212L);
        view.getModel().setValue("collectorigindirectory", 202L);
        fill(view, "x", "B");
        view.invokeOperation("confirm");
        DynamicObject directory = stored("pmdc_docdirectory", 212L);
        assertEquals(202L, directory.getLong("collectorigindirectory"));
        assertTrue(directory.getBoolean("isautocollect") && view.isClosed());
        // The condition is stored as JSON text, so the check looks for the values array holding B.
        assertTrue(directory.getString("collectfilterdata").contains("\"values\":[\"B\"]"));
    }

    @Test
    void confirmRefusesNoRowsAndAConditionAnotherDirectoryHas() {
        HostView view = open(212L);
        view.getModel().setValue("collectorigindirectory", 202L);
        // This first confirm has no condition rows; the next one uses billstatus = C, which
        // another directory already has, so both are refused and exactly two errors are collected.
        view.invokeOperation("confirm");
        fill(view, "y", "C");
        view.invokeOperation("confirm");
        assertEquals(Arrays.asList("error: 请填写自动归档条件。", "error: 此配置与竣工文件的配置相同，请修改。"), view.getMessages());
        // Both parts must be false: nothing was saved and the form is still open.
        assertFalse(stored("pmdc_docdirectory", 212L).getBoolean("isautocollect") || view.isClosed());
    }

    @Test
    void confirmWithoutSourceSwitchesCollectionOffAndDisablesAutoCollectRows() {
        HostView view = open(213L);
        view.getModel().setValue("collectorigindirectory", null);
        view.invokeOperation("confirm");
        DynamicObject directory = stored("pmdc_docdirectory", 213L);
        assertFalse(directory.getBoolean("isautocollect"));
        assertNull(directory.getDynamicObject("collectorigindirectory"));
        // Bill 700's two rows are switched off while bill 701's single row stays enabled.
        assertEquals("[0, 0]", enables(700L));
        assertEquals("[1]", enables(701L));
    }
}
