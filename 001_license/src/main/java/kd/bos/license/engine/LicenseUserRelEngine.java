/*
 * Hands out per-tenant bitmap indexes for user characteristics, and keeps each group's member
 * indexes as a sorted JSON array in one cache type per tenant. Index allocation runs under a
 * tenant lock, reading known indexes from LicenseCache and counting up from the stored maximum.
 * Adding and removing members runs under a second lock as a read-modify-write of the group
 * entries. Every read and edit goes through load, which rebuilds the whole type from every
 * account's tables when it is empty, behind a third lock with a second check. reset empties the
 * type so that the next load rebuilds it.
 */
package kd.bos.license.engine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * High-availability store of license membership. A person (the unique characteristic, see
 * LicenseUtil) has one bitmap index per tenant; each group holds the indexes of its users, so a
 * person in several accounts takes one seat. Kept in the license cache per tenant (group id ->
 * JSON array of indexes); when the cache is empty it is rebuilt from the assignments of every
 * account (rows not invalid, users with an index row).
 */
public class LicenseUserRelEngine {

    /**
     * Status "3" is the value bound in load; the inner join keeps only assignments whose user has
     * an index row.
     */
    private static final String LOAD_SQL = "select g.fgroupid fgroupid, b.fbitmapindex fbitmapindex from t_lic_userlicensegroup g"
            + " inner join t_lic_userbitmapindex b on b.fid = g.fuserid where g.fsyncstatus <> ?";

    private LicenseUserRelEngine() {
    }

    /** The index of each characteristic, assigning the next free index to new ones; blank ones get 0. */
    public static Map<String, Integer> getUserBitMapIndex(List<String> characteristics) {
        Map<String, Integer> result = new HashMap<>();
        if (characteristics == null || characteristics.isEmpty()) {
            return result;
        }
        // Holding the tenant lock makes reading the maximum and recording new indexes one step, so
        // two callers cannot hand out the same number.
        try (DLock lock = DLock.create("LICENSEUSERBITMAPINDEX_" + RequestContext.get().getTenantId())) {
            lock.lock();
            List<String> keys = new ArrayList<>(characteristics.size());
            for (String c : characteristics) {
                if (c == null || c.trim().isEmpty()) {
                    result.put(c, 0);
                } else if (!keys.contains(c)) {
                    keys.add(c);
                }
            }
            Map<String, Integer> known = LicenseCache.getUserIndexFromCache(keys);
            Map<String, Integer> added = new HashMap<>();
            int max = -1;
            for (String c : keys) {
                Integer index = known.get(c);
                // A cached index of 0 counts as unknown and gets a fresh one.
                if (index != null && index != 0) {
                    result.put(c, index);
                    continue;
                }
                // The maximum is read only once the first new characteristic appears, then
                // incremented locally. For example, a maximum of 41 and two new keys give 42 and
                // 43, and the counter is set to 43.
                if (max < 0) {
                    max = maxIndex();
                }
                added.put(c, ++max);
            }
            if (!added.isEmpty()) {
                // The counter is set to the last index handed out in this call.
                LicenseCache.setMaxUserBitMapIndex(max);
                LicenseCache.addUserIndex(added);
                result.putAll(added);
            }
        }
        return result;
    }

    public static void addLicUserGroup(Map<Long, List<Integer>> groupIndexes) {
        change(groupIndexes, true);
    }

    public static void removeLicUserGroup(Map<Long, List<Integer>> groupIndexes) {
        change(groupIndexes, false);
    }

