package kd.bos.license.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminInfo;
import kd.bos.service.ServiceFactory;

/** Helpers of the license expiry notice. */
public class LicenseExpireUtil {

    private LicenseExpireUtil() {
    }

    /** After a license update: reloads the begin and expiry dates that the notices and checks read. */
    public static void updateExpireNoticeStatus() {
        LicenseCache.reloadBeginDateCache(0L);
        LicenseCache.reloadExpireDateCache(0L);
    }

    /** Calendar days from {@code from} to {@code to}; negative once {@code to} has passed. A missing date never expires. */
    public static int differentDays(Date from, Date to) {
        if (from == null || to == null) {
            return Integer.MAX_VALUE;
        }
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /** The top administrator: the current user if one of them, else the first. */
    public static AdminInfo getAdministratorInfo() {
        List<AdminInfo> admins = ServiceFactory.getService(PermissionService.class).getTopAdminInfo();
        if (admins == null || admins.isEmpty()) {
            return null;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        for (AdminInfo admin : admins) {
            if (admin.getUserid() != null && admin.getUserid() == currUserId) {
                return admin;
            }
        }
        return admins.get(0);
    }

    private static java.time.LocalDate toLocalDate(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
