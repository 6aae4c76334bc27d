// Stand-in for the host platform: lets a plugin choose the list's data provider.
package kd.bos.form.events;

import kd.bos.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private IListDataProvider listDataProvider;

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
