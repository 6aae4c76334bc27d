package kd.bos.license.engine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * The trial (preview) license of the high-availability mode. backUpTrial keeps a snapshot of
 * the _trial tables in memory, restoreSnapshot writes it back to the _trial tables of every
 * account, restoreTrial applies the _trial tables to the formal ones.
 */
public class LicenseSnapshotEngine {

    /** trial table, formal table, columns (as the trial tables are filled in UpdateLicGroupUser). */
    static final String[][] TABLES = {
        {"t_lic_license_trial", "t_lic_license",
            "fid,ftype,fprodinstcode,fproductid,fproductno,fsoftwarecode,findustry,fproductversion,fsoftwarename,factivedate,fexpdate,fprodid,fname"},
        {"t_lic_licdetail_trial", "t_lic_licensedetail", "fentryid,fid,fseq,fgroupid,ftotalcount,fassignedcount,fremaincount,fbegindate,fenddate"},
        {"t_lic_licgroupapps_trial", "t_lic_licensegroupapps", "fdetailid,fentryid,fseq,fbizappid"},
        {"t_lic_userlicgroup_trial", "t_lic_userlicensegroup",
            "fid,fuserid,fgroupid,fsyncstatus,forgid,fmainorgname,fmainorgfullname,fassigntime,flicensesource"}};

    /** The user-group table belongs to one account; the others are the tenant's license. */
    private static final int USER_GROUP_TABLE = 3;

    /** tenant -> (account that took it, trial table -> rows). */
    private static final Map<String, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private LicenseSnapshotEngine() {
    }

    /** Snapshot of the _trial tables of the current account, taken after a trial update. */
    public static void backUpTrial() {
        Map<String, List<Object[]>> rows = new HashMap<>();
        for (String[] table : TABLES) {
            int width = table[2].split(",").length;
            rows.put(table[0], DB.query(DBRoute.base, "select " + table[2] + " from " + table[0], new Object[0], rs -> {
                List<Object[]> list = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    list.add(row);
                }
                return list;
            }));
        }
        SNAPSHOTS.put(RequestContext.get().getTenantId(), new Snapshot(RequestContext.get().getAccountId(), rows));
    }

    /** Writes the snapshot into the _trial tables of every account (user groups only in the account it came from). */
    public static void restoreSnapshot() {
        Snapshot snapshot = SNAPSHOTS.get(RequestContext.get().getTenantId());
        if (snapshot == null) {
            return;
        }
        AccountDb.forEachAccount((account, conn) -> {
            boolean own = snapshot.accountId.equals(account.getAccountId());
            for (int t = 0; t < TABLES.length; t++) {
                if (t == USER_GROUP_TABLE && !own) {
                    continue;
                }
                String[] table = TABLES[t];
                try (Statement st = conn.createStatement()) {
                    st.executeUpdate("delete from " + table[0]);
                }
                int width = table[2].split(",").length;
                String marks = String.join(",", java.util.Collections.nCopies(width, "?"));
                try (PreparedStatement ps = conn.prepareStatement("insert into " + table[0] + " (" + table[2] + ") values (" + marks + ")")) {
                    for (Object[] row : snapshot.rows.get(table[0])) {
                        for (int i = 0; i < width; i++) {
                            ps.setObject(i + 1, row[i]);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        });
    }

    /** Applies the _trial tables to the formal tables of the current account and reloads the caches. Nothing happens without a trial license. */
    public static void restoreTrial() {
        Boolean hasTrial = DB.query(DBRoute.base, "select fid from t_lic_license_trial", new Object[0], ResultSet::next);
        if (!Boolean.TRUE.equals(hasTrial)) {
            return;
        }
        TXHandle tx = TX.required();
        try {
            for (String[] table : TABLES) {
                DB.execute(DBRoute.base, "delete from " + table[1]);
                DB.execute(DBRoute.base, "insert into " + table[1] + " (" + table[2] + ") select " + table[2] + " from " + table[0]);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        LicenseCacheMrg.clearAllCache();
        LicenseUserRelEngine.reset();
        LicenseCache.reloadCtrlGroup();
        LicenseCache.reLoadLicenseCache();
        LicenseCache.clearCache4AvailableApp();
        LicenseCache.reloadBeginDateCache(0L);
        LicenseCache.reloadExpireDateCache(0L);
        LicenseCache.reloadLicenseModules();
    }

    /** Deletes the rows of the _trial tables of the current account and forgets the snapshot. */
    public static void clearTrial() {
        for (String[] table : TABLES) {
            DB.execute(DBRoute.base, "delete from " + table[0]);
        }
        SNAPSHOTS.remove(RequestContext.get().getTenantId());
    }

    private static final class Snapshot {
        private final String accountId;
        private final Map<String, List<Object[]>> rows;

        private Snapshot(String accountId, Map<String, List<Object[]>> rows) {
            this.accountId = accountId;
            this.rows = rows;
        }
    }
}
