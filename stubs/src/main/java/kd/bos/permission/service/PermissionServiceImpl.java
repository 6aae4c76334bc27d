// Stand-in for the host platform: the permission service, over the perm_admin rows (level "1" = top).
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminInfo;

public class PermissionServiceImpl implements PermissionService {
    @Override
    public List<AdminInfo> getTopAdminInfo() {
        return DB.query(DBRoute.base, "select fuserid from t_perm_admin where flevel = ? order by fuserid",
                new Object[] { "1" }, rs -> {
                    List<AdminInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new AdminInfo(rs.getLong(1)));
                    }
                    return list;
                });
    }
}
