/*
 * Tests SynUserToCloudUtils against a host booted afresh for each test, with its own database and
 * account. The tests cover the paged upload of users per product instance, the assembly of URLs
 * and request parameters, and the parsing of cloud answers. They also cover the per-account cache
 * of sync result keys and the enable and disable lists for user status. Each check reads results
 * back from the utility, from LicenseServiceHelper's upload progress and from LicenseCache's
 * product instance.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class SynUserToCloudUtilsTest {

    /**
     * Account id of the context that boot() creates. The cache test builds the account-prefixed
     * key from it, as in acct + "k1".
     */
    String acct;

    @BeforeEach
    void boot() {
        // Must run before the context is read, because it creates a new tenant and account on each
        // run; reading first would give the previous test's account.
        TestHost.boot();
        acct = RequestContext.get().getAccountId();
    }

    /**
     * Builds n users with uids 0..n-1 and statuses alternating by uid % 2, so users(4) gives
     * statuses 0,1,0,1.
     */
    static List<CloudUserInfo> users(int n) {
        List<CloudUserInfo> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            CloudUserInfo u = new CloudUserInfo();
            u.setUid(i);
            u.setStatus(i % 2);
            list.add(u);
        }
        return list;
    }

    @Test
    void syncUserToCloudPostsEveryPageAndKeepsTheRefusals() {
        Map<String, List<CloudUserInfo>> data = new LinkedHashMap<>();
        // 101 users for one instance produce the two answers checked below, so a single instance's
        // list is cut into more than one post.
        data.put("PI-A", users(101));
        data.put("PI-B", users(1));
        // One JSON result string per product instance, in map order; the LinkedHashMap keeps PI-A
        // before PI-B.
        List<String> results = SynUserToCloudUtils.syncUserToCloud(data);
        assertEquals(2, results.size());
        JSONObject first = JSON.parseObject(results.get(0));
        assertEquals(0, first.getIntValue("count"));
        JSONArray answers = JSON.parseArray(first.getString("result"));
        assertEquals(2, answers.size());
        // The second page's refusal (errcode 403, description "refused") is kept in the instance's
        // result array rather than dropped.
        assertEquals(403, answers.getJSONObject(1).getIntValue("errcode"));
        assertEquals("refused", answers.getJSONObject(1).getString("description"));
        assertEquals(1, JSON.parseArray(JSON.parseObject(results.get(1)).getString("result")).size());
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        // 202 is twice the 102 users sent (101 + 1), and hasSyncNum equals those 102.
        assertEquals(202, progress.getSyncTotal());
        assertEquals(102, progress.getHasSyncNum());
        assertTrue(progress.isInSync());
        // The cached product instance is left at the last instance processed.
        assertEquals("PI-B", LicenseCache.getProductInstance());
        assertTrue(SynUserToCloudUtils.getSyncResultList().isEmpty());
    }

    @Test
    void urlAndParameterAssembly() {
        Map<String, String> config = SynUserToCloudUtils.getCloudConfig();
        String base = config.get("cloud.server.url");
        // The configured base URL is the system property with a trailing "/" ensured.
        assertTrue(base.startsWith(System.getProperty("cloud.server.url")) && base.endsWith("/"));
        assertEquals(System.getProperty("cloud.client.id"), config.get("cloud.client.id"));
        assertEquals(base + "a/b", SynUserToCloudUtils.assembleUrl(config, "a/b"));
        config.put("cloud.server.url", "http://h");
        assertEquals("http://h/a/b", SynUserToCloudUtils.assembleUrl(config, "a/b"));
        // A TreeMap fixes the order a, b, so the expected query strings are deterministic.
        Map<String, String> p = new TreeMap<>(Map.of("a", "1", "b", "2"));
        // Every pair, the last included, is followed by "&". An existing query ("u?x=0") is
        // extended, an empty map leaves the URL unchanged, and a null URL gives null.
        assertEquals("u?a=1&b=2&", SynUserToCloudUtils.appendUrlParam("u", p));
        assertEquals("u?x=0&a=1&b=2&", SynUserToCloudUtils.appendUrlParam("u?x=0", p));
        assertEquals("u", SynUserToCloudUtils.appendUrlParam("u", new TreeMap<>()));
        assertNull(SynUserToCloudUtils.appendUrlParam(null, p));

        Map<String, String> common = SynUserToCloudUtils.assembleGetReqCommonParam();
        // The common GET parameters are exactly client_id and client_secret; no prod_inst_code is
        // present yet.
        assertEquals(Map.of("client_id", System.getProperty("cloud.client.id"), "client_secret",
                System.getProperty("cloud.client.secret")), common);
        assertTrue(SynUserToCloudUtils.getCommonParam(config).containsKey("prod_inst_code"));
        // Once a product instance is cached, prod_inst_code joins the common GET parameters.
        LicenseCache.updateProductInstance("PI-9");
        assertEquals("PI-9", SynUserToCloudUtils.assembleGetReqCommonParam().get("prod_inst_code"));
        // The users go as a JSON array under "data" in list order, so the element at index 1 has
        // uid 1.
        Map<String, String> param = SynUserToCloudUtils.assembleParamData(config, users(2));
        assertEquals("PI-9", param.get("prod_inst_code"));
        assertEquals(2, JSON.parseArray(param.get("data")).size());
        assertEquals(1, JSON.parseArray(param.get("data")).getJSONObject(1).getIntValue("uid"));
        String download = SynUserToCloudUtils.assembleDownloadLicenseUrl();
        assertTrue(download.startsWith(base + "kdproduct/prod_instance/licence/download?"));
        assertTrue(download.contains("is_zip=1&") && download.contains("prod_inst_code=PI-9&"));
        assertEquals("application/json", SynUserToCloudUtils.getHttpRequestJsonHeader().get("Content-type"));
    }

    @Test
    void resultKeysAndErrorCodes() {
        String withKey = "{\"errcode\":0,\"data\":{\"key\":\"k1\"}}";
        // The key is read from data.key; an answer without it gives "".
        assertEquals("k1", SynUserToCloudUtils.getSyncResultKey(withKey));
        assertEquals("", SynUserToCloudUtils.getSyncResultKey("{\"errcode\":0}"));
        // A null answer and an answer without errcode both count as 0, while a non-numeric errcode
        // throws NumberFormatException.
        assertEquals(0, SynUserToCloudUtils.getErrorCode(null));
        assertEquals(0, SynUserToCloudUtils.getErrorCode("{}"));
        assertEquals(1534, SynUserToCloudUtils.getErrorCode("{\"errcode\":1534}"));
        assertThrows(NumberFormatException.class, () -> SynUserToCloudUtils.getErrorCode("{\"errcode\":\"x\"}"));
        // Only errcode 1534 is reported as importing; 403 is not.
        assertTrue(SynUserToCloudUtils.isImportingOrgmember("{\"errcode\":1534}"));
        assertFalse(SynUserToCloudUtils.isImportingOrgmember("{\"errcode\":403}"));
        // The limit is 5000 ms: an elapsed time of exactly 5000 has not timed out, 5001 has.
        assertFalse(SynUserToCloudUtils.isWaitTimeOut(0, 5000));
        assertTrue(SynUserToCloudUtils.isWaitTimeOut(0, 5001));
        assertEquals("403", SynUserToCloudUtils.getReturnErrcode("{\"errcode\":403,\"description\":\"refused\"}"));
        assertEquals("refused", SynUserToCloudUtils.getReturnDes("{\"errcode\":403,\"description\":\"refused\"}"));
        // A missing errcode comes back as the text "null", and a null answer's description as "".
        assertEquals("null", SynUserToCloudUtils.getReturnErrcode("{}"));
        assertEquals("", SynUserToCloudUtils.getReturnDes(null));

        // An answer without a key caches nothing; the keyed answer caches "k1" under acct + "k1".
        SynUserToCloudUtils.addSyncResultKeyToCacheByExecString("{\"errcode\":403}");
        SynUserToCloudUtils.addSyncResultKeyToCacheByExecString(withKey);
        // An entry under another account's prefix shows that the clear below touches only the
        // current account.
        SynUserToCloudUtils.getSimpleCache().put("other-account-k2", "k2");
        assertEquals("k1", SynUserToCloudUtils.getSimpleCache().get(acct + "k1"));
        // The server's answer for k1 is a 403, so the sync is not complete.
        assertTrue(SynUserToCloudUtils.getSynResult("k1").contains("\"errcode\":403"));
        assertFalse(SynUserToCloudUtils.isSynComplete("k1"));
        SynUserToCloudUtils.clearSyncResultCacheKey();
        assertFalse(SynUserToCloudUtils.getSimpleCache().containsKey(acct + "k1"));
        // remove returning "k2" proves that the entry survived the clear, and it also empties the
        // shared cache.
        assertEquals("k2", SynUserToCloudUtils.getSimpleCache().remove("other-account-k2"));
    }

    @Test
    void statusUpdateParameters() {
        // After the edits the (uid, status) pairs are (0,1), (1,1), (9,0), (3,1).
        List<CloudUserInfo> list = users(4);
        list.get(0).setUid(0);
        list.get(0).setStatus(1);
        list.get(2).setUid(9);
        list.get(3).setStatus(1);
        Map<String, String> param = SynUserToCloudUtils.assembleUpdateUserStatusParamData(SynUserToCloudUtils.getCloudConfig(), list);
        // Enable lists uids 1 and 3 but not uid 0, although its status is 1; disable lists only
        // uid 9.
        assertEquals("1,3", param.get("enable"));
        assertEquals("9", param.get("disable"));
        assertEquals(System.getProperty("cloud.client.secret"), param.get("client_secret"));
        Map<String, String> none = SynUserToCloudUtils.assembleUpdateUserStatusParamData(SynUserToCloudUtils.getCloudConfig(), users(1));
        // users(1) is uid 0 with status 0, so both lists stay empty; uid 0 is left out of both.
        assertEquals("", none.get("enable") + none.get("disable"));
    }
}
