// Stand-in for the host platform: EntityMetadataCache (entity types from the metadata resources).
package kd.bos.entity;

import kd.bos.stub.data.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    /** No form of the stand-in lets anonymous users in. */
    public static PermissionControlType getPermissionControlType(String entityName) {
        return new PermissionControlType(false);
    }
}
