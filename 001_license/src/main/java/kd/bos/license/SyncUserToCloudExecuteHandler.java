package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Uploads the users of the current product instance to the cloud's member sync, one page per
 * POST. Each answer's result key is kept for SynUserToCloudUtils.getSyncResultList, and the
 * upload progress moves on by the page size. The result is {count, result}: count is the number
 * of users in pages the cloud took (errcode 0), result the JSON array of the cloud's answers as
 * sent; a missing or unreadable answer is entered as {"errcode":-1,...}.
 */
public class SyncUserToCloudExecuteHandler implements PagingExecuteHandler {

    private static final String MEMBER_SYNC_API = "kdproduct/prod_instance/member/sync";
    private static final int PAGE_SIZE = 100;
    private static final Log LOG = LogFactory.getLog(SyncUserToCloudExecuteHandler.class);

    @Override
    public Object exec(List<CloudUserInfo> users) {
        int count = 0;
        List<String> answers = new ArrayList<>();
        int size = users == null ? 0 : users.size();
        for (int from = 0; from < size; from += PAGE_SIZE) {
            List<CloudUserInfo> page = new ArrayList<>(users.subList(from, Math.min(from + PAGE_SIZE, size)));
            String answer = post(page);
            if (errcode(answer) == 0) {
                count += page.size();
            }
            answers.add(answer);
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(true, progress.getHasSyncNum() + page.size(),
                    progress.getSyncTotal(), false, false, false, false);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("count", count);
        result.put("result", "[" + String.join(",", answers) + "]");
        return result;
    }

    /**
     * Posts one page and returns the cloud's JSON answer, or a failure object of our own.
     */
    private String post(List<CloudUserInfo> page) {
        String response = null;
        try {
            Map<String, String> config = SynUserToCloudUtils.getCloudConfig();
            String url = SynUserToCloudUtils.assembleUrl(config, MEMBER_SYNC_API);
            response = SynUserToCloudUtils.executeHttpPost(url,
                    new HashMap<String, Object>(SynUserToCloudUtils.assembleParamData(config, page)));
            if (JSON.parseObject(response) != null) {
                keepResultKey(response);
                return response;
            }
        } catch (Exception e) {
            LOG.error("SyncUserToCloudExecuteHandler.post : e = " + e);
        }
        JSONObject failure = new JSONObject(true);
        failure.put("errcode", -1);
        failure.put("description", response == null ? "no response" : response);
        return failure.toJSONString();
    }

    private static void keepResultKey(String response) {
        try {
            SynUserToCloudUtils.addSyncResultKeyToCacheByExecString(response);
        } catch (Exception e) {
            LOG.error("SyncUserToCloudExecuteHandler.keepResultKey : e = " + e);
        }
    }

    private static int errcode(String answer) {
        try {
            Integer code = JSON.parseObject(answer).getInteger("errcode");
            return code == null ? -1 : code;
        } catch (Exception e) {
            return -1;
        }
    }
}
