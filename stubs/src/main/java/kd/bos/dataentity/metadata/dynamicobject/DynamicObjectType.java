// Stand-in for the host platform: DynamicObjectType (an entity or entry type read from the metadata resources).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    /** One field: type is text, int, long, bool, date, decimal, mltext or ref (then refEntity is set). */
    public static final class Prop {
        public final String name;
        public final String type;
        public final String refEntity;
        public final String column;
        public final String table;

        public Prop(String name, String type, String refEntity, String column, String table) {
            this.name = name;
            this.type = type;
            this.refEntity = refEntity;
            this.column = column;
            this.table = table;
        }

        public boolean isRef() {
            return refEntity != null;
        }
    }

    private final String name;
    // Stand-in data, filled from the metadata: main table, pk column, text pk, parent column of an entry.
    public String table;
    public String pkColumn = "fid";
    public boolean textPk;
    public String parentColumn;
    public DynamicObjectType parent;
    public final Map<String, Prop> props = new LinkedHashMap<>();
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Prop getProp(String propName) {
        return props.get(propName);
    }

    /** The entry or sub-entry of that name, at any depth, or null. */
    public DynamicObjectType findEntry(String entryName) {
        for (DynamicObjectType e : entries.values()) {
            DynamicObjectType found = e.getName().equals(entryName) ? e : e.findEntry(entryName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
