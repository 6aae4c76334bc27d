/*
 * Syncs local users with the cloud member service over HTTP and handles the replies.
 * syncUserToCloud sends each product instance's users through a paging handler. The server's
 * result keys are stored in a static map, each prefixed with the current account id. getSynResult
 * and pubCloudRegisterUser later poll the sync_result endpoints with each key until the server
 * stops reporting work in progress. pubCloudRegisterUser then marks matching local users as
 * registered, saves them, records their history and clears the account's keys, so keys must be
 * cached through addSyncResultKeyToCache before it or getSyncResultList can see them.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.CloudUserSyncDetailResultInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public final class SynUserToCloudUtils {

    /**
     * 日志
     */
    private static final Logger log = Logger.getLogger(SynUserToCloudUtils.class);

    /**
     * Shared by all threads and accounts in the JVM. Each key is the account id joined to the
     * server's result key, and each value is the bare server key. Readers strip the prefix with
     * replace(acctId, "") to get the server key back.
     */
    private static ConcurrentHashMap<String, Object> simpleCache = new ConcurrentHashMap<>();

    /**
     * For each product-instance code in syncData, switches LicenseCache to that instance, runs the
     * paging handler on its users and keeps each result as a JSON string, in map iteration order.
     * Progress is started once, before the first entry, with a total of map size times the first
     * list's size. For example, 3 instances with a first list of 40 users gives 120, even if the
     * later lists differ in length.
     */
    public static List<String> syncUserToCloud(Map<String, List<CloudUserInfo>> syncData) throws KDException {
        int len = syncData.size();
        List<String> results = new ArrayList<>(len);
        int index = 0;
        PagingExecuteHandler exec = new SyncUserToCloudExecuteHandler();
        for (Entry<String, List<CloudUserInfo>> item : syncData.entrySet()) {
            List<CloudUserInfo> list = item.getValue();
            if (index == 0) {
                index++;
                LicenseServiceHelper.updateUploadRegUserProgress(true, 0, len * list.size(), false,
                        false, false, false);
            }
            //更新当前产品实例
            LicenseCache.updateProductInstance(item.getKey());
            String result = JSONObject.toJSONString(exec.exec(list));
            results.add(result);
        }
        return results;
    }

    /**
     * Returns data.key from the JSON reply, or "" when the reply parses to null or has no data
     * object. A key that is present but null comes back as the string "null" through
     * String.valueOf.
     */
    public static String getSyncResultKey(String execResult) {
        Map<?, ?> jsonResult = parseExecResult(execResult);
        JSONObject jsonObject = (JSONObject) (jsonResult == null ? null : jsonResult.get("data"));
        if (null == jsonObject) {
            return "";
        }
        return String.valueOf(jsonObject.get("key"));
    }

    public static int getErrorCode(String execResult) {
        Map<?, ?> jsonResult = parseExecResult(execResult);
        // A null reply and a missing errcode both count as 0, so an empty result reads as success.
        // A non-numeric errcode makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.valueOf(jsonResult == null ? "0" : jsonResult.get("errcode") == null ? "0" : jsonResult.get("errcode")));
    }

    public static Map<?, ?> parseExecResult(String execResult) {
        return JSONObject.parseObject(execResult);
    }

    /**
     * The argument is a sync key, not a reply. getSynResult polls the server with it, and the sync
     * counts as complete when that reply's errcode is 0 or absent.
     */
    public static boolean isSynComplete(String result) {
        int errCode = getErrorCode(getSynResult(result));
        return 0 == errCode;
    }

    public static boolean isImportingOrgmember(String execResult) {
        int errCode = getErrorCode(execResult);

        // Only the exact errcode 1534 returns true; every other code, success included, returns
        // false.
        return errCode == 1534;
    }

    public static boolean isWaitTimeOut(long startTime, long endTime) {
        // Requires strictly more than 5000 ms between the two timestamps, so a gap of exactly 5000
        // returns false.
        return (endTime - startTime) > 5000L;
    }

    /**
     * Returns the live shared map itself, so a caller's puts and removes are seen by every other
     * caller.
     */
    public static ConcurrentHashMap<String, Object> getSimpleCache() {
        return simpleCache;
    }

    /**
     * 同步成功后清除缓存的key值
     *
     */
    public static void clearSyncResultCacheKey() {
        String acctId = CacheKeyUtil.getAcctId();
        // ConcurrentHashMap allows removal while its keySet is being iterated. Only keys starting
        // with the current account id are removed, so other accounts' pending keys remain.
        for (String key : simpleCache.keySet()) {
            if (key.startsWith(acctId)) {
                simpleCache.remove(key);
            }
        }
    }

    public static List<JSONObject> getSyncResultList() {
        // Iterates every cached key, not only the current account's, and strips the prefix only
        // where it occurs. Each key triggers a blocking poll through assembleSyncResultData.
        Set<String> set = SynUserToCloudUtils.getSimpleCache().keySet();
        List<JSONObject> list = new ArrayList<>();
        //前缀
        String acctId = CacheKeyUtil.getAcctId();
        for (String s : set) {
            list.addAll(assembleSyncResultData(s.replace(acctId, "")));
        }
        return list;
    }

    /**
     * 服务器拉去成功后，将成功的用户保存数据库，并且移除相应的缓存key
     *
     */
    public static Set<Long> pubCloudRegisterUser(Map<String, DynamicObject> erpAccUserMap, Set<Long> failUserIdSet) {
        // For every cached key, polls sync_result_success once a second until errcode is 0, for at
        // most five minutes per key; a key that times out contributes nothing. Each returned
        // record's erp_account is looked up in erpAccUserMap, and matched objects get fuid and
        // isregisted set. After the loop, all matched objects are saved in one call, their ids go
        // to user history, the account's keys are cleared, and the ids are removed from
        // failUserIdSet, which is changed in place and returned.
        String url = assembleUrl(getCloudConfig(), "kdproduct/prod_instance/member/sync_result_success");
        Map<String, String> param = assembleGetReqCommonParam(); // 公共消息
        List<DynamicObject> doList = new ArrayList<>(failUserIdSet.size());
        List<Long> userIdList = new ArrayList<>(failUserIdSet.size());
        Set<String> cacheKeyset = SynUserToCloudUtils.getSimpleCache().keySet();
        String acctId = CacheKeyUtil.getAcctId();
        for (String cacheKey : cacheKeyset) {
            // param is reused for every key, so the key entry is overwritten on each pass.
            param.put("key", cacheKey.replace(acctId, ""));
            String requestUrl = appendUrlParam(url, param);
            long startTime = System.currentTimeMillis();
            String response = SynUserToCloudUtils.executeHttpGet(requestUrl, param);
            boolean isTimeWait = false;
            // parseErrCode turns a null or empty reply into Integer.MAX_VALUE, so a failed request
            // keeps the loop polling rather than ending it.
            while (!parseErrCode(response).equals(0)) {
                try {
                    //超过五分钟仍未成功则放弃该key
                    if (System.currentTimeMillis() - startTime > 300000L) {
                        isTimeWait = true;
                        break;
                    }
                    // An interrupt or a failed request is logged and the loop carries on; the time
                    // check at the top still ends it after five minutes.
                    Thread.sleep(1000L);
                    response = SynUserToCloudUtils.executeHttpGet(requestUrl, param);
                } catch (Exception e) {
                    log.error("注册用户获取用户信息失败", e);
                }
            }
            if (!isTimeWait) {
                // Reached only after errcode 0. A reply whose data array is missing or empty skips
                // the key.
                JSONArray jsonArray = JSONObject.parseObject(response).getJSONArray("data");
                if (CollectionUtils.isEmpty(jsonArray)) {
                    continue;
                }
                for (Object obj : jsonArray) {
                    JSONObject jsObj = JSONObject.parseObject(obj.toString());
                    // Uses remove rather than get, so a user returned under two keys is updated
                    // and counted only once.
                    DynamicObject dyObj = erpAccUserMap.remove(jsObj.getString("erp_account"));
                    if (dyObj != null) {
                        dyObj.set("fuid", jsObj.getInteger("uid"));
                        dyObj.set("isregisted", Boolean.TRUE);
                        doList.add(dyObj);
                        // The primary key is parsed from its string form, so it must be numeric.
                        userIdList.add(Long.valueOf(dyObj.getPkValue().toString()));
                    }
                }
            }
        }
        // Runs even when nothing matched, in which case an empty array is passed.
        SaveServiceHelper.save(doList.toArray(new DynamicObject[0]));

        //将注册成功的用户保存到历史中
        UserHistoryUtils.saveUserHistory(userIdList);

        //删除缓存的key值
        SynUserToCloudUtils.clearSyncResultCacheKey();

        //将注册成功的用户从列表中删除
        for (Long userId : userIdList) {
            // Only users the server confirmed leave the set. Users under timed-out keys stay in
            // it, and because the account's keys were already cleared, those keys are not polled
            // again.
            failUserIdSet.remove(userId);
        }

        return failUserIdSet;
    }

    private static Integer parseErrCode(String json) {
        // A null or empty reply yields Integer.MAX_VALUE so the caller treats it as not done;
        // otherwise returns errcode as an Integer, which is null when the field is absent.
        return StringUtils.isEmpty(json) ? Integer.MAX_VALUE : JSONObject.parseObject(json).getInteger("errcode");
    }

    public static CloudUserSyncDetailResultInfo getSyncResultInfo(String key) {

        // Blocks until getSynResult stops reporting an import in progress, then maps that reply
        // onto CloudUserSyncDetailResultInfo. The raw JSON is logged at error level.
        String json = getSynResult(key);
        log.error("SynUserToCloudUtils.getSyncResultInfo : json = " + json);
        return JSONObject.parseObject(json, CloudUserSyncDetailResultInfo.class);
    }

    /**
     * Re-serialises getData() and parses it as an array so that each row is a mutable JSONObject.
     * The numeric gender, status and is_delete codes in each row are then replaced in place with
     * localized labels.
     */
    public static List<JSONObject> assembleSyncResultData(String key) {
        String result = JSONObject.toJSONString(getSyncResultInfo(key).getData());
        log.error("assembleSyncResultData result==" + result);
        List<JSONObject> jsonObjects = JSONObject.parseArray(result, JSONObject.class);
        List<JSONObject> data = new ArrayList<JSONObject>();
        if (jsonObjects != null) {
            int len = jsonObjects.size();
            for (int i = 0; i < len; i++) {
                JSONObject json = jsonObjects.get(i);
                json.put("gender", genderName(json));
                json.put("status", statusName(json));
                json.put("is_delete", isDeleteName(json));
                data.add(json);
            }
        }
        return data;
    }

    private static String genderName(JSONObject json) {
        // Gender codes 0, 1 and 2 map to the male, female and undisclosed labels, and any other
        // number gives "". A missing field becomes the string "null", which makes parseInt throw.
        int type = Integer.parseInt(String.valueOf(json.get("gender")));
        String typeName = "";
        if (0 == type) {
            typeName = ResManager.loadKDString("男", "SynUserToCloudUtils_0", "bos-license-business");
        } else if (1 == type) {
            typeName = ResManager.loadKDString("女", "SynUserToCloudUtils_1", "bos-license-business");
        } else if (2 == type) {
            typeName = ResManager.loadKDString("保密", "SynUserToCloudUtils_2", "bos-license-business");
        }
        return typeName;
    }

    private static String statusName(JSONObject json) {
        // Status 0 maps to the disabled label and 1 to the normal label; other numbers give "",
        // and a missing field throws.
        int type = Integer.parseInt(String.valueOf(json.get("status")));
        String typeName = "";
        if (0 == type) {
            typeName = ResManager.loadKDString("禁用", "SynUserToCloudUtils_3", "bos-license-business");
        } else if (1 == type) {
            typeName = ResManager.loadKDString("正常", "SynUserToCloudUtils_4", "bos-license-business");
        }
        return typeName;
    }

    private static String isDeleteName(JSONObject json) {
        // is_delete 0 maps to the "no" label and 1 to the "yes" label; other numbers give "", and
        // a missing field throws.
        int type = Integer.parseInt(String.valueOf(json.get("is_delete")));
        String typeName = "";
        if (0 == type) {
            typeName = ResManager.loadKDString("否", "SynUserToCloudUtils_5", "bos-license-business");
        } else if (1 == type) {
            typeName = ResManager.loadKDString("是", "SynUserToCloudUtils_6", "bos-license-business");
        }
        return typeName;
    }

    public static void addSyncResultKeyToCacheByExecString(String execResult) {
        // Caches the server key only when the reply carried a non-empty one; the bare key is
        // stored as the value.
        String key = getSyncResultKey(execResult);
        if (!StringUtils.isEmpty(key)) {
            SynUserToCloudUtils.addSyncResultKeyToCache(key, key);
        }
    }

    /**
     * The account prefix lets clearSyncResultCacheKey drop only this account's entries. Adding the
     * same key again overwrites the existing entry.
     */
    public static void addSyncResultKeyToCache(String key, String value) {
        String acct = CacheKeyUtil.getAcctId();
        key = acct + key;
        simpleCache.put(key, value);
    }

    /**
     * Polls every 200 ms, with no time limit, while the reply is null or contains the importing
     * description in that exact spacing. A reply formatted differently ends the loop at once.
     * Interrupts during the sleep are swallowed.
     */
    public static String getSynResult(String key) {
        Map<String, String> config = getCloudConfig();
        Map<String, String> param = assembleGetReqCommonParam(); // 公共消息
        param.put("key", key);
        String url = assembleUrl(config, "kdproduct/prod_instance/member/sync_result");
        url = appendUrlParam(url, param);
        String response = executeHttpGet(url, param);
        while (response == null || response.indexOf("\"description\": \"Importing member\"") > 0) {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            response = SynUserToCloudUtils.executeHttpGet(url, param);
        }
        return response;
    }

    public static String getSync(String key) {
        Map<String, String> config = getCloudConfig();
        Map<String, String> param = assembleGetReqCommonParam(); // 公共消息
        param.put("key", key);
        String url = assembleUrl(config, "kdproduct/member/sync/data");
        url = appendUrlParam(url, param);
        return SynUserToCloudUtils.executeHttpGet(url, param);
    }

    /**
     * Unlike assembleGetReqCommonParam, puts prod_inst_code even when LicenseCache returns null.
     */
    public static Map<String, String> getCommonParam(Map<String, String> config) {
        Map<String, String> param = new HashMap<>();
        param.put("client_id", config.get("cloud.client.id"));
        param.put("client_secret", config.get("cloud.client.secret"));
        param.put("prod_inst_code", LicenseCache.getProductInstance());
        return param;
    }

    public static Map<String, String> assembleParamData(Map<String, String> config, List<CloudUserInfo> pageData) {
        Map<String, String> param = getCommonParam(config); // 公共消息
        param.put("data", convertToJsonString(pageData));
        return param;
    }

    /**
     * Skips users with uid 0 and splits the rest by status into comma lists: status 1 goes to
     * enable, anything else to disable. For example, uid 5 with status 1, 7 with status 0 and 9
     * with status 1 give enable "5,9" and disable "7". Both keys are always set, possibly to empty
     * strings.
     */
    public static Map<String, String> assembleUpdateUserStatusParamData(Map<String, String> config, List<CloudUserInfo> pageData) {
        Map<String, String> param = getCommonParam(config); // 公共消息
        StringBuilder enable = new StringBuilder();
        StringBuilder disable = new StringBuilder();
        int len = pageData.size();
        for (int i = 0; i < len; i++) {
            CloudUserInfo info = pageData.get(i);
            if (info.getUid() == 0L) {
                continue; //没有服务器id的用户跳过
            }

            if (1 == info.getStatus()) {
                enable.append(info.getUid()).append(',');
            } else {
                disable.append(info.getUid()).append(',');
            }
        }
        //清除最后一个分隔符
        if (enable.length() > 0) {
            enable.deleteCharAt(enable.length() - 1);
        }
        if (disable.length() > 0) {
            disable.deleteCharAt(disable.length() - 1);
        }
        param.put("disable", disable.toString());
        param.put("enable", enable.toString());
        return param;
    }

    public static String convertToJsonString(List<CloudUserInfo> users) {
        return JSONObject.toJSONString(users);
    }

    /**
     * Joins the base URL and the API path, adding one slash only when the base lacks a trailing
     * one. A missing base URL throws NullPointerException.
     */
    public static String assembleUrl(Map<String, String> config, String api) {
        String serviceUrl = config.get("cloud.server.url"); // 中心服务url地址
        String url = null;
        if (serviceUrl.endsWith("/")) {
            url = serviceUrl + api;
        } else {
            url = serviceUrl + "/" + api;
        }
        return url;
    }

    public static String executeHttpPost(String userUrl, Map<String, Object> params) {
        return doExecuteHttpPost(userUrl, params);
    }

    public static String executeHttpGet(String userUrl, Map<String, String> params) {
        return doExecuteHttpGet(userUrl, params);
    }

    public static String executeHttpPut(String userUrl, Map<String, String> params) {
        return doExecuteHttpPut(userUrl, params);
    }

    /**
     * Serialises the map to a JSON body and PUTs it. Any exception is logged and null is returned.
     */
    public static String doExecuteHttpPut(String userUrl, Map<String, String> params) {
        try {
            String json = JSONObject.toJSONString(params);
            return HttpClientUtils.putjson(userUrl, getHttpRequestHeader(), json);
        } catch (Exception e) {
            log.error("SynUserToCloudUtils.doExecuteHttpPut : url = " + userUrl);
            log.error("SynUserToCloudUtils.doExecuteHttpPut : e = " + e);
        }

        return null;
    }

    /**
     * Appends the pairs as ?k=v&k=v in HashMap order, without URL encoding. On any exception it
     * logs and returns null, which the polling loops treat as a reason to retry.
     */
    public static String doExecuteHttpGet(String userUrl, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(userUrl);
        try {
            boolean first = true;
            for (Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    sb.append('?').append(entry.getKey()).append('=')
                            .append(entry.getValue());
                } else {
                    sb.append('&').append(entry.getKey()).append('=')
                            .append(entry.getValue());
                }
                first = false;
            }

            return HttpClientUtils.get(sb.toString());
        } catch (Exception e) {
            log.error("SynUserToCloudUtils.doExecuteHttpGet : e = " + e);
        }

        return null;
    }

    public static String doExecuteHttpPost(String userUrl, Map<String, Object> param) {

        try {
            // The two long timeout values are passed straight to the post; a failure is logged and
            // null is returned.
            String response = HttpClientUtils.post(userUrl, getHttpRequestHeader(), param, 1800000, 1800000);
            log.info("SynUserToCloudUtils.doExecuteHttpPost() response : " + response);

            return response;
        } catch (Exception e) {
            log.error("SynUserToCloudUtils.doExecuteHttpPost : url = " + userUrl);
            log.error("SynUserToCloudUtils.doExecuteHttpPost : e = " + e);
        }

        return null;
    }

    public static Map<String, String> getHttpRequestHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        return headers;
    }

    public static Map<String, String> getHttpRequestJsonHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/json");
        return headers;
    }

    /**
     * Starts the query with '?' when the URL has none and with '&' otherwise, then writes each
     * pair followed by '&', so the result ends in '&'. For example, "a" with {key=k} gives
     * "a?key=k&". A null URL or an empty map returns the URL unchanged.
     */
    public static String appendUrlParam(String url, Map<String, String> param) {
        if (url == null || param.isEmpty()) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            sb.append('?');
        } else {
            sb.append('&');
        }
        for (Entry<String, String> entry : param.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key);
            sb.append('=');
            sb.append(value);
            sb.append('&');
        }
        return sb.toString();
    }

    /**
     * Builds a new map from the NextCloud constants on each call, so callers may change it freely.
     */
    public static Map<String, String> getCloudConfig() {
        Map<String, String> result = new HashMap<>();
        result.put("cloud.server.url", NextCloud.CLOUD_URL);
        result.put("cloud.client.id", NextCloud.CLIENT_ID);
        result.put("cloud.client.secret", NextCloud.CLIENT_SECRET);
        result.put("club.server.url", "http://clubtest.example");
        return result;
    }

    /**
     * Scans in order for the first entry whose erpNumber equals localUserNumber and copies its
     * four fields. Returns an empty map when the array is null or nothing matches; a null
     * localUserNumber throws.
     */
    public static Map<String, String> findCloudUserFromLocalLicenseFile(
            JSONArray localcloudUsers, String localUserNumber) {
        Map<String, String> cloudUser = new HashMap<String, String>();
        if (localcloudUsers == null) {
            return cloudUser;
        }
        int size = localcloudUsers.size();
        for (int i = 0; i < size; i++) {
            JSONObject jObj = localcloudUsers.getJSONObject(i);
            String cloudName = jObj.getString("cloudName");
            String cloudUuId = jObj.getString("cloudUuId");
            String erpNumber = jObj.getString("erpNumber");
            String group = jObj.getString("group");
            if (localUserNumber.equals(erpNumber)) {
                cloudUser.put("cloudName", cloudName);
                cloudUser.put("cloudUuId", cloudUuId);
                cloudUser.put("erpNumber", erpNumber);
                cloudUser.put("group", group);
                break;
            }

        }
        return cloudUser;
    }

    /**
     * Creates a temp .zip file named by the current millis and downloads into it. Download
     * failures are only logged, and the path is still returned even if the file is empty or
     * partial; "" is returned only when the temp file cannot be created.
     */
    public static String downloadLicense() {
        String file = "";
        try {
            file = String.valueOf(System.currentTimeMillis());
            File tempFile = File.createTempFile(file, ".zip");
            String filePath = tempFile.getPath();
            String url = assembleDownloadLicenseUrl();
            try {
                SynUserToCloudUtils.downloadFile(url, filePath);
            } catch (Exception e) {
                log.error("SynUserToCloudUtils.downloadLicense : filePath = " + filePath);
                log.error("SynUserToCloudUtils.downloadLicense : e = " + e);
            }
            return filePath;
        } catch (IOException e) {
            log.error("SynUserToCloudUtils.downloadLicense : file = " + file);
            log.error("SynUserToCloudUtils.downloadLicense : e = " + e);
            return "";
        }
    }

    public static String assembleDownloadLicenseUrl() {
        Map<String, String> config = getCloudConfig();
        Map<String, String> param = assembleGetReqCommonParam();
        param.put("is_zip", "1");
        String url = assembleUrl(config, "kdproduct/prod_instance/licence/download");
        url = appendUrlParam(url, param);
        return url;
    }

    /**
     * Builds a new map on each call. prod_inst_code is added only when LicenseCache holds an
     * instance, so requests made before an instance is set leave it out.
     */
    public static Map<String, String> assembleGetReqCommonParam() {
        Map<String, String> config = getCloudConfig();
        Map<String, String> param = new HashMap<>(); // 公共消息
        param.put("client_id", config.get("cloud.client.id"));
        param.put("client_secret", config.get("cloud.client.secret"));
        String pinstCode = LicenseCache.getProductInstance();
        if (pinstCode != null) {
            param.put("prod_inst_code", pinstCode);
        }
        return param;
    }

    /**
     * Streams the response into filePath in 8096-byte chunks, with a 3 s connect timeout and a
     * one-hour read timeout. A content type containing "text" is treated as an error reply and
     * throws. Exceptions are logged and rethrown, so a normal return is always true; a null
     * content type throws.
     */
    private static boolean downloadFile(String urlString, String filePath) throws Exception {
        boolean result = true;
        InputStream inputStream = null;
        HttpURLConnection con = null;
        try (OutputStream os = new FileOutputStream(filePath)) {
            URL url = new URL(urlString);

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(60 * 60 * 1000);
            con.setRequestProperty("accept", "*/*");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("connection", "Keep-Alive");
            con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");

            con.connect();
            inputStream = con.getInputStream();
            String contentType = con.getContentType();
            if (contentType.indexOf("text") > -1) {
                throw new Exception("download fail");
            }

            byte[] bs = new byte[8096];
            int len = 0;
            while ((len = inputStream.read(bs)) != -1) {
                os.write(bs, 0, len);
                os.flush();
            }
        } catch (Exception ex) {
            result = false;
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            try {
                if (null != con) {
                    con.disconnect();
                }
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                log.error("doDownloadLicense.IOException ex : " + ex);
            }
        }

        return result;
    }

    public static String getTempFilePath() {
        // Reads the NextCloud_HOME system property; if it is unset, the path begins with "null".
        return System.getProperties().getProperty("NextCloud_HOME") + File.separator + "iotmpdir";
    }

    /**
     * Returns true when the file is absent or deleted, and false only when delete fails.
     */
    public static boolean removeTempFile(String filePath) {
        boolean result = true;
        File tmp = new File(filePath);
        if (tmp.exists()) {
            result = tmp.delete();
        }
        return result;
    }

    public static void writeSyncLog(String message) {
        String fileFullName = assembleLogFile();
        doWriteLog(message, fileFullName);
    }

    public static void writeSyncLog(String message, String logName) {
        String fileFullName = assembleLogFile(logName);
        doWriteLog(message, fileFullName);
    }

    public static void writeCloudParamLog() {
        // Writes the client id and secret, the product instance and the licence download URL to
        // cloud_user_cfg.log under the temp path.
        String fileFullName = getTempFilePath() + File.separator + "cloud_user_cfg.log";

        Map<String, String> config = getCloudConfig();
        String url = assembleDownloadLicenseUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("[runtime cfg:]").append('\n');
        sb.append("[c_i:]").append(config.get("cloud.client.id")).append('\n');
        sb.append("[c_s:]").append(config.get("cloud.client.secret")).append('\n');
        String pinstCode = LicenseCache.getProductInstance();
        sb.append("[pic:]").append(pinstCode).append('\n');
        sb.append("[downloadLicenseUrl:]").append(url).append('\n');
        doWriteLog(sb.toString(), fileFullName);
    }

    public static void writeSyncResultLog(String message) {
        String fileFullName = getTempFilePath() + File.separator + "syncResult.log";
        doWriteLog(message, fileFullName);
    }

    /**
     * Resolves filename against the JVM's working directory.
     */
    public static String assembleLogFile(String filename) {
        return System.getProperties().getProperty("user.dir") + File.separator + filename;
    }

    public static String assembleLogFile() {
        // Uses a fixed syncUser.log in the JVM's working directory.
        return System.getProperties().getProperty("user.dir") + File.separator + "syncUser.log";
    }

    public static void doWriteLog(String message, String filePath) {
        // FileOutputStream is opened without the append flag, so each call replaces the file's
        // contents. Failures are only logged.
        try (OutputStream os = new FileOutputStream(filePath)) {
            os.write((message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SynUserToCloudUtils.doWriteLog : e = " + e);
        }
    }


    public static Map<?, ?> parseRequestResult(String requestResult) {
        return JSONObject.parseObject(requestResult);
    }

    /**
     * Returns "" when parsing gives null, and "null" when errcode is missing.
     */
    public static String getReturnErrcode(String requestResult) {
        Map<?, ?> jsonResult = parseRequestResult(requestResult);
        if (null == jsonResult) {
            return "";
        }
        return String.valueOf(jsonResult.get("errcode"));
    }

    public static String getReturnDes(String requestResult) {
        Map<?, ?> jsonResult = parseRequestResult(requestResult);
        if (null == jsonResult) {
            return "";
        }
        return String.valueOf(jsonResult.get("description"));
    }

    /**
     * Creates a new SimpleDateFormat on each call; a null date returns "".
     */
    public static String formatDateToString(Date date, String format) {
        String result = "";
        if (date != null) {
            SimpleDateFormat sf = new SimpleDateFormat(format);
            result = sf.format(date);
        }
        return result;
    }

}
