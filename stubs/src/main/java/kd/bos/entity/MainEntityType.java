// Stand-in for the host platform: MainEntityType (an entity with its own table).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return table;
    }

    public String getDBRouteKey() {
        return "base";
    }
}
