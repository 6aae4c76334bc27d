// Stand-in for the host platform: DataEntityCacheManager (the stand-in ORM keeps no entity cache).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public DataEntityCacheManager(String tableName) {
    }

    public void removeByDt() {
        // nothing cached
    }

    public void removeByPrimaryKey(Object[] pks) {
        // nothing cached
    }
}
