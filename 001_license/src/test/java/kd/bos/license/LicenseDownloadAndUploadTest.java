/*
 * Tests the download, upload and cloud activation paths of the license service when the cloud side
 * refuses every call. Each test checks that progress, sync task logs, registered-user messages and
 * the local license and assignment tables reflect the refusal. pendingUsers seeds users waiting
 * for upload. describe, details and lastTaskDetails flatten results and stored logs into strings,
 * which are compared exactly or matched as regular expressions through assertMatch.
 */
package kd.bos.license;

import static kd.bos.license.LicenseApplyTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseDownloadAndUploadTest {

    /**
     * Ordering by the first column, the group id, keeps snapshots taken before and after a call
     * comparable.
     */
    static final String LICENSE_ROWS = "select d.fgroupid, d.ftotalcount, d.fassignedcount, d.fenddate from t_lic_licensedetail d order by 1";
    static final String USER_GROUPS = "select fuserid, fgroupid, fsyncstatus from t_lic_userlicensegroup order by 1, 2";

    ILicenseService service;

    @BeforeEach
    void boot() throws Exception {
        TestHost.bootLicensed();
        service = TestHost.service();
    }

    /** bob waits in G2, carol (disabled, cloud uid 7003) in G1, dave and a deleted user in the difference table. */
    void pendingUsers() {
        DB.execute(DBRoute.base, "update t_sec_user set femail = '' where femail is null");
        LicenseApplyTest.assign(TestHost.BOB, TestHost.G2, "0", "2024-02-01 00:00:00");
        LicenseApplyTest.assign(TestHost.CAROL, TestHost.G1, "3", "2024-02-01 00:00:00");
        DB.execute(DBRoute.base, "update t_sec_user set fenable = '0', fuid = 7003 where fid = ?", new Object[] {TestHost.CAROL});
        // In the full upload list, user 9999 shows up with a null mid, uid 8008 and is_delete 1.
        DB.execute(DBRoute.base, "insert into t_lic_userlicensegroupdif (fid, fuserid, fuid) values (1, ?, 0), (2, 9999, 8008)",
                new Object[] {TestHost.DAVE});
    }

    static String describe(List<CloudUserInfo> users) {
        // Fields joined by "/": mid, uid, status, is_delete, prod_group and instDetail; a null
        // field prints as "null".
        return users.stream().map(u -> u.getMid() + "/" + u.getUid() + "/" + u.getStatus() + "/" + u.getIs_delete() + "/"
                + u.getProd_group() + "/" + u.getInstDetail()).collect(Collectors.joining(", "));
    }

    /**
     * Each pattern starts with a log type and a colon. substring(2) strips that two-character
     * prefix so the pattern can match the plain message lines, and ".*" skips the text between the
     * verb and the file wording.
     */
    static final String DOWNLOAD_REFUSED = "2:403：下载.*许可文件失败！msg：refused", UPDATE_REFUSED = "3:403：更新.*许可文件失败！msg：refused";

    static void assertMatch(List<String> patterns, List<String> lines) {
        // The sizes are checked first, so a missing or extra line fails and shows the whole list.
        // Then each line must match its pattern in full, because String.matches needs a
        // whole-string match.
        assertEquals(patterns.size(), lines.size(), lines.toString());
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.get(i).matches(patterns.get(i)), lines.get(i));
        }
    }

    static List<String> details(LicenseSyncLog log) {
        return log.getLogs().stream().map(d -> d.getLogType() + ":" + d.getDescription() + ":" + d.isSuccess()).collect(Collectors.toList());
    }

    /** The detail lines of the newest sync log task, as logtype:description:success. */
    static List<String> lastTaskDetails() {
        List<DynamicObject> tasks = TestHost.syncTaskRows();
        // The last element of syncTaskRows is taken as the newest task, so this depends on the
        // order of that list.
        Object taskId = tasks.get(tasks.size() - 1).getLong("id");
        return DB.query(DBRoute.base, "select flogtype, fdescription, fsuccess from t_lic_licsyncdetaillog where ftaskid = ? order by fid",
                new Object[] {taskId}, rs -> {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        // fsuccess is read as a string, and only "1" counts as true.
                        lines.add(rs.getString(1) + ":" + rs.getString(2) + ":" + "1".equals(rs.getString(3)));
                    }
                    return lines;
                });
    }

    @Test
    void refusedDownloadReturnsFalseAndChangesNoLicenseRow() throws Exception {
        // Both snapshots taken before the refused download must equal the tables after it.
        List<String> license = rows(LICENSE_ROWS), groups = rows(USER_GROUPS);
        LicenseSyncLog log = new LicenseSyncLog();
        assertFalse(new UpdateLicGroupUser().downloadAndUpdateLicUser(true, log));
        // With logging on, the refusal produces a failed download line followed by a failed update
        // line.
        assertMatch(List.of(DOWNLOAD_REFUSED + ":false", UPDATE_REFUSED + ":false"), details(log));
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        // Progress reports isDownloadSuccess true, with download message "refused" and no update
        // message. Every in-progress flag is false.
        assertTrue(progress.isDownloadSuccess());
        assertFalse(progress.isUpdateSuccess() || progress.isInSync() || progress.isInUpdate() || progress.isInDownload());
        assertEquals("refused", progress.getDownloadMsg());
        assertNull(progress.getUpdateMsg());
        List<String> messages = LicenseApplyTest.messages();
        assertTrue(messages.stream().anyMatch(m -> m.matches(DOWNLOAD_REFUSED.substring(2))));
        assertTrue(messages.stream().anyMatch(m -> m.matches(UPDATE_REFUSED.substring(2))));
        assertEquals(license, rows(LICENSE_ROWS));
        assertEquals(groups, rows(USER_GROUPS));

        LicenseSyncLog quiet = new LicenseSyncLog();
        // With logging off, the same refusal adds no detail line and no new message.
        assertFalse(new UpdateLicGroupUser().downloadAndUpdateLicUser(false, quiet));
        assertTrue(quiet.getLogs().isEmpty());
        assertEquals(messages, LicenseApplyTest.messages());
    }

    @Test
    void uploadIsRefusedAndNothingIsMarkedSynced() {
        pendingUsers();
        // Task count before the upload, used to prove that exactly one task row is added.
        int published = TestHost.syncTaskRows().size();
        Map<String, Object> result = new UpdateLicGroupUser().synUserToCloud();
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("refused", result.get("msg"));
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        // Three users are counted and all three are marked handled, while the message reports zero
        // successes and zero failures.
        assertEquals(3, progress.getSyncTotal());
        assertEquals(3, progress.getHasSyncNum());
        assertTrue(LicenseApplyTest.messages().contains("上传0个注册用户成功，0个注册用户失败"));
        List<DynamicObject> tasks = TestHost.syncTaskRows();
        assertEquals(published + 1, tasks.size());
        assertFalse(tasks.get(published).getBoolean("success"));
        assertMatch(List.of("1:上传0个注册用户成功，0个注册用户失败:false", DOWNLOAD_REFUSED + ":false", UPDATE_REFUSED + ":false"),
                lastTaskDetails());
        // No assignment status changes, both difference rows remain, and BOB stays unregistered.
        assertEquals(List.of("2002|5001|1", "2002|5002|1", "2003|5002|0", "2004|5001|3"), rows(USER_GROUPS));
        assertEquals(2, rows("select fid from t_lic_userlicensegroupdif").size());
        assertEquals(List.of("0"), rows("select fisregisted from t_sec_user_u where fid = ?", TestHost.BOB));
    }

    @Test
    void uploadListsComeFromAssignmentsAndTheDifferenceTable() {
        pendingUsers();
        // The list for PI-0001 has CAROL from her invalid G1 row (status 0, is_delete 1, no
        // group), BOB with G2, and DAVE with an empty group. The list without a code adds the
        // uid-8008 row and shows CAROL with an empty group.
        assertEquals("carol/7003/0/1/null/null, bob/0/1/0/G2/[{prod_group=G2, prod_inst_code=PI-0001}], "
                + "dave/0/1/0//[{prod_group=, prod_inst_code=PI-0001}]", describe(service.getCloudUserInfo("PI-0001")));
        assertEquals("null/8008/0/1/null/[{prod_group=, prod_inst_code=PI-0001}], bob/0/1/0/G2/[{prod_group=G2, prod_inst_code=PI-0001}], "
                + "carol/7003/0/1//[{prod_group=, prod_inst_code=PI-0001}], dave/0/1/0//[{prod_group=, prod_inst_code=PI-0001}]",
                describe(service.getCloudUserInfo()));
    }

    @Test
    void serviceSyncUserGroupEntries() {
        pendingUsers();
        int published = TestHost.syncTaskRows().size();
        // syncUserGroup(true) fails without publishing a task. The call with no arguments
        // publishes one task carrying the refusal message.
        Map<String, Object> trial = service.syncUserGroup(true);
        assertEquals(Boolean.FALSE, trial.get("success"));
        assertEquals(published, TestHost.syncTaskRows().size());
        Map<String, Object> real = service.syncUserGroup();
        assertEquals("refused", real.get("msg"));
        assertEquals(published + 1, TestHost.syncTaskRows().size());

        // Limited to BOB, the upload line reports one success. The overall result and the newest
        // task still fail with the update failure message, and BOB's status stays 0.
        Map<String, Object> some = service.syncUserGroup(new java.util.HashSet<>(Set.of(TestHost.BOB)));
        assertEquals(Boolean.FALSE, some.get("success"));
        assertEquals("更新失败", some.get("msg"));
        assertEquals("1:上传1个注册用户成功，0个注册用户失败:true", lastTaskDetails().get(0));
        List<DynamicObject> tasks = TestHost.syncTaskRows();
        assertFalse(tasks.get(tasks.size() - 1).getBoolean("success"));
        assertEquals(2, rows("select fid from t_lic_userlicensegroupdif").size());
        assertEquals(List.of("0"), rows("select fsyncstatus from t_lic_userlicensegroup where fuserid = ?", TestHost.BOB));
    }

    @Test
    void cloudAccountCodeIsRefused() {
        // A known phone gets the refusal with error code 403 and a vCodeTime of 60000. An unknown
        // phone and administrator each get their own message. verifyCloudCode is false for all
        // three inputs, and ALICE stays not activated.
        Map<String, Object> code = service.getActiveCode("13800000001");
        assertEquals(Boolean.FALSE, code.get("success"));
        assertEquals("refused", code.get("error"));
        assertEquals(403, code.get("errorCode"));
        assertEquals(60000, code.get("vCodeTime"));
        assertEquals("未找到手机号为13900000000的用户", service.getActiveCode("13900000000").get("msg"));
        assertEquals("administrator不能激活", service.getActiveCode("administrator").get("msg"));
        assertFalse(service.verifyCloudCode("13800000001", "1234"));
        assertFalse(service.verifyCloudCode("13900000000", "1234"));
        assertFalse(service.verifyCloudCode("administrator", "1234"));
        assertEquals(List.of("0"), rows("select fisactived from t_sec_user_u where fid = ?", TestHost.ALICE));
    }
}
