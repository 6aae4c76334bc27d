/*
 * Exercises the license service's user-to-group assignment calls on a host booted with a standard
 * license. Each test checks the returned user list, then reads the sync status and org written to
 * t_lic_userlicensegroup, the license cache and check results, and the assignment log rows. boot()
 * reboots the host before every test and stores in mark how many log rows already exist, so logs()
 * only sees rows written later. Tests that make several calls reset mark before the call whose log
 * they inspect.
 */
package kd.bos.license.service;

import static kd.bos.license.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.TestHost;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.list.plugin.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseAssignTest {

    /**
     * Expected log descriptions, compared verbatim by the logs() assertions; the tests below show
     * which refusal path writes each one.
     */
    private static final String FULL = "当前许可分组无可分配数量", OVER = "已经超过当前分组的最大许可数量";
    private ILicenseService service;
    /**
     * Offset into the assignment log: logs() passes it to assignLogRows, so only rows from this
     * index on are compared.
     */
    private int mark;

    @BeforeEach
    void boot() throws Exception {
        TestHost.bootLicensed();
        service = TestHost.service();
        // Taken after booting, so log rows written during setup never reach logs().
        mark = assignLogRows(0).size();
    }

    @Test
    void assignInPrivateModeIsPendingUntilSynced() {
        // Without amount control an assignment is only recorded: rows get status "2", BOB has no
        // cached groups, his license check is refused, and both users land in the difference
        // table.
        assertEquals(Arrays.asList(BOB, CAROL), service.addUserListByGroupId(G1, Arrays.asList(BOB, CAROL)));
        assertEquals("2", status(BOB, G1));
        assertEquals("2", status(CAROL, G1));
        assertNull(LicenseCache.getUserLicenseGroups(BOB));
        assertFalse(LicenseServiceHelper.checkUserInGroup(BOB, G1).getHasLicense());
        assertEquals(Arrays.asList(BOB + ":true:", CAROL + ":true:"), logs());
        DynamicObject log = assignLogRows(mark).get(0);
        assertEquals(ADMIN, log.getLong("operator"));
        assertEquals(G1, log.getLong("group"));
        // The plain by-id overload records source 4; compare the explicit source argument 2 in
        // byNumberOverloadsAndGroupRules.
        assertEquals(4, log.getInt("licensesource"));
        assertEquals(Set.of(BOB, CAROL), dif());
    }

    @Test
    void byNumberOverloadsAndGroupRules() {
        // A group number resolves to its group; with no org argument the row gets org 100000.
        assertEquals(List.of(BOB), service.addUserListByGroupNum("G2", Arrays.asList(BOB)));
        assertEquals("2", status(BOB, G2));
        assertEquals(100000L, org(BOB, G2));
        // An unknown number yields an empty list rather than an error.
        assertTrue(service.addUserListByGroupNum("NONE", Arrays.asList(CAROL)).isEmpty());
        // The string-id overload takes an org and a source, so CAROL's row gets org 100 and the
        // last log row records source 2.
        assertEquals(List.of(CAROL), service.addUserListByGroupId(String.valueOf(G2), Arrays.asList(CAROL), 100L, 2));
        assertEquals(100L, org(CAROL, G2));
        List<DynamicObject> rows = assignLogRows(mark);
        assertEquals(2, rows.get(rows.size() - 1).getInt("licensesource"));
        assertEquals(List.of(DAVE), service.addUserListByGroupId(G2, Arrays.asList(DAVE), 200L));
        assertEquals(200L, org(DAVE, G2));
        // An unknown id also returns an empty list.
        assertTrue(service.addUserListByGroupId(9999L, Arrays.asList(DAVE)).isEmpty());
        // Group 5003 has type "2". mark is reset after creating it, so the empty-log assertion
        // covers only the assignment below, which writes no row and no log.
        group(5003L, "G3", "2");
        mark = assignLogRows(0).size();
        assertTrue(service.addUserListByGroupId(5003L, Arrays.asList(DAVE)).isEmpty());
        assertNull(status(DAVE, 5003L));
        assertTrue(logs().isEmpty());
    }

    @Test
    void seatLimitExistingAndDisabledUsers() throws Exception {
        // G2 now has two seats and ALICE already holds one, so only one seat is free.
        TestHost.apply(TestHost.license(10, 2, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        DynamicObject dave = BusinessDataServiceHelper.loadSingle(DAVE, "bos_user");
        dave.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {dave});
        // BOB takes the free seat and CAROL is refused with OVER. DAVE is refused as disabled, and
        // that refusal is logged even though seats remain.
        assertEquals(List.of(BOB), service.addUserListByGroupId(G2, Arrays.asList(BOB, CAROL, DAVE)));
        assertNull(status(CAROL, G2));
        assertEquals(Arrays.asList(BOB + ":true:", CAROL + ":false:" + OVER, DAVE + ":false:该用户已禁用"), logs());
        mark = assignLogRows(0).size();
        // ALICE is still returned because she already holds G2, yet two failure rows are logged
        // for her. With the seats used up, CAROL now gets FULL instead of OVER.
        assertEquals(Arrays.asList(ALICE), service.addUserListByGroupId(G2, Arrays.asList(ALICE, CAROL)));
        assertEquals(Arrays.asList(ALICE + ":false:该用户已经存在", ALICE + ":false:" + FULL, CAROL + ":false:" + FULL), logs());
        mark = assignLogRows(0).size();
        // With G2 full, DAVE's refusal still names the disabled state, so that check runs before
        // the seat check.
        assertTrue(service.addUserListByGroupId(G2, Arrays.asList(DAVE)).isEmpty());
        assertEquals(Arrays.asList(DAVE + ":false:该用户已禁用"), logs());
    }

    @Test
    void amountControlMakesAssignmentEffective() throws Exception {
        // The license is stamped with the current time and carries a G_RSRI module; after this
        // LicenseCache reports amount control.
        applyWith("G_RSRI", 1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        assertTrue(LicenseCache.isCtrlAmount());
        // Under amount control the row is effective at once (status "1"), the cache lists G1 for
        // BOB, and his check is granted.
        assertEquals(List.of(BOB), service.addUserListByGroupId(G1, Arrays.asList(BOB)));
        assertEquals("1", status(BOB, G1));
        assertEquals(Set.of(String.valueOf(G1)), LicenseCache.getUserLicenseGroups(BOB));
        assertTrue(LicenseServiceHelper.checkUserInGroup(BOB, G1).getHasLicense());
    }

    @Test
    void legalPersonModeUsesTheOrgQuota() {
        TestHost.param("enablelegalpersonassign", "true");
        // With legal-person assignment on and no quota row for org 300, the user is refused with
        // FULL.
        assertTrue(service.addUserListByGroupId(G1, Arrays.asList(BOB), 300L).isEmpty());
        assertEquals(Arrays.asList(BOB + ":false:" + FULL), logs());
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("lic_legalassign");
        quota.set("group", G1);
        quota.set("org", 300L);
        // Assigned 3 with 1 used leaves 3 - 1 = 2 seats for org 300.
        quota.set("assignednum", 3);
        quota.set("usednum", 1);
        SaveServiceHelper.save(new DynamicObject[] {quota});
        // BOB takes one of the two seats.
        assertEquals(List.of(BOB), service.addUserListByGroupId(G1, Arrays.asList(BOB), 300L));
        // CAROL takes the last seat, so DAVE gets no row.
        assertEquals(List.of(CAROL), service.addUserListByGroupId(G1, Arrays.asList(CAROL, DAVE), 300L));
        assertEquals(300L, org(CAROL, G1));
        assertNull(status(DAVE, G1));
        // Org 400 has no quota row, so nothing is assigned.
        assertTrue(service.addUserListByGroupId(G1, Arrays.asList(DAVE), 400L).isEmpty());
    }

    @Test
    void highAvailabilityAssignsAtOnceWithinSeats() throws Exception {
        // Two seats on G2, one of them ALICE's, as in the seat-limit test.
        TestHost.apply(TestHost.license(10, 2, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        TestHost.param("highavailabilitymode", "true");
        TestHost.user(9100L, "nophone", "");
        // A user whose unique identifiers are empty is refused with a log row naming that cause.
        assertTrue(service.addUserListByGroupId(G2, Arrays.asList(9100L)).isEmpty());
        assertEquals(Arrays.asList("9100:false:唯一标识（手机、邮箱、用户名）为空"), logs());
        mark = assignLogRows(0).size();
        // On the next attempt the same user is logged with the disabled message instead, while BOB
        // is assigned and effective at once (status "1").
        assertEquals(Arrays.asList(BOB), service.addUserListByGroupId(G2, Arrays.asList(BOB, 9100L)));
        assertEquals(Arrays.asList(BOB + ":true:", "9100:false:该用户已禁用"), logs());
        assertEquals("1", status(BOB, G2));
        assertTrue(LicenseServiceHelper.checkUserInGroup(BOB, G2).getHasLicense());
        assertEquals(Set.of(String.valueOf(G2)), LicenseCache.getUserLicenseGroups(BOB));
        // In this mode CAROL also fits, although private mode refused the third user; the
        // allocated count for G2 then reads 2.
        assertEquals(Arrays.asList(CAROL), service.addUserListByGroupId(G2, Arrays.asList(CAROL, DAVE)));
        assertEquals(Map.of(G2, 2), LicenseUserRelEngine.getLicAllocateNumberByGroupIds(List.of(G2)));
        assertNull(status(DAVE, G2));
        mark = assignLogRows(0).size();
        assertTrue(service.addUserListByGroupId(G2, Arrays.asList(DAVE)).isEmpty());
        // With both counted seats used, DAVE gets FULL.
        assertEquals(Arrays.asList(DAVE + ":false:" + FULL), logs());
    }

    @Test
    void addUserAllUserLicGroupFollowsTheSwitch() {
        // Neither parameter is set yet, so BOB gets no row; CAROL's call, made with only the group
        // list set, gets none either.
        service.addUserAllUserLicGroup(Arrays.asList(BOB));
        TestHost.param("alluserlicegroup", "[{\"fbasedataid\":{\"id\":" + G2 + "}}]");
        service.addUserAllUserLicGroup(Arrays.asList(CAROL));
        TestHost.param("autoassignalluserlic", "true");
        service.addUserAllUserLicGroup(Arrays.asList(DAVE));
        // Only with both the group list and the auto-assign switch set is DAVE added, and the row
        // appears asynchronously, hence the five-second wait.
        assertTrue(FormHost.waitFor(() -> status(DAVE, G2) != null, 5000));
        assertNull(status(BOB, G2));
        assertNull(status(CAROL, G2));
    }

    @Test
    void addUsersByBizAppAndBizObjUsesTheControlTable() throws Exception {
        // Group 40 has type "1" and gets a three-seat module in the license below.
        group(40L, "G40", "1");
        applyWith("G40", 3, "2024-01-01 00:00:00");
        Map<String, List<String>> objs = Map.of(LICENSE_APP, List.of("lic_licensereport"));
        // The call reports success, but BOB gets no row for group 40 because enablepermtolic is
        // off.
        assertEquals(Boolean.TRUE, service.addUsersLicGroupByBizAppAndBizObj(Arrays.asList(BOB), objs).get("success"));
        TestHost.param("enablepermtolic", "true");
        // With enablepermtolic on, the single-user variant adds CAROL to group 40 asynchronously.
        assertEquals(Boolean.TRUE, service.addUserLicGroupByBizAppAndBizObj(CAROL, objs).get("success"));
        assertTrue(FormHost.waitFor(() -> status(CAROL, 40L) != null, 5000));
        assertNull(status(BOB, 40L));
    }

    @Test
    void updateLicGroupAssignCountRewritesFeatureGroups() throws Exception {
        group(5003L, "G3", "2");
        applyWith("G3", 10, "2024-01-01 00:00:00");
        // An empty map is rejected with false.
        assertFalse(service.updateLicGroupAssignCount(new HashMap<>()));
        Map<Long, Integer> counts = new HashMap<>();
        counts.put(5003L, 4);
        counts.put(G1, 7);
        assertTrue(service.updateLicGroupAssignCount(counts));
        // Group 5003 has 10 seats, so assigning 4 leaves 10 - 4 = 6.
        assertEquals("4/6", detail(5003L));
        // G1 keeps 1 assigned and 9 remaining of its 10, so the requested 7 is not written for it.
        assertEquals("1/9", detail(G1));
        assertTrue(service.updateLicGroupAssignCount(Map.of(5003L, 12)));
        // Assigning 12 of 10 seats leaves a remaining count of 0, not -2.
        assertEquals("12/0", detail(5003L));
    }

    /**
     * Saves a group via TestHost.group with the given type code; the number doubles as the name.
     */
    private static void group(long id, String number, String type) {
        DynamicObject group = TestHost.group(id, number, number);
        group.set("type", type);
        SaveServiceHelper.save(new DynamicObject[] {group});
    }

    /** The standard license plus one more module, created at the given time. */
    private static void applyWith(String module, int count, String created) throws Exception {
        // The first replace rewrites the license's creation time and only matches the default
        // creation string just before expireDate. The second inserts the extra module as the first
        // entry of moduleDetails.
        TestHost.apply(TestHost.license(10, 5, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001")
                .replace("2024-01-01 00:00:00\",\"expireDate", created + "\",\"expireDate")
                .replace("\"moduleDetails\":[", "\"moduleDetails\":[{\"moduleName\":\"" + module + "\",\"licenseNum\":"
                        + count + ",\"beginDate\":\"2024-01-01 00:00:00\",\"endDate\":\"2099-12-31 00:00:00\",\"subModules\":[]},"));
    }

    /**
     * Null means the user has no row in the group, as distinct from a status value.
     */
    private static String status(long user, long group) {
        return DB.query(DBRoute.base, "select fsyncstatus from t_lic_userlicensegroup where fuserid = ? and fgroupid = ?",
                new Object[] {user, group}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Returns -1 when the user has no row in the group.
     */
    private static long org(long user, long group) {
        return DB.query(DBRoute.base, "select forgid from t_lic_userlicensegroup where fuserid = ? and fgroupid = ?",
                new Object[] {user, group}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /**
     * Formats the group's detail row as assigned/remaining, or null if it has none.
     */
    private static String detail(long group) {
        return DB.query(DBRoute.base, "select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = ?",
                new Object[] {group}, rs -> rs.next() ? rs.getInt(1) + "/" + rs.getInt(2) : null);
    }

    /**
     * Collects every user id in the difference table.
     */
    private static Set<Long> dif() {
        return DB.query(DBRoute.base, "select fuserid from t_lic_userlicensegroupdif", rs -> {
            Set<Long> ids = new TreeSet<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /**
     * Renders each log row from mark on as user:success:description.
     */
    private List<String> logs() {
        List<String> out = new ArrayList<>();
        for (DynamicObject l : assignLogRows(mark)) {
            // Successful rows carry an empty description, hence the expected "id:true:" strings.
            out.add(l.getLong("user") + ":" + l.getBoolean("success") + ":" + l.getString("description"));
        }
        return out;
    }
}
