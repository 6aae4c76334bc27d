/*
 * Collects, per distinct product instance code on the lic_license rows, the cloud user list that
 * ILicenseService gives for that code. When no code exists yet, it downloads the license through
 * UpdateLicGroupUser and reads the codes again. A failed download appends a failure line to the
 * caller's LicenseSyncLog and returns an empty map.
 */
package kd.bos.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the users to upload to the cloud, per product instance code of the license.
 */
public final class SynUserToCloud {

    private static final Log LOG = LogFactory.getLog(SynUserToCloud.class);

    private SynUserToCloud() {
    }

    /**
     * Shortcut with isManual false and a fresh LicenseSyncLog that the caller never gets back, so
     * any failure line written during a download is not visible to it.
     */
    public static Map<String, List<CloudUserInfo>> assembleCloudUserInfo() throws Exception {
        return assembleCloudUserInfo(false, new LicenseSyncLog());
    }

    /**
     * Maps each product instance code of lic_license to the service's upload list for it. With no
     * license yet, the license is downloaded first (isManual as given); if that fails the map is
     * empty and the log says so.
     */
    public static Map<String, List<CloudUserInfo>> assembleCloudUserInfo(boolean isManual, LicenseSyncLog licenseSyncLog)
            throws Exception {
        // Insertion order follows the code set, so the map keys come out in the order the license
        // rows were loaded.
        Map<String, List<CloudUserInfo>> result = new LinkedHashMap<>(2);
        Set<String> codes = loadProdInstCodes();
        if (codes.isEmpty()) {
            if (!new UpdateLicGroupUser().downloadAndUpdateLicUser(isManual, licenseSyncLog)) {
                LOG.info("SynUserToCloud : assembleCloudUserInfo, the license download failed");
                LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                log.setLogType("1");
                log.setOperation(ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_2", "bos-license-business"));
                log.setDescription(ResManager.loadKDString("没有许可，下载许可失败", "SynUserToCloud_0", "bos-license-business"));
                log.setSuccess(false);
                licenseSyncLog.getLogs().add(log);
                return result;
            }
            // Reading again picks up the codes the download just wrote; if it still finds none,
            // the loop below runs zero times and the map stays empty.
            codes = loadProdInstCodes();
        }
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        for (String code : codes) {
            List<CloudUserInfo> users = service.getCloudUserInfo(code);
            // A null list from the service is stored as an empty one, so every code maps to a
            // non-null list.
            result.put(code, users == null ? new ArrayList<>(0) : users);
        }
        return result;
    }

    private static Set<String> loadProdInstCodes() {
        // The set drops repeats: two license rows with the same code yield one entry and one
        // service call.
        Set<String> codes = new LinkedHashSet<>(2);
        DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        if (licenses != null) {
            for (DynamicObject license : licenses) {
                String code = license.getString("prodinstcode");
                if (StringUtils.isNotBlank(code)) {
                    codes.add(code);
                }
            }
        }
        return codes;
    }
}
