package kd.bos.license.service.util;

import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * License switches and the upload progress messages. Every switch is an app parameter of the
 * license app, read the same way as the service reads its own parameters.
 */
public class LicenseServiceUtil {

    private LicenseServiceUtil() {
    }

    /** Per-legal-person (company) assignment of license seats. */
    public static boolean isEnableLegalPersonAssign() {
        return getBooleanParam("enablelegalpersonassign");
    }

    /** Delete (not just mark) the license groups of disabled users. */
    public static boolean isEnableDeleteDisenableUserLic() {
        return getBooleanParam("enabledeletedisenableuserlic");
    }

    /** Keeps the messages of the last download and update in the upload progress info. */
    public static void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        info.setDownloadMsg(downloadMsg);
        info.setUpdateMsg(updateMsg);
        LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(info));
    }

    /** A license app parameter (fixed app id, view type, org and account book); missing gives null. */
    public static Object getParam(String key) {
        AppParam param = new AppParam();
        param.setAppId("83bfebc8000037ac");
        param.setViewType("15");
        param.setOrgId(Long.valueOf(100000));
        param.setActBookId(Long.valueOf(0));
        Map<String, Object> values = SystemParamServiceHelper.loadAppParameterFromCache(param);
        return values == null ? null : values.get(key);
    }

    /** A switch: on only for the value "true" (any case); missing reads as false. */
    public static boolean getBooleanParam(String key) {
        Object value = getParam(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
