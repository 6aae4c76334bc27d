// Stand-in for the host platform: org service; every bos_org row (t_org_org) counts as a corporate org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisabled) {
        return DB.query(DBRoute.base, "select fid from t_org_org order by fid", new Object[0], rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> org = new HashMap<>();
                org.put("id", rs.getLong(1));
                list.add(org);
            }
            return list;
        });
    }
}
