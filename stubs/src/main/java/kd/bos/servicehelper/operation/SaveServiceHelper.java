// Stand-in for the host platform: SaveServiceHelper (inserts new rows, updates existing ones, with entries).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.data.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        return objects;
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        Orm.save(objects);
        return objects;
    }
}
