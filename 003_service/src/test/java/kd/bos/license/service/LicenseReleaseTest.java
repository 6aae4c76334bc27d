/*
 * Checks how the service releases user-to-group rows in t_lic_userlicensegroup. Each release
 * records the affected users once in t_lic_userlicensegroupdif and evicts their cached
 * memberships. Statuses are read straight from the table: "1" on ALICE's booted rows, "2" on rows
 * just added by addUserListByGroupId, "3" where deleteUserLic marks a row in high availability
 * mode, and null for no row.
 */
package kd.bos.license.service;

import static kd.bos.license.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.TestHost;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseReleaseTest {

    private ILicenseService service;

    @BeforeEach
    void boot() throws Exception {
        TestHost.bootLicensed();
        service = TestHost.service();
    }

    @Test
    void removeByIdAndByNumber() {
        // BOB has no G1 row, so nothing is removed and the result is false. Removing ALICE's G1
        // row leaves her G2 row, her cache and her checks in step.
        assertFalse(service.removeUserLicGroupById(BOB, Set.of(G1)));
        assertTrue(service.removeUserLicGroupById(ALICE, Set.of(G1)));
        assertNull(status(ALICE, G1));
        assertEquals("1", status(ALICE, G2));
        assertEquals(Set.of(String.valueOf(G2)), LicenseCache.getUserLicenseGroups(ALICE));
        assertFalse(LicenseServiceHelper.checkUserInGroup(ALICE, G1).getHasLicense());
        assertTrue(LicenseServiceHelper.checkUserInGroup(ALICE, G2).getHasLicense());
        // ALICE appears once in dif, even after both removals.
        assertEquals(List.of(ALICE), dif());
        // Groups are matched by number here; an unknown number returns false.
        assertFalse(service.removeUserLicGroupByNum(ALICE, Set.of("NONE")));
        assertTrue(service.removeUserLicGroupByNum(ALICE, Set.of("G2")));
        assertNull(status(ALICE, G2));
        assertEquals(Set.of(), LicenseCache.getUserLicenseGroups(ALICE));
        assertEquals(List.of(ALICE), dif());
    }

    @Test
    void clearUserLicGroupKeepsPendingRows() {
        service.addUserListByGroupId(G1, Arrays.asList(BOB));
        service.addUserListByGroupId(G2, Arrays.asList(BOB));
        // Forcing BOB's G2 row to "1" lets one call show both outcomes: clearUserLicGroup drops
        // the "1" row and keeps the pending "2" row.
        DB.execute(DBRoute.base, "update t_lic_userlicensegroup set fsyncstatus = '1' where fuserid = ? and fgroupid = ?",
                new Object[] {BOB, G2});
        assertTrue(service.clearUserLicGroup(BOB));
        assertEquals("2", status(BOB, G1));
        assertNull(status(BOB, G2));
        assertTrue(service.clearUserLicGroup(ALICE));
        assertNull(status(ALICE, G1));
        assertNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups(), String.valueOf(ALICE)));
        assertEquals(List.of(ALICE, BOB), dif());
    }

    @Test
    void deleteUserLicGroupBySyncFlag() {
        service.addUserListByGroupId(G1, Arrays.asList(BOB, CAROL));
        String type = LicenseCacheMrg.getType4UserLicenseGroups();
        // Flag false removes only BOB's pending row and leaves ALICE's "1" row and cache. Flag
        // true removes ALICE's rows and cache but keeps CAROL's "2" row. Null then removes CAROL's
        // row as well.
        service.deleteUserLicGroup(new HashSet<>(Arrays.asList(ALICE, BOB)), false);
        assertNull(status(BOB, G1));
        assertEquals("1", status(ALICE, G1));
        assertNotNull(LicenseCacheMrg.getCache(type, String.valueOf(ALICE)));
        service.deleteUserLicGroup(new HashSet<>(Arrays.asList(ALICE, CAROL)), true);
        assertNull(status(ALICE, G1));
        assertNull(status(ALICE, G2));
        assertEquals("2", status(CAROL, G1));
        assertNull(LicenseCacheMrg.getCache(type, String.valueOf(ALICE)));
        service.deleteUserLicGroup(new HashSet<>(Arrays.asList(CAROL)), null);
        assertNull(status(CAROL, G1));
        assertEquals(List.of(ALICE, BOB, CAROL), dif());
    }

    @Test
    void deleteUserLicQueuesOrMarks() {
        // An empty set does nothing. Outside high availability mode ALICE keeps her "1" row but is
        // still recorded in dif.
        service.deleteUserLic(new HashSet<>());
        service.deleteUserLic(new HashSet<>(Arrays.asList(ALICE)));
        assertEquals("1", status(ALICE, G1));
        assertEquals(List.of(ALICE), dif());
        TestHost.param("highavailabilitymode", "true");
        // In high availability mode BOB's row is marked "3" instead of deleted, and G1's allocated
        // count drops from 1 to 0. CAROL has no row and stays out of dif.
        service.addUserListByGroupId(G1, Arrays.asList(BOB));
        assertEquals(Integer.valueOf(1), LicenseUserRelEngine.getLicAllocateNumberByGroupIds(List.of(G1)).get(G1));
        service.deleteUserLic(new HashSet<>(Arrays.asList(BOB, CAROL)));
        assertEquals("3", status(BOB, G1));
        assertEquals(Integer.valueOf(0), LicenseUserRelEngine.getLicAllocateNumberByGroupIds(List.of(G1)).get(G1));
        assertNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups(), String.valueOf(BOB)));
        assertEquals(List.of(ALICE, BOB), dif());
    }

    @Test
    void deleteUserLicReleasesSeatsWhenEnabled() {
        TestHost.param("highavailabilitymode", "true");
        // With seat release enabled, rows are deleted outright, G1 and G2 return to no seats
        // assigned and full remainders, and each released row gets one assign log with operate 1.
        TestHost.param("enabledeletedisenableuserlic", "true");
        service.addUserListByGroupId(G1, Arrays.asList(CAROL));
        int mark = TestHost.assignLogRows(0).size();
        service.deleteUserLic(new HashSet<>(Arrays.asList(ALICE, CAROL)));
        assertNull(status(ALICE, G1));
        assertNull(status(ALICE, G2));
        assertNull(status(CAROL, G1));
        assertEquals("0/10", detail(G1));
        assertEquals("0/5", detail(G2));
        assertEquals(Integer.valueOf(0), LicenseUserRelEngine.getLicAllocateNumberByGroupIds(List.of(G1)).get(G1));
        List<String> logs = new ArrayList<>();
        for (DynamicObject l : TestHost.assignLogRows(mark)) {
            logs.add(l.getLong("user") + ":" + l.getLong("group") + ":" + l.getInt("operate") + ":" + l.getBoolean("success")
                    + ":" + l.getString("description"));
        }
        // Sorting makes the comparison independent of the order in which logs were written. With
        // these ids, ALICE sorts before CAROL and G1 before G2.
        logs.sort(null);
        assertEquals(Arrays.asList(ALICE + ":" + G1 + ":1:true:禁用人员自动释放许可", ALICE + ":" + G2 + ":1:true:禁用人员自动释放许可",
                CAROL + ":" + G1 + ":1:true:禁用人员自动释放许可"), logs);
    }

    @Test
    void addUsers2LicGroupDifRecordsEachUserOnce() {
        // A distinct fuid shows that dif copies the user's fuid from t_sec_user.
        DB.execute(DBRoute.base, "update t_sec_user set fuid = 777 where fid = ?", new Object[] {BOB});
        // A null set is ignored. Id 1, with no seeded user, ends up absent. BOB, passed twice, is
        // recorded once.
        service.addUsers2LicGroupDif(null);
        service.addUsers2LicGroupDif(new HashSet<>(Arrays.asList(1L, BOB, CAROL)));
        service.addUsers2LicGroupDif(new HashSet<>(Arrays.asList(BOB, DAVE)));
        assertEquals(List.of(BOB, CAROL, DAVE), dif());
        assertEquals(Long.valueOf(777L), DB.query(DBRoute.base, "select fuid from t_lic_userlicensegroupdif where fuserid = ?",
                new Object[] {BOB}, rs -> rs.next() ? rs.getLong(1) : null));
    }

    private static String status(long user, long group) {
        return DB.query(DBRoute.base, "select fsyncstatus from t_lic_userlicensegroup where fuserid = ? and fgroupid = ?",
                new Object[] {user, group}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String detail(long group) {
        return DB.query(DBRoute.base, "select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = ?",
                new Object[] {group}, rs -> rs.next() ? rs.getInt(1) + "/" + rs.getInt(2) : null);
    }

    private static List<Long> dif() {
        // Ordered by user id so lists compare directly.
        return DB.query(DBRoute.base, "select fuserid from t_lic_userlicensegroupdif order by fuserid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
