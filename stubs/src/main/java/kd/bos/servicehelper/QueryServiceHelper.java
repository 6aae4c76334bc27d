// Stand-in for the host platform: QueryServiceHelper (flat rows keyed by the selected names).
package kd.bos.servicehelper;

import java.util.Map;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Orm;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        return Orm.query(Orm.type(entityName), fields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(Orm.type(entityName), fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey is ignored here, while the platform uses it to name the resulting data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters,
            String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : query(entityName, fields, filters, orderBy)) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            values.putAll(o.values());
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
