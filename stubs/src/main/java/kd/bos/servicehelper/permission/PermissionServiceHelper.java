// Stand-in for the host platform: permission service over the perm_admin and perm_userperm rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Any perm_admin row makes its user an administrator; level "1" is the top administrator.
 * isAdminUser(id, type) holds for a row whose level equals type, or for a top administrator.
 * An administrator is in charge of every user and every org; others of none.
 */
public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return countRows("select count(1) from t_perm_admin where fuserid = ?", userId) > 0;
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return countRows("select count(1) from t_perm_admin where fuserid = ? and (flevel = ? or flevel = '1')",
                userId, adminType) > 0;
    }

    public static List<Long> getAdminChargeUsers(long userId) {
        return isAdminUser(userId) ? ids("select fid from t_sec_user order by fid") : new ArrayList<>();
    }

    public static List<Long> getAdminChargeOrgs(Long userId) {
        return userId != null && isAdminUser(userId) ? ids("select fid from t_org_org order by fid") : new ArrayList<>();
    }

    /** 1 for administrators and for a perm_userperm row of the user, entity and item, else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum,
            String permItem) {
        return isAdminUser(userId) || countRows("select count(1) from t_perm_userperm where fuserid = ?"
                + " and fentitynum = ? and fpermitem = ?", userId, entityNum, permItem) > 0 ? 1 : 0;
    }

    private static long countRows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<Long> ids(String sql) {
        return DB.query(DBRoute.base, sql, new Object[0], rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }
}
