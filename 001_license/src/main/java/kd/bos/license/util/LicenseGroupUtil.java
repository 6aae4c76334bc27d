/*
 * Reads license group names as maps from group id to name, each from one query on the base route
 * that left-joins t_lic_group to its localized name table t_lic_group_l. getLicenseGroup and
 * getLicenseGroupV5 share queryNames and differ only in the locale they pass.
 * getHasBoughtRegLicGroup also joins the license detail table and joins the name table a second
 * time for a base-language fallback. getLicenseGroupV1 builds a fixed map from resource strings
 * and does not touch the database.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * License group names, group id -> name. The argument is a group type filter ("1" assignable
 * groups, "2" feature groups); null means every type.
 */
public class LicenseGroupUtil {

    private static final String BASE_LOCALE = "zh_CN";

    private LicenseGroupUtil() {
    }

    /** Names in the user's language. */
    public static Map<String, String> getLicenseGroup(String type) {
        return queryNames(type, RequestContext.get().getLang().name());
    }

    /** Names of the current (5.0) product line: the base-language names, the fallback of getLicenseGroup. */
    public static Map<String, String> getLicenseGroupV5(String type) {
        return queryNames(type, BASE_LOCALE);
    }

    /** The default names of the 1.0 product line (0.1, 1.0, 1.5); all are assignable groups. */
    public static Map<String, String> getLicenseGroupV1(String type) {
        Map<String, String> names = new HashMap<>(4);
        // Every name in this map is an assignable group, so any type other than null or "1" gets
        // an empty map; for example, "2" yields {}.
        if (type != null && !"1".equals(type)) {
            return names;
        }
        names.put("2", ResManager.loadKDString("员工服务云分组", "LicenseGroupUtil_0", "bos-license-business"));
        names.put("13", ResManager.loadKDString("开发服务云分组", "LicenseGroupUtil_1", "bos-license-business"));
        names.put("18", ResManager.loadKDString("CR项目管理云专业分组", "LicenseGroupUtil_2", "bos-license-business"));
        return names;
    }

    /** Bought assignable groups: type "1" with a licensed count above zero. */
    public static Map<String, String> getHasBoughtRegLicGroup() {
        // The inner join keeps only groups that have a detail row. The two placeholders take the
        // user's locale first and BASE_LOCALE second, in the order the parameter array passes
        // them. A group with several detail rows above zero still ends up as one map entry.
        String sql = "select g.fid fid, l.fname fname, b.fname basename from t_lic_group g"
                + " inner join t_lic_licensedetail d on d.fgroupid = g.fid"
                + " left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ?"
                + " left join t_lic_group_l b on b.fid = g.fid and b.flocaleid = ?"
                + " where g.ftype = '1' and d.ftotalcount > 0";
        return DB.query(DBRoute.base, sql, new Object[] {RequestContext.get().getLang().name(), BASE_LOCALE}, rs -> {
            Map<String, String> names = new HashMap<>(16);
            while (rs.next()) {
                String name = rs.getString("fname");
                // A null or blank localized name falls back to the base-language name, which may
                // itself be null.
                names.put(rs.getString("fid"), name == null || name.trim().isEmpty() ? rs.getString("basename") : name);
            }
            return names;
        });
    }

    /**
     * The left join keeps groups that have no name row in the given locale, and maps them to null.
     */
    private static Map<String, String> queryNames(String type, String localeId) {
        StringBuilder sql = new StringBuilder("select g.fid fid, l.fname fname from t_lic_group g")
                .append(" left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ?");
        List<Object> params = new ArrayList<>(2);
        params.add(localeId);
        // With type null, no where clause is added and the parameters are just [locale]. With type
        // "1" they become [locale, "1"], in placeholder order.
        if (type != null) {
            sql.append(" where g.ftype = ?");
            params.add(type);
        }
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            Map<String, String> names = new HashMap<>(64);
            while (rs.next()) {
                names.put(rs.getString("fid"), rs.getString("fname"));
            }
            return names;
        });
    }
}
