/*
 * Caches license data for the current account through LicenseCacheMrg, and rebuilds a cache type
 * from the database or the license configuration when a lookup finds it empty. Group control
 * lookups read a control-group cache keyed by app ID plus object ID. reloadCtrlGroup refills that
 * cache, rebuilds the app-to-group config cache and rewrites the lic_licensegroupctrl table.
 * Several loaders lock a DLock, check the cache again and only then load, so that concurrent
 * callers do not each rebuild the same type. In high availability mode, a read list and a write
 * flag in the license-update cache coordinate pages that read license data with a single writer.
 */
package kd.bos.license.service.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.config.AppBizObjGroupCollection;
import kd.bos.license.config.AppBizObjGroupInfo;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseCache {

    /**
     * Shared logger; cache misses and loaded values are logged at info level as lookups run.
     */
    private static Log LOG = LogFactory.getLog(LicenseCache.class);

    /**
     * Entity names passed to the ORM service helpers; each LIC_CTRL_GROUP row holds one
     * app/object/group triple, and reloadCtrlGroup replaces all of them together.
     */
    public static final String LIC_GROUP = "lic_group";
    public static final String LIC_CTRL_GROUP = "lic_licensegroupctrl";
    public static final String USER_LIC_GROUP = "lic_userlicensegroup";
    public static final String LIC_ISV_PROD = "lic_isvprod";

    /**
     * Trial assignment entity that generateTrialRedisMap reads first; USER_LICENSE_GROUP, which
     * holds the same value as USER_LIC_GROUP, is its fallback when the trial entity yields no
     * rows.
     */
    private static final String TRIAL_LIC_GROUP = "lic_userlicgroup_trial";
    private static final String USER_LICENSE_GROUP = "lic_userlicensegroup";

    /**
     * Returns every license group as an id/number/name map. The group cache is keyed by group
     * number and holds JSON values. When that cache is null or empty the method loads all
     * lic_group rows, returns them and caches each one; otherwise it deserializes the cached
     * values, in the cache map's order rather than database order.
     */
    public static List<Map<String, Object>> getAllGroup() {
        List<Map<String, Object>> results = new ArrayList<>();

        String groupType = LicenseCacheMrg.getType4Group();
        Map<String, String> groupData = LicenseCacheMrg.getCache(groupType);

        if (groupData == null || groupData.size() <= 0) {

            DynamicObject[] groupList = BusinessDataServiceHelper.load(LIC_GROUP, "id, number, name", null);

            for (DynamicObject obj : groupList) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", obj.getPkValue());
                data.put("number", obj.getString("number"));
                data.put("name", obj.getString("name"));

                results.add(data);

                String mapString = SerializationUtils.toJsonString(data);
                // Keyed by number, so when two rows share a number only the later one stays
                // cached, though this call still returns both.
                LicenseCacheMrg.putCache(groupType, obj.getString("number"), mapString);
            }
        } else {
            for (String val : groupData.values()) {
                Map<String, Object> temMap = SerializationUtils.fromJsonString(val, Map.class);
                results.add(temMap);
            }
        }
        return results;
    }

    /**
     * Returns one element of the set from getGroups, or 0 when the set is empty; the set is a
     * HashSet, so when several groups match, the code does not define which one comes first.
     */
    @Deprecated
    public static Long getGroupID(String bizAppID, String bizObjID) {
        Set<Long> groups = getGroups(bizAppID, bizObjID);

        if (groups == null || groups.isEmpty()) {
            return 0L;
        }
        List<Long> data = new ArrayList(groups);

        return data.get(0);
    }

    /**
     * 根据业务应用和业务对象获取对应的许可分组集合
     *
     * @param bizAppID  应用ID
     * @param bizObjID  业务对象ID
     * @return 返回许可分组ID
     */
    @Deprecated
    public static Set<Long> getGroups(String bizAppID, String bizObjID) {
        // Key is the plain concatenation of app ID and object ID with no separator, the same form
        // buildGroupCtrlData writes; the cached value is a ';'-joined list of group IDs.
        String key = bizAppID + bizObjID;

        String groupType = LicenseCacheMrg.getType4CtrlGroup();
        Map<String, String> groupData = LicenseCacheMrg.getCache(groupType);

        // An empty control-group cache is rebuilt from the license configuration before any
        // lookup, which also rewrites the lic_licensegroupctrl table.
        if (groupData == null || groupData.size() == 0) {
            reloadCtrlGroup();
        }

        // 2.0、3.0、4.0版本可使用最新版本的缓存
        boolean isKDcloudLicense = false;
        // Only product versions 2.0, 3.0 and 4.0 may fall back to the latest-version cache.
        String productversion = LicenseServiceHelper.getProductVersion();
        if ("2.0".equals(productversion) || "3.0".equals(productversion) || "4.0".equals(productversion)) {
            isKDcloudLicense = true;
        }

        String groupString = LicenseCacheMrg.getCache(groupType, key);

        // The fallback runs only when the current cache has no entry for the key and
        // checkAppInLicenseCtrl finds no group list for the app; an app that is in the current
        // config but lacks this object keeps the empty result.
        if (isKDcloudLicense && StringUtils.isEmpty(groupString)) {
            // 检测应用是否在许可分组配置中
            String groupStringLast = checkAppInLicenseCtrl(bizAppID);
            if (StringUtils.isBlank(groupStringLast)) {
                // 应用不在当前配置中，使用最新版本的缓存数据
                groupType = LicenseCacheMrg.getLatestTypeCtrlGroup();
                groupString = LicenseCacheMrg.getCache(groupType, key);

            }
        }

        Set<Long> results = null;
        // An empty set, not null, signals that no group matched, so callers can iterate the result
        // directly.
        if (StringUtils.isEmpty(groupString)) {
            LOG.info("key : " + key + " group cache is null");
            results = new HashSet<>(0);
            return results;
        }

        results = new HashSet<>(2);

        // Example: "101;205" yields {101, 205}; a non-numeric part makes Long.parseLong throw
        // NumberFormatException.
        String[] groups = groupString.split(";");
        for (String group : groups) {
            results.add(Long.parseLong(group));
        }
        return results;
    }

    /**
     * 根据业务应用和业务对象获取对应的许可分组集合
     * 当前版本的缓存记录在groupCtrl.getCurVersionGroups()，最新版本的缓存记录在groupCtrl.getLatestVersionGroups()
     */
    public static LicenseGroupCtrl getLicenseGroupCtrl(String bizAppID, String bizObjID) {
        // Same lookup as getGroups, but the result records which cache answered: IDs from the
        // current-version cache go into getCurVersionGroups, and IDs reached only through the
        // latest-version fallback go into getLatestVersionGroups. When neither cache has an entry,
        // the object is returned without any ID added.
        LicenseGroupCtrl groupCtrl = new LicenseGroupCtrl();
        String key = bizAppID + bizObjID;

        String groupType = LicenseCacheMrg.getType4CtrlGroup();
        Map<String, String> groupData = LicenseCacheMrg.getCache(groupType);
        if (groupData == null || groupData.size() == 0) {
            reloadCtrlGroup();
        }

        // 2.0、3.0、4.0版本可使用最新版本的缓存
        boolean isKDcloudLicense = false;
        String productversion = LicenseServiceHelper.getProductVersion();
        if ("2.0".equals(productversion) || "3.0".equals(productversion) || "4.0".equals(productversion)) {
            isKDcloudLicense = true;
        }
        // Set whenever the fallback path is taken, even if the latest cache then yields nothing;
        // it decides which set receives the parsed IDs below.
        boolean NoInLicenseCtrl = false;

        String groupString = LicenseCacheMrg.getCache(groupType, key);

        if (isKDcloudLicense && StringUtils.isEmpty(groupString)) {
            // 检测应用是否在许可分组配置中
            String groupStringLast = checkAppInLicenseCtrl(bizAppID);
            if (StringUtils.isBlank(groupStringLast)) {
                // 应用不在当前配置中，使用最新版本的缓存数据
                groupType = LicenseCacheMrg.getLatestTypeCtrlGroup();
                groupString = LicenseCacheMrg.getCache(groupType, key);
                NoInLicenseCtrl = true;
            }
        }

        if (StringUtils.isEmpty(groupString)) {
            LOG.info("key : " + key + " group cache is null");
            return groupCtrl;
        }
        String[] groups = groupString.split(";");
        for (String group : groups) {
            if (NoInLicenseCtrl) {
                groupCtrl.getLatestVersionGroups().add(Long.parseLong(group));
            } else {
                groupCtrl.getCurVersionGroups().add(Long.parseLong(group));
            }
        }
        return groupCtrl;
    }

    /**
     * 解析并加载业务对象许可分组
     * 分别加载两组数据：当前版本的配置和最新版本（latest）的配置
     */
    public static void reloadCtrlGroup() {
        // Rebuilds the control-group caches from LicenseConfig in two passes that share one dedup
        // set: the current version first, then the latest version. Only the current pass's rows
        // are persisted. The table is deleted and refilled inside one transaction, and an
        // exception marks rollback. The caches already rewritten by the passes are not restored by
        // that rollback.
        LicenseConfig licenseConfig = LicenseConfigHelper.getLicenseConfig();

        // 已处理的应用+业务对象+分组键
        Set<String> cache = new HashSet<>(16);

        // 缓存当前版本的数据
        List<DynamicObject> dbObjs = buildGroupCtrlData(licenseConfig.getAppBizObjGroupCol(), cache, false);

        // The latest pass runs only when the config has a latest collection. Because the shared
        // set already holds the current triples, this pass builds objects only for new triples,
        // and this method does not use the list it returns; the pass is run for the latest-type
        // caches it rewrites.
        AppBizObjGroupCollection latestGroupCol = licenseConfig.getLatestAppBizObjGroupCol();
        if (!CollectionUtils.isEmpty(latestGroupCol)) {
            // 如果有，则解析最新版本的缓存数据
            buildGroupCtrlData(latestGroupCol, cache, true);
        }

        // 把业务对象,应用与许可分组对应关系存入db
        try (TXHandle h = TX.required()) {
            try {
                // When the current pass built no rows, the table is left as it is; otherwise the
                // delete and the save run in the same transaction.
                if (!CollectionUtils.isEmpty(dbObjs)) {
                    DeleteServiceHelper.delete(LIC_CTRL_GROUP, null);
                    SaveServiceHelper.save(dbObjs.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                LOG.error("保存许可分组到数据库异常", e);
                h.markRollback();
            }
        }
    }

    /**
     * Turns one configuration collection into three results: app+object mapped to a group set, app
     * mapped to a group set, and new lic_licensegroupctrl objects for triples not yet in cache.
     * Both maps are joined into ';' strings and replace the current or the latest cache types, as
     * chosen by isLatestTypeLicense. Example: entries (A,O1,g1), (A,O2,g2), (A,O1,g1) give
     * "AO1"→"g1", "AO2"→"g2", "A"→"g1;g2" in set order, and two new objects.
     */
    private static List<DynamicObject> buildGroupCtrlData(
            AppBizObjGroupCollection licenseBoGroupCol, Set<String> cache, boolean isLatestTypeLicense) {
        List<DynamicObject> licenseGroupDatas = new ArrayList(licenseBoGroupCol.size());

        // 应用与许可分组对应关系
        Map<String, Set<String>> appGroupMap = new HashMap<>(16);

        // 应用+业务对象,和许可分组对应关系
        Map<String, Set<String>> bizObjGroupMap = new HashMap<>(16);

        DynamicObject obj;
        for (AppBizObjGroupInfo bizObjGroup : licenseBoGroupCol) {
            String bizAppID = bizObjGroup.getAppID();
            String bizObjID = bizObjGroup.getBizObjID();
            String groupID = bizObjGroup.getGroupID();

            //拼bizAppID+bizObjID
            Set<String> groupIDs = bizObjGroupMap.computeIfAbsent(bizAppID + bizObjID, s -> new HashSet<>(1));
            // The maps collect every entry, including the duplicates skipped below, so the caches
            // describe the whole collection even when no row is built for an entry.
            groupIDs.add(groupID);

            Set<String> appGroupIDs = appGroupMap.computeIfAbsent(bizAppID, s -> new HashSet<>(1));
            appGroupIDs.add(groupID);

            String key = String.join("", bizAppID, bizObjID, groupID);
            // A triple repeated within one pass, or already seen in the current pass while
            // building the latest one, gets no second object.
            if (cache.contains(key)) {
                continue;
            }
            cache.add(key);

            obj = BusinessDataServiceHelper.newDynamicObject(LicenseCache.LIC_CTRL_GROUP);

            obj.set("bizapp", bizAppID);
            obj.set("bizobject", bizObjID);
            obj.set("group", groupID);

            licenseGroupDatas.add(obj);
        }

        // 更新缓存
        String groupType = isLatestTypeLicense ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
        Map<String, String> groupData = joinGroupSets(bizObjGroupMap);
        // The cache is cleared and refilled only when the map has data; an empty collection leaves
        // the previous cache contents untouched.
        if (!CollectionUtils.isEmpty(groupData)) {
            LicenseCacheMrg.clearCache(groupType);
            LicenseCacheMrg.putCache(groupType, groupData);
        }

        String groupConfigType = isLatestTypeLicense ? LicenseCacheMrg.getLatestTypeLicenseGroupConfig() : LicenseCacheMrg.getType4LicenseGroupConfig();
        Map<String, String> groupConfigData = joinGroupSets(appGroupMap);
        if (!CollectionUtils.isEmpty(groupConfigData)) {
            LicenseCacheMrg.clearCache(groupConfigType);
            LicenseCacheMrg.putCache(groupConfigType, groupConfigData);
        }

        return licenseGroupDatas;
    }

    /**
     * Joins each value set with ';' under the same key, e.g. {"A": {g1, g2}} becomes {"A":
     * "g1;g2"}; the iteration order of each set decides the order of the IDs.
     */
    private static Map<String, String> joinGroupSets(Map<String, Set<String>> appGroupMap) {
        Map<String, String> groupConfigData = new HashMap(appGroupMap.size());
        for (Map.Entry<String, Set<String>> entry : appGroupMap.entrySet()) {
            String groupIDs = String.join(";", entry.getValue());
            groupConfigData.put(entry.getKey(), groupIDs);
        }
        return groupConfigData;
    }

    /**
     * Returns the ';'-joined group IDs configured for the app, or null when the app has no entry.
     * An empty config cache is refilled under the "AppInLicenseCtrl" distributed lock. The cache
     * is read again after the lock is acquired, so a waiter that finds it already filled skips
     * reloadCtrlGroup.
     */
    public static String checkAppInLicenseCtrl(String appId) {
        Map<String, String> appData = getLicenseGroupConfig();

        // 如果缓存数据为空，再去获取一次
        if (CollectionUtils.isEmpty(appData)) {
            //获取锁，防止重复初始化缓存数据
            DLock lock = DLock.create("AppInLicenseCtrl");
            lock.lock();
            try {
                appData = getLicenseGroupConfig();
                if (CollectionUtils.isEmpty(appData)) {
                    // 初始化加载缓存
                    reloadCtrlGroup();

                    appData = getLicenseGroupConfig();
                }
            } finally {
                // 解锁
                lock.unlock();
            }
        }
        return appData.get(appId);
    }

    /**
     * 获取应用与许可分组对应关系的缓存数据
     * 2.0、3.0、4.0版本在当前缓存为空时使用最新版本的缓存。
     * 判断为空的逻辑在checkAppInLicenseCtrl()。
     */
    private static Map<String, String> getLicenseGroupConfig() {
        // Reads the current app-to-group config cache; for versions 2.0, 3.0 and 4.0 an empty
        // result is replaced by the latest-version config cache. The version here comes from the
        // productversion entry of getProductInfo rather than from getProductVersion, which the
        // group lookups use.
        Map<String, String> appData = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseGroupConfig());
        boolean isKDcloudLicense = false;
        String productversion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
        if ("2.0".equals(productversion) || "3.0".equals(productversion) || "4.0".equals(productversion)) {
            isKDcloudLicense = true;
        }
        if (isKDcloudLicense && CollectionUtils.isEmpty(appData)) {
            appData = LicenseCacheMrg.getCache(LicenseCacheMrg.getLatestTypeLicenseGroupConfig());
        }
        return appData;
    }

    /**
     * 根据ID获取分组对象
     *
     * @param groupID 许可分组ID
     * @return 返回分组对象
     */
    public static DynamicObject getGroupByID(Long groupID) {
        // Builds a lic_group object for the ID from a cache keyed by group ID. When that cache is
        // empty, all groups are loaded into it under the "GroupByID" lock. When the cache cannot
        // supply the group, the method queries the database directly, so a group added after the
        // cache was filled is still found; it returns null only when that query also finds no row.
        DynamicObject group = null;

        String groupIdType = LicenseCacheMrg.getType4GroupByID();
        String groupData = LicenseCacheMrg.getCache(groupIdType, groupID.toString());

        // A per-ID value that isLoaded accepts skips the bulk path; otherwise the whole-type map
        // decides whether a bulk load is needed.
        if (!LicenseCacheMrg.isLoaded(groupData)) {
            //******分组数据加载
            Map<String, String> groupDataMap = LicenseCacheMrg.getCache(groupIdType);
            if (groupDataMap == null || groupDataMap.size() == 0) {

                //获取锁，防止重复初始化缓存数据
                DLock lock = DLock.create("GroupByID");
                lock.lock();
                try {
                    groupDataMap = LicenseCacheMrg.getCache(groupIdType);
                    // Checked again after locking, because another node may have filled the cache
                    // while this one waited.
                    if (groupDataMap == null || groupDataMap.size() == 0) {
                        DynamicObject[] groupList = BusinessDataServiceHelper.load(LIC_GROUP, "id, number, name, type", null);

                        groupDataMap = new HashMap<>(groupList.length);

                        for (DynamicObject obj : groupList) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("id", obj.getPkValue());
                            data.put("number", obj.getString("number"));
                            data.put("name", obj.getString("name"));
                            data.put("type", obj.getString("type"));

                            String mapString = SerializationUtils.toJsonString(data);
                            // The local map mirrors what is put into the cache, so the lookup
                            // below works without reading the cache back.
                            LicenseCacheMrg.putCache(groupIdType, obj.getString("id"), mapString);
                            groupDataMap.put(obj.getString("id"), mapString);
                        }
                    }
                } finally {
                    //解锁
                    lock.unlock();
                }
            }

            // groupData becomes whatever the map holds for this ID; if isLoaded and isData do not
            // both accept it, the database query below supplies the group.
            groupData = groupDataMap.get(groupID.toString());
        }

        if (LicenseCacheMrg.isLoaded(groupData) && LicenseCacheMrg.isData(groupData)) {
            Map<String, Object> data = SerializationUtils.fromJsonString(groupData, Map.class);

            group = BusinessDataServiceHelper.newDynamicObject(LIC_GROUP);

            group.set("id", data.get("id"));
            group.set("number", data.get("number"));
            group.set("name", data.get("name"));
            group.set("type", data.get("type"));
        }

        if (group == null) {
            //缓存中没有时直接查询数据库
            group = QueryServiceHelper.queryOne(LIC_GROUP, "id, number, name, type",
                    new QFilter[]{new QFilter("id", "=", groupID)});
            if (group == null) {
                LOG.info("不存在ID 为 " + groupID + " 的许可分组");
            }
        }

        return group;
    }

    /**
     * 获取用户许可分组ID
     *
     * @param userID 用户ID
     * @return 返回用户许可分组
     */
    public static Set<String> getUserLicenseGroups(Long userID) {
        // Returns the user's group IDs from the user-license-group cache, or null when the cached
        // value is not accepted as data. When the whole cache is empty, the method runs a license
        // download and update under the "UserLicenseGroups" lock and then reloads the cache from
        // the database. A failed update writes the sync log and throws KDException; a normal call
        // writes the sync record at the end.
        Set<String> groups = null;

        String userLicenseGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
        String groupCacheuserID = LicenseCacheMrg.getCache(userLicenseGroupType, userID.toString());

        LOG.info("LicenseCache.getUserLicenseGroups -- GroupCacheuserID : " + groupCacheuserID + " -- userID : " + userID);

        LicenseSyncLog requestRecorder = new LicenseSyncLog();

        // The per-user value is checked first; the whole-type read and any reload happen only when
        // that value is not loaded.
        if (!LicenseCacheMrg.isLoaded(groupCacheuserID)) {
            Map<String, String> userLicenseGroupsCache = LicenseCacheMrg.getCache(userLicenseGroupType);
            if (userLicenseGroupsCache == null || userLicenseGroupsCache.size() == 0) {
                //获取锁，防止重复初始化缓存数据
                try (DLock lock = DLock.create("UserLicenseGroups")) {
                    lock.lock();

                    userLicenseGroupsCache = LicenseCacheMrg.getCache(userLicenseGroupType);
                    if (userLicenseGroupsCache == null || userLicenseGroupsCache.size() == 0) {

                        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();

                        boolean updateSuc = false;
                        try {
                            // Any exception from the download is logged and treated like a false
                            // result, so both failures end in the KDException below.
                            updateSuc = updateLicGroupUser.downloadAndUpdateLicUser(false, requestRecorder);
                        } catch (Exception e) {
                            LOG.error("更新许可异常", e);
                        }

                        if (!updateSuc) {
                            LOG.error("更新许可异常");
                            LicenseLogUtil.addLicSyncLog(requestRecorder);
                            throw new KDException(ResManager.loadKDString("更新许可异常", "LicenseCache_0",
                                    "bos-license-business"));
                        }
                        // Rebuilds this cache, and then the license detail cache, from the rows
                        // the update just wrote.
                        reLoadLicenseCache();

                        userLicenseGroupsCache = LicenseCacheMrg.getCache(userLicenseGroupType);
                    }
                }
            }
            // When the cache was not empty, this reads the same value from the map fetched above;
            // after a reload it reads the freshly written map.
            groupCacheuserID = userLicenseGroupsCache.get(userID.toString());
        }

        if (LicenseCacheMrg.isLoaded(groupCacheuserID) && LicenseCacheMrg.isData(groupCacheuserID)) {
            // The value is a JSON array of group ID strings, as written by reLoadLicenseCache.
            groups = (Set) SerializationUtils.fromJsonString(groupCacheuserID, Set.class);
        }

        LicenseLogUtil.addLicSyncLog(requestRecorder);
        return groups;
    }

    /**
     * 重新加载用户许可分组缓存
     */
    public static void reLoadLicenseCache() {
        // Rebuilds the user-license-group cache from rows with fsyncstatus '1', mapping each user
        // to the JSON set of its group IDs. The type is cleared first and then written in batches
        // of at most 250000 entries; e.g. 600000 users give puts of 250000, 250000 and 100000.
        // With no rows, a DATA_LOADED marker is written so the type is not empty and
        // getUserLicenseGroups does not start another download.
        String cacheType = LicenseCacheMrg.getType4UserLicenseGroups();
        Map<String, Set<String>> userLicenseGroupsCache = DB.query(DBRoute.base,
                "SELECT FUSERID, FGROUPID FROM T_LIC_USERLICENSEGROUP where fsyncstatus = '1' ",

                set -> {
                    Map<String, Set<String>> result = new HashMap<>(1024);
                    while (set.next()) {
                        String fuserid = set.getString("FUSERID");
                        String fgroupid = set.getString("FGROUPID");

                        // A user with several groups accumulates them in one set, and duplicate
                        // rows collapse.
                        Set<String> groupIds = result.computeIfAbsent(fuserid, s -> new HashSet<>());

                        groupIds.add(fgroupid);
                    }
                    return result;
                });
        boolean realData = false;

        LicenseCacheMrg.clearCache(cacheType);

        Map<String, String> cacheMap = new HashMap<>(userLicenseGroupsCache.size());
        for (Map.Entry<String, Set<String>> userLicenseGroup : userLicenseGroupsCache.entrySet()) {

            cacheMap.put(userLicenseGroup.getKey(), SerializationUtils.toJsonString(userLicenseGroup.getValue()));

            realData = true;

            // Flushing at a fixed size bounds both the buffered map and each putCache call; the
            // map is cleared after every flush.
            if (cacheMap.size() >= 250000) {
                LicenseCacheMrg.putCache(cacheType, cacheMap);
                cacheMap.clear();
            }
        }

        if (!cacheMap.isEmpty()) {
            LicenseCacheMrg.putCache(cacheType, cacheMap);
        }

        // cacheMap is empty at this point, since any row would have set realData, so only the
        // marker is written.
        if (!realData) {
            cacheMap.put(LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);
            LicenseCacheMrg.putCache(cacheType, cacheMap);
        }

        //加载许可明细
        reloadLicenseDetailCache();
    }

    /**
     * 加载许可明细数据
     */
    public static void reloadLicenseDetailCache() {
        // Maps each license detail's group ID to its totalcount string across all lic_license
        // records and replaces the license-detail cache. When the load returns null or no records,
        // the cache is left untouched. When licenses exist but none has detail rows, only the
        // DATA_LOADED marker is cached. A group that appears in several licenses keeps the
        // totalcount of the last one iterated.
        boolean realData = false;

        DynamicObject[] licensesDetailCol = BusinessDataServiceHelper.load(
                "lic_license", "lic_licensedetail.group,lic_licensedetail.totalcount", null);
        String licenseDetailType = LicenseCacheMrg.getType4LicenseDetail();
        Map<String, String> licensesDetailMap = new HashMap<>(16);
        if (licensesDetailCol != null && licensesDetailCol.length != 0) {

            for (DynamicObject licenseDetailCol : licensesDetailCol) {
                //遍历每个许可的明细
                for (DynamicObject licenseDetail : licenseDetailCol.getDynamicObjectCollection("lic_licensedetail")) {
                    licensesDetailMap.put(licenseDetail.getDynamicObject("group").getPkValue().toString(), licenseDetail.getString("totalcount"));

                    realData = true;
                }
            }

            if (!realData) {
                licensesDetailMap.put(LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);
            }

            LicenseCacheMrg.clearCache(licenseDetailType);
            LicenseCacheMrg.putCache(licenseDetailType, licensesDetailMap);
        }
    }

    /**
     * The upload progress for registered users is a single string under a fixed key;
     * updateUploadRegUserProgress overwrites it and this method reads it back.
     */
    public static String getUploadRegUserProgress() {
        String uploadRegUserType = LicenseCacheMrg.getType4UploadRegUserProgress();
        return LicenseCacheMrg.getCache(uploadRegUserType, "uploadRegUserProgress");
    }

    public static void updateUploadRegUserProgress(String uploadRegUserProgress) {
        String uploadRegUserType = LicenseCacheMrg.getType4UploadRegUserProgress();
        LicenseCacheMrg.putCache(uploadRegUserType, "uploadRegUserProgress", uploadRegUserProgress);
    }

    /**
     * 是否进行金额控制
     * 缓存值：1永久控制，2临时控制（以temtime为截止时间），其他不控制
     */
    public static boolean isCtrlAmount() {
        // Decides amount control from the cached flag, querying it with queryTrialCtrlFlag and
        // caching the result when the cached value is blank. "1" gives true. "2" gives true only
        // while the cached temtime value, read as epoch milliseconds, is after now, and false when
        // temtime is blank. Any other value, including "3" from the query, gives false.
        boolean isCtrlAmount = false;

        String amountCacheType = LicenseCacheMrg.getType4IsCtrlAmount();
        String isCtrlAmountStr = LicenseCacheMrg.getCache(amountCacheType, "isCtrlAmount");

        if (StringUtils.isBlank(isCtrlAmountStr)) {
            isCtrlAmountStr = queryTrialCtrlFlag();
            // Once cached, the flag is reused by later calls; this method queries again only while
            // the cached value is blank.
            LicenseCacheMrg.putCache(amountCacheType, "isCtrlAmount", isCtrlAmountStr);
        }

        if ("1".equals(isCtrlAmountStr)) {
            isCtrlAmount = true;

        } else if ("2".equals(isCtrlAmountStr)) {
            String tempDateTime = LicenseCacheMrg.getCache(amountCacheType, "temtime");

            if (StringUtils.isBlank(tempDateTime)) {
                return isCtrlAmount;
            }

            // A non-numeric temtime makes Long.parseLong throw here.
            Date effectDate = new Date(Long.parseLong(tempDateTime));
            Date nowDate = new Date();

            if (effectDate.after(nowDate)) {
                isCtrlAmount = true;
            }

        }
        if (isCtrlAmount) {
            LOG.info("LicenseCache.isCtrlAmount is true");
        }
        return isCtrlAmount;
    }

    /**
     * 忽略时间，如果永久或者临时开通都为true
     */
    public static boolean isCtrlAmountIgnoreTime() {
        // Uses the same flag source as isCtrlAmount, but "1" and "2" both give true without
        // consulting temtime; the result is logged on every call.
        boolean isCtrlAmount = false;

        String amountCacheType = LicenseCacheMrg.getType4IsCtrlAmount();
        String isCtrlAmountStr = LicenseCacheMrg.getCache(amountCacheType, "isCtrlAmount");

        if (StringUtils.isBlank(isCtrlAmountStr)) {
            isCtrlAmountStr = queryTrialCtrlFlag();
            LicenseCacheMrg.putCache(amountCacheType, "isCtrlAmount", isCtrlAmountStr);
        }

        if ("1".equals(isCtrlAmountStr) || "2".equals(isCtrlAmountStr)) {
            isCtrlAmount = true;
        }

        LOG.info("LicenseCache.isCtrlAmount is " + isCtrlAmount);
        return isCtrlAmount;
    }

    /**
     * Scans every license detail group ID. 187 returns "1" at once; 186 sets "2" but the scan
     * continues, so a later 187 still wins; no match leaves "3". Example: rows 186, 187 give "1";
     * rows 186, 50 give "2"; no rows give "3".
     */
    private static String queryTrialCtrlFlag() {
        return DB.query(DBRoute.base, "SELECT FGROUPID FROM T_LIC_LICENSEDETAIL", set -> {

            String isctrlamount = "3";
            while (set.next()) {
                long fgroupid = set.getLong("FGROUPID");
                if (fgroupid == 187) {
                    isctrlamount = "1";
                    break;
                }
                if (fgroupid == 186) {
                    isctrlamount = "2";
                }
            }
            return isctrlamount;
        });
    }

    /**
     * 更新产品实例标识
     */
    public static void updateProductInstance(String productInstance) {
        // The product instance is a single string under a fixed key of its cache type; each update
        // replaces the previous value.
        String productInstanceType = LicenseCacheMrg.getType4ProductInstance();
        LicenseCacheMrg.putCache(productInstanceType, "productInstance", productInstance);
    }

    /**
     * 获取产品实例标识
     *
     * @return 返回产品实例标识
     */
    public static String getProductInstance() {
        String productInstanceType = LicenseCacheMrg.getType4ProductInstance();
        return LicenseCacheMrg.getCache(productInstanceType, "productInstance");
    }

    /**
     * Queries lic_isvprod on every call rather than reading the local cache that updateAllISVProd
     * fills. Returns an empty list when the query yields nothing.
     */
    public static List<ISVProdInfo> getAllISVProd() {
        DynamicObjectCollection isvProds = QueryServiceHelper.query(LIC_ISV_PROD,
                "prodnumber, prodname, isvnumber, isvname, version", null);
        if (isvProds == null || isvProds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ISVProdInfo> prodReference = new ArrayList<>(isvProds.size());

        ISVProdInfo prodInfo;
        for (DynamicObject data : isvProds) {
            prodInfo = new ISVProdInfo();
            prodInfo.setProdNumber(data.getString("prodnumber"));
            prodInfo.setProdName(data.getString("prodname"));
            prodInfo.setIsvNumber(data.getString("isvnumber"));
            prodInfo.setIsvName(data.getString("isvname"));
            prodInfo.setVersion(data.getString("version"));

            // Rows whose isvnumber equals the excluded literal are built but not added, so only
            // the other ISV numbers are returned.
            if (!"kingdee".equals(data.getString("isvnumber"))) {
                prodReference.add(prodInfo);
            }
        }

        LOG.info("ALL_ISV_PROD -- " + prodReference);
        return prodReference;
    }

    /*
     * 缓存ISV产品列表到本地内存缓存
     */
    public static void updateAllISVProd(List<ISVProdInfo> allISVProd) {
        // Puts the list into a local in-memory cache named "license" for the current account, with
        // the timeout of 3600 and the max memory size of 300 set in CacheConfigInfo; a later call
        // replaces the "ALL_ISV_PROD" entry.
        CacheConfigInfo configInfo = new CacheConfigInfo();
        configInfo.setTimeout(3600);
        configInfo.setMaxMemSize(300);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "license", configInfo)
                .put("ALL_ISV_PROD", allISVProd);
    }

    /**
     * 产品模式
     */
    public static int getModelType() {
        // Maps the cached ModeType string "1", "2" or "3" to the same int; any other value,
        // including a missing one, gives 0. The value is only read here, never loaded.
        int modelType = 0;

        String modelCacheType = LicenseCacheMrg.getType4ModeType();
        String modelTypeStr = LicenseCacheMrg.getCache(modelCacheType, "ModeType");

        if ("1".equals(modelTypeStr)) {
            modelType = 1;
        } else if ("2".equals(modelTypeStr)) {
            modelType = 2;

        } else if ("3".equals(modelTypeStr)) {
            modelType = 3;
        }

        return modelType;
    }

    /**
     * 清除可用应用缓存
     */
    public static void clearCache4AvailableApp() {
        // Clears the whole available-app cache type; nothing is reloaded here.
        String cacheType = LicenseCacheMrg.getType4AvailableApp();
        LicenseCacheMrg.clearCache(cacheType);
    }

    /**
     * 清除许可分组缓存
     */
    public static void clearCache4Group() {
        // Clears the by-ID group cache, so the next getGroupByID call finds it empty and takes the
        // bulk-load path.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4GroupByID());
    }

    /**
     * 清除许可更新（同步许可）缓存
     */
    public static void clearLicUpdateCache() {
        // Clears the whole license-update type, which also drops the "read" and "write" entries
        // that the lock methods below keep in it.
        String typeLicUpdate = LicenseCacheMrg.getTypeLicUpdate();
        LicenseCacheMrg.clearCache(typeLicUpdate);
    }

    /**
     * Returns the set of licensed app IDs, cached as JSON under a key equal to the cache type
     * name. A blank entry or a parse failure reloads the set from T_LIC_LICENSEGROUPAPPS.
     */
    public static Set<String> getLicenseModules() {
        Set<String> modules;

        String cacheType = LicenseCacheMrg.getType4LicenseModules();
        String key = cacheType;

        String mds = LicenseCacheMrg.getCache(cacheType, key);
        if (StringUtils.isBlank(mds)) {
            modules = reloadLicenseModules();
        } else {
            try {
                modules = (Set<String>) SerializationUtils.fromJsonString(mds, Set.class);
            } catch (Exception e) {
                LOG.error("LicenseCache.getLicenseModules() parse error", e);

                modules = reloadLicenseModules();
            }
        }
        return modules;
    }


    /**
     * Reads every FBIZAPPID into a set, so duplicates collapse, and overwrites the cached JSON
     * under the same type-named key that getLicenseModules reads.
     */
    public static Set<String> reloadLicenseModules() {
        Set<String> modules = DB.query(DBRoute.base, "SELECT FBIZAPPID FROM T_LIC_LICENSEGROUPAPPS ",
                new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(java.sql.ResultSet rs) throws Exception {
                        Set<String> result = new HashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getString("FBIZAPPID"));
                        }
                        return result;
                    }
                });

        String cacheType = LicenseCacheMrg.getType4LicenseModules();

        LicenseCacheMrg.putCache(cacheType, cacheType, SerializationUtils.toJsonString(modules));

        return modules;
    }


    /**
     * Returns the expiry moment of a group, or of the whole license when groupId is null, which is
     * treated as 0. Cached values are "yyyy-MM-dd HH:mm:ss" strings. Returns null when no date is
     * known; on a parse failure it returns today at 23:59:59.
     */
    public static Date getExpireDateByGroup(Long groupId) {
        LOG.info("LicenseCache.getExpireDateByGroup:groupId=" + groupId);

        if (groupId == null) {
            groupId = 0L;
        }
        Date expireDate = new Date();
        String cacheType = LicenseCacheMrg.getType4LicenseExpireDate();
        String dateStr = LicenseCacheMrg.getCache(cacheType, groupId.toString());
        // The cache reloads only when both the group's entry and the "0" entry are blank; every
        // reload that finds rows writes "0". Example: a group missing from an already loaded cache
        // has a blank entry, but "0" is set, so no reload runs and null is returned.
        if (StringUtils.isBlank(dateStr) && StringUtils.isBlank(LicenseCacheMrg.getCache(cacheType, "0"))) {
            dateStr = reloadExpireDateCache(groupId);
        }

        if (StringUtils.isBlank(dateStr)) {
            LOG.info("LicenseCache.getExpireDateByGroup:dateStr=" + dateStr);
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            expireDate = sdf.parse(dateStr);
        } catch (ParseException e) {
            LOG.error("过期时间转换异常", e);

            // The fallback keeps today's date from expireDate and sets the time to 23:59:59; the
            // milliseconds keep their current value.
            Calendar cal = Calendar.getInstance();
            cal.setTime(expireDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            expireDate = cal.getTime();
        }

        return expireDate;
    }

    /**
     * Rebuilds the expiry cache from every license detail joined to its license. Each group ID
     * maps to its FENDDATE and "0" maps to the license's FEXPDATE, both moved to 23:59:59 of that
     * day. The cache is cleared and refilled with a DATA_LOADED marker added, so an empty query
     * still leaves the type non-empty. Returns the entry for groupId, or null when there is none.
     */
    public static String reloadExpireDateCache(Long groupId) {
        Map<String, String> dates = DB.query(DBRoute.base, "SELECT ld.FGROUPID FGROUPID, ld.FENDDATE FENDDATE, l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ",
                new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(java.sql.ResultSet rs) throws Exception {
                        Map<String, String> result = new HashMap<>(16);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        while (rs.next()) {
                            String fgroupid = rs.getString("FGROUPID");
                            java.sql.Date fdate = rs.getDate("FENDDATE");
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(fdate);
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);

                            result.put(fgroupid, sdf.format(cal.getTime()));

                            fdate = rs.getDate("FEXPDATE");
                            cal.setTime(fdate);
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);

                            // "0" is overwritten for every row, so with several licenses it holds
                            // the FEXPDATE of the last row read; a group listed in several details
                            // likewise keeps its last row's end date.
                            result.put("0",sdf.format(cal.getTime()));
                        }

                        return result;
                    }
                });
        dates.put(LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);

        String cacheType = LicenseCacheMrg.getType4LicenseExpireDate();

        LicenseCacheMrg.clearCache(cacheType);
        LicenseCacheMrg.putCache(cacheType, dates);

        return dates.get(groupId.toString());
    }

    /**
     * Mirrors getExpireDateByGroup for start dates. A null groupId means 0, which is the license
     * activation date. Cached values are set to 00:00:00, and a parse failure gives today at
     * 00:00:00.
     */
    public static Date getBeginDateByGroup(Long groupId) {
        LOG.info("LicenseCache.getBeginDateByGroup:groupId=" + groupId);

        if (groupId == null) {
            groupId = 0L;
        }
        Date beginDate = new Date();
        String cacheType = LicenseCacheMrg.getType4LicenseBeginDate();
        String dateStr = LicenseCacheMrg.getCache(cacheType, groupId.toString());
        if (StringUtils.isBlank(dateStr) && StringUtils.isBlank(LicenseCacheMrg.getCache(cacheType, "0"))) {
            dateStr = reloadBeginDateCache(groupId);
        }

        if (StringUtils.isBlank(dateStr)) {
            LOG.info("LicenseCache.getBeginDateByGroup:dateStr=" + dateStr);
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            beginDate = sdf.parse(dateStr);
        } catch (ParseException e) {
            LOG.error("过期时间转换异常", e);

            Calendar cal = Calendar.getInstance();
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            beginDate = cal.getTime();
        }

        return beginDate;
    }

    /**
     * Mirrors reloadExpireDateCache: group IDs map to FBEGINDATE and "0" maps to the license's
     * FACTIVEDATE, both set to 00:00:00, with the same last-row-wins rule for "0" and the same
     * marker.
     */
    public static String reloadBeginDateCache(Long groupId) {
        Map<String, String> dates = DB.query(DBRoute.base, "SELECT ld.FGROUPID FGROUPID, ld.FBEGINDATE FBEGINDATE, l.FACTIVEDATE FACTIVEDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ",
                new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(java.sql.ResultSet rs) throws Exception {
                        Map<String, String> result = new HashMap<>(16);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        while (rs.next()) {
                            String fgroupid = rs.getString("FGROUPID");

                            java.sql.Date fdate = rs.getDate("FBEGINDATE");
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(fdate);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);

                            result.put(fgroupid, sdf.format(cal.getTime()));

                            fdate = rs.getDate("FACTIVEDATE");
                            cal.setTime(fdate);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);

                            //许可生效时间
                            result.put("0",sdf.format(cal.getTime()));
                        }

                        return result;
                    }
                });
        dates.put(LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);

        String cacheType = LicenseCacheMrg.getType4LicenseBeginDate();

        LicenseCacheMrg.clearCache(cacheType);
        LicenseCacheMrg.putCache(cacheType, dates);

        return dates.get(groupId.toString());
    }

    /**
     * 获取业务对象与许可分组的控制缓存
     */
    public static Map<String, String> getLicenseCtrl() {
        // Returns the raw current-version control cache, app+object keys mapped to ';'-joined
        // group IDs, and does not reload it when empty.
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getType4CtrlGroup());
    }

    /**
     * 获取最大的用户下标
     */
    public static int getMaxUserBitMapIndex() {
        // This and the three methods below pass the maximum user bitmap index straight to
        // LicenseCacheMrg, which holds the counter; this class adds no locking of its own.
        return LicenseCacheMrg.getMaxUserBitMapIndex();
    }

    /**
     * 最大的用户下标加一
     */
    public static void IncrMaxUserBitMapIndex() {
        LicenseCacheMrg.IncrMaxUserBitMapIndex();
    }

    /**
     * 按步长增加最大的用户下标
     */
    public static void IncrStepMaxUserBitMapIndex(int step) {
        // The step is passed through unchanged.
        LicenseCacheMrg.IncrStepMaxUserBitMapIndex(step);
    }

    /**
     * 设置最大的用户下标
     */
    public static void setMaxUserBitMapIndex(int value) {
        LicenseCacheMrg.setMaxUserBitMapIndex(value);
    }

    /**
     * 判断当前是否可以获取写锁
     * 分布式锁范围为账套级别；仍存在的读锁页面会阻止获取写锁
     */
    public static boolean requireWriteLock() {
        // Outside high availability mode this returns true at once. Otherwise, under a per-account
        // lock, it refuses when "write" is already set, and sets "write" and returns true when
        // "read" is empty. If readers are listed, it prunes the pages whose views no longer exist
        // in the current session and returns true only if none remain. Any exception is logged and
        // treated as no lock, giving true.
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return true;
        }
        // The lock name carries the account ID, so calls are serialized per account; the read and
        // release methods each lock a different name.
        try (DLock lock = DLock.create("requireWriteLock" + RequestContext.get().getAccountId())) {
            lock.lock();

            String typeLicUpdate = LicenseCacheMrg.getTypeLicUpdate();
            String writeLock = LicenseCacheMrg.getCache(typeLicUpdate, "write");

            //是否有写锁 true不允许写
            if (StringUtils.isNotEmpty(writeLock)) {
                return false;
            }

            String readLock = LicenseCacheMrg.getCache(typeLicUpdate, "read");
            if (StringUtils.isEmpty(readLock)) {
                LicenseCacheMrg.putCache(typeLicUpdate, "write", "true");
                return true;
            }
            // Reader page IDs are joined with the literal "separator"; e.g. "p1separatorp2" splits
            // into p1 and p2.
            String[] readPages = readLock.split("separator");
            boolean first = true;
            StringBuilder pageBuilder = new StringBuilder();
            for (String readPage : readPages) {
                // Only pages whose views the current session still reports are kept in the rebuilt
                // list.
                if (SessionManager.getCurrent().existView(readPage)) {
                    pageBuilder.append(first ? readPage : "separator" + readPage);
                    first = false;
                }
            }
            // 只保留仍然存在的读锁页面
            LicenseCacheMrg.putCache(typeLicUpdate, "read", pageBuilder.toString());
            // When pruning empties the list, the method returns true; this branch stores the empty
            // read list but does not set the write flag.
            return StringUtils.isEmpty(pageBuilder);
        } catch (Exception e) {
            LOG.info("获取许可更新写锁异常,为了不影响业务，按照无锁处理", e);
            return true;
        }
    }

    /**
     * 释放写锁
     */
    public static void releaseWriteLock() {
        // Clears the "write" entry under a per-account lock in high availability mode; unlike the
        // acquire methods, it lets exceptions propagate.
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return;
        }
        try (DLock lock = DLock.create("releaseWriteLock" + RequestContext.get().getAccountId())) {
            lock.lock();
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate(), "write");
        }
    }

    /**
     * 释放读锁
     *
     * @param pageId 当前界面唯一ID
     */
    public static void releaseReadLock(String pageId) {
        // Removes pageId from the reader list, along with any page whose view the current session
        // no longer has, and stores what is left. Nothing happens when the list is empty or
        // outside high availability mode.
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return;
        }
        try (DLock lock = DLock.create("releaseReadLock" + RequestContext.get().getAccountId())) {
            lock.lock();
            String typeLicUpdate = LicenseCacheMrg.getTypeLicUpdate();
            String readLock = LicenseCacheMrg.getCache(typeLicUpdate, "read");
            if (StringUtils.isEmpty(readLock)) {
                return;
            }
            String[] readPages = readLock.split("separator");
            boolean first = true;
            StringBuilder pageBuilder = new StringBuilder();
            for (String readPage : readPages) {
                if (!readPage.equals(pageId) && SessionManager.getCurrent().existView(readPage)) {
                    pageBuilder.append(first ? readPage : "separator" + readPage);
                    first = false;
                }
            }
            // 去掉当前页面后保留仍然存在的读锁页面
            LicenseCacheMrg.putCache(typeLicUpdate, "read", pageBuilder.toString());
        }
    }

    /**
     * 是否可以继续读数据
     * 返回为true代表不需要刷新
     * 返回为false时，后面回去提示用户，并刷新页面
     */
    public static boolean requireReadLock(String pageId) {
        // Adds pageId as a reader unless the write flag is set, in which case it returns false so
        // the caller can warn and refresh. Outside high availability mode, or on any exception, it
        // returns true. No duplicate check is made, so a page that asks twice is listed twice.
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return true;
        }
        try (DLock lock = DLock.create("requireReadLock" + RequestContext.get().getAccountId())) {
            lock.lock();

            String typeLicUpdate = LicenseCacheMrg.getTypeLicUpdate();
            String writeLock = LicenseCacheMrg.getCache(typeLicUpdate, "write");
            //写锁存在时，无权继续读数据
            if (StringUtils.isNotEmpty(writeLock)) {
                return false;
            }
            String readLock = LicenseCacheMrg.getCache(typeLicUpdate, "read");
            if (StringUtils.isEmpty(readLock)) {
                LicenseCacheMrg.putCache(typeLicUpdate, "read", pageId);
            } else {
                // Example: a read value of "p1" plus pageId "p2" becomes "p1separatorp2".
                LicenseCacheMrg.putCache(typeLicUpdate, "read", readLock + "separator" + pageId);
            }
            return true;
        } catch (Exception e) {
            LOG.info("获取许可更新读锁异常,为了不影响业务，按照无锁处理", e);
            return true;
        }
    }

    /**
     * 初始化加载试算数据
     */
    public static void generateTrialRedisMap() {
        // Builds the trial bitmap map, which gives each group the bitmap indexes of the enabled,
        // non-forbidden users assigned to it. It reads the trial assignments, or the regular ones
        // when there are none, and maps users to indexes through LicenseUserRelEngine. It saves
        // lic_userbitmapindex rows for users whose stored index is null or 0, then caches the
        // group-to-index map as JSON under the account ID.
        String fieldNum = "phone";
        Map<String, ?> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
        // The user characteristic field defaults to phone; when the unique characteristic config
        // is non-empty, its fieldNum replaces it.
        if (!CollectionUtils.isEmpty(uniqueCharacteristic)) {
            fieldNum = (String) uniqueCharacteristic.get("fieldNum");
        }
        // 拼装用户唯一特征字段
        String field = "user." + fieldNum;

        // 用户特征值
        List<String> userIds = new ArrayList<>(32);
        // 用户ID
        Set<Long> lastIds = new HashSet<>(16);
        // 组 -- 用户特征值
        Map<Long, Set<String>> indexMap = new HashMap<>(32);
        // 组 -- 位图下标
        Map<Long, Set<String>> resultMap = new HashMap<>(32);

        // 加载用户
        DynamicObject[] userLicenseGroups = BusinessDataServiceHelper.load(TRIAL_LIC_GROUP, "user,group",
                new QFilter[]{new QFilter("user.enable", "=", '1').and(new QFilter("user.isforbidden", "=", '0'))});
        if (null == userLicenseGroups || userLicenseGroups.length == 0) {
            LOG.info("试算表为空，可能已经失败，为了显示数据的准确读取非试算表中的数据生成试算位图");
            userLicenseGroups = BusinessDataServiceHelper.load(USER_LICENSE_GROUP, "user,group",
                    new QFilter[]{new QFilter("user.enable", "=", '1').and(new QFilter("user.isforbidden", "=", '0'))});
        }

        // remark : 生成组 -- 用户们
        for (DynamicObject obj : userLicenseGroups) {
            // Users with a blank characteristic value are skipped entirely: they join no group
            // set, get no index lookup and get no saved row.
            String userID = obj.getString(field);
            if (StringUtils.isNotBlank(userID)) {
                Set<String> indexs = indexMap.computeIfAbsent(Long.parseLong(obj.getString("group.id")), k -> new HashSet<>());
                indexs.add(userID);
                // userIds is a list, so a user in several groups is passed to the index engine
                // once per assignment.
                userIds.add(userID);
                lastIds.add(obj.getLong("user.id"));
            }
        }
        // remark : 获取各自用户的位图下标
        Map<String, Integer> userIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);
        // remark : 生成组 -- 位图下标
        indexMap.forEach((k, v) -> {
            Set<String> indexLists = new HashSet<>(16);
            for (String userID : v) {
                Integer indexOfUserID = userIndex.get(userID);
                // Missing or 0 indexes are left out, so a group whose users all lack an index maps
                // to an empty set. Example: users a→5 and b→0 in group 10 give 10 → {"5"}.
                if (null != indexOfUserID && 0 != indexOfUserID) {
                    indexLists.add(String.valueOf(indexOfUserID));
                }
            }
            resultMap.put(k, indexLists);
        });
        // remark : 补充用户位图下标表
        //加载已存的userIndex
        List<DynamicObject> dbUserIndexes = new ArrayList<>(userLicenseGroups.length);
        Map<Long, DynamicObject> userIndexMap = new HashMap<>(16);
        String selectPros = "id, phone, email, username, bitmapindex";
        // Existing index rows are loaded by user ID so that indexes already stored can be kept
        // below.
        QFilter indexUserFilter = new QFilter("id", "in", lastIds);
        DynamicObject[] ids = BusinessDataServiceHelper.load("lic_userbitmapindex", selectPros, indexUserFilter.toArray());
        if (null != ids && ids.length > 0) {
            Arrays.stream(ids).forEach(i -> userIndexMap.put(i.getLong("id"), i));
        }
        // 再更新dbUserIndexes
        Set<Long> records = new HashSet<>(16);
        for (DynamicObject obj : userLicenseGroups) {
            Long userId = obj.getLong("user.id");
            // records.add removes repeats, so a user in several groups gets at most one row;
            // lastIds holds only users with a non-blank characteristic.
            if (records.add(userId) && lastIds.contains(userId)) {
                DynamicObject result = userIndexMap.get(userId);
                if (result == null) {
                    result = BusinessDataServiceHelper.newDynamicObject("lic_userbitmapindex");
                }
                Integer index = userIndex.get(obj.getString(field));
                Object indexSave = result.get("bitmapindex");
                // Only rows with no stored index or an index equal to 0 are written; a row holding
                // another index keeps it, even if the engine returned a different one.
                if (indexSave == null || indexSave.equals(0)) {
                    result.set("phone", obj.getString("user.phone"));
                    result.set("email", obj.getString("user.email"));
                    result.set("username", obj.getString("user.username"));
                    result.set("bitmapindex", index);
                    result.set("id", userId);
                    dbUserIndexes.add(result);
                }
            }
        }
        // 存到数据库中
        SaveServiceHelper.save(dbUserIndexes.toArray(new DynamicObject[0]));
        // The trial map is cached under the account ID within the trial map type, replacing any
        // earlier value for that account.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId(), SerializationUtils.toJsonString(resultMap));
    }


    /**
     * 用户位图下标 缓存机制的查询与新增
     * 1.按租户加锁
     * 2.缓存为空则查询，并存入缓存
     * 3.未找到的用户下标为0
     */
    public static Map<String, Integer> getUserIndexFromCache(List<String> characteristics) {
        // Returns each characteristic's bitmap index from the forward index cache, with 0 for any
        // not found; null input gives an empty map. An empty cache is loaded under a per-tenant
        // lock and checked again after locking, and any failure there becomes a KDBizException.
        // Example: ["a","b"] with a cached as "5" gives {a=5, b=0}.
        if (characteristics == null) {
            return Collections.emptyMap();
        }
        String cacheType = LicenseCacheMrg.getType4LicenseUserIndex();

        Map<String, String> usersIndexCache = LicenseCacheMrg.getCache(cacheType);

        if (usersIndexCache == null || usersIndexCache.isEmpty()) {
            try (DLock lock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
                lock.lock();
                usersIndexCache = LicenseCacheMrg.getCache(cacheType);
                if (usersIndexCache == null || usersIndexCache.isEmpty()) {
                    usersIndexCache = loadUserIndexCache();
                }
            } catch (Exception e) {
                LOG.error("GenerateUserIndexCache error.", e);
                throw new KDBizException(
                        ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
            }
        }

        Map<String, Integer> isUseCache = new HashMap<>(characteristics.size());
        for (String character : characteristics) {
            String indexStr = usersIndexCache.get(character);
            if (indexStr == null) {
                indexStr = "0";
            }
            // Integer.valueOf needs the cached value to be a decimal string, which is how
            // loadUserIndexCache and addUserIndex store indexes.
            isUseCache.put(character, Integer.valueOf(indexStr));
        }
        return isUseCache;
    }

    /**
     * 加载用户位图索引缓存 返回<用户特定字段,索引>
     */
    private static Map<String, String> loadUserIndexCache() {
        // Reads every account database of the current tenant and maps the characteristic column,
        // named by the "field" entry of the unique characteristic config, to fbitmapindex. Later
        // accounts overwrite earlier ones on equal characteristics. Writes the map plus a
        // DATA_LOADED marker entry, so an empty table still leaves the type non-empty; the
        // returned map does not contain the marker.
        Map<String, String> result = null;

        String primarykey = LicenseUtil.getUniqueCharacteristic().get("field");

        StringBuilder sqlBuiler = new StringBuilder();
        // The column name comes from configuration and is concatenated into the SQL text, because
        // a column name cannot be bound as a parameter.
        sqlBuiler.append("select fid,").append(primarykey).append(",fbitmapindex from t_lic_userbitmapindex");

        Properties properties = null;

        List<Account> accountList = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());

        result = new HashMap<>(1024);
        for (Account tenant : accountList) {
            properties = AccountUtils.getTenantDBInfo(tenant);

            ResultSet rs = null;

            PreparedStatement ps = null;

            Connection conn = null;
            try {
                conn = MCDBUtil.getConnection(tenant, properties);

                ps = conn.prepareStatement(sqlBuiler.toString());

                rs = ps.executeQuery();
                while (rs.next()) {
                    result.put(rs.getString(primarykey), rs.getString("fbitmapindex"));
                }
            } catch (SQLException e) {
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
            } catch (Exception e) {
                // Any failure, SQL or other, is rethrown as a KDException with the sQLConnection
                // code; the finally block releases the result set, statement and connection either
                // way.
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
            } finally {
                SQLUtils.cleanup(rs, ps, conn);
            }

        }

        String cacheType = LicenseCacheMrg.getType4LicenseUserIndex();
        LicenseCacheMrg.putCache(cacheType, result);
        LicenseCacheMrg.putCache(cacheType, LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);
        return result;
    }

    /**
     * 添加用户索引到缓存，如果有缓存，会直接覆盖
     * 1.若当前用户索引缓存为空，再调用加载方法初始化。
     * 2.将用户索引更新到缓存中
     */
    public static void addUserIndex(Map<String, Integer> userIndexCache) {
        // Merges the given characteristic-to-index pairs into the forward cache and
        // index-to-characteristic pairs into the reverse cache, loading either cache first if it
        // is empty so both stay in step. Existing entries with the same key are overwritten.
        // Example: {"u1": 7} adds "u1"→"7" and "7"→"u1". A null argument does nothing.
        if (userIndexCache == null) {
            return;
        }
        String useIndexType = LicenseCacheMrg.getType4LicenseUserIndex();

        Map<String, String> usersIndexCache = LicenseCacheMrg.getCache(useIndexType);

        if (usersIndexCache == null || usersIndexCache.isEmpty()) {
            try (DLock lock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
                lock.lock();
                usersIndexCache = LicenseCacheMrg.getCache(useIndexType);
                if (usersIndexCache == null || usersIndexCache.isEmpty()) {
                    usersIndexCache = loadUserIndexCache();
                }
            } catch (Exception e) {
                LOG.error("GenerateUserIndexCache error.", e);
                throw new KDBizException(
                        ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
            }
        }

        for (Map.Entry<String, Integer> userIndex : userIndexCache.entrySet()) {
            usersIndexCache.put(userIndex.getKey(), userIndex.getValue().toString());
        }
        // The whole merged map is written back, not only the new pairs.
        LicenseCacheMrg.putCache(useIndexType, usersIndexCache);


        String indexUserType = LicenseCacheMrg.getType4LicenseIndexUser();
        Map<String, String> indexUserCache = LicenseCacheMrg.getCache(indexUserType);

        if (indexUserCache == null || indexUserCache.isEmpty()) {
            try (DLock lock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
                lock.lock();
                indexUserCache = LicenseCacheMrg.getCache(indexUserType);
                if (indexUserCache == null || indexUserCache.isEmpty()) {
                    indexUserCache = loadIndexUserCache();
                }
            } catch (Exception e) {
                LOG.error("GenerateIndexUserCache error.", e);
                throw new KDBizException(
                        ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
            }
        }

        for (Map.Entry<String, Integer> userIndex : userIndexCache.entrySet()) {
            // If two characteristics in the argument share an index, the reverse map keeps the
            // last one iterated.
            indexUserCache.put(userIndex.getValue().toString(), userIndex.getKey());
        }
        LicenseCacheMrg.putCache(indexUserType, indexUserCache);
    }


    /**
     * 根据位图下标获取用户特征值
     */
    public static Map<Integer, String> getUserCharacteristicsFromCache(List<Integer> indexs) {
        // Reverse lookup that maps each requested index to its characteristic and omits indexes
        // with no cached entry instead of giving them a default. Null input gives an empty map; an
        // empty reverse cache is loaded under a per-tenant lock, the same way as the forward one.
        if (indexs == null) {
            return Collections.emptyMap();
        }

        String indexUserType = LicenseCacheMrg.getType4LicenseIndexUser();
        Map<String, String> indexUserCache = LicenseCacheMrg.getCache(indexUserType);

        if (indexUserCache == null || indexUserCache.isEmpty()) {
            try (DLock lock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
                lock.lock();
                indexUserCache = LicenseCacheMrg.getCache(indexUserType);
                if (indexUserCache == null || indexUserCache.isEmpty()) {
                    indexUserCache = loadIndexUserCache();
                }
            } catch (Exception e) {
                LOG.error("GenerateIndexUserCache error.", e);
                throw new KDBizException(
                        ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。", "LicenseCache_2", "bos-license-business"));
            }
        }

        Map<Integer, String> isUseCache = new HashMap<>(indexs.size());
        for (Integer index : indexs) {
            String user = indexUserCache.get(String.valueOf(index));
            if (user == null) {
                continue;
            }
            isUseCache.put(index, user);
        }
        return isUseCache;
    }

    /**
     * 加载用户索引缓存 返回<索引,用户特定字段>
     */
    private static Map<String, String> loadIndexUserCache() {
        // Runs the same tenant-wide scan as loadUserIndexCache with key and value swapped:
        // fbitmapindex maps to the characteristic, and a repeated index keeps the last row read.
        Map<String, String> result = null;

        String primarykey = LicenseUtil.getUniqueCharacteristic().get("field");

        StringBuilder sqlBuiler = new StringBuilder();
        sqlBuiler.append("select fid,").append(primarykey).append(",fbitmapindex from t_lic_userbitmapindex");

        Properties properties = null;

        List<Account> accountList = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());

        result = new HashMap<>(1024);
        for (Account tenant : accountList) {
            properties = AccountUtils.getTenantDBInfo(tenant);

            ResultSet rs = null;

            PreparedStatement ps = null;

            Connection conn = null;
            try {
                conn = MCDBUtil.getConnection(tenant, properties);

                ps = conn.prepareStatement(sqlBuiler.toString());

                rs = ps.executeQuery();
                while (rs.next()) {
                    result.put(rs.getString("fbitmapindex"), rs.getString(primarykey));
                }
            } catch (SQLException e) {
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
            } catch (Exception e) {
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
            } finally {
                SQLUtils.cleanup(rs, ps, conn);
            }

        }

        String cacheType = LicenseCacheMrg.getType4LicenseIndexUser();
        LicenseCacheMrg.putCache(cacheType, result);
        LicenseCacheMrg.putCache(cacheType, LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);
        return result;
    }

}
