package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.engine.LicenseSnapshotEngine;

/** The preview step of a license update in the high-availability mode. */
public class LicenseUpdateUtil {

    private LicenseUpdateUtil() {
    }

    /**
     * True when the trial license must be confirmed before it is applied: there is no trial
     * license, a bought group loses seats or disappears, or a valid assignment is lost.
     */
    public static boolean isNeedShowUpdateWindows() {
        if (!exists("select fid from t_lic_license_trial", new Object[0])) {
            return true;
        }
        String fewerSeats = "select d.fgroupid from t_lic_licensedetail d where d.ftotalcount > 0 and not exists"
                + " (select 1 from t_lic_licdetail_trial t where t.fgroupid = d.fgroupid and t.ftotalcount >= d.ftotalcount)";
        String lostUsers = "select u.fid from t_lic_userlicensegroup u where u.fsyncstatus <> ? and not exists"
                + " (select 1 from t_lic_userlicgroup_trial t where t.fuserid = u.fuserid and t.fgroupid = u.fgroupid and t.fsyncstatus <> ?)";
        return exists(fewerSeats, new Object[0]) || exists(lostUsers, new Object[] {"3", "3"});
    }

    /** Puts the snapshot of the trial license back into the _trial tables of every account. */
    public static void restoreSnapAllAccount() {
        LicenseSnapshotEngine.restoreSnapshot();
    }

    /** Empties the _trial tables once the trial is applied or given up. */
    public static void clearTrialTable() {
        LicenseSnapshotEngine.clearTrial();
    }

    private static boolean exists(String sql, Object[] params) {
        Boolean found = DB.query(DBRoute.base, sql, params, rs -> rs.next());
        return Boolean.TRUE.equals(found);
    }
}
