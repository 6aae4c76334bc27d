// Stand-in for the host platform: application parameters, read from bos_appparam rows (t_bas_appparam).
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

/**
 * One map per app id (view type, org and account book are not part of the stand-in's key).
 * A value holding a JSON array or object becomes ArrayList/HashMap (nested likewise); any other
 * value stays a String.
 */
public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.base, "select fparamkey, fparamvalue from t_bas_appparam where fappid = ?",
                new Object[] { param.getAppId() }, rs -> {
                    Map<String, Object> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), toValue(rs.getString(2)));
                    }
                    return map;
                });
    }

    private static Object toValue(String text) {
        String t = text == null ? "" : text.trim();
        if (t.startsWith("[") || t.startsWith("{")) {
            try {
                return plain(JSON.parse(t));
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }

    private static Object plain(Object o) {
        if (o instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (o instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) o) {
                list.add(plain(item));
            }
            return list;
        }
        return o;
    }
}
