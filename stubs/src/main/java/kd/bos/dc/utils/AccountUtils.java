// Stand-in for the host platform: AccountUtils (one account: that of the request context).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    /** Raw list: callers type it as List<Account> or List<String> and use only its size then. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List getAllAccounts(String tenantId) {
        RequestContext rc = RequestContext.get();
        List list = new ArrayList(1);
        list.add(new Account(rc == null || rc.getAccountId() == null ? "default" : rc.getAccountId()));
        return list;
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties p = new Properties();
        p.setProperty("url", DB.url());
        return p;
    }
}
