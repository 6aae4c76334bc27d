/*
 * Checks ILicenseService's log writers, RSA signing and verification, its keyless encrypt/decrypt
 * pair, the upload progress record and the cache reload. Each test boots a fresh licensed host.
 * The log tests take a row count before writing and compare against it, so rows left by the boot
 * do not disturb them.
 */
package kd.bos.license.service;

import static kd.bos.license.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.TestHost;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseLogAndCryptoTest {

    private ILicenseService service;

    @BeforeEach
    void boot() throws Exception {
        // Re-booting per test keeps cached memberships and log rows from one test out of the next.
        TestHost.bootLicensed();
        service = TestHost.service();
    }

    @Test
    void addLogWritesRegUserLogRows() {
        int before = regLogs().size();
        service.addLog(new RegisterUserLog("assign", "bob to G1", new Date(), BOB));
        // The helper form takes no user and records the context user ADMIN.
        LicenseServiceHelper.addLog("upload", "users uploaded");
        // A null log is ignored, so exactly two rows are added.
        service.addLog(null);
        List<String> rows = regLogs();
        assertEquals(before + 2, rows.size());
        // Rows read as name|description|user|has-time (see regLogs).
        assertTrue(rows.contains("assign|bob to G1|" + BOB + "|true"));
        assertTrue(rows.contains("upload|users uploaded|" + ADMIN + "|true"));
    }

    @Test
    void syncAndAssignLogsBecomeRows() {
        int tasks = TestHost.syncTaskRows().size(), assigns = TestHost.assignLogRows(0).size();
        // A null sync log, an empty one with no detail lines, a null assign list and an empty
        // assign list all write nothing. This is proven by the unchanged counts below.
        service.addLicSyncLog(null);
        service.addLicSyncLog(new LicenseSyncLog());
        service.addAssignLogs(null);
        service.addAssignLogs(new ArrayList<>());
        assertEquals(tasks, TestHost.syncTaskRows().size());
        assertEquals(assigns, TestHost.assignLogRows(0).size());
        LicenseSyncLog sync = new LicenseSyncLog();
        sync.setDescription("download");
        LicenseSyncDetailLog line = new LicenseSyncDetailLog();
        line.setLogType("2");
        line.setDescription("downloaded");
        line.setUser("bob");
        line.setPhone("13800000002");
        line.setSuccess(true);
        sync.getLogs().add(line);
        service.addLicSyncLog(sync);
        // Indexing with the earlier count reads the task row written here. Its operator is the
        // context user, and success stays false because it is never set on the LicenseSyncLog,
        // even though its one detail line succeeded.
        DynamicObject task = TestHost.syncTaskRows().get(tasks);
        assertEquals(ADMIN + ":download:false", task.getLong("operator") + ":" + task.getString("description") + ":"
                + task.getBoolean("success"));
        DynamicObject detail = QueryServiceHelper.queryOne("lic_licensesyncdetaillog",
                "logtype,description,username,phone,success", new QFilter[] {new QFilter("taskid", "=", task.getLong("id"))});
        assertEquals("2:downloaded:bob:13800000002:true", detail.getString("logtype") + ":" + detail.getString("description")
                + ":" + detail.getString("username") + ":" + detail.getString("phone") + ":" + detail.getBoolean("success"));
        // The sixth constructor argument ends up in the operate column (0 and 1 here). The
        // single-item and list forms write the same kind of row.
        service.addAssignLog(new LicenseAssignLog(new Date(), ADMIN, BOB, "", 4, 0, G1, true));
        service.addAssignLogs(List.of(new LicenseAssignLog(new Date(), ADMIN, CAROL, "", 4, 1, G2, false)));
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : TestHost.assignLogRows(assigns)) {
            rows.add(r.getLong("user") + ":" + r.getLong("group") + ":" + r.getInt("operate") + ":" + r.getBoolean("success"));
        }
        assertEquals(List.of(BOB + ":" + G1 + ":0:true", CAROL + ":" + G2 + ":1:false"), rows);
    }

    @Test
    void signVerifyEncryptDecrypt() throws Exception {
        // A second key pair is generated only to show that a foreign public key fails
        // verification.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair(), other = gen.generateKeyPair();
        String priv = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // Keys travel as Base64 of getEncoded(), which for RSA is PKCS#8 for the private key and
        // X.509 for the public key.
        String sign = service.sign("tenant=1;seats=10", priv);
        assertTrue(service.verify("tenant=1;seats=10", pub, sign));
        assertFalse(service.verify("tenant=1;seats=11", pub, sign));
        assertFalse(service.verify("tenant=1;seats=10",
                Base64.getEncoder().encodeToString(other.getPublic().getEncoded()), sign));
        // A malformed signature gives false rather than an exception. An unusable private key
        // makes sign return "".
        assertFalse(service.verify("tenant=1;seats=10", pub, "bad"));
        assertEquals("", service.sign("data", "not a key"));
        // Takes no key argument. The round trip covers non-ASCII text, and the plaintext must not
        // show through.
        String secret = service.encrypt("口令 secret-1");
        assertNotEquals("口令 secret-1", secret);
        assertFalse(secret.contains("secret"));
        assertEquals("口令 secret-1", service.decrypt(secret));
        // Swaps the middle character between 'A' and 'B', both valid Base64 characters. The
        // altered text must raise IllegalArgumentException instead of decrypting.
        char[] c = secret.toCharArray();
        c[c.length / 2] = c[c.length / 2] == 'A' ? 'B' : 'A';
        assertThrows(IllegalArgumentException.class, () -> service.decrypt(new String(c)));
    }

    @Test
    void uploadProgressKeepsMessages() {
        // Before any progress is written there is no record.
        assertNull(service.getUploadRegUserProgress());
        service.setUploadRegUserMsg("downloaded", "updated");
        // The argument order, as the asserts below show, is inSync, synced count, total,
        // updateSuccess, downloadSuccess, inUpdate, inDownload.
        service.updateUploadRegUserProgress(true, 3, 10, false, true, false, true);
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        assertTrue(info.isInSync());
        assertEquals(3, info.getHasSyncNum());
        assertEquals(10, info.getSyncTotal());
        assertFalse(info.isUpdateSuccess());
        assertTrue(info.isDownloadSuccess());
        assertFalse(info.isInUpdate());
        assertTrue(info.isInDownload());
        assertEquals("downloaded", info.getDownloadMsg());
        assertEquals("updated", info.getUpdateMsg());
        // Setting messages keeps the stored counts. A null update message clears the one set
        // earlier.
        service.setUploadRegUserMsg("again", null);
        info = LicenseServiceHelper.getUploadRegUserProgress();
        assertEquals(3, info.getHasSyncNum());
        assertEquals("again", info.getDownloadMsg());
        assertNull(info.getUpdateMsg());
        // The service form returns text, unlike the helper's object, so the test only checks that
        // it contains the message.
        assertTrue(service.getUploadRegUserProgress().contains("again"));
    }

    @Test
    void reLoadLicenseCacheDropsCachedMemberships() {
        String type = LicenseCacheMrg.getType4UserLicenseGroups();
        assertNotNull(LicenseCacheMrg.getCache(type, String.valueOf(ALICE)));
        // The reload empties the membership cache but leaves the table row and its status "1"
        // untouched.
        service.reLoadLicenseCache();
        assertTrue(LicenseCacheMrg.getCache(type).isEmpty());
        assertEquals("1", DB.query(DBRoute.base, "select fsyncstatus from t_lic_userlicensegroup where fuserid = ? and fgroupid = ?",
                new Object[] {ALICE, G1}, rs -> rs.next() ? rs.getString(1) : null));
    }

    /**
     * The time is reduced to present or absent, since its value differs on every run.
     */
    private static List<String> regLogs() {
        return DB.query(DBRoute.base, "select fopname, fopdescription, fuserid, foptime from t_lic_reguserlog", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getLong(3) + "|" + (rs.getTimestamp(4) != null));
            }
            return rows;
        });
    }
}
