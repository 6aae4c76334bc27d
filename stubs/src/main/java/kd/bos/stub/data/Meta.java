// Stand-in for the host platform: entity metadata read from license-entities.json and host-entities.json.
package kd.bos.stub.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.MainEntityType;

/**
 * Format of each resource: {"entities": {name: entity}, "tables": {table: {column: type}}}.
 * entity = {"table": t, "pk": "fid", "pkType": "long"|"text", "parent": column (entries only),
 * "fields": {name: spec}, "entries": {name: entity}}; spec = "text"|"int"|"long"|"bool"|"date"|
 * "decimal"|"mltext"|"ref:<entity>" or {"type": spec, "column": c, "table": secondary table}.
 * Defaults: column f<name> (ref: f<name>id), entry rows add fseq, mltext lives in <table>_l.
 */
public final class Meta {
    static final String SEQUENCE = "seq_stub_id";
    private static final String[] RESOURCES = {"license-entities.json", "host-entities.json"};
    private static Map<String, MainEntityType> types;
    private static Map<String, Map<String, String>> rawTables;

    private Meta() {
    }

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            Map<String, MainEntityType> t = new LinkedHashMap<>();
            Map<String, Map<String, String>> raw = new LinkedHashMap<>();
            for (String res : RESOURCES) {
                JSONObject root = read(res);
                if (root == null) {
                    continue;
                }
                JSONObject entities = root.getJSONObject("entities");
                if (entities != null) {
                    for (String name : entities.keySet()) {
                        MainEntityType type = new MainEntityType(name);
                        fill(type, entities.getJSONObject(name));
                        t.put(name, type);
                    }
                }
                JSONObject tables = root.getJSONObject("tables");
                if (tables != null) {
                    for (String name : tables.keySet()) {
                        Map<String, String> cols = new LinkedHashMap<>();
                        JSONObject c = tables.getJSONObject(name);
                        for (String col : c.keySet()) {
                            cols.put(col, c.getString(col));
                        }
                        raw.put(name, cols);
                    }
                }
            }
            rawTables = raw;
            types = t;
        }
        return types;
    }

    public static MainEntityType type(String name) {
        MainEntityType t = types().get(name);
        if (t == null) {
            throw new RuntimeException("No entity metadata for " + name);
        }
        return t;
    }

    private static JSONObject read(String res) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(res);
        if (in == null) {
            in = Meta.class.getClassLoader().getResourceAsStream(res);
        }
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return JSON.parseObject(new String(is.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject def) {
        type.table = def.getString("table").toLowerCase();
        if (def.containsKey("pk")) {
            type.pkColumn = def.getString("pk");
        }
        type.textPk = "text".equals(def.getString("pkType"));
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String t = spec instanceof JSONObject ? o.getString("type") : spec.toString();
                String ref = t.startsWith("ref:") ? t.substring(4) : null;
                String column = o.containsKey("column") ? o.getString("column")
                        : "f" + name + (ref != null ? "id" : "");
                String table = o.containsKey("table") ? o.getString("table").toLowerCase() : null;
                type.props.put(name, new Prop(name, ref != null ? "ref" : t, ref, column.toLowerCase(), table));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                DynamicObjectType entry = new DynamicObjectType(name);
                fill(entry, e);
                entry.parent = type;
                entry.parentColumn = e.containsKey("parent") ? e.getString("parent") : "fid";
                type.entries.put(name, entry);
            }
        }
    }

    /** The column type in SQL for a field (refs take the type of the referenced pk). */
    private static String sqlType(Prop p) {
        switch (p.type) {
            case "int":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "ref":
                return type(p.refEntity).textPk ? "VARCHAR(100)" : "BIGINT DEFAULT 0";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** CREATE statements for every table and the id sequence. */
    public static List<String> ddl() {
        List<String> out = new ArrayList<>();
        for (MainEntityType t : types().values()) {
            ddl(t, out);
        }
        for (Map.Entry<String, Map<String, String>> raw : rawTables.entrySet()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> c : raw.getValue().entrySet()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(c.getKey()).append(' ')
                        .append(sqlType(new Prop(c.getKey(), c.getValue(), null, c.getKey(), null)));
            }
            out.add("CREATE TABLE IF NOT EXISTS " + raw.getKey() + " (" + sb + ")");
        }
        out.add("CREATE SEQUENCE IF NOT EXISTS " + SEQUENCE + " START WITH 100000");
        return out;
    }

    private static void ddl(DynamicObjectType t, List<String> out) {
        String pkType = t.textPk ? "VARCHAR(100)" : "BIGINT";
        Map<String, StringBuilder> tables = new LinkedHashMap<>();
        StringBuilder main = new StringBuilder(t.pkColumn + " " + pkType + " PRIMARY KEY");
        if (t.parentColumn != null) {
            main.append(", ").append(t.parentColumn).append(" BIGINT DEFAULT 0, fseq INT DEFAULT 0");
        }
        tables.put(t.table, main);
        Set<String> localeColumns = new LinkedHashSet<>();
        for (Prop p : t.props.values()) {
            if ("mltext".equals(p.type)) {
                localeColumns.add(p.column + " VARCHAR");
                continue;
            }
            String table = p.table == null ? t.table : p.table;
            tables.computeIfAbsent(table, k -> new StringBuilder(t.pkColumn + " " + pkType + " PRIMARY KEY"))
                    .append(", ").append(p.column).append(' ').append(sqlType(p));
        }
        for (Map.Entry<String, StringBuilder> e : tables.entrySet()) {
            out.add("CREATE TABLE IF NOT EXISTS " + e.getKey() + " (" + e.getValue() + ")");
        }
        if (!localeColumns.isEmpty()) {
            out.add("CREATE TABLE IF NOT EXISTS " + t.table + "_l (fid " + pkType + ", flocaleid VARCHAR(20), "
                    + String.join(", ", localeColumns) + ", PRIMARY KEY (fid, flocaleid))");
        }
        for (DynamicObjectType e : t.entries.values()) {
            ddl(e, out);
        }
    }
}
