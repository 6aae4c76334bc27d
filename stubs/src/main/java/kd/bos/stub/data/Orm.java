// Stand-in for the host platform: the ORM behind the service helpers (load, query, save, delete, filters).
package kd.bos.stub.data;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads read whole objects (every field, entries and sub-entries, references one level deep,
 * deeper ones on first read), whatever fields the caller names. Filters are evaluated in Java;
 * a filter on "id" with = or in also narrows the SQL. Paths through an entry are joined per entry
 * row, so the conditions of one filter hold on the same row. A path that the metadata does not
 * know is an error.
 */
public final class Orm {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    private Orm() {
    }

    public static String lang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? LocaleString.DEFAULT_LOCALE : rc.getLang().name();
    }

    public static MainEntityType type(String entity) {
        return Meta.type(entity);
    }

    // ---------------------------------------------------------------- values

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** A pk value in the type of the entity's pk (Long, or String for text pks). */
    public static Object pk(DynamicObjectType t, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (t.textPk) {
            return v.toString();
        }
        return isEmptyId(v) ? Long.valueOf(0L) : Long.valueOf(num(v).longValue());
    }

    public static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return num(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** Converts a value set on a field of that type; the old value matters for mltext only. */
    public static Object convert(String type, Object v, Object old) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "int":
                return num(v).intValue();
            case "long":
                return num(v).longValue();
            case "decimal":
                return num(v);
            case "bool":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "date":
                return toDate(v);
            case "mltext":
                if (v instanceof LocaleString) {
                    return v;
                }
                LocaleString ls = new LocaleString();
                if (old instanceof LocaleString) {
                    ls.putAll((LocaleString) old);
                }
                ls.setLocaleValue(v.toString());
                return ls;
            default:
                return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        }
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    // ---------------------------------------------------------------- load

    public static DynamicObject loadRef(String entity, Object id) {
        List<DynamicObject> list = loadTree(type(entity), Collections.singletonList(id), false);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<DynamicObject> loadByIds(MainEntityType t, Collection<?> ids) {
        return loadTree(t, new ArrayList<>(ids), true);
    }

    public static List<DynamicObject> load(MainEntityType t, QFilter[] filters, String orderBy) {
        List<DynamicObject> all = loadTree(t, idsOf(t, filters), true);
        List<DynamicObject> out = new ArrayList<>(all.size());
        for (DynamicObject o : all) {
            if (matches(o, filters, null)) {
                out.add(o);
            }
        }
        sort(out, orderBy, null);
        return out;
    }

    /** The ids named by a top-level "id = x" / "id in (...)" filter, else null. */
    private static List<Object> idsOf(MainEntityType t, QFilter[] filters) {
        if (filters == null) {
            return null;
        }
        for (QFilter f : filters) {
            if (f != null && "id".equals(f.getProperty()) && f.getNests(false).isEmpty()
                    && ("=".equals(f.getCP()) || "in".equalsIgnoreCase(f.getCP()))) {
                List<Object> ids = new ArrayList<>();
                for (Object v : list(f.getValue())) {
                    if (v == null || (!t.textPk && !NUMBER.matcher(v.toString().trim()).matches())) {
                        return null;
                    }
                    ids.add(pk(t, v));
                }
                return ids;
            }
        }
        return null;
    }

    /** Rows of the entity (all, or those with the given ids) with entries, locales and references. */
    private static List<DynamicObject> loadTree(MainEntityType t, List<Object> ids, boolean refs) {
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        return DB.run(c -> {
            List<Object> keys = ids;
            if (keys != null) {
                List<Object> converted = new ArrayList<>(keys.size());
                for (Object id : keys) {
                    converted.add(pk(t, id));
                }
                keys = converted;
            }
            List<DynamicObject> rows = select(c, t, null, keys);
            loadChildren(c, t, rows);
            if (refs) {
                resolveRefs(t, rows);
            }
            return rows;
        });
    }

    /** Selects rows by pk (parentCol null) or by parent id, with secondary tables and locales. */
    private static List<DynamicObject> select(Connection c, DynamicObjectType t, String parentCol,
            List<Object> keys) throws Exception {
        StringBuilder cols = new StringBuilder("m." + t.pkColumn);
        if (t.parentColumn != null) {
            cols.append(", m.").append(t.parentColumn);
        }
        Map<String, String> aliases = new LinkedHashMap<>();
        List<Prop> read = new ArrayList<>();
        for (Prop p : t.props.values()) {
            if ("mltext".equals(p.type)) {
                continue;
            }
            String alias = p.table == null ? "m" : aliases.computeIfAbsent(p.table, k -> "s" + aliases.size());
            cols.append(", ").append(alias).append('.').append(p.column);
            read.add(p);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM ").append(t.table).append(" m");
        for (Map.Entry<String, String> a : aliases.entrySet()) {
            sql.append(" LEFT JOIN ").append(a.getKey()).append(' ').append(a.getValue()).append(" ON ")
                    .append(a.getValue()).append('.').append(t.pkColumn).append(" = m.").append(t.pkColumn);
        }
        if (keys != null) {
            sql.append(" WHERE m.").append(parentCol != null ? parentCol : t.pkColumn).append(" = ANY(?)");
        }
        sql.append(t.parentColumn != null ? " ORDER BY m.fseq, m." + t.pkColumn : " ORDER BY m." + t.pkColumn);
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            if (keys != null) {
                ps.setObject(1, keys.toArray());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    Map<String, Object> v = o.values();
                    v.put("id", t.textPk ? rs.getString(1) : (Object) rs.getLong(1));
                    int i = 2;
                    if (t.parentColumn != null) {
                        v.put("$parent", rs.getLong(i++));
                    }
                    for (Prop p : read) {
                        Object x = rs.getObject(i++);
                        if (p.isRef()) {
                            v.put(p.name + "_id", x == null ? null : pk(type(p.refEntity), x));
                        } else {
                            v.put(p.name, convert(p.type, x, null));
                        }
                    }
                    rows.add(o);
                }
            }
        }
        loadLocales(c, t, rows);
        return rows;
    }

    private static void loadLocales(Connection c, DynamicObjectType t, List<DynamicObject> rows) throws Exception {
        List<Prop> ml = new ArrayList<>();
        for (Prop p : t.props.values()) {
            if ("mltext".equals(p.type)) {
                ml.add(p);
            }
        }
        if (ml.isEmpty() || rows.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : rows) {
            byId.put(o.getPkValue(), o);
            for (Prop p : ml) {
                o.values().put(p.name, new LocaleString());
            }
        }
        StringBuilder sql = new StringBuilder("SELECT fid, flocaleid");
        for (Prop p : ml) {
            sql.append(", ").append(p.column);
        }
        sql.append(" FROM ").append(t.table).append("_l WHERE fid = ANY(?)");
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            ps.setObject(1, byId.keySet().toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = byId.get(pk(t, rs.getObject(1)));
                    for (int i = 0; o != null && i < ml.size(); i++) {
                        String text = rs.getString(3 + i);
                        if (text != null) {
                            ((LocaleString) o.values().get(ml.get(i).name)).put(rs.getString(2), text);
                        }
                    }
                }
            }
        }
    }

    private static void loadChildren(Connection c, DynamicObjectType t, List<DynamicObject> parents) throws Exception {
        for (DynamicObjectType e : t.entries.values()) {
            Map<Object, DynamicObjectCollection> byParent = new HashMap<>();
            for (DynamicObject p : parents) {
                DynamicObjectCollection col = new DynamicObjectCollection(e);
                p.values().put(e.getName(), col);
                byParent.put(p.getPkValue(), col);
            }
            if (parents.isEmpty()) {
                continue;
            }
            List<DynamicObject> rows = select(c, e, e.parentColumn, new ArrayList<>(byParent.keySet()));
            for (DynamicObject row : rows) {
                DynamicObjectCollection col = byParent.get(row.values().remove("$parent"));
                if (col != null) {
                    col.add(row);
                }
            }
            loadChildren(c, e, rows);
        }
    }

    /** Loads the referenced objects of every row (and entry row) in one query per referenced entity. */
    private static void resolveRefs(DynamicObjectType t, List<DynamicObject> rows) {
        for (Prop p : t.props.values()) {
            if (!p.isRef() || rows.isEmpty()) {
                continue;
            }
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject o : rows) {
                Object id = o.values().get(p.name + "_id");
                if (!isEmptyId(id)) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> refs = new HashMap<>();
            for (DynamicObject r : loadTree(type(p.refEntity), new ArrayList<>(ids), false)) {
                refs.put(r.getPkValue(), r);
            }
            for (DynamicObject o : rows) {
                DynamicObject r = refs.get(o.values().get(p.name + "_id"));
                if (r != null) {
                    o.values().put(p.name, r);
                }
            }
        }
        for (DynamicObjectType e : t.entries.values()) {
            List<DynamicObject> children = new ArrayList<>();
            for (DynamicObject o : rows) {
                children.addAll(rows(o, e.getName()));
            }
            resolveRefs(e, children);
        }
    }

    private static List<DynamicObject> rows(DynamicObject o, String entry) {
        Object v = o.values().get(entry);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : Collections.emptyList();
    }

    // ---------------------------------------------------------------- query

    /** Flat rows keyed by the selected names ("x", "a.b", "x as y", "x y"); a row per entry row if entries are named. */
    public static DynamicObjectCollection query(MainEntityType t, String fields, QFilter[] filters, String orderBy,
            int limit) {
        List<String[]> sels = new ArrayList<>();
        for (String part : fields == null ? new String[0] : fields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("\\s+");
            sels.add(w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? new String[] {w[0], w[2]}
                    : w.length == 2 ? new String[] {w[0], w[1]} : new String[] {s, s});
        }
        List<String> paths = new ArrayList<>();
        for (String[] s : sels) {
            paths.add(s[0]);
        }
        collectPaths(filters, paths);
        List<DynamicObjectType> expand = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType e = t.findEntry(path.split("\\.")[0]);
            for (; e != null && e != t && !expand.contains(e); e = e.parent) {
                expand.add(e);
            }
        }
        expand.sort(Comparator.comparingInt(Orm::depth));
        DynamicObjectType rowType = new DynamicObjectType(t.getName());
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject o : loadTree(t, idsOf(t, filters), true)) {
            List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
            ctxs.add(new HashMap<>());
            for (DynamicObjectType e : expand) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : ctxs) {
                    DynamicObject owner = e.parent == t ? o : ctx.get(e.parent.getName());
                    List<DynamicObject> rs = owner == null ? Collections.emptyList() : rows(owner, e.getName());
                    if (rs.isEmpty()) {
                        next.add(ctx);
                    }
                    for (DynamicObject r : rs) {
                        Map<String, DynamicObject> m = new HashMap<>(ctx);
                        m.put(e.getName(), r);
                        next.add(m);
                    }
                }
                ctxs = next;
            }
            for (Map<String, DynamicObject> ctx : ctxs) {
                if (!matches(o, filters, ctx)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] s : sels) {
                    List<Object> vs = resolve(o, s[0], ctx);
                    row.values().put(s[1], vs == null || vs.isEmpty() ? null : vs.get(0));
                }
                out.add(row);
            }
        }
        sort(out, orderBy, rowType);
        while (limit > 0 && out.size() > limit) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static int depth(DynamicObjectType e) {
        int d = 0;
        for (DynamicObjectType x = e; x.parent != null; x = x.parent) {
            d++;
        }
        return d;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f != null) {
                paths.add(f.getProperty());
                for (QFilter.QFilterNest n : f.getNests(false)) {
                    collectPaths(new QFilter[] {n.getFilter()}, paths);
                }
            }
        }
    }

    private static void sort(List<DynamicObject> list, String orderBy, DynamicObjectType flat) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = first(a, w[0], flat);
                Object y = first(b, w[0], flat);
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }

    private static Object first(DynamicObject o, String path, DynamicObjectType flat) {
        if (flat != null) {
            return o.values().get(path);
        }
        List<Object> vs = resolve(o, path, null);
        return vs == null || vs.isEmpty() ? null : vs.get(0);
    }

    // ---------------------------------------------------------------- filters

    private static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !testJoined(o, f, bound, entriesOf(o, f, bound), 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The rows of each entry that the filter's paths pass through (and that is not bound yet), by entry name. */
    private static List<Map.Entry<String, List<DynamicObject>>> entriesOf(DynamicObject o, QFilter f,
            Map<String, DynamicObject> bound) {
        List<String> paths = new ArrayList<>();
        collectPaths(new QFilter[] {f}, paths);
        Map<String, List<DynamicObject>> entries = new LinkedHashMap<>();
        for (String path : paths) {
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length - 1; i++) {
                if ((bound != null && bound.containsKey(segs[i])) || entries.containsKey(segs[i])) {
                    continue;
                }
                List<Object> xs = walk(o, String.join(".", Arrays.asList(segs).subList(0, i + 1)), bound);
                if (xs != null && xs.stream().allMatch(x -> x instanceof DynamicObject
                        && ((DynamicObject) x).getDataEntityType().parent != null)) {
                    List<DynamicObject> rows = new ArrayList<>();
                    xs.forEach(x -> rows.add((DynamicObject) x));
                    entries.put(segs[i], rows);
                }
            }
        }
        return new ArrayList<>(entries.entrySet());
    }

    /** As a join: the filter holds for one choice of a row per entry (an entry without rows stays unbound). */
    private static boolean testJoined(DynamicObject o, QFilter f, Map<String, DynamicObject> bound,
            List<Map.Entry<String, List<DynamicObject>>> entries, int i) {
        if (i == entries.size()) {
            return test(o, f, bound);
        }
        if (entries.get(i).getValue().isEmpty()) {
            return testJoined(o, f, bound, entries, i + 1);
        }
        for (DynamicObject row : entries.get(i).getValue()) {
            Map<String, DynamicObject> b = bound == null ? new HashMap<>() : new HashMap<>(bound);
            b.put(entries.get(i).getKey(), row);
            if (testJoined(o, f, b, entries, i + 1)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(DynamicObject o, QFilter f, Map<String, DynamicObject> bound) {
        boolean r = testOne(o, f, bound);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean x = test(o, n.getFilter(), bound);
            r = "or".equalsIgnoreCase(n.getOp()) ? r || x : r && x;
        }
        return r;
    }

    private static boolean testOne(DynamicObject o, QFilter f, Map<String, DynamicObject> bound) {
        String path = f.getProperty() == null ? "" : f.getProperty().trim();
        List<Object> vs = NUMBER.matcher(path).matches() ? Collections.singletonList(Long.valueOf(path))
                : resolve(o, path, bound);
        if (vs == null) {
            throw new IllegalArgumentException("Unknown filter property " + path + " of " + o.getDataEntityType().getName());
        }
        if (vs.isEmpty()) {
            vs = Collections.singletonList(null);
        }
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        for (Object v : vs) {
            if (compare(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values at a dotted path (several through entries); null when the metadata does not know it. */
    private static List<Object> resolve(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = walk(o, path, bound);
        if (cur == null) {
            return null;
        }
        List<Object> out = new ArrayList<>(cur.size());
        for (Object v : cur) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** As resolve, with the entry rows (and referenced objects short of the last segment) as objects. */
    private static List<Object> walk(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        String[] segs = path.split("\\.");
        List<Object> cur = Collections.singletonList(o);
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object x : cur) {
                if (x == null) {
                    next.add(null);
                    continue;
                }
                if (!(x instanceof DynamicObject)) {
                    return null;
                }
                DynamicObject d = (DynamicObject) x;
                DynamicObjectType dt = d.getDataEntityType();
                Prop p = dt.getProp(seg);
                if ("id".equals(seg)) {
                    next.add(d.getPkValue());
                } else if (p != null && p.isRef()) {
                    Object id = d.values().get(seg + "_id");
                    next.add(isEmptyId(id) ? null : last ? id : d.get(seg));
                } else if (p != null) {
                    Object v = d.values().get(seg);
                    next.add(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
                } else if (dt.findEntry(seg) != null) {
                    next.addAll(entryRows(d, seg, bound));
                } else if (seg.endsWith("_id") && dt.getProp(seg.substring(0, seg.length() - 3)) != null) {
                    next.add(d.values().get(seg));
                } else {
                    return null;
                }
            }
            cur = next;
        }
        return cur;
    }

    private static List<DynamicObject> entryRows(DynamicObject d, String entry, Map<String, DynamicObject> bound) {
        DynamicObjectType dt = d.getDataEntityType();
        if (dt.entries.containsKey(entry)) {
            if (bound != null && bound.containsKey(entry)) {
                return Collections.singletonList(bound.get(entry));
            }
            return rows(d, entry);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObjectType e : dt.entries.values()) {
            if (e.findEntry(entry) != null) {
                for (DynamicObject r : entryRows(d, e.getName(), bound)) {
                    out.addAll(entryRows(r, entry, bound));
                }
            }
        }
        return out;
    }

    private static List<Object> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    private static Object norm(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || (v instanceof String && NUMBER.matcher(((String) v).trim()).matches());
    }

    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object v, Object pattern, boolean contains) {
        String p = String.valueOf(norm(pattern));
        if (contains && !p.contains("%")) {
            p = "%" + p + "%";
        }
        StringBuilder re = new StringBuilder();
        for (char ch : p.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(String.valueOf(norm(v))).matches();
    }

    /** SQL-like: a null value satisfies only "is null". */
    private static boolean compare(Object v, String cp, Object arg) {
        boolean isNull = v == null || (v instanceof String && ((String) v).trim().isEmpty());
        if ("is null".equals(cp)) {
            return isNull;
        }
        if ("is not null".equals(cp)) {
            return !isNull;
        }
        if (v == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return arg != null && compare(v, arg) == 0;
            case "<>":
            case "!=":
                return arg != null && compare(v, arg) != 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object a : list(arg)) {
                    found |= a != null && compare(v, a) == 0;
                }
                return "in".equals(cp) == found;
            case "like":
            case "ftlike":
                return arg != null && like(v, arg, "ftlike".equals(cp));
            case "not like":
                return arg != null && !like(v, arg, false);
            case ">":
                return arg != null && compare(v, arg) > 0;
            case "<":
                return arg != null && compare(v, arg) < 0;
            case ">=":
                return arg != null && compare(v, arg) >= 0;
            case "<=":
                return arg != null && compare(v, arg) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    // ---------------------------------------------------------------- save and delete

    public static void save(Object[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        try (TXHandle h = TX.required()) {
            try {
                DB.run(c -> {
                    for (Object o : objects) {
                        if (o != null) {
                            saveOne(c, (DynamicObject) o);
                        }
                    }
                    return null;
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private static Object nextId(Connection c, DynamicObjectType t) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR " + Meta.SEQUENCE);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            long id = rs.getLong(1);
            return t.textPk ? (Object) String.valueOf(id) : (Object) id;
        }
    }

    private static int update(Connection c, String sql, List<Object> params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            return ps.executeUpdate();
        }
    }

    private static Object dbValue(Prop p, DynamicObject o) {
        Object v = o.values().get(p.isRef() ? p.name + "_id" : p.name);
        if (p.isRef() && v == null && !type(p.refEntity).textPk) {
            return 0L;
        }
        return v;
    }

    private static boolean has(Prop p, DynamicObject o) {
        return o.values().containsKey(p.isRef() ? p.name + "_id" : p.name);
    }

    private static void saveOne(Connection c, DynamicObject o) throws Exception {
        DynamicObjectType t = o.getDataEntityType();
        if (t.table == null || t.parentColumn != null) {
            throw new IllegalArgumentException("Not a saveable entity: " + t.getName());
        }
        Object id = o.getPkValue();
        boolean exists = false;
        if (isEmptyId(id)) {
            id = nextId(c, t);
            o.values().put("id", id);
        } else {
            id = pk(t, id);
            o.values().put("id", id);
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + t.table + " WHERE " + t.pkColumn + " = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
        }
        if (!exists) {
            insertRow(c, t, o, null, 0);
        } else {
            Map<String, List<Prop>> byTable = new LinkedHashMap<>();
            boolean locales = false;
            for (Prop p : t.props.values()) {
                if (!o.dirty().contains(p.name)) {
                    continue;
                }
                if ("mltext".equals(p.type)) {
                    locales = true;
                } else {
                    byTable.computeIfAbsent(p.table == null ? t.table : p.table, k -> new ArrayList<>()).add(p);
                }
            }
            for (Map.Entry<String, List<Prop>> e : byTable.entrySet()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(e.getKey()).append(" SET ");
                List<Object> params = new ArrayList<>();
                for (Prop p : e.getValue()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(p.column).append(" = ?");
                    params.add(dbValue(p, o));
                }
                sql.append(" WHERE ").append(t.pkColumn).append(" = ?");
                params.add(id);
                if (update(c, sql.toString(), params) == 0) {
                    insertTable(c, t, o, e.getKey(), e.getValue());
                }
            }
            if (locales) {
                update(c, "DELETE FROM " + t.table + "_l WHERE fid = ?", Collections.singletonList(id));
                insertLocales(c, t, o);
            }
            for (DynamicObjectType e : t.entries.values()) {
                if (o.dirty().contains(e.getName())) {
                    deleteEntries(c, e, Collections.singletonList(id));
                    insertEntry(c, e, o);
                }
            }
        }
        clean(o);
    }

    private static void clean(DynamicObject o) {
        o.dirty().clear();
        for (DynamicObjectType e : o.getDataEntityType().entries.values()) {
            for (DynamicObject r : rows(o, e.getName())) {
                clean(r);
            }
        }
    }

    /** Inserts a row in its main table, secondary tables and locale table, then its entries. */
    private static void insertRow(Connection c, DynamicObjectType t, DynamicObject o, Object parentId, int seq)
            throws Exception {
        Map<String, List<Prop>> byTable = new LinkedHashMap<>();
        byTable.put(t.table, new ArrayList<>());
        for (Prop p : t.props.values()) {
            if (!"mltext".equals(p.type)) {
                byTable.computeIfAbsent(p.table == null ? t.table : p.table, k -> new ArrayList<>()).add(p);
            }
        }
        for (Map.Entry<String, List<Prop>> e : byTable.entrySet()) {
            if (e.getKey().equals(t.table) && t.parentColumn != null) {
                o.values().put("$parent", parentId);
                o.values().put("$seq", seq);
            }
            insertTable(c, t, o, e.getKey(), e.getValue());
            o.values().remove("$parent");
            o.values().remove("$seq");
        }
        insertLocales(c, t, o);
        for (DynamicObjectType e : t.entries.values()) {
            insertEntry(c, e, o);
        }
    }

    private static void insertTable(Connection c, DynamicObjectType t, DynamicObject o, String table, List<Prop> props)
            throws Exception {
        StringBuilder cols = new StringBuilder(t.pkColumn);
        List<Object> params = new ArrayList<>();
        params.add(o.getPkValue());
        if (o.values().containsKey("$parent")) {
            cols.append(", ").append(t.parentColumn).append(", fseq");
            params.add(o.values().get("$parent"));
            params.add(o.values().get("$seq"));
        }
        for (Prop p : props) {
            if (has(p, o)) {
                cols.append(", ").append(p.column);
                params.add(dbValue(p, o));
            }
        }
        String marks = String.join(", ", Collections.nCopies(params.size(), "?"));
        update(c, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", params);
    }

    private static void insertLocales(Connection c, DynamicObjectType t, DynamicObject o) throws Exception {
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        List<Prop> ml = new ArrayList<>();
        for (Prop p : t.props.values()) {
            if ("mltext".equals(p.type)) {
                ml.add(p);
                Object v = o.values().get(p.name);
                if (v instanceof LocaleString) {
                    for (Map.Entry<String, String> e : ((LocaleString) v).entrySet()) {
                        byLocale.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(p.name, e.getValue());
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            StringBuilder cols = new StringBuilder("fid, flocaleid");
            List<Object> params = new ArrayList<>(Arrays.asList(o.getPkValue(), e.getKey()));
            for (Prop p : ml) {
                cols.append(", ").append(p.column);
                params.add(e.getValue().get(p.name));
            }
            String marks = String.join(", ", Collections.nCopies(params.size(), "?"));
            update(c, "INSERT INTO " + t.table + "_l (" + cols + ") VALUES (" + marks + ")", params);
        }
    }

    private static void insertEntry(Connection c, DynamicObjectType e, DynamicObject owner) throws Exception {
        int seq = 1;
        for (DynamicObject r : rows(owner, e.getName())) {
            if (isEmptyId(r.getPkValue())) {
                r.values().put("id", nextId(c, e));
            }
            insertRow(c, e, r, owner.getPkValue(), seq++);
        }
    }

    /** Deletes the rows of an entry (and its sub-entries) whose parent is one of the ids. */
    private static void deleteEntries(Connection c, DynamicObjectType e, List<Object> parentIds) throws Exception {
        if (!e.entries.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + e.pkColumn + " FROM " + e.table + " WHERE " + e.parentColumn + " = ANY(?)")) {
                ps.setObject(1, parentIds.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getObject(1));
                    }
                }
            }
            for (DynamicObjectType sub : e.entries.values()) {
                deleteEntries(c, sub, ids);
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM " + e.table + " WHERE " + e.parentColumn + " = ANY(?)")) {
            ps.setObject(1, parentIds.toArray());
            ps.executeUpdate();
        }
    }

    /** Deletes the matching rows with their entries; no filter deletes every row. */
    public static int delete(MainEntityType t, QFilter[] filters) {
        boolean all = filters == null || Arrays.stream(filters).allMatch(f -> f == null);
        List<Object> ids = new ArrayList<>();
        if (!all) {
            for (DynamicObject o : load(t, filters, null)) {
                ids.add(o.getPkValue());
            }
            if (ids.isEmpty()) {
                return 0;
            }
        }
        try (TXHandle h = TX.required()) {
            try {
                return DB.run(c -> {
                    Set<String> tables = new LinkedHashSet<>();
                    for (Prop p : t.props.values()) {
                        if (p.table != null) {
                            tables.add(p.table);
                        } else if ("mltext".equals(p.type)) {
                            tables.add(t.table + "_l");
                        }
                    }
                    String where = all ? "" : " WHERE fid = ANY(?)";
                    for (DynamicObjectType e : t.entries.values()) {
                        if (all) {
                            deleteAll(c, e);
                        } else {
                            deleteEntries(c, e, ids);
                        }
                    }
                    for (String table : tables) {
                        exec(c, "DELETE FROM " + table + where, all ? null : ids);
                    }
                    return exec(c, "DELETE FROM " + t.table + (all ? "" : " WHERE " + t.pkColumn + " = ANY(?)"),
                            all ? null : ids);
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private static void deleteAll(Connection c, DynamicObjectType e) throws Exception {
        for (DynamicObjectType sub : e.entries.values()) {
            deleteAll(c, sub);
        }
        exec(c, "DELETE FROM " + e.table, null);
    }

    private static int exec(Connection c, String sql, List<Object> ids) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            if (ids != null) {
                ps.setObject(1, ids.toArray());
            }
            return ps.executeUpdate();
        }
    }
}
