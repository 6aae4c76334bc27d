// Stand-in for the host platform: DeleteServiceHelper (deletes the matching rows with their entries).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Orm;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(Orm.type(entityName), filters);
    }
}
