/*
 * Checks, through a Picker subclass that notes every hook it reaches, which AbstractPmdcSelectedF7
 * hooks a host view's events reach on three test forms and in what order. It also checks that
 * forms lacking controls open with no messages.
 */
package kd.pmgt.pmdc.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.host.HostView;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.pmgt.pmdc.HostTestSupport;

class AbstractPmdcSelectedF7Test extends HostTestSupport {
    /** An F7 form plug-in of another module, noting each hook it reaches in the page cache. */
    public static class Picker extends AbstractPmdcSelectedF7 {
        /**
         * Appends the hook to a comma-separated list in the page cache, so after init and one
         * click it reads "init,click".
         */
        private void note(String hook) {
            String calls = getView().getPageCache().get("calls");
            getView().getPageCache().put("calls", calls == null ? hook : calls + "," + hook);
        }

        @Override
        protected void initData() {
            // Only forms that have the tree grid get two rows, at indexes 0 and 1, for the tests
            // to select.
            if (getControl("outtreeentryentity") != null) {
                getModel().insertEntryRow("outtreeentryentity", 0);
                getModel().insertEntryRow("outtreeentryentity", 1);
            }
            note("init");
        }

        @Override
        public void listRowClick(ListRowClickEvent evt) {
            note("click");
        }

        @Override
        public void selectRowsChange(SelectRowsEvent evt) {
            note("rows");
        }

        @Override
        public void ListRowSelectAllEvent(ListRowSelectAllEvent e) {
            note("all");
        }

        @Override
        public void ListRowClearAllEvent(EventObject event) {
            note("clear");
        }

        @Override
        public void RemoveClick(F7SelectedListRemoveEvent e) {
            note("remove " + e.getParam());
        }
    }

    @Test
    void listenersReachTheHooksOfASubclass() {
        data("base.json");
        HostView view = list("pmdc_selectf7test");
        view.select("billlistap", 0);
        view.select("outtreeentryentity", 0);
        view.select("outtreeentryentity", 0, 1);
        view.select("outtreeentryentity");
        view.removeSelected("rightselect", "211");
        view.removeSelected("rightselect", null);
        // Selecting list row 0 gives click; grid row 0 alone gives rows; rows 0 and 1 give rows
        // then all; an empty selection gives rows then clear; each removal passes its parameter,
        // null included.
        assertEquals("init,click,rows,rows,all,rows,clear,remove 211,remove null", view.getPageCache().get("calls"));
    }

    @Test
    void absentControlsAreSkipped() {
        data("base.json");
        HostView view = list("pmdc_selectf7bare");
        // The empty message list "[]" and a lone init show that this form opens without those
        // controls and reaches no event hook.
        assertEquals("[]init", view.getMessages() + view.getPageCache().get("calls"));
    }

    @Test
    void aTreeEntryGridGetsItsListenersWithoutTheListOnes() {
        data("base.json");
        HostView view = list("pmdc_selectf7tree");
        view.select("outtreeentryentity", 0, 1);
        view.removeSelected("rightselect", "211");
        // Selecting both grid rows here reaches rows but not all, and no click is noted, unlike on
        // the list form.
        assertEquals("[]init,rows,remove 211", view.getMessages() + view.getPageCache().get("calls"));
    }
}
