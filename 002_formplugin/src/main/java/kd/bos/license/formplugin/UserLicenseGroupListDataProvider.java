package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Rows of the user license group list: the assignments with their user, newest first; rows of deleted users are left out. */
public class UserLicenseGroupListDataProvider implements IListDataProvider {
    private static final String FIELDS = "user,group,org,syncstatus,assigntime,licensesource";

    @Override
    public DynamicObject[] getData(String entityId, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, FIELDS, filters, "assigntime desc");
        List<DynamicObject> shown = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("user") != null) {
                shown.add(row);
            }
        }
        return shown.toArray(new DynamicObject[0]);
    }
}
