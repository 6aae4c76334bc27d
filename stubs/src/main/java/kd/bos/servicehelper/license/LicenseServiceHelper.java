// Stand-in for the host platform: LicenseServiceHelper, forwarding to the project's ILicenseService.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class LicenseServiceHelper {

    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }

    /** Logs an operation of the current user, now. */
    public static void addLog(String opName, String opDescription) {
        addLog(new RegisterUserLog(opName, opDescription, TimeServiceHelper.now(), RequestContext.get().getCurrUserId()));
    }

    public static void addLog(RegisterUserLog log) {
        service().addLog(log);
    }

    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        service().addUsers2LicGroupDif(userIds);
    }

    public static String checkAppInLicenseCtrl(String appId) {
        return service().checkAppInLicenseCtrl(appId);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return service().checkPerformGroup(groupNumber);
    }

    public static LicenseCheckResult checkUserInBOSRunTimeGroup(Long userId) {
        return service().checkUserInBOSRunTimeGroup(userId);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return service().checkUserInGroup(userId, groupId);
    }

    public static List<CloudUserInfo> getCloudUserInfo() {
        return service().getCloudUserInfo();
    }

    public static Map<String, String> getProductInfo() {
        return service().getProductInfo();
    }

    public static String getProductVersion() {
        return service().getProductVersion();
    }

    public static String getPubTenantType() {
        return service().getPubTenantType();
    }

    public static int getRemainNumber(Object groupId) {
        return service().getRemainNumber(groupId);
    }

    public static int getTotalNumber(Object groupId) {
        return service().getTotalNumber(groupId);
    }

    public static int getTotalNumberNoUpdateCache(Object groupId) {
        return service().getTotalNumberNoUpdateCache(groupId);
    }

    /** The service keeps the progress as JSON; a blank value gives a new, empty progress. */
    public static SyncLicenseProgressInfo getUploadRegUserProgress() {
        String json = service().getUploadRegUserProgress();
        if (StringUtils.isBlank(json)) {
            return new SyncLicenseProgressInfo();
        }
        return SerializationUtils.fromJsonString(json, SyncLicenseProgressInfo.class);
    }

    public static Map<String, Object> syncUserGroup() {
        return service().syncUserGroup();
    }

    public static void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal,
            boolean isUpdateSuccess, boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        service().updateUploadRegUserProgress(inSync, hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess,
                inUpdate, inDownload);
    }
}
