package kd.bos.license.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.service.ServiceFactory;

/** Records license sync logs through the license service. */
public class LicenseLogUtil {

    private LicenseLogUtil() {
    }

    public static void addLicSyncLog(LicenseSyncLog log) {
        ServiceFactory.getService(ILicenseService.class).addLicSyncLog(log);
    }
}
