package kd.bos.license;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 许可内容更新处理类
 */
public class LicenseUpdateService {
    /**
     * Columns loaded for each license, covering the header, every detail row and each row's
     * business-app entries, so that a loaded license can be edited and saved back whole by the
     * update paths.
     */
    private static final String LICENSE_SELECT_FIELDS =
            "name,softwarename,prodinstcode,productno,type,activedate,expdate,industry,productversion,"
                    + "prodid,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,"
                    + "lic_licensedetail.remaincount,lic_licensedetail.begindate,lic_licensedetail.enddate,"
                    + "licensegroupapps,licensegroupapps.bizapp";
    /**
     * Columns read from user-group link records: the user, the linked group's number, which every
     * method uses as the grouping key, and the sync status that setSyncStatus compares and
     * changes.
     */
    private static final String USER_GROUP_SELECT_FIELDS = "user,group.number,syncstatus";
    /**
     * Value of a content map's regUsers entry that marks a temporary license; it makes assigned
     * counts come from synced-user counts and replaces the software name used for the product
     * lookup.
     */
    private static final String TEMPORARY_LICENSE_REG_USER = "MCTEMPORARYLICENSE";
    /**
     * 许可明细字段
     */
    private static final String REMAIN_COUNT_FIELD = "remaincount";
    private static final String ASSIGNED_COUNT_FIELD = "assignedcount";
    private static final String TOTAL_COUNT_FIELD = "totalcount";
    private static final String BEGIN_DATE_FIELD = "begindate";
    private static final String END_DATE_FIELD = "enddate";
    private static final String GROUP_FIELD = "group";
    private static final String EXP_DATE_FIELD = "expdate";
    private static final String PROD_ID_FIELD = "prodid";
    private static final String BIZ_APP_FIELD = "bizapp";
    /**
     * These names are read by every method below; saveOrUpdateLicInfo overwrites five of them with
     * trial names when isTest is true, and because they are instance fields the trial names stay
     * for any later call on the same object. The detail entity and app entry names never change.
     */
    private String userLicenseGroupEntity = "lic_userlicensegroup";
    private String tUserLicenseGroupTable = "t_lic_userlicensegroup";
    private String licenseEntity = "lic_license";
    private String licenseDetailEntity = "lic_licensedetail";
    private String tLicenseDetailTable = "t_lic_licensedetail";

    private String licenseGroupAppsEntry = "licensegroupapps";

    private String tLicenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";

    private static final String NUMBER_FIELD = "number";
    private static final String SYNC_STATUS_FIELD = "syncstatus";

    private static final Log LOG = LogFactory.getLog(LicenseUpdateService.class);


    /**
     * Map owned by the caller and shared with it; exceptionGroupIds holds group ids as strings and
     * must stay a HashSet because every reader casts it to one, and exceptionGroupMsg receives the
     * text built from those ids.
     */
    private Map<String, Object> result;

    /**
     * Seeds both keys before any work, so later casts and the message the caller reads never meet
     * a missing entry; values already under these keys are replaced.
     */
    public LicenseUpdateService(Map<String, Object> result) {
        result.put("exceptionGroupMsg", "");
        result.put("exceptionGroupIds", new HashSet<>(16));
        this.result = result;
    }

