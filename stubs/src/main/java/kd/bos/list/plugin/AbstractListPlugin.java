/* Stand-in for the host platform's API (kd.bos): the base of list form plug-ins; every list hook is empty. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
