/*
 * Helpers for the user license group tree. The free and total seat counts come from the license
 * service. The used count comes either from the allocation engine or from a count over the
 * assignment table, depending on the mode. checkLegalPersonAssignData compares the seats assigned
 * to legal persons against the bought seats.
 */
package kd.bos.license.util;

import java.util.Collections;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.service.ServiceFactory;

/** Helpers of the user license group list. */
public class UserLicenseGroupUtil {

    private UserLicenseGroupUtil() {
    }

    public static boolean isEnableLegalPersonAssign() {
        return LicenseServiceUtil.isEnableLegalPersonAssign();
    }

    /** Seats of the group still free. */
    public static int getRemainNumber(Long groupId) {
        return service().getRemainNumber(groupId);
    }

    /** Appends "(used/total)" to the node text; used = valid assigned users, total = licensed seats. */
    public static TreeNode getLicenseNum(TreeNode node) {
        // A node with no id is returned unchanged. An id that is not a number makes Long.valueOf
        // throw NumberFormatException.
        if (node == null || node.getId() == null) {
            return node;
        }
        Long groupId = Long.valueOf(node.getId());
        int total = service().getTotalNumber(groupId);
        // For example, with text "G1", 3 used and 10 total, the text becomes "G1(3/10)". Calling
        // it twice on the same node appends the suffix twice.
        node.setText(node.getText() + "(" + getUsedNumber(groupId) + "/" + total + ")");
        return node;
    }

    /** False when, for some group, the seats given to the legal persons add up to more than were bought. */
    public static boolean checkLegalPersonAssignData() {
        // The coalesce makes a group with legal-person rows but no detail row compare against 0.
        // So any positive assigned sum for such a group counts as over.
        String sql = "select a.fgroupid fgroupid from t_lic_legalassign a group by a.fgroupid"
                + " having sum(a.fassignednum) > (select coalesce(sum(d.ftotalcount), 0)"
                + " from t_lic_licensedetail d where d.fgroupid = a.fgroupid)";
        Boolean over = DB.query(DBRoute.base, sql, new Object[0], rs -> rs.next());
        return !Boolean.TRUE.equals(over);
    }

    private static int getUsedNumber(Long groupId) {
        // In high-availability mode, unless amount control ignores time, the count comes from the
        // allocation engine; a group missing from its map counts as 0.
        if (LicenseUtil.isHighAvailabilityMode() && !LicenseCache.isCtrlAmountIgnoreTime()) {
            Integer used = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId)).get(groupId);
            return used == null ? 0 : used;
        }
        // Otherwise the count covers the group's assignment rows, leaving out rows with sync
        // status "3".
        Integer used = DB.query(DBRoute.base, "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus <> '3'",
                new Object[] {groupId}, rs -> rs.next() ? rs.getInt("ucount") : 0);
        return used == null ? 0 : used;
    }

    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }
}
