package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * Typed regions of the distributed cache region "license". A type is a map of String entries;
 * its name is "lic_" + name + "_" + account id, so accounts never share an entry.
 */
public final class LicenseCacheMrg {

    /** Marker entry that makes a loaded but empty type non-empty. */
    public static final String DATA_LOADED = "DATA_LOADED";

    private static final String REGION = "license";

    // Types rebuilt from the license tables; clearAllCache empties them after a license update.
    private static final String[] RELOADABLE = {"Group", "CtrlGroup", "LatestCtrlGroup", "LicenseGroupConfig",
            "LatestLicenseGroupConfig", "GroupByID", "UserLicenseGroups", "LicenseDetail", "AvailableApp",
            "LicenseModules", "LicenseExpireDate", "LicenseBeginDate", "LicenseUserIndex", "LicenseIndexUser"};

    private LicenseCacheMrg() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private static String type(String name) {
        return "lic_" + name + "_" + RequestContext.get().getAccountId();
    }

    public static String getType4Group() {
        return type("Group");
    }

    public static String getType4CtrlGroup() {
        return type("CtrlGroup");
    }

    public static String getLatestTypeCtrlGroup() {
        return type("LatestCtrlGroup");
    }

    public static String getType4LicenseGroupConfig() {
        return type("LicenseGroupConfig");
    }

    public static String getLatestTypeLicenseGroupConfig() {
        return type("LatestLicenseGroupConfig");
    }

    public static String getType4GroupByID() {
        return type("GroupByID");
    }

    public static String getType4UserLicenseGroups() {
        return type("UserLicenseGroups");
    }

    public static String getType4LicenseDetail() {
        return type("LicenseDetail");
    }

    public static String getType4UploadRegUserProgress() {
        return type("UploadRegUserProgress");
    }

    public static String getType4IsCtrlAmount() {
        return type("IsCtrlAmount");
    }

    public static String getType4ProductInstance() {
        return type("ProductInstance");
    }

    public static String getType4ModeType() {
        return type("ModeType");
    }

    public static String getType4AvailableApp() {
        return type("AvailableApp");
    }

    public static String getTypeLicUpdate() {
        return type("LicUpdate");
    }

    public static String getType4LicenseModules() {
        return type("LicenseModules");
    }

    public static String getType4LicenseExpireDate() {
        return type("LicenseExpireDate");
    }

    public static String getType4LicenseBeginDate() {
        return type("LicenseBeginDate");
    }

    public static String getTypeLicenseTrialRedisMap() {
        return type("LicenseTrialRedisMap");
    }

    public static String getType4LicenseUserIndex() {
        return type("LicenseUserIndex");
    }

    public static String getType4LicenseIndexUser() {
        return type("LicenseIndexUser");
    }

    public static String getType4isTemporaryLicense() {
        return type("isTemporaryLicense");
    }

    public static String getCache(String type, String key) {
        return cache().get(type, key);
    }

    /** A copy of all entries of the type (empty when none); change it and put it back to store. */
    public static Map<String, String> getCache(String type) {
        return cache().getAll(type);
    }

    public static void putCache(String type, String key, String value) {
        cache().put(type, key, value);
    }

    public static void putCache(String type, Map<String, String> values) {
        cache().put(type, values);
    }

    public static void clearCache(String type) {
        cache().remove(type);
    }

    public static void clearCache(String type, String key) {
        cache().remove(type, key);
    }

    /**
     * Empties, for the current account, every type that is rebuilt from the license tables. The
     * flags that the license update itself has just written (IsCtrlAmount, ModeType,
     * isTemporaryLicense, ProductInstance), the sync progress, the LicUpdate read/write locks and
     * the trial map are kept.
     */
    public static void clearAllCache() {
        for (String name : RELOADABLE) {
            clearCache(type(name));
        }
    }

    public static boolean isLoaded(String value) {
        return value != null && !value.isEmpty();
    }

    /** False for the DATA_LOADED marker, true for a real entry. */
    public static boolean isData(String value) {
        return !DATA_LOADED.equals(value);
    }

    // The bitmap counter: the largest user bitmap index handed out, per tenant.
    private static String maxIndexKey() {
        return "lic_MaxUserBitMapIndex_" + RequestContext.get().getTenantId();
    }

    public static int getMaxUserBitMapIndex() {
        return (int) cache().getLong(maxIndexKey());
    }

    public static void IncrMaxUserBitMapIndex() {
        cache().incr(maxIndexKey(), 1L);
    }

    public static void IncrStepMaxUserBitMapIndex(int step) {
        cache().incr(maxIndexKey(), step);
    }

    public static void setMaxUserBitMapIndex(int value) {
        cache().set(maxIndexKey(), value);
    }
}
