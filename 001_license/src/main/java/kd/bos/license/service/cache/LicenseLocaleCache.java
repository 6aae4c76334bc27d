package kd.bos.license.service.cache;

import kd.bos.context.RequestContext;

/** Per-locale values of the license (such as the product info), per account. */
public final class LicenseLocaleCache {

    private LicenseLocaleCache() {
    }

    private static String type(String key) {
        return "lic_locale_" + key + "_" + RequestContext.get().getAccountId();
    }

    /** Drops the value of every locale. */
    public static void remove(String key) {
        LicenseCacheMrg.clearCache(type(key));
    }
}
