// Stand-in for the host platform: cache key helper (the current account id).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }
}
