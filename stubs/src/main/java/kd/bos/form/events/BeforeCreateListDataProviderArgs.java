/* Stand-in for the host platform's API (kd.bos): the event that lets plug-ins replace a list's data provider. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, ListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
