// Stand-in for the host platform: DynamicObject (values by property name; see kd.bos.stub.data.Orm).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.stub.data.Orm;

/**
 * A reference field "group" keeps its id under "group_id" and the loaded object under "group"
 * (loaded on first read when only the id is known); an entry is a DynamicObjectCollection.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in internals for the ORM: the raw values and the names set since loading. */
    public Map<String, Object> values() {
        return values;
    }

    public Set<String> dirty() {
        return dirty;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        Prop p = type.getProp(name);
        if (p != null && p.isRef()) {
            Object o = values.get(name);
            if (o instanceof DynamicObject) {
                return o;
            }
            Object id = values.get(name + "_id");
            if (Orm.isEmptyId(id)) {
                return null;
            }
            DynamicObject ref = Orm.loadRef(p.refEntity, id);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (p == null && type.entries.containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        Prop p = type.getProp(name);
        if (p == null && name.endsWith("_id")) {
            Prop base = type.getProp(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                set(base.name, value);
                return;
            }
        }
        dirty.add(name);
        if (p == null) {
            values.put(name, "id".equals(name) && type.table != null ? Orm.pk(type, value) : value);
        } else if (p.isRef()) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                values.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else {
                values.remove(name);
                values.put(name + "_id", Orm.pk(Orm.type(p.refEntity), value));
            }
        } else {
            values.put(name, Orm.convert(p.type, value, values.get(name)));
        }
    }

    private Object raw(String name) {
        Prop p = type.getProp(name);
        if (p != null && p.isRef()) {
            return values.get(name + "_id");
        }
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = raw(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return Orm.num(raw(name)).longValue();
    }

    public int getInt(String name) {
        return Orm.num(raw(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = raw(name);
        return Boolean.TRUE.equals(Orm.convert("bool", v, null));
    }

    public Date getDate(String name) {
        return (Date) Orm.convert("date", raw(name), null);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** Reading a collection marks it for rewriting at the next save. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        dirty.add(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType entry = type.entries.get(name);
        DynamicObjectCollection c = new DynamicObjectCollection(entry != null ? entry : new DynamicObjectType(name));
        values.put(name, c);
        return c;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(e.getKey()).append('=')
                    .append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
