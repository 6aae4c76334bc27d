// Stand-in for the host platform: app lookups over t_meta_formdesign and t_meta_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {
    /** The id of the app that owns the form; null if unknown. */
    public static String getAppIdByFormNum(String formNumber) {
        return first("select fbizappid from t_meta_formdesign where fnumber = ?", formNumber);
    }

    /** The id of the app with this number; null if unknown. */
    public static String getAppIdByAppNumber(String appNumber) {
        return first("select fid from t_meta_bizapp where fnumber = ?", appNumber);
    }

    private static String first(String sql, String param) {
        return DB.query(DBRoute.base, sql, new Object[] { param }, rs -> rs.next() ? rs.getString(1) : null);
    }
}