    /**
     * Takes the trial switch from the high-availability mode check, so the trial table names are
     * used exactly when that mode is on.
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Set<String>> groupModules)
            throws ParseException {
        return saveOrUpdateLicInfo(contentMaps, licGroupInfo, groupAll, groupCount, groupModules,
                LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * @param contentMaps 许可原始数据，格式为 转换后的MAP
     * @param isTest 是否为高可用环境。
     * 如果是高可用环境，许可相关表名会跟高可用表名相关
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Set<String>> groupModules,
            boolean isTest) throws ParseException {
        // The names are replaced before anything is loaded, because the load of existing licenses
        // just below already uses licenseEntity.
        if (isTest) {
            licenseEntity = "lic_license_trial";
            tLicenseDetailTable = "t_lic_licdetail_trial";
            tLicenseGroupAppsTable = "t_lic_licgroupapps_trial";
            userLicenseGroupEntity = "lic_userlicgroup_trial";
            tUserLicenseGroupTable = "t_lic_userlicgroup_trial";
        }
        // Collects the instance id of each license written, in the order of contentMaps; one id is
        // added per match in the public-cloud update path.
        List<String> prodInstanceIds = new ArrayList<>(contentMaps.size());
        String currentPublicVersion = "";
        // Stays true only while every content map carries the temporary marker; one regular
        // license makes it false, and an empty contentMaps list leaves it true.
        boolean isTemporaryLicense = true;
        // Snapshot of all licenses, taken once; the public-cloud branch matches instance ids only
        // against it, so a license created earlier in this same loop is not in it. The loop below
        // keeps the version of the last license returned, which is later compared with the new
        // version.
        DynamicObject[] existingLicenses = BusinessDataServiceHelper.load(licenseEntity, LICENSE_SELECT_FIELDS, null);
        String originPublicVersion = "";
        if (existingLicenses != null && existingLicenses.length > 0) {
            for (DynamicObject license : existingLicenses) {
                originPublicVersion = license.getString("productversion");
            }
        }
        for (Map<String, Object> licenseMap : contentMaps) {
            // 记录临时许可到期时间
            if (!isTest) {
                // Recorded only outside trial mode; each call writes the same cache key, so the
                // create date of the last content map decides the stored expiry.
                putTemporaryLicenseTime(licenseMap);
            }
            // 获取产品版本
            Object productVersion = licenseMap.get("productVersion");
            if (productVersion != null) {
                currentPublicVersion = productVersion.toString();
            }
            isTemporaryLicense = isTemporaryLicense && TEMPORARY_LICENSE_REG_USER.equals(licenseMap.get("regUsers"));
            String prodInstanceId = licenseMap.get("productInstanceID").toString();
            // moduleDetails arrives as JSON text and is parsed into a list with one map per
            // module.
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>)JSONObject.parseObject(licenseMap.get("moduleDetails").toString(), List.class);
            int moduleCount = moduleList.size();
            // 保存模块代码
            Set<String> moduleNumbers = new HashSet<>(moduleCount);
            Object createTime = licenseMap.get("createDate"); // 获取总体的授权开始时间
            Object expireTime = licenseMap.get("expireDate"); // 获取总体的授权到期时间
            Map<String, Date> moduleBeginDates = new HashMap<>(moduleCount);
            Map<String, Date> moduleEndDates = new HashMap<>(moduleCount);
            // Each module's name keys its begin and end dates; entries without a name are skipped,
            // names are trimmed, and a blank name is stored as the empty string. Module dates that
            // are missing fall back to the license-level createDate and expireDate.
            for (Map<String, Object> moduleDetail : moduleList) {
                if (moduleDetail == null || moduleDetail.get("moduleName") == null) {
                    continue;
                }
                String moduleName = moduleDetail.get("moduleName").toString();
                moduleName = StringUtils.isBlank(moduleName) ? "" : moduleName.trim();
                moduleNumbers.add(moduleName);
                Object beginTime = moduleDetail.get("beginDate");
                if (beginTime == null) {
                    beginTime = createTime;
                }
                Object endTime = moduleDetail.get("endDate");
                if (endTime == null) {
                    endTime = expireTime;
                }
                // Begin dates are cut to midnight and end dates pushed to 23:59:59 of their day,
                // so a module is open for the whole of both boundary days.
                moduleBeginDates.put(moduleName, parseObject2Date(beginTime));
                moduleEndDates.put(moduleName, parseObject2EndDate(endTime));
                // 判断是否有分期授权
                Object rentRange = moduleDetail.get("rentRange");
                if (rentRange == null) {
                    continue;
                }
                Date now = TimeServiceHelper.now();
                boolean found = false; // 标记是否找到分期授权
                List<Map<String, Object>> interstages =
                        (List<Map<String, Object>>)JSONObject.parseObject(rentRange.toString(), List.class);
                if (interstages == null || interstages.isEmpty()) {
                    continue;
                }
                for (Map<String, Object> interstage : interstages) {
                    Object startDate = interstage.get("beginDate");
                    Object endDate = interstage.get("endDate");
                    if (startDate == null || endDate == null) {
                        continue;
                    }
                    Date interStart = parseObject2Date(startDate);
                    Date interEnd = parseObject2EndDate(endDate);
                    // 要求在分期授权时间段内
                    if (interStart.before(now) && interEnd.after(now)) {
                        found = true;
                        moduleBeginDates.put(moduleName, interStart);
                        moduleEndDates.put(moduleName, interEnd);
                    }
                }
                // 没找到分期的话，用第一个
                if (!found) {
                    Object startDate = interstages.get(0).get("beginDate");
                    Object endDate = interstages.get(0).get("endDate");
                    if (startDate != null && endDate != null) {
                        moduleBeginDates.put(moduleName, parseObject2Date(startDate));
                        moduleEndDates.put(moduleName, parseObject2EndDate(endDate));
                    }
                }
            }

            // 判断是否为公共云
            if (!Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
                // 不是公共云
                Object number = saveLicenseForInstance(licenseMap, licGroupInfo, groupAll, groupCount, moduleNumbers,
                        groupModules, moduleBeginDates, moduleEndDates);
                prodInstanceIds.add(number.toString());
            } else {
                // 公共云，按实例id匹配已有许可
                if (existingLicenses == null || existingLicenses.length == 0) {
                    createLicense(licenseMap, licGroupInfo, groupAll, groupCount, moduleNumbers, groupModules,
                            moduleBeginDates, moduleEndDates);
                    prodInstanceIds.add(prodInstanceId);
                    continue;
                }
                boolean found = false;
                // Every snapshot license with the same instance id is updated, and the id is added
                // once per match, so duplicate licenses in the snapshot each get updated.
                for (DynamicObject license : existingLicenses) {
                    String code = license.getString("prodinstcode");
                    if ((null != prodInstanceId) && prodInstanceId.equals(code)) {
                        updateExistingLicense(licenseMap, licGroupInfo, groupAll, license, moduleNumbers, groupModules,
                                moduleBeginDates, moduleEndDates);
                        prodInstanceIds.add(prodInstanceId);
                        found = true;
                    }
                }
                // Unlike the empty-snapshot case above, which only creates, saveLicenseWithCounts
                // creates the license and then corrects its assigned counts from the existing user
                // links.
                if (!found) {
                    saveLicenseWithCounts(licenseMap, licGroupInfo, groupAll, groupCount, moduleNumbers, groupModules,
                            moduleBeginDates, moduleEndDates);
                    prodInstanceIds.add(prodInstanceId);
                }
            }
        }

        // 非高可用环境，需要重置当前的临时许可与否标记
        if (!isTest) {
            putTemporaryLicenseFlag(isTemporaryLicense);
        }
        // 启用法人分配时，按已同步用户数重算法人分组的已用人数，超出分配数的分组用户同步状态置为3
        if (LicenseServiceUtil.isEnableLegalPersonAssign() && !isTest) {
            try {
                // 统计各法人、分组的已同步用户数
                Set<String> notSyncedGroupNums = new HashSet<>(16);
                Map<String, Integer> usedLi = new HashMap<>();
                DB.query(DBRoute.base,
                        "SELECT FORGID ORGID, FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg "
                                + "WHERE FSYNCSTATUS = '1' GROUP BY FORGID, FGROUPID", (rs) -> {
                            while (rs.next()) {
                                Long orgId = rs.getLong("ORGID");
                                Long groupId = rs.getLong("GROUPID");
                                Integer usedCount = rs.getInt("ucount");
                                usedLi.put(orgId + "_" + groupId, usedCount);
                            }
                            return true;
                        });
                String legalPersonCloudEntity = "lic_legalassign";
                DynamicObject[] cloudsAr = BusinessDataServiceHelper.load(legalPersonCloudEntity,
                        "group, org, assignednum, usednum", null);
                if (cloudsAr != null && cloudsAr.length > 0) {
                    for (DynamicObject cloud : cloudsAr) {
                        Long groupId = cloud.getLong("group_id");
                        Long orgId = cloud.getLong("org_id");
                        int cnum = cloud.getInt("assignednum");
                        String key = orgId + "_" + groupId;
                        Integer usedCount = usedLi.get(key);
                        if (usedCount == null || cnum < usedCount) {
                            cloud.set("usednum", 0);
                            notSyncedGroupNums.add(key);
                        } else {
                            cloud.set("usednum", usedCount);
                        }
                        // Removing each matched key leaves in usedLi only pairs that have synced
                        // users but no assignment record, and those are queued right after this
                        // loop.
                        usedLi.remove(key);
                    }
                    SaveServiceHelper.save(cloudsAr);
                }
                notSyncedGroupNums.addAll(usedLi.keySet());
                if (!notSyncedGroupNums.isEmpty()) {
                    List<Object[]> ps = new ArrayList<>(16);
                    for (String key : notSyncedGroupNums) {
                        // Each key is split back into its two ids; both parts were written from
                        // Long values, so each parses back.
                        String[] ids = key.split("_");
                        ps.add(new Object[] {Long.valueOf(ids[0]), Long.valueOf(ids[1])});
                    }
                    if (!ps.isEmpty()) {
                        String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE FORGID = ? AND FGROUPID = ?";
                        DB.executeBatch(DBRoute.base, sql, ps);
                    }
                }
            } catch (Exception ex) {
                LOG.error("LicenseUpdateService.saveOrUpdateLicInfo() update t_lic_legalassign error.", ex);
            }
        }
        // 清理运营分组的授权业务组件
        clearFeatureGroupApps();
        // 判断是否从低版本升级到4.0及以上版本
        if (!currentPublicVersion.isEmpty() && Float.parseFloat(currentPublicVersion) >= 4.0f
                && !originPublicVersion.equals(currentPublicVersion)) {
            if (!LicenseUtil.isHighAvailabilityMode()) {
                updateUserLicenseData();
            }
        }
        return prodInstanceIds;
    }

    /**
     * 清理运营分组（FTYPE = '2'，406 除外）的授权业务组件
     */
    private void clearFeatureGroupApps() {
        // Removes the business-app entries of every detail row whose group has type '2', except
        // the group with id 406, using the current table names, so those rows hold no apps after
        // each sync. A failure is only logged.
        String sql = "DELETE FROM " + tLicenseGroupAppsTable + " WHERE FENTRYID IN "
                + "(SELECT FENTRYID FROM " + tLicenseDetailTable + " WHERE FGROUPID "
                + "IN (SELECT FID FROM T_LIC_GROUP WHERE FTYPE = '2' AND FID <> 406)) ";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception ex) {
            LOG.error("LicenseUpdateService.clearFeatureGroupApps() error", ex);
        }
    }

    /**
     * 4.0许可数据升级：先备份用户许可分组数据，再将旧分组调整到新分组，并去除重复记录
     */
    private void updateUserLicenseData() {
        // The log entry is written before the work, so it appears even when a later step fails.
        LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"),
                ResManager.loadKDString("执行4.0许可数据升级", "LicenseUpdateService_3", "bos-license-business"));
        try {
            // 删除备份表的数据
            String sql = "DELETE FROM T_LIC_USERLICENSEGROUPBAK";
            DB.execute(DBRoute.base, sql);
            // 插入备份数据
            sql = "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID) SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception ex) {
            LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", ex);
            LicenseServiceHelper.addLog(
                    ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"), ResManager
                            .loadKDString("执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。", "LicenseUpdateService_4", "bos-license-business"));
        }
        try {
            String sql;
            // 分组 40 调整到分组 13
            sql = "UPDATE " + tUserLicenseGroupTable + " SET FGROUPID = 13, FSYNCSTATUS = '2' WHERE FGROUPID = 40 ";
            DB.execute(DBRoute.base, sql);
            // 分组 4,5,23,104,89,25,111,116 合并到分组 401
            sql = "UPDATE " + tUserLicenseGroupTable
                    + " SET FGROUPID = 401, FSYNCSTATUS = '2' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ";
            DB.execute(DBRoute.base, sql);
            // 分组 34,87,88 合并到分组 406
            sql = "UPDATE " + tUserLicenseGroupTable
                    + " SET FGROUPID = 406, FSYNCSTATUS = '2' WHERE FGROUPID IN(34, 87, 88) ";
            DB.execute(DBRoute.base, sql);
            // 用户类型包含3的用户，分组 9 调整到分组 412
            String aaSTypeCondition =
                    " FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%'";
            sql = "UPDATE " + tUserLicenseGroupTable
                    + " SET FGROUPID = 412, FSYNCSTATUS = '2' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE ("
                    + aaSTypeCondition + ")) ";
            DB.execute(DBRoute.base, sql);
            // 删除每个用户重复的分组记录，仅保留一条(最小FID的一条)
            sql = "DELETE FROM " + tUserLicenseGroupTable + " WHERE FID NOT IN "
                    + "(SELECT FID FROM (SELECT MIN(FID) FID FROM " + tUserLicenseGroupTable
                    + " GROUP BY FUSERID, FGROUPID)T) ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception ex) {
            LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", ex);
            LicenseServiceHelper.addLog(
                    ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"), ResManager
                            .loadKDString("执行4.0许可数据升级异常，请检查用户许可分组数据。", "LicenseUpdateService_5", "bos-license-business"));
        }
    }

    /**
     * 主动更新当前临时许可的标记
     */
    private void putTemporaryLicenseFlag(boolean isTemLic) {
        try {
            // Stores "1" or "0" under the isTemLic key; a cache failure is logged and does not
            // stop the sync.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4isTemporaryLicense(), "isTemLic", isTemLic ? "1" : "0");
        } catch (Exception e) {
            LOG.error("更新临时许可缓存标记异常", e);
        }
    }

    /**
     * 新建许可，并按分组已分配用户数校对许可明细
     */
    private void saveLicenseWithCounts(Map<String, Object> licenseMap, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> moduleNumbers,
            Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) throws ParseException {
        // 先更新许可分组，此方法已保存
        DynamicObject licenseObj = createLicense(licenseMap, licGroupInfo, groupAll, groupCount, moduleNumbers,
                groupModules, moduleBeginDates, moduleEndDates);
        // Each group's user list is removed when used, so a group is counted at most once even if
        // two rows share it; groups of type '2' are not in this map and keep the counts set at
        // creation.
        Map<String, List<DynamicObject>> groupMap = getUserLicenseGroupsByNumber();
        DynamicObjectCollection licenseDetails = licenseObj.getDynamicObjectCollection(licenseDetailEntity);
        for (DynamicObject detail : licenseDetails) {
            // 寻找匹配的分组
            String groupCode = findGroupNumber(licGroupInfo, detail.get(GROUP_FIELD));
            if (null == groupCode) {
                continue;
            }
            detail.set(BEGIN_DATE_FIELD, moduleBeginDates.get(groupCode));
            detail.set(END_DATE_FIELD, moduleEndDates.get(groupCode));
            List<DynamicObject> userGroups = groupMap.remove(groupCode);
            if (CollectionUtils.isEmpty(userGroups)) {
                continue;
            }
            int assigned = userGroups.size();
            int total = detail.getInt(TOTAL_COUNT_FIELD);
            // More links than licensed seats, for example total 10 with 12 links, records the
            // group id as an exception and keeps the counts set at creation; with 7 links the row
            // gets assigned 7 and remaining 3.
            if (assigned > total) {
                // 同步异常分组，记录下
                Set<String> exGroupIds = (HashSet<String>)result.get("exceptionGroupIds");
                Object exGroupId = licGroupInfo.get(groupCode);
                if (null != exGroupId) {
                    exGroupIds.add(exGroupId.toString());
                }
            } else {
                detail.set(ASSIGNED_COUNT_FIELD, assigned);
                detail.set(REMAIN_COUNT_FIELD, total - assigned);
            }
        }
        // The second save writes the corrected counts and dates; logExceptionGroups then reports
        // and clears the collected ids.
        SaveServiceHelper.save(licenseObj.getDataEntityType(), new DynamicObject[] {licenseObj});
        logExceptionGroups();
    }

    /**
     * 根据分组id查找分组编码
     */
    private String findGroupNumber(Map<String, Long> licGroupInfo, Object groupValue) {
        // Reverse lookup in the number-to-id map: the group value may be a bare id or a loaded
        // group object whose id is used. The scan returns the first number with an equal id; with
        // no match, or a value of another type, it returns null and the caller skips the row.
        Object id = null;
        if (groupValue instanceof Long) {
            id = groupValue;
        } else if (groupValue instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject)groupValue;
            id = dynamicObject.get("id");
        }
        for (Map.Entry<String, Long> entry : licGroupInfo.entrySet()) {
            if (entry.getValue().equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 根据分组id对应的同步用户列表，更新用户分组同步状态
     */
    private void markUnsyncedUsers(Map<String, Long> licGroupInfo, Map<String, List<DynamicObject>> groupMap,
            List<DynamicObject> updatedSyncUsers) {
        if (!groupMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> groupUser : groupMap.entrySet()) {
                String groupNumber = groupUser.getKey();
                List<DynamicObject> relatedUsers = groupUser.getValue();
                if (CollectionUtils.isEmpty(relatedUsers)) {
                    continue;
                }
                setSyncStatus(relatedUsers, updatedSyncUsers, 3);
                // 同步异常分组，记录下
                Set<String> exGroupIds = (HashSet<String>)result.get("exceptionGroupIds");
                Long exGroupId = licGroupInfo.get(groupNumber);
                if (null != exGroupId) {
                    exGroupIds.add(exGroupId.toString());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(updatedSyncUsers)) {
            SaveServiceHelper.save(updatedSyncUsers.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按产品实例ID保存许可：已存在则更新，否则新建
     */
    private Object saveLicenseForInstance(Map<String, Object> licenseMap, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> moduleNumbers,
            Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) throws ParseException {
        // 查找匹配的许可记录
        Object productInstanceID = licenseMap.get("productInstanceID");
        // Returns the instance id from the content map in both branches, and the caller adds its
        // string form to the result list. When several licenses share the id, only the first
        // loaded one is updated.
        QFilter productInstanceIDFilter = new QFilter("prodinstcode", "=", productInstanceID);
        DynamicObject[] licenseRows =
                BusinessDataServiceHelper.load(licenseEntity, LICENSE_SELECT_FIELDS, productInstanceIDFilter.toArray());

        if (licenseRows == null || licenseRows.length == 0) {
            // 新建许可
            createLicense(licenseMap, licGroupInfo, groupAll, groupCount, moduleNumbers, groupModules,
                    moduleBeginDates, moduleEndDates);
            return productInstanceID;
        }
        DynamicObject licenseObj = licenseRows[0];
        // 更新许可主信息
        fillLicenseFields(licenseObj, licenseMap);
        boolean isTempLicense = TEMPORARY_LICENSE_REG_USER.equals(licenseMap.get("regUsers"));
        // 更新许可明细
        updateLicenseDetailRows(licGroupInfo, groupAll, groupCount, licenseObj, isTempLicense, moduleNumbers,
                groupModules, moduleBeginDates, moduleEndDates);
        // 下放新增的分组
        addLicenseDetailRows(groupAll, licGroupInfo, groupCount, licenseObj, isTempLicense, moduleNumbers, groupModules,
                moduleBeginDates, moduleEndDates);

        return productInstanceID;
    }

    /**
     * 更新已存在的许可
     */
    private void updateExistingLicense(Map<String, Object> licenseMap, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, DynamicObject licenseObj, Set<String> moduleNumbers,
            Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) throws ParseException {
        // 更新许可主信息
        fillLicenseFields(licenseObj, licenseMap);
        // Map from business-app number to primary keys: the fixed special codes go in first, then
        // every app of type '0' is added under its number. Lookups lower-case the group's module
        // names, so an app number matches only in its lower-case form.
        DynamicObject[] bizApps =
                BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number", new QFilter(
                        "type", "=", "0").toArray());
        Map<String, Set<String>> bizAppMap = new HashMap<>(bizApps.length);
        // 补充特殊组件编码
        addBizAppCodes(bizAppMap);
        for (DynamicObject bizApp : bizApps) {
            String number = bizApp.getString(NUMBER_FIELD);
            String code = bizApp.getPkValue().toString();
            Set<String> codes = bizAppMap.computeIfAbsent(number, (k) -> new HashSet<>(2));
            codes.add(code);
        }

        Map<String, List<DynamicObject>> groupMap = getUserLicenseGroupsByNumber();
        List<DynamicObject> updatedSyncUsers = new ArrayList<>(10);

        DynamicObjectCollection licenseDetails = licenseObj.getDynamicObjectCollection(licenseDetailEntity);
        Iterator<DynamicObject> iter = licenseDetails.iterator();
        // 获取运营分组的已分配人数
        Map<String, Integer> assignedCounts = null;
        if (MapUtils.isNotEmpty(groupAll)) {
            assignedCounts = queryAssignedCounts(groupAll.keySet());
        }
        while (iter.hasNext()) {
            DynamicObject licenseDetail = iter.next();
            DynamicObject groupObj = licenseDetail.getDynamicObject(GROUP_FIELD);
            if (null == groupObj) {
                continue;
            }
            String groupNumber = groupObj.getString(NUMBER_FIELD);
            // Removing the number from moduleNumbers stops addLicenseDetailRows from adding a
            // second row for a group this license already has.
            moduleNumbers.remove(groupNumber);
            List<DynamicObject> relatedUsers = groupMap.remove(groupNumber); // 与此分组有关联的用户。
            Object groupBind = groupAll.get(groupNumber);
            // A group missing from the new content loses its row, its linked users get status 3,
            // and its primary key is recorded as an exception id.
            if (Objects.isNull(groupBind)) {
                // 许可中没有此分组：移除明细行，相关同步用户状态置为3，并记录异常分组
                iter.remove();
                setSyncStatus(relatedUsers, updatedSyncUsers, 3);
                Set<String> exGroupIds = (HashSet<String>)result.get("exceptionGroupIds");
                exGroupIds.add(groupObj.getPkValue().toString());
                continue;
            }
            // A group present in the content but missing from licGroupInfo keeps its old row
            // values unchanged.
            Long groupId = licGroupInfo.get(groupNumber);
            if (Objects.isNull(groupId)) {
                continue; // 分组信息中不存在
            }
            // 更新分组明细的人数、日期与业务组件
            updateLicenseGroupRow(groupAll, updatedSyncUsers, licenseDetail, groupNumber, relatedUsers,
                    groupId.toString(), groupModules, bizAppMap, moduleBeginDates, moduleEndDates,
                    assignedCounts);
        }
        // Changed user links are saved here on their own; the license itself is saved inside
        // addLicenseDetailRows together with the row edits made in this loop.
        if (CollectionUtils.isNotEmpty(updatedSyncUsers)) {
            SaveServiceHelper.save(updatedSyncUsers.toArray(new DynamicObject[0]));
        }
        // 下放新增的分组
        boolean isTempLicense = TEMPORARY_LICENSE_REG_USER.equals(licenseMap.get("regUsers"));
        // An empty count map makes new rows start with zero assigned users, unless the license is
        // temporary, in which case synced-user counts are used instead.
        addLicenseDetailRows(groupAll, licGroupInfo, Collections.emptyMap(), licenseObj, isTempLicense,
                moduleNumbers, groupModules, moduleBeginDates, moduleEndDates);
        logExceptionGroups();
    }

    /**
     * 更新许可分组信息与同步用户的同异步状态
     */
    private void updateLicenseGroupRow(Map<String, Object> groupAll, List<DynamicObject> updatedSyncUsers,
            DynamicObject detail, String groupNumber, List<DynamicObject> relatedUsers, String groupId,
            Map<String, Set<String>> groupModules, Map<String, Set<String>> bizAppMap,
            Map<String, Date> moduleBeginDates, Map<String, Date> moduleEndDates, Map<String, Integer> assignedCounts) {
        // Writes one existing detail row: dates first, then total, assigned and remaining counts,
        // then the business-app entries. Assigned comes from the stored type '2' count, or from
        // the number of linked users when there are any. Licensed 10 with 7 linked users gives 10,
        // 7 and 3 plus rebuilt apps; with 12 linked users it gives 10, 10 and 0, records the group
        // id as an exception and leaves the app entries as they were.
        detail.set(BEGIN_DATE_FIELD, moduleBeginDates.get(groupNumber));
        detail.set(END_DATE_FIELD, moduleEndDates.get(groupNumber));
        Object bindTotal = groupAll.get(groupNumber);
        // With no licensed number for the group, all counts are zeroed, linked users get status 3
        // and the group id is recorded.
        if (Objects.isNull(bindTotal)) {
            setSyncStatus(relatedUsers, updatedSyncUsers, 3);
            detail.set(TOTAL_COUNT_FIELD, 0);
            detail.set(ASSIGNED_COUNT_FIELD, 0);
            detail.set(REMAIN_COUNT_FIELD, 0);
            Set<String> exGroupIds = (HashSet<String>)result.get("exceptionGroupIds");
            exGroupIds.add(groupId);
            return;
        }
        int assigncount = 0;
        if (assignedCounts != null) {
            Integer count = assignedCounts.get(groupNumber);
            assigncount = (null == count) ? 0 : count;
        }
        assigncount = CollectionUtils.isNotEmpty(relatedUsers) ? relatedUsers.size() : assigncount; // 有同步用户时以同步用户数为准
        int countOnLicense = Integer.parseInt(bindTotal.toString());
        if (assigncount > countOnLicense) {
            // 已分配人数大于开通人数：已分配数按开通数记，并记录异常分组
            detail.set(TOTAL_COUNT_FIELD, countOnLicense);
            detail.set(ASSIGNED_COUNT_FIELD, countOnLicense);
            detail.set(REMAIN_COUNT_FIELD, 0);
            Set<String> exGroupIds = (HashSet<String>)result.get("exceptionGroupIds");
            exGroupIds.add(groupId);
        } else {
            detail.set(TOTAL_COUNT_FIELD, countOnLicense);
            detail.set(ASSIGNED_COUNT_FIELD, assigncount);
            detail.set(REMAIN_COUNT_FIELD, countOnLicense - assigncount);
            // 下放新的组件
            DynamicObjectCollection bizapps = detail.getDynamicObjectCollection(licenseGroupAppsEntry);
            DynamicObjectType bizappType = bizapps.getDynamicObjectType();
            // App entries are cleared and rebuilt from the group's module names, so apps no longer
            // authorised drop off the row; a module with no known codes adds nothing.
            bizapps.clear();
            Set<String> authModules = groupModules.get(groupNumber);
            if (authModules != null && !authModules.isEmpty()) {
                for (String module : authModules) {
                    Set<String> codes = bizAppMap.get(module.toLowerCase());
                    if (codes != null && !codes.isEmpty()) {
                        for (String code : codes) {
                            DynamicObject bizapp = new DynamicObject(bizappType);
                            bizapp.set(BIZ_APP_FIELD, code);
                            bizapps.add(bizapp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the given status on each user whose stored status differs and appends only those users
     * to updatedSyncUsers for the caller to save; returns whether any changed, and false for a
     * null or empty list.
     */
    private boolean setSyncStatus(List<DynamicObject> relatedUsers, List<DynamicObject> updatedSyncUsers, int status) {
        if (CollectionUtils.isEmpty(relatedUsers)) {
            return false;
        }
        boolean updated = false;
        for (DynamicObject user : relatedUsers) {
            if (status != user.getInt(SYNC_STATUS_FIELD)) {
                updated = true;
                user.set(SYNC_STATUS_FIELD, status);
                updatedSyncUsers.add(user);
            }
        }
        return updated;
    }

    /**
     * Builds a map from group number to user links, leaving out links to groups of type '2', whose
     * numbers are read first through the basedata route. Every link record is loaded, with no
     * filter.
     */
    private Map<String, List<DynamicObject>> getUserLicenseGroupsByNumber() {
        List<String> featureGroupNums = new ArrayList<>(10);
        DB.query(DBRoute.basedata, "select fnumber from t_lic_group where ftype = '2' ", new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    featureGroupNums.add(resultSet.getString("fnumber"));
                }
                return null;
            }
        });
        DynamicObject[] licenseUsers =
                BusinessDataServiceHelper.load(userLicenseGroupEntity, USER_GROUP_SELECT_FIELDS, null);
        Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
        if (licenseUsers != null && licenseUsers.length > 0) {
            for (DynamicObject user : licenseUsers) {
                String groupNumber = user.getString("group.number");
                if (featureGroupNums.contains(groupNumber)) {
                    continue;
                }
                List<DynamicObject> groupUsers =
                        groupMap.computeIfAbsent(groupNumber, (k) -> new ArrayList<>(0));
                groupUsers.add(user);
            }
        }
        return groupMap;
    }

    /**
     * Stores, as epoch milliseconds, the create date's midnight plus three calendar months;
     * Calendar clamps the day, so a create date on the 31st landing in a 30-day month gives the
     * 30th.
     */
    private void putTemporaryLicenseTime(Map<String, Object> licenseMap) throws ParseException {
        Object createDate = licenseMap.get("createDate");
        Date date = parseObject2Date(createDate);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // 临时许可到期时间为许可创建日期加3个月
        calendar.add(Calendar.MONTH, 3);
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime",
                String.valueOf(calendar.getTime().getTime()));
    }

    private DynamicObject createLicense(Map<String, Object> licenseMap, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Set<String> moduleNumbers,
            Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) throws ParseException {
        // 新建许可主信息
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(licenseEntity);
        // Builds a new license with its activation date and identifying fields, fills the shared
        // header fields, then lets addLicenseDetailRows add one row per known group number and
        // save it; the returned object is the one that was saved.
        DynamicObject licenseObj = new DynamicObject(entityType);
        licenseObj.set("activedate", parseObject2Date(licenseMap.get("createDate")));
        licenseObj.set("prodinstcode", licenseMap.get("productInstanceID"));
        licenseObj.set("product", licenseMap.get("productID"));
        licenseObj.set("softwarecode", licenseMap.get("softwareCode"));
        fillLicenseFields(licenseObj, licenseMap);
        // 新增许可明细并保存
        addLicenseDetailRows(groupAll, licGroupInfo, groupCount, licenseObj,
                TEMPORARY_LICENSE_REG_USER.equals(licenseMap.get("regUsers")), moduleNumbers, groupModules,
                moduleBeginDates, moduleEndDates);
        return licenseObj;
    }

    private void fillLicenseFields(DynamicObject licenseObj, Map<String, Object> licenseMap) throws ParseException {
        // Header fields shared by the create and update paths; productno is taken from userName
        // and name from softwareName.
        licenseObj.set(EXP_DATE_FIELD, parseObject2EndDate(licenseMap.get("expireDate")));
        licenseObj.set("industry", licenseMap.get("industry"));
        licenseObj.set("productversion", licenseMap.get("productVersion"));
        licenseObj.set("productno", licenseMap.get("userName"));
        Object softwarename = licenseMap.get("softwareName");
        licenseObj.set("name", softwarename);

        Object ptag = licenseMap.get("productTag");
        String producttag = (ptag == null) ? "default" : ptag.toString();

        boolean isSaas = false;
        Object source = licenseMap.get("source");
        // When the source text contains KBC, the product record is looked up by productTag, which
        // defaults to "default"; otherwise it is looked up by software name.
        if (source != null && source.toString().contains("KBC")) {
            // 来源为KBC时按产品标签查找ISV产品
            isSaas = true;
        }

        // A temporary license swaps the software name used for softwarename and the product lookup
        // for a fixed text, while name keeps the value from the map.
        if (TEMPORARY_LICENSE_REG_USER.equals(licenseMap.get("regUsers"))) {
            softwarename = "kingdee eas nextcloud V1.0";
        }

        // 更新软件名称
        if (softwarename != null) {
            licenseObj.set("softwarename", softwarename);
            // 设置产品id字段
            QFilter filter = new QFilter("prodnumber", "=", softwarename.toString());
            if (isSaas) {
                filter = new QFilter("producttag", "=", producttag);
            }
            DynamicObject[] isvProd = BusinessDataServiceHelper.load("lic_isvprod", "", filter.toArray());
            // 找不到或不唯一则忽略，不影响其它信息的更新
            if (isvProd != null && isvProd.length == 1) {
                licenseObj.set(PROD_ID_FIELD, isvProd[0].getPkValue());
            }
        }
        // 更新许可类型 正式/试用
        Object trial = licenseMap.get("trial");
        if (trial != null) {
            // A trial value of "true" in any letter case gives type 2 and any other text gives 1;
            // with no trial entry the type is left unchanged.
            licenseObj.set("type", Boolean.parseBoolean(trial.toString()) ? 2 : 1);
        }
    }

    /**
     * 将时间转成当天23:59:59
     */
    public static Date parseObject2EndDate(Object expireDate) {
        // Parses yyyy-MM-dd HH:mm:ss, drops the time, then sets 23:59:59 of that day in the
        // default time zone with milliseconds zero; a value at 08:15:00 becomes 23:59:59 of the
        // same day. On any failure, including a null input, the error is logged and the current
        // time is returned, because the calendar starts at now.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        Calendar calendar = Calendar.getInstance();
        try {
            String endTime = format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireDate.toString()));
            date = format.parse(endTime);
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            LOG.error("日期转换异常", e);
        }
        return calendar.getTime();
    }

    private Map<String, Integer> queryAssignedCounts(Collection<String> groups) {
        // Builds one ? placeholder per group number, so three numbers give "?,?,?", and reads the
        // assigned count of matching type '2' groups from the detail table. If a number has
        // several detail rows, the last row read wins; an empty input returns an empty map without
        // a query.
        HashMap<String, Integer> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(groups)) {
            return result;
        }
        StringBuilder builder = new StringBuilder();
        List<Object> params = new ArrayList<>(groups.size());
        boolean first = true;
        for (String g : groups) {
            if (first) {
                first = false;
                builder.append('?');
            } else {
                builder.append(',').append('?');
            }
            params.add(g);
        }
        String sql =
                "select fnumber, fassignedcount from t_lic_group a inner join t_lic_licensedetail b on a.fid  = b.fgroupid  where a.ftype ='2' and fnumber in ( "
                        + builder + " )";
        DB.query(DBRoute.base, sql, params.toArray(), (rs) -> {
            while (rs.next()) {
                result.put(rs.getString("fnumber"), rs.getInt("fassignedcount"));
            }
            return true;
        });
        return result;
    }

    private void updateLicenseDetailRows(Map<String, Long> licGroupInfo, Map<String, Object> groupAll,
            Map<String, Integer> groupCount, DynamicObject licenseObj, boolean isTempLicense,
            Set<String> moduleNumbers, Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) {
        // Keeps and refreshes an existing row only when both groupAll and groupCount have its
        // group, otherwise zeroes and removes it. Each processed number is removed from
        // moduleNumbers either way, so addLicenseDetailRows neither duplicates a kept group nor
        // adds a removed one back.
        DynamicObjectCollection licenseDetails = licenseObj.getDynamicObjectCollection(licenseDetailEntity);
        Map<String, Integer> syncedCounts = new HashMap<>(16);
        // 获取运营分组的已分配人数
        Map<String, Integer> assignedCounts = queryAssignedCounts(groupAll.keySet());
        // 临时许可按分组已同步用户数校对已分配人数
        if (isTempLicense && CollectionUtils.isNotEmpty(licenseDetails)) {
            Set<String> groupNumberSet = new HashSet<>(licenseDetails.size());
            for (Iterator<DynamicObject> it = licenseDetails.iterator(); it.hasNext();) {
                DynamicObject detail = it.next();
                groupNumberSet.add(detail.getDynamicObject(GROUP_FIELD).getString(NUMBER_FIELD));
            }
            syncedCounts = countSyncedUsers(groupNumberSet);
            syncedCounts.putAll(assignedCounts);
        }
        DynamicObject[] bizApps =
                BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number", new QFilter(
                        "type", "=", "0").toArray());
        Map<String, Set<String>> bizAppMap = new HashMap<>(bizApps.length);
        addBizAppCodes(bizAppMap);

        for (DynamicObject bizApp : bizApps) {
            String number = bizApp.getString(NUMBER_FIELD);
            String code = bizApp.getPkValue().toString();
            Set<String> codes = bizAppMap.computeIfAbsent(number, (k) -> {
                return new HashSet<>();
            });
            codes.add(code);
        }
        for (Iterator<DynamicObject> it = licenseDetails.iterator(); it.hasNext();) {
            DynamicObject detail = it.next();
            DynamicObject groupObj = detail.getDynamicObject(GROUP_FIELD);
            if (groupObj == null) {
                continue; // 无分组的明细跳过
            }
            String groupNumber = groupObj.getString(NUMBER_FIELD);
            if (groupAll.get(groupNumber) != null && groupCount.get(groupNumber) != null) {
                Integer countOnLicense = Integer.valueOf(groupAll.get(groupNumber).toString());
                detail.set(TOTAL_COUNT_FIELD, countOnLicense);
                Integer assignedCount = assignedCounts.get(groupNumber);
                // Assigned is the stored type '2' count when there is one, else the groupCount
                // value; a temporary license replaces it with the synced count. Licensed 20, no
                // stored count and groupCount 5 give assigned 5 and remaining 15; temporary with 3
                // synced users gives 3 and 17.
                int assigncount = (null == assignedCount) ? Integer.parseInt(groupCount.get(groupNumber).toString()) :
                        assignedCount;
                // 如果是临时许可，只能以分组同步数为准。
                if (isTempLicense) {
                    assigncount = syncedCounts.get(groupNumber);
                }
                detail.set(ASSIGNED_COUNT_FIELD, assigncount);
                detail.set(REMAIN_COUNT_FIELD, countOnLicense - assigncount);
                // 更新开通日期和到期日期
                detail.set(BEGIN_DATE_FIELD, moduleBeginDates.get(groupNumber));
                detail.set(END_DATE_FIELD, moduleEndDates.get(groupNumber));

                // 更新业务组件集合
                DynamicObjectCollection bizapps = detail.getDynamicObjectCollection(licenseGroupAppsEntry);
                DynamicObjectType bizappType = bizapps.getDynamicObjectType();
                bizapps.clear();
                Set<String> authModules = groupModules.get(groupNumber);
                if (authModules != null && !authModules.isEmpty()) {
                    for (String module : authModules) {
                        Set<String> codes = bizAppMap.get(module.toLowerCase());
                        if (codes != null && !codes.isEmpty()) {
                            for (String code : codes) {
                                DynamicObject bizapp = new DynamicObject(bizappType);
                                bizapp.set(BIZ_APP_FIELD, code);
                                bizapps.add(bizapp);
                            }
                        }
                    }
                }
            } else {
                // 目标分组不存在或者被关闭
                detail.set(TOTAL_COUNT_FIELD, 0);
                detail.set(ASSIGNED_COUNT_FIELD, 0);
                detail.set(REMAIN_COUNT_FIELD, 0);
                it.remove();
            }
            moduleNumbers.remove(groupNumber);
        }
    }

    private void addLicenseDetailRows(Map<String, Object> groupAll, Map<String, Long> licGroupInfo,
            Map<String, Integer> groupCount, DynamicObject licenseObj, boolean isTempLicense,
            Set<String> moduleNumbers, Map<String, Set<String>> groupModules, Map<String, Date> moduleBeginDates,
            Map<String, Date> moduleEndDates) {
        // Creates rows for the group numbers still in moduleNumbers and then saves the license,
        // which is where the create and update paths persist. Total comes from groupAll and
        // assigned from groupCount, each 0 when absent; groupAll 10 and groupCount 4 give
        // remaining 6.
        DynamicObjectCollection licenseDetails = licenseObj.getDynamicObjectCollection(licenseDetailEntity);
        DynamicObjectType licenseDetailType = licenseDetails.getDynamicObjectType();
        Map<String, Integer> assignedCounts = new HashMap<>(16);
        // countSyncedUsers puts a value for every module number, so the lookup for a temporary
        // license below finds one for each.
        if (isTempLicense && CollectionUtils.isNotEmpty(moduleNumbers)) {
            // 获取当前已同步的用户
            assignedCounts = countSyncedUsers(moduleNumbers);
        }

        DynamicObject[] bizApps =
                BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number", new QFilter(
                        "type", "=", "0").toArray());
        Map<String, Set<String>> bizAppMap = new HashMap<>(bizApps.length);
        addBizAppCodes(bizAppMap);

        for (DynamicObject bizApp : bizApps) {
            String number = bizApp.getString(NUMBER_FIELD);
            String code = bizApp.getPkValue().toString();
            Set<String> codes = bizAppMap.computeIfAbsent(number, (k) -> {
                return new HashSet<>();
            });
            codes.add(code);
        }
        // 为每个新增的分组模块生成许可明细
        for (String module : moduleNumbers) {
            DynamicObject licenseDetail = new DynamicObject(licenseDetailType);
            int countOnleaseplatform = 0; // 许可开通人数
            if (groupAll.containsKey(module)) {
                countOnleaseplatform = Integer.parseInt(groupAll.get(module).toString());
            }

            int assignedcount = 0;
            if (groupCount.containsKey(module)) {
                assignedcount = Integer.parseInt(groupCount.get(module).toString());
            }
            if (isTempLicense) {
                assignedcount = assignedCounts.get(module);
            }
            // A row is added only for a number mapped to a non-zero group id; any other number is
            // skipped with a log entry naming it, and the loop continues.
            if (licGroupInfo.get(module) != null && !licGroupInfo.get(module).equals(0L)) {
                licenseDetail.set(GROUP_FIELD, licGroupInfo.get(module));
                licenseDetail.set(TOTAL_COUNT_FIELD, countOnleaseplatform);
                licenseDetail.set(ASSIGNED_COUNT_FIELD, assignedcount);
                licenseDetail.set(REMAIN_COUNT_FIELD, countOnleaseplatform - assignedcount);
                // 设置开通日期和到期时间
                licenseDetail.set(BEGIN_DATE_FIELD, moduleBeginDates.get(module));
                licenseDetail.set(END_DATE_FIELD, moduleEndDates.get(module));
                DynamicObjectCollection bizapps = licenseDetail.getDynamicObjectCollection(licenseGroupAppsEntry);
                DynamicObjectType bizappType = bizapps.getDynamicObjectType();
                // 增加业务功能组件
                Set<String> authModules = groupModules.get(module);
                if (authModules != null && !authModules.isEmpty()) {
                    for (String m : authModules) {
                        Set<String> codes = bizAppMap.get(m.toLowerCase());
                        if (codes != null && !codes.isEmpty()) {
                            for (String code : codes) {
                                DynamicObject bizapp = new DynamicObject(bizappType);
                                bizapp.set(BIZ_APP_FIELD, code);
                                bizapps.add(bizapp);
                            }
                        }
                    }
                }
                licenseDetails.add(licenseDetail);
            } else {
                // 当前分组在分组信息中找不到
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseUpdateService_6",
                                "bos-license-business"),
                        ResManager.loadKDString("当前程序无法识别分组编码为 ", "LicenseUpdateService_7",
                                        "bos-license-business")
                                + module + ResManager.loadKDString(" 的分组，请管理员确认程序版本是否可用。", "LicenseUpdateService_8",
                                "bos-license-business"));
            }
        }
        // The save covers the whole license, including rows the caller edited or removed before
        // this call.
        SaveServiceHelper.save(licenseObj.getDataEntityType(), new DynamicObject[] {licenseObj});
    }

    /**
     * 转成当天零点的日期
     */
    public static Date parseObject2Date(Object date) throws ParseException {
        // Keeps only the day: the text must match yyyy-MM-dd HH:mm:ss, and a value at 10:20:30
        // becomes midnight of the same day. Unlike parseObject2EndDate, a parse error is thrown to
        // the caller.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.toString()));
        return format.parse(dateStr);
    }

    /**
     * 统计所有的已同步用户数（以分组编码为统计纬度）
     */
    private Map<String, Integer> countSyncedUsers(Collection<String> moduleNumbers) {
        // Counts links with status '1' per group number, limited to the given numbers, then adds 0
        // for numbers without any; numbers {A, B} with two synced links in A give {A=2, B=0}.
        Map<String, Integer> groupCount = new HashMap<>(moduleNumbers.size());
        QFilter condition = new QFilter("group.number", "in", moduleNumbers);
        condition.and(SYNC_STATUS_FIELD, "=", "1");
        DynamicObject[] syncedUsers =
                BusinessDataServiceHelper.load(userLicenseGroupEntity, USER_GROUP_SELECT_FIELDS, condition.toArray());
        if (null != syncedUsers && syncedUsers.length > 0) {
            for (DynamicObject user : syncedUsers) {
                groupCount.merge(user.getString("group.number"), 1, Integer::sum);
            }
        }
        for (String module : moduleNumbers) {
            groupCount.putIfAbsent(module, 0);
        }
        return groupCount;
    }

    private void logExceptionGroups() {
        // Joins the collected ids into one message of group names, or "id = x" for ids without a
        // name, separated by full-width commas with the last one dropped. The set is then replaced
        // by an empty one, so the next call reports only ids added after this; with no ids it
        // returns early and the previous message stays. The message is stored as a StringBuilder.
        Set<String> exceptionIds = (HashSet<String>)result.get("exceptionGroupIds");
        if (CollectionUtils.isEmpty(exceptionIds)) {
            return;
        }
        StringBuilder exceptionGroupMsg = new StringBuilder(
                ResManager.loadKDString("同步许可部分分组异常，异常分组为：", "LicenseUpdateService_1", "bos-license-business"));
        for (String exceptionId : exceptionIds) {
            String exceptionGroup = LicenseGroupUtil.getLicenseGroup(exceptionId).get(exceptionId);
            if (StringUtils.isNotBlank(exceptionGroup)) {
                exceptionGroupMsg.append(exceptionGroup).append('，');
            } else {
                exceptionGroupMsg.append("id = ").append(exceptionId).append('，');
            }
        }
        exceptionGroupMsg.deleteCharAt(exceptionGroupMsg.length() - 1);
        result.put("exceptionGroupMsg", exceptionGroupMsg);
        result.put("exceptionGroupIds", new HashSet<>(16));
    }

    /**
     * 特殊组件编码，硬编码实现
     */
    private void addBizAppCodes(Map<String, Set<String>> bizAppMap) {
        // Adds fixed app codes under lower-case numbers, with tra and exp sharing one code; it
        // runs before the platform apps are merged, so platform apps with the same number join
        // these sets.
        bizAppMap.computeIfAbsent("dpa", (k) -> new HashSet<>(2)).add("/DNNXFNQ/6+7");
        bizAppMap.computeIfAbsent("dpa", (k) -> new HashSet<>(2)).add("1B271=KVT02J");
        bizAppMap.computeIfAbsent("bbc", (k) -> new HashSet<>(2)).add("/8HYXKDQ8721");
        bizAppMap.computeIfAbsent("bbc", (k) -> new HashSet<>(2)).add("164F3RJSFW2T");
        bizAppMap.computeIfAbsent("mdr", (k) -> new HashSet<>(2)).add("/DNOGZ05TVKI");
        bizAppMap.computeIfAbsent("mdr", (k) -> new HashSet<>(2)).add("1LOHNSTC1WIG");
        bizAppMap.computeIfAbsent("tra", (k) -> new HashSet<>(2)).add("/J5TH+OKHVUA");
        bizAppMap.computeIfAbsent("exp", (k) -> new HashSet<>(2)).add("/J5TH+OKHVUA");
    }

}
