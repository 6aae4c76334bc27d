// Stand-in for the host platform: the thread-bound request context (tenant, account, user).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final long userId;

    private RequestContext(String tenantId, String accountId, long userId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a context, binds it to the current thread and returns it. */
    public static RequestContext create(String tenantId, String accountId, long userId) {
        RequestContext rc = new RequestContext(tenantId, accountId, userId);
        CURRENT.set(rc);
        return rc;
    }

    /** Binds a context to the current thread (null unbinds). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return 0L;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
