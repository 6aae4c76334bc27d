/*
 * Tests applying a license text through UpdateLicGroupUser.updateDataInfo against the TestHost
 * database, which bootLicensed sets up before each test. Each test reads back the license, detail,
 * app, user-group and user tables as pipe-joined strings. The cases cover the state after boot, a
 * reapply with moved groups and contact matching, an empty user list, amount control, temporary
 * licenses, the high-availability trial tables, direct saveOrUpdateLicInfo calls, rejected input
 * and date parsing. rows, assign and messages are static so the download and upload tests reuse
 * them.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

class LicenseApplyTest {

    /**
     * The %s takes a table name, so the same columns and group-number order can compare the live
     * detail table with the _trial one.
     */
    static final String DETAILS = "select g.fnumber, d.ftotalcount, d.fassignedcount, d.fremaincount, d.fenddate from %s d"
            + " join t_lic_group g on g.fid = d.fgroupid order by g.fnumber";
    static final String USER_GROUPS = "select fuserid, fgroupid, fsyncstatus from %s order by fuserid, fgroupid";

    @BeforeEach
    void boot() throws Exception {
        TestHost.bootLicensed();
    }

    /**
     * Each row becomes its columns, in select order from column 1, joined by "|". The result keeps
     * the query's row order.
     */
    static List<String> rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    // Date values, Timestamps included, print as yyyy-MM-dd HH:mm:ss in the
                    // default zone. Other values print through string conversion, so a null column
                    // prints as "null".
                    sb.append(i > 1 ? "|" : "").append(v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v);
                }
                list.add(sb.toString());
            }
            return list;
        });
    }

    /**
     * Applies a single license text with the flag true and returns the log that collected the sync
     * details. Any exception reaches the calling test.
     */
    static LicenseSyncLog apply(String license) throws Exception {
        LicenseSyncLog log = new LicenseSyncLog();
        new UpdateLicGroupUser().updateDataInfo(Collections.singletonList(license), true, log);
        return log;
    }

    /** The standard license with one more module (no local group of that number). */
    static String withModule(String regUsers, String module) {
        // Appends a module entry right after the text `"subModules":[]}]`. If TestHost.license
        // produces no such substring, the text comes back unchanged.
        return TestHost.license(10, 5, "2099-12-31 00:00:00", regUsers)
                .replace("\"subModules\":[]}]", "\"subModules\":[]},{\"moduleName\":\"" + module + "\",\"licenseNum\":1}]");
    }

    static void assign(long user, long group, String status, String time) {
        // The row id is user * 10 + group; for example, user 2003 and group 5001 give 25031.
        // Assigning the same pair twice therefore gives the same id. The time must use the
        // Timestamp.valueOf form yyyy-mm-dd hh:mm:ss.
        DB.execute(DBRoute.base, "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fassigntime)"
                + " values (?, ?, ?, ?, ?)", new Object[] {user * 10 + group, user, group, status, java.sql.Timestamp.valueOf(time)});
    }

    /**
     * Operation descriptions from the registered-user log, in fid order.
     */
    static List<String> messages() {
        return rows("select fopdescription from t_lic_reguserlog order by fid");
    }

    static String reasons(LicenseSyncLog log) {
        // Each detail becomes user:reason, joined by commas in log order.
        return log.getLogs().stream().map(d -> d.getUser() + ":" + d.getReason()).collect(Collectors.joining(","));
    }

    @Test
    void applyWritesLicenseDetailsAppsAndUserGroups() {
        // The test makes no apply call, so every value it reads was written by the license that
        // bootLicensed applied.
        assertEquals(List.of("PI-0001|Example ERP|Example ERP|example-customer|4.0|1|2024-01-01 00:00:00|2099-12-31 23:59:59"),
                rows("select fprodinstcode, fname, fsoftwarename, fproductno, fproductversion, ftype, factivedate, fexpdate from t_lic_license"));
        // Remaining seats are total minus assigned: 10 - 1 = 9 for G1 and 5 - 1 = 4 for G2. The
        // end date is moved to 23:59:59 of the licensed day.
        assertEquals(List.of("G1|10|1|9|2099-12-31 23:59:59", "G2|5|1|4|2099-12-31 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licensedetail")));
        assertEquals(List.of("2024-01-01 00:00:00"), rows("select distinct fbegindate from t_lic_licensedetail"));
        assertEquals(List.of("G1|GL01"), rows("select g.fnumber, a.fbizappid from t_lic_licensegroupapps a join t_lic_licensedetail d"
                + " on d.fentryid = a.fentryid join t_lic_group g on g.fid = d.fgroupid"));
        assertEquals(List.of("2002|5001|1|3", "2002|5002|1|3"),
                rows("select fuserid, fgroupid, fsyncstatus, flicensesource from t_lic_userlicensegroup order by fgroupid"));
        assertEquals(List.of("9001|1"), rows("select u.fuid, x.fisregisted from t_sec_user u join t_sec_user_u x on x.fid = u.fid where u.fid = ?", TestHost.ALICE));
        assertEquals(Set.of("5001", "5002"), LicenseCache.getUserLicenseGroups(TestHost.ALICE));
        assertFalse(LicenseCache.isCtrlAmount());
        assertEquals(0, LicenseCache.getModelType());
        assertEquals("0", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense(), "isTemLic"));
        // first license at version 4.0: the upgrade ran once, after the users' groups were written
        assertEquals(2, rows("select fid from t_lic_userlicensegroupbak").size());
        assertTrue(messages().contains("执行4.0许可数据升级"));
    }

    @Test
    void runAgainKeepsMovesAndMarksUsersByPhoneAndEmail() throws Exception {
        // Setting emails on DAVE and CAROL gives the reapply an email to match license records
        // against, in addition to phones.
        DB.execute(DBRoute.base, "update t_sec_user set femail = 'dave@example.com' where fid = ?", new Object[] {TestHost.DAVE});
        DB.execute(DBRoute.base, "update t_sec_user set femail = 'carol@example.com' where fid = ?", new Object[] {TestHost.CAROL});
        assign(TestHost.CAROL, TestHost.G1, "1", "2024-02-01 00:00:00");
        LicenseSyncLog log = apply(TestHost.license(20, 3, "2098-06-30 00:00:00",
                "9001,,,,,G1,,13800000001;9002,,,,,G2,,13800000002;9005,,,,,G1,,dave@example.com;,,,,,G2,,"));
        // Expected outcome: ALICE (2002) keeps G1 and turns invalid in G2. BOB (2003) is valid in
        // G2. CAROL's own G1 row (2004) turns invalid. DAVE (2005), listed only by email, is valid
        // in G1.
        assertEquals(List.of("2002|5001|1", "2002|5002|3", "2003|5002|1", "2004|5001|3", "2005|5001|1"),
                rows(String.format(USER_GROUPS, "t_lic_userlicensegroup")));
        // the blank record still counts a G2 seat
        assertEquals(List.of("G1|20|2|18|2098-06-30 23:59:59", "G2|3|2|1|2098-06-30 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licensedetail")));
        // Only the matched users receive the uids 9001, 9002 and 9005; every other user keeps 0.
        assertEquals(List.of("2002|9001", "2003|9002", "2005|9005"), rows("select fid, fuid from t_sec_user where fuid <> 0 order by fid"));
        assertEquals("alice:此用户在解析的许可文件中没有该分组。,carol:企业云平台内没有此用户的手机及邮箱信息。", reasons(log));
        // The reapply leaves a single license row and does not log the 4.0 upgrade line a second
        // time.
        assertEquals(1, rows("select fid from t_lic_license").size());
        assertEquals(1, messages().stream().filter("执行4.0许可数据升级"::equals).count());
    }

    @Test
    void licenseWithoutUsersMarksEveryGroupInvalid() throws Exception {
        apply(TestHost.license(10, 5, "2099-12-31 00:00:00", ""));
        // With an empty user list, the only status left in the whole assignment table is 3.
        assertEquals(List.of("3"), rows("select distinct fsyncstatus from t_lic_userlicensegroup"));
    }

    @Test
    void amountControlRefillsGroupsByAssignTime() throws Exception {
        // Existing assignments are dated 2024-01-02, before the two status-3 rows dated
        // 2024-03-01, so ordering by assign time is well defined.
        DB.execute(DBRoute.base, "update t_lic_userlicensegroup set fassigntime = ? ", new Object[] {java.sql.Timestamp.valueOf("2024-01-02 00:00:00")});
        assign(TestHost.BOB, TestHost.G1, "3", "2024-03-01 00:00:00");
        assign(TestHost.CAROL, TestHost.G2, "3", "2024-03-01 00:00:00");
        DB.execute(DBRoute.base, "update t_sec_user set fenable = '0' where fid = ?", new Object[] {TestHost.CAROL});
        LicenseSyncLog log = apply(TestHost.license(1, 5, "2099-12-31 00:00:00", "").replace("\"subModules\":[]}]",
                "\"subModules\":[]},{\"moduleName\":\"G_CRI\",\"licenseNum\":1}]"));
        assertTrue(LicenseCache.isCtrlAmount());
        // G1 now has one seat: ALICE, assigned earlier, keeps it and BOB stays invalid. The
        // disabled CAROL stays invalid in G2 although G2 still has 4 free seats.
        assertEquals(List.of("2002|5001|1", "2002|5002|1", "2003|5001|3", "2004|5002|3"),
                rows(String.format(USER_GROUPS, "t_lic_userlicensegroup")));
        assertEquals(List.of("G1|1|1|0|2099-12-31 23:59:59", "G2|5|1|4|2099-12-31 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licensedetail")));
        assertTrue(messages().contains("Finance分配用户数量超过最大数量"));
        assertTrue(messages().stream().anyMatch(m -> m.contains("G_CRI")));
        // After the apply, every user row is both registered and activated.
        assertEquals(List.of("1|1"), rows("select distinct fisregisted, fisactived from t_sec_user_u"));
        assertTrue(log.getLogs().stream().anyMatch(d -> "carol".equals(d.getUser())));
    }

    @Test
    void temporaryLicenseAndModeType() throws Exception {
        // MCTEMPORARYLICENSE in the user field plus a PM_ENT module should give a temporary
        // license with model type 2. The later apply, with a real user and PM_STD, should set the
        // flag back to 0 and the type to 1.
        apply(withModule("MCTEMPORARYLICENSE", "PM_ENT"));
        assertEquals("1", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense(), "isTemLic"));
        assertEquals(2, LicenseCache.getModelType());
        // a temporary license takes the software name of the product's own license
        assertNotEquals("Example ERP", rows("select fsoftwarename from t_lic_license").get(0));
        assertEquals(List.of("1|1"), rows("select distinct fisregisted, fisactived from t_sec_user_u"));
        // assigned counts follow the synced users
        assertEquals(List.of("G1|10|1|9|2099-12-31 23:59:59", "G2|5|1|4|2099-12-31 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licensedetail")));
        // temtime is kept as epoch milliseconds in the amount-control cache. Formatted in the
        // default zone, it must fall on 2024-04-01.
        String temtime = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime");
        assertEquals("2024-04-01", new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(temtime))));
        apply(withModule("9001,,,,,G1,,13800000001", "PM_STD"));
        assertEquals("0", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense(), "isTemLic"));
        assertEquals(1, LicenseCache.getModelType());
    }

    @Test
    void highAvailabilityModeWritesTheTrialTables() throws Exception {
        // The flag only redirects writes. The live detail table keeps the boot license (10 and 5
        // seats, ending 2099), while the trial table gets 20 and 3 seats ending 2098-06-30.
        TestHost.param("highavailabilitymode", "true");
        apply(TestHost.license(20, 3, "2098-06-30 00:00:00", "9002,,,,,G2,,13800000002"));
        assertEquals(List.of("G1|10|1|9|2099-12-31 23:59:59", "G2|5|1|4|2099-12-31 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licensedetail")));
        assertEquals(List.of("G1|20|1|19|2098-06-30 23:59:59", "G2|3|1|2|2098-06-30 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licdetail_trial")));
        assertEquals(List.of("PI-0001"), rows("select fprodinstcode from t_lic_license_trial"));
        assertEquals(List.of("G1|GL01"), rows("select g.fnumber, a.fbizappid from t_lic_licgroupapps_trial a join t_lic_licdetail_trial d"
                + " on d.fentryid = a.fentryid join t_lic_group g on g.fid = d.fgroupid"));
        // The trial user-group table must equal the live one row for row, and amount control stays
        // off.
        assertEquals(rows(String.format(USER_GROUPS, "t_lic_userlicensegroup")), rows(String.format(USER_GROUPS, "t_lic_userlicgroup_trial")));
        assertEquals(List.of("2002|5001|1", "2002|5002|1"), rows(String.format(USER_GROUPS, "t_lic_userlicgroup_trial")));
        assertFalse(LicenseCache.isCtrlAmount());
    }

    @Test
    void saveOrUpdateLicInfoFollowsTheHighAvailabilityFlag() throws Exception {
        TestHost.param("highavailabilitymode", "true");
        // Changing the code to PI-0002 tells the trial row apart from the live PI-0001 row, which
        // must stay as it was.
        Map<String, Object> content = JSON.parseObject(TestHost.license(7, 2, "2099-12-31 00:00:00", "")
                .replace("PI-0001", "PI-0002")).getJSONObject("content");
        Map<String, Object> result = new HashMap<>();
        // The maps give group number to id, then totals, then assigned counts. Remaining seats are
        // derived per group: G1 7 - 3 = 4, G2 2 - 0 = 2.
        List<String> codes = new LicenseUpdateService(result).saveOrUpdateLicInfo(List.of(content),
                Map.of("G1", TestHost.G1, "G2", TestHost.G2), Map.of("G1", 7, "G2", 2), Map.of("G1", 3, "G2", 0), Map.of());
        assertEquals(List.of("PI-0002"), codes);
        assertEquals("", result.get("exceptionGroupMsg"));
        assertEquals(List.of("PI-0002"), rows("select fprodinstcode from t_lic_license_trial"));
        assertEquals(List.of("G1|7|3|4|2099-12-31 23:59:59", "G2|2|0|2|2099-12-31 23:59:59"),
                rows(String.format(DETAILS, "t_lic_licdetail_trial")));
        assertEquals(List.of("PI-0001"), rows("select fprodinstcode from t_lic_license"));
        // The same content without productVersion is still saved and its code returned.
        content.remove("productVersion");
        assertEquals(List.of("PI-0002"), new LicenseUpdateService(result).saveOrUpdateLicInfo(List.of(content),
                Map.of("G1", TestHost.G1, "G2", TestHost.G2), Map.of("G1", 7, "G2", 2), Map.of("G1", 3, "G2", 0), Map.of()));
    }

    @Test
    void rejectedLicensesChangeNothing() {
        // Snapshot taken before both rejected calls; it is compared after both.
        List<String> before = rows(String.format(DETAILS, "t_lic_licensedetail"));
        KDBizException empty = assertThrows(KDBizException.class,
                () -> new UpdateLicGroupUser().updateDataInfo(new ArrayList<>(), true, new LicenseSyncLog()));
        assertEquals("许可为空，更新异常。", empty.getMessage());
        // Swapping the tag and raising the version from 4.0 to 5.1 gives a license that is
        // rejected with the compatibility message.
        String tooNew = TestHost.license(20, 3, "2098-06-30 00:00:00", "").replace("EXAMPLE-TAG", "PN-05-2021-0001")
                .replace("\"4.0\"", "\"5.1\"");
        KDBizException version = assertThrows(KDBizException.class, () -> apply(tooNew));
        assertEquals("程序未能兼容当前许可，请联系管理员", version.getMessage());
        assertEquals(before, rows(String.format(DETAILS, "t_lic_licensedetail")));
        assertEquals(List.of("2002|5001|1", "2002|5002|1"), rows(String.format(USER_GROUPS, "t_lic_userlicensegroup")));
    }

    @Test
    void datesParseToStartAndEndOfDay() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start parser moves the time to midnight, and the end parser moves it to 23:59:59 of
        // the same day.
        assertEquals("2024-05-06 00:00:00", f.format(LicenseUpdateService.parseObject2Date("2024-05-06 08:30:00")));
        assertEquals("2024-05-06 23:59:59", f.format(LicenseUpdateService.parseObject2EndDate("2024-05-06 08:30:00")));
        long now = System.currentTimeMillis();
        // An unparsable end date comes back as about the current time (within 5 seconds). The
        // start parser instead throws ParseException on a slash-separated date.
        assertTrue(Math.abs(LicenseUpdateService.parseObject2EndDate("bad").getTime() - now) < 5000);
        assertThrows(java.text.ParseException.class, () -> LicenseUpdateService.parseObject2Date("2024/05/06"));
    }
}
