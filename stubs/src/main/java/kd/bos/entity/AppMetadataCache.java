// Stand-in for the host platform: application metadata, read from bos_devportal_bizapp rows (t_meta_bizapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** The app with this id (or, failing that, this number), name in every locale; null if unknown. */
    public static AppInfo getAppInfo(String appId) {
        String[] app = findApp("fid", appId);
        if (app == null) {
            app = findApp("fnumber", appId);
        }
        if (app == null) {
            return null;
        }
        String id = app[0];
        LocaleString name = DB.query(DBRoute.base, "select flocaleid, fname from t_meta_bizapp_l where fid = ?",
                new Object[] { id }, rs -> {
                    LocaleString ls = new LocaleString();
                    while (rs.next()) {
                        ls.put(rs.getString(1), rs.getString(2));
                    }
                    return ls;
                });
        return new AppInfo(id, name, app[1]);
    }

    /** The app's id and home form number, or null. */
    private static String[] findApp(String column, String value) {
        return DB.query(DBRoute.base, "select fid, fhomenum from t_meta_bizapp where " + column + " = ?",
                new Object[] { value }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null);
    }
}
