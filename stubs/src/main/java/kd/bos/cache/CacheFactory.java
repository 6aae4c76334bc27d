// Stand-in for the host platform: the cache factory (in-process caches).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The config argument is ignored, and the account and region serve only to build the map key,
     * so no timeout or size limit is ever applied; the platform's local cache applies the limits
     * set in CacheConfigInfo.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String acct, String region, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(acct + "/" + region, k -> new LocalMemoryCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
