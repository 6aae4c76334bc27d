/*
 * Adds users to license groups in one of two modes through ILicenseService. Either all users go to
 * each given group in ascending id order, or, for each business object, the controlling groups are
 * looked up in LicenseCache. In the second mode a user who has none of those groups gets the first
 * one that accepts him. Any exception is logged rather than rethrown, so a failure ends the run
 * partway and keeps the assignments already made.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Assigns users to license groups in the background: either to the given groups, or to the
 * groups that control the given apps and business objects (app id or number -> form numbers).
 */
public class AddUserLicGroupThread implements Runnable {

    private static final Log LOG = LogFactory.getLog(AddUserLicGroupThread.class);

    /**
     * Exactly one of bizAppAndObj and groupIds is set, depending on the constructor used.
     */
    private final List<Long> userIds;
    private final Map<String, List<String>> bizAppAndObj;
    private final Long[] groupIds;

    public AddUserLicGroupThread(List<Long> userIds, Map<String, List<String>> bizAppAndObj) {
        this.userIds = userIds;
        this.bizAppAndObj = bizAppAndObj;
        this.groupIds = null;
    }

    public AddUserLicGroupThread(List<Long> userIds, Long[] groupIds) {
        this.userIds = userIds;
        this.bizAppAndObj = null;
        this.groupIds = groupIds;
    }

    @Override
    public void run() {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        try {
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            if (groupIds != null) {
                // The TreeSet drops duplicate group ids and processes groups in ascending order.
                for (Long groupId : new TreeSet<>(Arrays.asList(groupIds))) {
                    // A new list is passed on each call, so a change the service makes to one list
                    // cannot reach the next call.
                    service.addUserListByGroupId(groupId, new ArrayList<>(userIds));
                }
                return;
            }
            if (bizAppAndObj == null) {
                return;
            }
            for (Map.Entry<String, List<String>> app : bizAppAndObj.entrySet()) {
                if (app.getValue() == null) {
                    continue;
                }
                for (String bizObj : app.getValue()) {
                    assignToFirstGroups(service, groupsOf(app.getKey(), bizObj));
                }
            }
        } catch (Exception e) {
            LOG.error("AddUserLicGroupThread: assigning license groups failed, users " + userIds, e);
        }
    }

    /** Each user who has none of the groups gets the first group (by id) that still takes him. */
    private void assignToFirstGroups(ILicenseService service, Set<Long> groups) {
        if (groups.isEmpty()) {
            return;
        }
        List<Long> pending = new ArrayList<>(userIds.size());
        // The HashSet drops duplicate user ids, so each user is checked and sent once.
        for (Long userId : new HashSet<>(userIds)) {
            Set<String> owned = LicenseCache.getUserLicenseGroups(userId);
            boolean has = false;
            for (Long group : groups) {
                // A null owned set counts as owning none of the groups.
                has = has || (owned != null && owned.contains(group.toString()));
            }
            if (!has) {
                pending.add(userId);
            }
        }
        for (Long group : groups) {
            if (pending.isEmpty()) {
                return;
            }
            // The service returns the users it actually added; users left pending try the next
            // group in ascending id order. For example, pending [1,2,3] with group 10 taking [1,2]
            // sends only [3] to group 12, and a null result removes nobody.
            List<Long> done = service.addUserListByGroupId(group, new ArrayList<>(pending));
            if (done != null) {
                pending.removeAll(done);
            }
        }
    }

    private static Set<Long> groupsOf(String bizApp, String bizObj) {
        // The key is first tried as an app id.
        Set<Long> groups = ctrlGroups(bizApp, bizObj);
        if (groups.isEmpty()) {
            // The key may be the app number rather than its id.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(bizApp);
            if (appId != null && !appId.equals(bizApp)) {
                groups = ctrlGroups(appId, bizObj);
            }
        }
        return groups;
    }

    private static Set<Long> ctrlGroups(String bizApp, String bizObj) {
        LicenseGroupCtrl ctrl = LicenseCache.getLicenseGroupCtrl(bizApp, bizObj);
        // Groups of the current version are used; the latest-version groups are used only when
        // there are none.
        Set<Long> groups = new TreeSet<>(ctrl.getCurVersionGroups());
        if (groups.isEmpty()) {
            groups.addAll(ctrl.getLatestVersionGroups());
        }
        return groups;
    }
}
