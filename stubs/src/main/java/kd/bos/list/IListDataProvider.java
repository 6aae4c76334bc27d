// Stand-in for the host platform: loads the rows a list shows.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IListDataProvider {
    DynamicObject[] getData(String entityId, QFilter[] filters);
}
