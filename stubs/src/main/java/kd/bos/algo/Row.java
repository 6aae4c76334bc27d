// Stand-in for the host platform: Row of a DataSet (values by column name, case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    public Timestamp getTimestamp(String name) {
        Object v = values.get(name);
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
    }
}