    /** Users allocated per group; every asked group has an entry. */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        Map<Long, Integer> result = new HashMap<>();
        // A null list gives an empty map, and null group ids get no entry.
        for (Map.Entry<Long, List<Integer>> group : getLicAllocateUserByGroupIds(groupIds).entrySet()) {
            result.put(group.getKey(), group.getValue().size());
        }
        return result;
    }

    /** The user indexes per group; every asked group has an entry (maybe empty). */
    public static Map<Long, List<Integer>> getLicAllocateUserByGroupIds(List<Long> groupIds) {
        Map<Long, List<Integer>> result = new HashMap<>();
        if (groupIds == null) {
            return result;
        }
        // This may rebuild the whole membership from every account's tables when the cache is
        // empty.
        Map<String, String> store = load();
        for (Long groupId : groupIds) {
            if (groupId != null) {
                // A group with no stored entry yields an empty list; parse returns a fresh
                // TreeSet, so the indexes come in ascending order.
                result.put(groupId, new ArrayList<>(parse(store.get(groupId.toString()))));
            }
        }
        return result;
    }

    /** Drops the cached membership; it is rebuilt from the tables on next use. */
    static void reset() {
        // Only this tenant's type is dropped; the next load rebuilds it under its own lock.
        LicenseCacheMrg.clearCache(type());
    }

    private static void change(Map<Long, List<Integer>> groupIndexes, boolean add) {
        if (groupIndexes == null || groupIndexes.isEmpty()) {
            return;
        }
        // Serialises the read-modify-write of group entries, so concurrent adds and removes cannot
        // overwrite each other's changes.
        try (DLock lock = DLock.create("LICENSEUSERGROUPREL_" + RequestContext.get().getTenantId())) {
            lock.lock();
            Map<String, String> store = load();
            for (Map.Entry<Long, List<Integer>> group : groupIndexes.entrySet()) {
                if (group.getKey() == null || group.getValue() == null) {
                    continue;
                }
                String key = group.getKey().toString();
                Set<Integer> members = parse(store.get(key));
                for (Integer index : group.getValue()) {
                    // Index 0, which blank characteristics receive, is never stored as a member.
                    if (index == null || index == 0) {
                        continue;
                    }
                    if (add) {
                        members.add(index);
                    } else {
                        members.remove(index);
                    }
                }
                // The whole set is rewritten for each group, even when it ends up empty. For
                // example, removing 7 from [3,7] stores "[3]".
                LicenseCacheMrg.putCache(type(), key, JSON.toJSONString(members));
            }
        }
    }

    private static Map<String, String> load() {
        // Fast path with no lock when the type is already filled.
        Map<String, String> store = LicenseCacheMrg.getCache(type());
        if (store != null && !store.isEmpty()) {
            return store;
        }
        try (DLock lock = DLock.create("LICENSEUSERGROUPRELLOAD_" + RequestContext.get().getTenantId())) {
            lock.lock();
            // Checked again after locking, so that only one caller rebuilds while the others wait
            // and then return its result.
            store = LicenseCacheMrg.getCache(type());
            if (store != null && !store.isEmpty()) {
                return store;
            }
            Map<String, Set<Integer>> groups = new HashMap<>();
            // Rows from all accounts merge into one TreeSet per group, so an index found in two
            // accounts counts once.
            AccountDb.forEachAccount((account, conn) -> {
                try (PreparedStatement ps = conn.prepareStatement(LOAD_SQL)) {
                    ps.setString(1, "3");
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            int index = rs.getInt("fbitmapindex");
                            if (index != 0) {
                                groups.computeIfAbsent(rs.getString("fgroupid"), k -> new TreeSet<>()).add(index);
                            }
                        }
                    }
                }
            });
            store = new HashMap<>(groups.size() + 1);
            for (Map.Entry<String, Set<Integer>> group : groups.entrySet()) {
                store.put(group.getKey(), JSON.toJSONString(group.getValue()));
            }
            // The marker keeps the type non-empty when no group has members, so load does not
            // rebuild on every call.
            store.put(LicenseCacheMrg.DATA_LOADED, LicenseCacheMrg.DATA_LOADED);
            LicenseCacheMrg.putCache(type(), store);
            return store;
        }
    }

    /** The highest index in use: the counter, or the indexes already known (the counter may have been cleared). */
    private static int maxIndex() {
        // The counter is the starting point; the loop below raises it to any larger index still
        // cached.
        int max = LicenseCache.getMaxUserBitMapIndex();
        Map<String, String> indexes = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseUserIndex());
        if (indexes != null) {
            for (String value : indexes.values()) {
                // Only all-digit values count. For example, a counter of 10 and a cached index of
                // 15 give 15.
                if (value != null && value.matches("\\d+")) {
                    max = Math.max(max, Integer.parseInt(value));
                }
            }
        }
        return max;
    }

    private static Set<Integer> parse(String json) {
        Set<Integer> members = new TreeSet<>();
        // Any value that is not a JSON array, including null, gives an empty set.
        if (json != null && json.startsWith("[")) {
            members.addAll(JSON.parseArray(json, Integer.class));
        }
        return members;
    }

    private static String type() {
        // Named per tenant rather than per account, so every account of the tenant shares one
        // membership store.
        return "licUserGroupRel_" + RequestContext.get().getTenantId();
    }
}
