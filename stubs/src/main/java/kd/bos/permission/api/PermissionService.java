// Stand-in for the host platform: the permission service interface.
package kd.bos.permission.api;

import java.util.List;
import kd.bos.permission.model.AdminInfo;

public interface PermissionService {
    List<AdminInfo> getTopAdminInfo();
}
