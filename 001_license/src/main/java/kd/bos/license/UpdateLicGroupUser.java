/*
 * Pulls license data from a tenant management center over HTTP and applies it to this tenant's
 * user license groups, optionally uploading registered users first. synUserToCloud uploads users
 * gathered by SynUserToCloud, either inline or on REGISTER_USER_POOL, then syncLicense runs
 * downloadAndUpdateLicUser, which posts to UPDATELIC and GETLIC and hands the licenses to
 * updateDataInfo. That method totals module counts, parses registered users, picks one
 * group-status strategy and saves license records through LicenseUpdateService. resultMap,
 * temporaryLic and the table-name fields are mutable instance state, and initTrialTables points
 * later SQL at trial tables for the rest of the instance's life.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;

public class UpdateLicGroupUser
{

    /**
     * Result returned by synUserToCloud and syncLicense. synUserToCloud seeds it with success
     * false and a failure msg. syncLicense sets success true and removes msg only after a full
     * update, and failure paths overwrite msg. downloadAndUpdateLicUser adds requireLockErrorMsg
     * when the write lock is busy. The same map instance is also passed to LicenseUpdateService.
     */
    private Map<String, Object> resultMap = new HashMap<>();

    /**
     * These six names are not final because initTrialTables overwrites each with its trial
     * counterpart. Every later load, delete or SQL built from them, in this call and any later
     * call on the instance, then targets the trial tables. SQL that names its tables literally is
     * not redirected.
     */
    private String userLicGroupEntity = "lic_userlicensegroup";
    private String userLicGroupTable = "t_lic_userlicensegroup";
    private String licenseEntity = "lic_license";
    private String licenseTable = "t_lic_license";
    private String licenseDetailTable = "t_lic_licensedetail";
    private String licenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";

    /**
     * Localized operation labels, used as the operation name in both LicenseServiceHelper.addLog
     * and each LicenseSyncDetailLog. Throughout the class, upload entries pair with log type 1,
     * download entries with type 2 and update entries with type 3.
     */
    private String updateLicenseOperation = ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0", "bos-license-business");
    private String downloadLicenseOperation = ResManager.loadKDString("下载许可文件", "UpdateLicGroupUser_1", "bos-license-business");
    private String uploadRegUserOperation = ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_2", "bos-license-business");
    /**
     * Localized descriptions and reasons attached to per-user detail entries when a group row is
     * invalidated or released. Each is resolved once, when the instance is built.
     */
    private String updateGroupStatusDesc = ResManager.loadKDString("更新许可分组状态", "UpdateLicGroupUser_28", "bos-license-business");
    private String noPhoneEmailReason = ResManager.loadKDString("企业云平台内没有此用户的手机及邮箱信息。", "UpdateLicGroupUser_29", "bos-license-business");
    private String ctrlAmountDesc = ResManager.loadKDString("处理只控制数量许可用户信息", "UpdateLicGroupUser_30", "bos-license-business");
    private String newDownloadReason = ResManager.loadKDString("当前是新下载的许可中未购买的许可分组的分配数据。", "UpdateLicGroupUser_31", "bos-license-business");
    private String phoneGroupDesc = ResManager.loadKDString("根据手机号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据",
            "UpdateLicGroupUser_32", "bos-license-business");
    private String userGroupNotInLicenseReason = ResManager.loadKDString("此用户在解析的许可文件中没有该分组。", "UpdateLicGroupUser_33", "bos-license-business");
    private String emailGroupDesc = ResManager.loadKDString("根据邮箱号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据",
            "UpdateLicGroupUser_34", "bos-license-business");
    private String disabledUserReleaseDesc = ResManager.loadKDString("禁用人员自动释放许可", "UpdateLicGroupUser_38", "bos-license-business");

    private static final String SUCCESS_KEY = "success";
    private static Log LOG = LogFactory.getLog(UpdateLicGroupUser.class);

    public static final String PARAM_TENANT_MGR_URL = "tenantmgrurl";
    public static final String SUBSYSTEM_APPLICATION = "application/SYS/BASE";
    public static final long ROOT_ORG_ID = 100000;
    /**
     * Both paths are appended directly to the mc.server.url system property. UPDATELIC is posted
     * first to have the center update the tenant's license, then GETLIC fetches the license list
     * itself.
     */
    public static final String GETLIC = "/kapi/app/mc/getlicensebytenantid";
    public static final String UPDATELIC = "/kapi/app/mc/updateLicensefromEASCloud";

    /**
     * Compared with each license's regUsers value. A run is treated as a temporary license only if
     * every license in the list carries exactly this value.
     */
    public static final String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";
    /**
     * Set to true on the inline path when the assembled upload data contains the key 0000. Once
     * true, syncCloudUsers never cleans the user-group difference table for this instance.
     */
    private boolean temporaryLic = false;

    // 不参与注册状态和分组处理的内置用户id
    private Long[] ignoredUserIds = { 1L, 2L, 3L, 10L };

    /**
     * Property names used in loads and filters. The dotted forms such as user.phone reach through
     * a user-license-group row to its user.
     */
    private static final String GROUP_FIELD = "group";
    private static final String PHONE_FIELD = "phone";
    private static final String EMAIL_FIELD = "email";
    private static final String NAME_FIELD = "name";
    private static final String USER_PHONE_FIELD = "user.phone";
    private static final String USER_EMAIL_FIELD = "user.email";
    private static final String SYNC_STATUS_FIELD = "syncstatus";
    private static final String NUMBER_FIELD = "number";
    /**
     * Number of phone or email keys handed to updateByPhone or updateByEmail per call, which caps
     * each IN filter at 100 values.
     */
    private static final int BATCH_SIZE = 100;
    public static final String LOCALE_CACHE_PRODUCT = "ProductInfo";

    /**
     * Read and connect timeouts passed to HttpClientUtils.postjson for both management-center
     * requests.
     */
    private static final int READ_TIMEOUT = 500 * 1000;
    private static final int CONNECT_TIMEOUT = 300 * 1000;

    private static final String BOS_USER_ENTITY = "bos_user";
    private static final String USER_GROUP_DIF_ENTITY = "lic_usergroupdif";

    /**
     * Used only in high-availability mode. The upload task is submitted and its result is never
     * read, so the caller neither waits for it nor sees its outcome except in the log.
     */
    private static final ThreadPool REGISTER_USER_POOL = ThreadPools.newCachedThreadPool("SUBMIT_REGUISTERED_USER", 0, 1);

    /**
     * Passes the high-availability flag as isTest. In that mode a plain call therefore writes to
     * trial tables, skips the cache reload in downloadAndUpdateLicUser and does not persist the
     * sync log on its normal exits.
     */
    public Map<String, Object> synUserToCloud()
    {
        return synUserToCloud(LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Stores the current time plus three calendar months, in epoch milliseconds, under the
     * count-only cache type with key temtime. Calendar clamps the day, so day 31 of a month lands
     * on the last day of a shorter target month.
     */
    private void recordTempTime()
    {
        Date date = TimeServiceHelper.now();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // 记录三个月后的时间点
        calendar.add(Calendar.MONTH, 3);
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime", String.valueOf(calendar.getTime().getTime()));
    }

    /**
     * Main sync entry; seeds a failure result, optionally uploads registered users, then syncs the
     * license and returns resultMap. High-availability mode and public-cloud tenants go straight
     * to the license sync after an optional background upload. Otherwise users are assembled and
     * uploaded inline unless upload is disabled or the license is count-only, and an empty
     * assembly ends the run without any license sync. The sync log is persisted at every exit,
     * except the normal exits of a test run.
     */
    public Map<String, Object> synUserToCloud(boolean isTest)
    {
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();

        // Read before the new license is downloaded in this run.
        boolean ctrlAmount = LicenseCache.isCtrlAmount();
        // Upload is disabled only when the license.upload system property is exactly false. An
        // absent or different value leaves it enabled.
        boolean uploadDisabled = "false".equals(System.getProperty("license.upload"));

        // Pre-seeds a failure result, so every early return reports failure unless syncLicense
        // later sets success to true.
        resultMap.put(SUCCESS_KEY, false);
        resultMap.put("msg", ResManager.loadKDString("更新失败", "UpdateLicGroupUser_3", "bos-license-business"));

        // 高可用模式下异步上传注册用户
        if (!ctrlAmount && !uploadDisabled && highAvailabilityMode)
        {
            // Applies only in high-availability mode, when upload is allowed and the license is
            // not count-only. The upload runs on REGISTER_USER_POOL while the license sync below
            // starts at once. recordTempTime is called right after submission whatever the
            // upload's outcome, and a submission error is only logged.
            try
            {
                REGISTER_USER_POOL.submit(createUploadTask(), RequestContext.get());

                recordTempTime();
            } catch (Exception e)
            {
                LOG.error("上传注册用户出错", e);
            }
        }
        /*
         * 公有云或高可用模式下直接同步许可
         */
        if (Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()) || highAvailabilityMode)
        {
            // Public-cloud tenants and high-availability mode skip the inline upload and sync the
            // license directly. The returned map's success flag becomes the sync log's outcome.
            Map<String, Object> syncLicense = syncLicense(licenseSyncLog, isTest);
            licenseSyncLog.setSuccess((Boolean) syncLicense.get(SUCCESS_KEY));

            if (!isTest)
            {
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            }
            return syncLicense;
        }

        // Remains null when upload is disabled or the license is count-only. The code below
        // dereferences it only when both flags are false.
        Map<String, List<CloudUserInfo>> cloudUserInfo = null;
        try
        {
            /*
             * 上传关闭或只控制数量时不整理注册用户
             */
            if (!ctrlAmount && !uploadDisabled)
            {
                // Marks the upload progress as running, with zero done and zero total, before
                // assembly starts.
                LicenseServiceHelper.updateUploadRegUserProgress(true, 0, 0, false, false, false, false);
                LOG.info("整理数据...");
                cloudUserInfo = SynUserToCloud.assembleCloudUserInfo(false, licenseSyncLog);
                // The key 0000 in the assembled map switches on temporaryLic, which later keeps
                // syncCloudUsers from cleaning the difference table.
                if (cloudUserInfo.containsKey("0000"))
                {
                    LOG.info("isTemporaryLic is true");
                    temporaryLic = true;
                }
                LOG.info("整理完毕...");
            }
        } catch (Exception e)
        {
            // An assembly failure ends the run. Progress is stopped but keeps its counts, a
            // packing-error message is published, and the sync log is persisted with the
            // pre-seeded false success even when isTest is true.
            LOG.error("UpdateLicGroupUser : synUserToCloud.exception : " + e.getMessage());
            /*
             * 汇总返回前端内容
             */
            resultMap.put("msg", ResManager.loadKDString("系统异常，请联系管理员", "UpdateLicGroupUser_4", "bos-license-business"));
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, false, false, false);

            LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("数据打包错误，请联系管理员", "UpdateLicGroupUser_5", "bos-license-business"),
                            ResManager.loadKDString("数据打包错误，请联系管理员", "UpdateLicGroupUser_5", "bos-license-business"));
            String msg = ResManager.loadKDString("系统异常:", "UpdateLicGroupUser_6", "bos-license-business") + e.getMessage();
            LicenseServiceHelper.addLog(uploadRegUserOperation, msg);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(uploadRegUserOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess((boolean) resultMap.get(SUCCESS_KEY));
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            return resultMap;
        }

        // Nothing was assembled to upload. Progress stops but keeps its counts and its update and
        // download flags, and the run returns the pre-seeded failure without asking the center for
        // the license.
        if (!uploadDisabled && !ctrlAmount && cloudUserInfo.size() <= 0)
        {
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), info.isUpdateSuccess(), info.isDownloadSuccess(),
                            false, false);
            licenseSyncLog.setSuccess((Boolean) resultMap.get(SUCCESS_KEY));

            if (!isTest)
            {
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            }
            return resultMap;
        }

        // When upload is skipped, progress is written with only its last flag set; otherwise the
        // assembled users are uploaded inline. The license is synced in both cases.
        if (uploadDisabled || ctrlAmount)
        {
            LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, false, false, false, true);
        }

        else
        {
            syncCloudUsers(cloudUserInfo, ctrlAmount, uploadDisabled, licenseSyncLog);
        }

        // Runs even after a failed upload; a successful sync removes the upload failure message
        // from resultMap.
        Map<String, Object> syncLicense = syncLicense(licenseSyncLog, isTest);
        licenseSyncLog.setSuccess((Boolean) syncLicense.get(SUCCESS_KEY));
        if (!isTest)
        {
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
        }
        return syncLicense;
    }

    private List<String> uploadToCloud(Map<String, List<CloudUserInfo>> cloudUserInfo)
    {
        return SynUserToCloudUtils.syncUserToCloud(cloudUserInfo);
    }

    /**
     * Builds the background upload job: assemble users, upload them, and, when SynUserToCloudUtils
     * has collected per-user results, clean the difference table against them and clear the result
     * cache key. It applies none of the count, errcode or temporary-license conditions that gate
     * cleaning in syncCloudUsers. Any exception is logged and an empty list is returned.
     */
    private Callable<List<String>> createUploadTask()
    {
        return () -> {

            List<String> syncUserToCloud = new ArrayList<>(0);
            try
            {
                Map<String, List<CloudUserInfo>> cloudUserInfo = SynUserToCloud.assembleCloudUserInfo();
                syncUserToCloud = SynUserToCloudUtils.syncUserToCloud(cloudUserInfo);
                List<JSONObject> syncResultList = SynUserToCloudUtils.getSyncResultList();
                // Cleaning and cache-key clearing happen only when results were collected; an
                // empty or null list leaves both untouched.
                if (CollectionUtils.isNotEmpty(syncResultList))
                {
                    cleanUserGroupDif(syncResultList);
                    SynUserToCloudUtils.clearSyncResultCacheKey();
                }
            } catch (Exception e)
            {
                LOG.error("异步上传注册用户出错");
            }
            return syncUserToCloud;
        };
    }

    /**
     * Uploads the assembled users inline and reports the outcome. It sums the count field of each
     * product response and scans each result text for errcode values. It then writes one failure
     * detail per entry of the collected result list, plus a summary. The difference table is
     * cleaned only if the counted total is positive and every errcode seen was 0, besides the
     * temporary-license, upload and count-only conditions. Upload exceptions are logged and still
     * fall through to the reporting below.
     */
    @SuppressWarnings("unchecked")
    private void syncCloudUsers(Map<String, List<CloudUserInfo>> cloudUserInfo, boolean ctrlAmount, boolean uploadDisabled, LicenseSyncLog licenseSyncLog)
    {
        // Total of successful uploads across products. A count that does not parse is logged and
        // skipped, so counts 3, abc and 2 give 5.
        int count = 0;
        List<String> syncUserToCloud = new ArrayList<String>(0);
        // Cleared by the first non-zero or unreadable errcode. Stays true when no result text
        // contains errcode at all.
        boolean deleteUserLicGroupDif = true;
        try
        {
            LOG.info("开始同步...");
            syncUserToCloud = uploadToCloud(cloudUserInfo);
            LOG.info("同步完毕...");
            LOG.info("UpdateLicGroupUser.synUserToCloud : syncUserToCloud = " + syncUserToCloud);

            for (String resultStr : syncUserToCloud)
            {
                // Each upload result is a JSON object string with optional count and result
                // fields.
                Map<String, Object> productResult = JSONObject.parseObject(resultStr, Map.class);
                Object countObj = productResult.get("count");
                if (countObj != null)
                {
                    try
                    {
                        count += Integer.parseInt(countObj + "");
                    } catch (Exception e)
                    {
                        LOG.error("UpdateLicGroupUser.synUserToCloud : e = " + ExceptionUtils.getExceptionStackTraceMessage(e));
                        LOG.error("UpdateLicGroupUser.synUserToCloud : count = " + countObj);
                    }
                }
                Object resultObj = productResult.get("result");
                // A blank or absent result text skips the errcode scan and leaves the flag as it
                // was.
                if (StringUtils.isNotBlank(resultObj))
                {
                    String result = resultObj.toString();
                    // Scans the raw result text instead of parsing it. Each pass cuts the string
                    // just after the next errcode marker and parses the characters up to the next
                    // comma. For errcode 0 followed by errcode 5 it reads 0, continues, reads 5
                    // and stops. If the value is not directly followed by a comma, as when errcode
                    // closes its object, the parse fails and the flag is cleared as for a non-zero
                    // code.
                    while (result.contains("\"errcode\":"))
                    {
                        try
                        {
                            result = result.substring(result.indexOf("\"errcode\":") + "\"errcode\":".length()).trim();
                            int errcode = Integer.parseInt(result.substring(0, result.indexOf(",")));
                            if (0 != errcode)
                            {
                                deleteUserLicGroupDif = false;
                                LOG.info("UpdateLicGroupUser.synUserToCloud deleteUserLicGroupDif = " + deleteUserLicGroupDif);
                                break;
                            }
                        } catch (Exception e)
                        {
                            deleteUserLicGroupDif = false;
                            LOG.error("UpdateLicGroupUser.synUserToCloud : e = " + ExceptionUtils.getExceptionStackTraceMessage(e));
                            LOG.error("UpdateLicGroupUser.synUserToCloud deleteUserLicGroupDif = " + deleteUserLicGroupDif);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e)
        {
            // On an upload exception, progress stops with its total set to -1 and its sixth flag
            // set, a failure detail is added and msg is replaced. The collected result list below
            // is still reported.
            LOG.error("UpdateLicGroupUser.synUserToCloud : e = " + e);
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), -1, false, false, true, false);
            String msg = ResManager.loadKDString("上传用户时系统异常", "UpdateLicGroupUser_7", "bos-license-business");
            LicenseServiceHelper.addLog(uploadRegUserOperation, msg);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(uploadRegUserOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess(false);
            resultMap.put("msg", ResManager.loadKDString("上传用户时系统异常，请联系管理员", "UpdateLicGroupUser_8", "bos-license-business"));
        }
        // Read after the upload whether or not it threw. Every entry is reported below as a failed
        // user, and the same list decides which difference rows cleanUserGroupDif deletes.
        List<JSONObject> syncResultList = SynUserToCloudUtils.getSyncResultList();
        LOG.info("UpdateLicGroupUser.synUserToCloud : syncResultList = " + syncResultList);
        List<LicenseSyncDetailLog> details = licenseSyncLog.getLogs();
        if (syncResultList != null)
        {
            // 如果同步成功了，则删除用户增量表数据
            if (0 < count && !temporaryLic && !ctrlAmount && !uploadDisabled && deleteUserLicGroupDif)
            {

                // Cleaning needs at least one counted upload, no temporary license, upload
                // enabled, a license that is not count-only and no non-zero errcode.
                cleanUserGroupDif(syncResultList);
            }
            // For example, a count of 8 and two collected entries give a summary of 8 uploaded and
            // 2 failed. The summary detail itself is always recorded with success false.
            int errorCount = syncResultList.size();
            for (JSONObject error : syncResultList)
            {
                String name = error.getString("name");
                String phone = String.valueOf(error.get("phone"));
                String email = error.getString("email");
                String reason = error.getString("reason");
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("1");
                licenseSyncDetailLog.setOperation(uploadRegUserOperation);
                licenseSyncDetailLog.setDescription(ResManager.loadKDString("上传注册用户失败", "UpdateLicGroupUser_12", "bos-license-business"));
                licenseSyncDetailLog.setSuccess(false);
                licenseSyncDetailLog.setUser(name);
                licenseSyncDetailLog.setPhone(phone);
                licenseSyncDetailLog.setEmail(email);
                licenseSyncDetailLog.setReason(reason);
                details.add(licenseSyncDetailLog);
            }
            String msg = ResManager.loadKDString("上传", "UpdateLicGroupUser_9", "bos-license-business") + count + ResManager.loadKDString("个注册用户成功，",
                            "UpdateLicGroupUser_10", "bos-license-business") + errorCount + ResManager.loadKDString("个注册用户失败", "UpdateLicGroupUser_11", "bos-license-business");
            LicenseServiceHelper.addLog(uploadRegUserOperation, msg);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(uploadRegUserOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            details.add(licenseSyncDetailLog);

            // The upload summary is appended, after two spaces, to whatever description the sync
            // log already holds.
            msg = licenseSyncLog.getDescription() + "  " + msg;
            licenseSyncLog.setDescription(msg);
        } else
        {
            // A null result list means the utility recorded nothing, and the whole upload is
            // logged as failed.
            String msg = ResManager.loadKDString("上传注册用户失败", "UpdateLicGroupUser_12", "bos-license-business");
            LicenseServiceHelper.addLog(uploadRegUserOperation, msg);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(uploadRegUserOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            details.add(licenseSyncDetailLog);
        }
    }

    /**
     * Runs download-and-update as a manual run. A false result returns resultMap as the failing
     * step left it. An exception, including the KDBizException raised for an unparsable response,
     * becomes a message naming mc.server.url, is recorded with log type 3 and is persisted. Only a
     * completed update sets success true, removes msg and marks the update flag in the progress.
     */
    private Map<String, Object> syncLicense(LicenseSyncLog licenseSyncLog, boolean isTest)
    {
        try
        {
            boolean result = downloadAndUpdateLicUser(true, licenseSyncLog, isTest);
            if (!result)
            {
                // success is still false here, from the seed written by synUserToCloud. Callers
                // see whatever msg the failing step wrote.
                return resultMap;
            }
        } catch (Exception e)
        {
            /*
             * 汇总返回前端内容
             */
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            // Progress stops but keeps its counts and its update and download flags.
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), progress.isUpdateSuccess(), progress.isDownloadSuccess(),
                            false, false);

            LOG.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage(), e);
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = ResManager.loadKDString("租户管理中心(url:", "UpdateLicGroupUser_13", "bos-license-business") + System.getProperty("mc.server.url")
                            + ResManager.loadKDString(")异常，请联系管理员", "UpdateLicGroupUser_14", "bos-license-business");
            LicenseServiceUtil.setUploadRegUserMsg("msgInfo:" + e.getMessage(), "msgInfo:" + e.getMessage());
            LicenseServiceHelper.addLog(updateLicenseOperation, msg);

            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(updateLicenseOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess(false);
            // Persisted here regardless of isTest.
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);

            resultMap.put("msg", msg);
            return resultMap;
        }
        resultMap.put(SUCCESS_KEY, true);
        resultMap.remove("msg");

        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        // Only the update flag is set true; the counts and the download flag keep their current
        // values.
        LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), true, progress.isDownloadSuccess(), false, false);
        return resultMap;
    }

    /**
     * Handles rows whose user is disabled (enable 0) or forbidden (isforbidden 1). When the
     * release switch from LicenseServiceUtil is on, each such row is deleted and gets its own
     * release assign log; otherwise each row is set to status 3. Each distinct user gets one
     * detail entry of the given log type and operation. The description and success false are set
     * only when releasing. Rows with no user or no group are skipped entirely.
     */
    private void processDisabledUsers(LicenseSyncLog licenseSyncLog, String logType, String operation)
    {
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        List<LicenseAssignLog> logList = new ArrayList<>(10);
        // Current operator, recorded as the acting user of every release assign log. The user id
        // must parse as a long.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Set<Object> ids = new HashSet<>(10);
        // Read once per call; it decides between deleting the rows and setting them to status 3.
        boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
        String reason = ResManager.loadKDString("用户的状态为“禁用”", "UpdateLicGroupUser_35", "bos-license-business");
        DynamicObject[] usergroups = BusinessDataServiceHelper.load(userLicGroupEntity,
                "user," + GROUP_FIELD, new QFilter[] { new QFilter("user.enable", "=", '0')
                .or(new QFilter("user.isforbidden", "=", '1')) });
        // No matching rows means there is nothing to log or change.
        if (null == usergroups || usergroups.length == 0)
        {
            return;
        }
        Set<Object> users = new HashSet<>(10);
        for (DynamicObject obj : usergroups)
        {
            DynamicObject user = obj.getDynamicObject("user");
            DynamicObject group = obj.getDynamicObject(GROUP_FIELD);
            if (null == user || null == group)
            {
                continue;
            }
            ids.add(obj.getPkValue());
            // The users set limits detail entries to one per user, while ids and assign logs stay
            // one per row. A user holding three groups therefore yields one detail entry, three
            // assign logs and three deleted or updated rows.
            if (users.add(user.getPkValue()))
            {
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                licenseSyncDetailLog.setLogType(logType);
                licenseSyncDetailLog.setOperation(operation);
                licenseSyncDetailLog.setReason(reason);
                if (enableDeleteDisenableUserLic)
                {
                    licenseSyncDetailLog.setDescription(disabledUserReleaseDesc);
                    licenseSyncDetailLog.setSuccess(false);
                }
                logs.add(licenseSyncDetailLog);
            }
            if (enableDeleteDisenableUserLic)
            {
                logList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, (Long) user.getPkValue(), disabledUserReleaseDesc, 0, 1, (Long) group.getPkValue(), true));
            }

        }
        if (CollectionUtils.isNotEmpty(logList))
        {
            ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
            licenseService.addAssignLogs(logList);
        }
        // The statement is built even when nothing was collected, but it runs only when at least
        // one row id was gathered.
        SqlBuilder builder = new SqlBuilder();
        if (enableDeleteDisenableUserLic)
        {
            builder.append("DELETE FROM " + userLicGroupTable + " WHERE ");
        }
        else
        {
            builder.append("UPDATE " + userLicGroupTable + " SET FSYNCSTATUS = '3' WHERE ");
        }
        builder.appendIn("FID", new ArrayList<>(ids));
        if (CollectionUtils.isNotEmpty(ids))
        {
            DB.execute(DBRoute.base, builder);
        }
    }

    /**
     * Number of distinct user ids gathered before cleanUserGroupDif deletes a batch while it is
     * still reading the data set.
     */
    private static final int PROCESS_CHUNK = 2000;

    /**
     * Deletes lic_usergroupdif entries for users that are absent from the given result list.
     * Phones, emails and uids other than 0 are first gathered from the list. Each difference row
     * joined to its user then marks that user for deletion when its uid (unless 0), its non-blank
     * phone or its non-blank email is missing from those sets. For example, with only phone P
     * gathered, a user with phone Q is deleted, while a user with phone P, a blank email and uid 0
     * is kept. A null uid also counts as missing.
     */
    private void cleanUserGroupDif(List<JSONObject> syncResultList)
    {
        Set<String> phones = new HashSet<String>();
        Set<String> emails = new HashSet<String>();
        Set<String> uids = new HashSet<String>();
        for (JSONObject error : syncResultList)
        {
            Object phone = error.get(PHONE_FIELD);
            if (StringUtils.isNotBlank(phone))
            {
                phones.add(phone.toString());
            }
            Object email = error.get(EMAIL_FIELD);
            if (StringUtils.isNotBlank(email))
            {
                emails.add(email.toString());
            }
            Object uid = error.get("uid");
            if (StringUtils.isNotBlank(uid) && !"0".equals(uid.toString()))
            {
                uids.add(uid.toString());
            }
        }

        String refSql = "SELECT u.FID AS FUSERID, u.FUID AS FUID, u.FPHONE AS FPHONE, u.FEMAIL AS FEMAIL FROM T_LIC_USERLICENSEGROUPDIF ulgd INNER JOIN T_SEC_USER u ON u.FID = ulgd.FUSERID";

        // The data set name carries the account id, so each account uses its own query name.
        String dataSetName = "DELETESUCCESSUSERDIF" + RequestContext.get().getAccountId();
        DataSet dataSet = DB.queryDataSet(dataSetName, DBRoute.base, refSql);
        if (dataSet == null || dataSet.isEmpty())
        {
            return;
        }

        // A set, so a user with several difference rows, or failing several checks, is deleted
        // only once per batch.
        Set<Object> dataSetIds = new HashSet<>(PROCESS_CHUNK);

        while (dataSet.hasNext())
        {
            Row row = dataSet.next();
            Long fUserId = row.getLong("FUSERID");
            String fUid = row.getString("FUID");
            String fPhone = row.getString("FPHONE");
            String fEmail = row.getString("FEMAIL");

            if (!"0".equals(fUid) && !uids.contains(fUid))
            {
                dataSetIds.add(fUserId);
            }

            if (!StringUtils.isBlank(fPhone) && !phones.contains(fPhone))
            {
                dataSetIds.add(fUserId);
            }

            if (!StringUtils.isBlank(fEmail) && !emails.contains(fEmail))
            {
                dataSetIds.add(fUserId);
            }

            // 数据集边查询边删除
            if (!dataSetIds.isEmpty() && dataSetIds.size() >= PROCESS_CHUNK)
            {
                // A failed batch delete is logged and its ids are kept. They are retried with the
                // next full batch and with the final remainder.
                try
                {
                    DeleteServiceHelper.delete(USER_GROUP_DIF_ENTITY, new QFilter[] { new QFilter("user", "in", dataSetIds) });
                    dataSetIds.clear();
                } catch (Exception e)
                {
                    LOG.error("删除增量表数据异常", e);
                }
            }
        }

        // 剩余数据的删除
        if (!dataSetIds.isEmpty())
        {
            try
            {
                DeleteServiceHelper.delete(USER_GROUP_DIF_ENTITY, new QFilter[] { new QFilter("user", "in", dataSetIds) });
            } catch (Exception e)
            {
                LOG.error("删除增量表数据异常", e);
            }
        }

    }

    /**
     * 下载许可并更新用户信息
     */
    public boolean downloadAndUpdateLicUser(boolean isManual, LicenseSyncLog licenseSyncLog) throws Exception {
        // Uses the high-availability flag as isTest, the same default that synUserToCloud()
        // applies.
        return downloadAndUpdateLicUser(isManual, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * 下载许可并更新用户信息
     */
    public boolean downloadAndUpdateLicUser(boolean isManual, LicenseSyncLog licenseSyncLog, boolean isTest) throws Exception
    {
        // Makes two center calls, then the local update. tenantId and the clusterName property are
        // posted to UPDATELIC, then tenantId alone to GETLIC. Only errorcode 100 leads to
        // updateDataInfo, run under the license write lock and a per-account DLock, followed
        // outside test mode by a full reload of the license caches. Returns true only when that
        // update completes. Unreachable or rejecting responses and update exceptions return false
        // after updating progress and, for manual runs, adding detail entries.
        Map<String, String> para = new HashMap<String, String>(2);

        String tenantId = RequestContext.get().getTenantId();
        para.put("tenantId", tenantId);
        String envNumberKey = "envNumber";
        para.put(envNumberKey, System.getProperty("clusterName"));
        LOG.info("downloadLicUpdateLicUser : tenantId = " + tenantId);
        LOG.info("downloadLicUpdateLicUser : map = " + para);
        String postData = JSONObject.toJSONString(para);

        // Base URL for both center calls; the GETLIC and UPDATELIC paths are appended to it
        // directly.
        String url = System.getProperty("mc.server.url");
        LOG.info("downloadLicUpdateLicUser : url = " + url);

        /*
         * 更新许可文件
         */
        LOG.info("通知租户管理中心更新许可文件...");
        // updateLicFromCloud returns false only when the center returns nothing. A non-100
        // errorcode there is recorded, but the download below still runs.
        if (!updateLicFromCloud(isManual, postData, url, licenseSyncLog))
        {
            return false;
        }
        /*
         * 下载许可文件
         */
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // Before fetching, progress sets the download flag true and the update flag false.
        LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false, true, true, false);
        // 获取许可时不传环境编码
        para.remove(envNumberKey);
        postData = JSONObject.toJSONString(para);
        Map<?, ?> downResult = postLicenseRequest(url + GETLIC, postData, licenseSyncLog);
        // No response from GETLIC: progress clears the update flag and the unreachable URL is
        // published as the second message. Manual runs also log it.
        if (downResult == null)
        {
            LOG.info("调用获取管理中心许可接口 /kapi/app/mc/getlicensebytenantid 返回为空！");
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, progress.isDownloadSuccess(), false, false);

            LicenseServiceUtil.setUploadRegUserMsg(null, ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business") + url);
            if (isManual)
            {
                String msg = String.format(
                        ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business"), url);
                LicenseServiceHelper.addLog(updateLicenseOperation, msg);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(updateLicenseOperation);
                licenseSyncDetailLog.setDescription(msg);
                licenseSyncDetailLog.setSuccess(false);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            }
            return false;
        }
        // 根据错误代码返回错误信息
        LOG.info("租户管理中心解析完毕...");
        Object getLic_errorcode = downResult.get("errorcode");
        Object getLic_description = downResult.get("description");
        LOG.info("downloadLicUpdateLicUser : getLic_errorcode = " + getLic_errorcode);
        // Only errorcode 100 is accepted. A missing errorcode is reported like an unreachable URL,
        // and any other value is reported with its code and description. A non-numeric errorcode
        // throws NumberFormatException, which syncLicense turns into its center-error message.
        if (getLic_errorcode != null && Integer.parseInt(getLic_errorcode.toString()) == 100)
        {
            /*
             * 更新到数据库
             */
            Object getLic_data = downResult.get("data");
            LOG.info("LicenseData : " + getLic_data);

            // data is a JSON array string; each element is a license whose content object
            // updateDataInfo reads.
            List<?> result = JSONObject.parseObject(getLic_data.toString(), List.class);
            // When the write lock cannot be taken, nothing is written and the message is also
            // returned under requireLockErrorMsg. Because the return comes before the try, the
            // finally release never runs for a lock that was not taken.
            if(!LicenseCache.requireWriteLock()){
                LOG.info("当前有管理员正在浏览试算结果，获取写锁失败");
                String msg = ResManager.loadKDString("当前有管理员正在浏览试算结果,请稍后再试。", "UpdateLicGroupUser_39", "bos-license-business");
                LicenseServiceHelper.addLog(updateLicenseOperation, msg);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(updateLicenseOperation);
                licenseSyncDetailLog.setDescription(msg);
                licenseSyncDetailLog.setSuccess(false);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                // 获取写锁失败的提示单独返回
                resultMap.put("requireLockErrorMsg",msg);
                return false;
            }

            try
            {
                // The DLock keyed by account id serializes concurrent updates for the same
                // account. try-with-resources closes it even when updateDataInfo throws.
                try (DLock dLock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId()))
                {
                    dLock.lock();
                    updateDataInfo(result, isManual, licenseSyncLog, isTest);
                    // Only non-test runs clear and reload the license caches. This happens after
                    // the data is written, so the reloads read the new rows; test runs skip the
                    // whole block.
                    if(!isTest){
                        LicenseCacheMrg.clearAllCache();
                        LicenseLocaleCache.remove(LOCALE_CACHE_PRODUCT);
                        LicenseCache.reloadCtrlGroup();
                        SynUserToCloudUtils.clearSyncResultCacheKey();
                        LicenseCache.reLoadLicenseCache();
                        LicenseCache.clearCache4AvailableApp();
                        LicenseCache.reloadBeginDateCache(0L);
                        LicenseCache.reloadExpireDateCache(0L);
                        LicenseCache.reloadLicenseModules();
                        // Deploy type is parsed after clearAllCache, so the tenant-type entry it
                        // writes is not wiped by that clear.
                        logDeployType(result);
                        ProductSettingServiceHelper.clearAllCache();
                    }
                    // Manual runs record success; automatic runs leave the sync log's success
                    // unchanged here.
                    if (isManual)
                    {
                        String msg = ResManager.loadKDString("更新金蝶云许可文件成功！", "UpdateLicGroupUser_19", "bos-license-business");
                        LicenseServiceHelper.addLog(updateLicenseOperation, msg);

                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicenseOperation);
                        licenseSyncDetailLog.setDescription(msg);
                        licenseSyncDetailLog.setSuccess(true);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);

                        licenseSyncLog.setSuccess(true);
                    }
                }
            } catch (Exception e)
            {
                // Update failures are logged and reported as false rather than thrown.
                // syncLicense's exception branch therefore never sees them, and resultMap keeps
                // its earlier msg.
                LOG.error("更新许可异常",e);
                return false;
            }
            finally{
                // Released on every path that acquired the lock, including exceptions.
                LicenseCache.releaseWriteLock();
            }
            return true;
        } else
        {
            // Progress keeps its counts and its download flag but clears the update flag.
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, progress.isDownloadSuccess(), false, false);

            // The center's description becomes the user-facing msg; it is null when the response
            // had none.
            resultMap.put(SUCCESS_KEY, false);
            resultMap.put("msg", getLic_description);
            if (getLic_errorcode == null)
            {
                LicenseServiceUtil.setUploadRegUserMsg(null, ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business") + url);
                if (isManual)
                {
                    String msg = String.format(
                            ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business"), url);
                    LicenseServiceHelper.addLog(updateLicenseOperation, msg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicenseOperation);
                    licenseSyncDetailLog.setDescription(msg);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
            } else
            {
                if (isManual)
                {
                    String msg = getLic_errorcode + ResManager.loadKDString("：更新金蝶云许可文件失败！msg：",
                            "UpdateLicGroupUser_20", "bos-license-business") + getLic_description;
                    LicenseServiceHelper.addLog(updateLicenseOperation, msg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicenseOperation);
                    licenseSyncDetailLog.setDescription(msg);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
            }
            LOG.info("downloadAndUpdateLicUser : errorcode = " + getLic_errorcode);
            return false;
        }
    }

    /**
     * 从许可文件中解析部署方式并写入缓存
     *
     * @param result
     */
    private void logDeployType(List<?> result)
    {
        // Uses the first license whose content.tenantType is non-blank: public caches true and
        // private caches false under key tenant_type, while any other value is only logged. Later
        // licenses are ignored. A license without content, or any parse error, is logged and stops
        // the scan without failing the update.
        try
        {
            LOG.info("开始从许可文件中解析系统部署方式...");
            for (Object objectLicense : result)
            {
                JSONObject obj = JSON.parseObject(objectLicense.toString());
                String tenantType = obj.getJSONObject("content").getString("tenantType");

                if (StringUtils.isNotBlank(tenantType))
                {
                    // The cache type embeds the tenant id, so each tenant keeps its own deploy
                    // type.
                    String type = "tenant_type_" + RequestContext.get().getTenantId();
                    String tenantType_Key = "tenant_type";
                    if ("public".equals(tenantType))
                    {
                        LicenseCacheMrg.putCache(type, tenantType_Key, Boolean.TRUE.toString());
                    }
                    else if ("private".equals(tenantType))
                    {
                        LicenseCacheMrg.putCache(type, tenantType_Key, Boolean.FALSE.toString());
                    }
                    LOG.info(String.format("许可文件中返回的系统部署方式为：%s", tenantType));
                    break;
                }
            }
            LOG.info("从许可文件中解析系统部署方式结束...");
        } catch (Exception e)
        {
            LOG.error(String.format("从许可文件解析部署方式失败，数据为：%s", JSONObject.toJSONString(result)) + e.getMessage());
        }
    }

    /**
     * 通知租户管理中心更新许可文件
     */
    private boolean updateLicFromCloud(boolean isManual, String postData, String url, LicenseSyncLog licenseSyncLog) throws IOException
    {
        // Asks the center to update the license. Returns false only for a null response. errorcode
        // 100 sets the download flag and, for manual runs, logs success. Any other code clears the
        // flags, sets success false in resultMap with the center's description, publishes that
        // description as the first message, and still returns true. Progress is read once, after
        // the request, and reused by each branch.
        Map<?, ?> upLicResult = postLicenseRequest(url + UPDATELIC, postData, licenseSyncLog);
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        if (upLicResult == null)
        {
            LOG.info("调用管理中心更新许可接口 /kapi/app/mc/updateLicensefromEASCloud 返回为空！");
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, false, true, false);
            LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business") + url, null);
            if (isManual)
            {
                String msg = String.format(
                        ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business"), url);
                LicenseServiceHelper.addLog(downloadLicenseOperation, msg);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("2");
                licenseSyncDetailLog.setOperation(downloadLicenseOperation);
                licenseSyncDetailLog.setDescription(msg);
                licenseSyncDetailLog.setSuccess(false);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            }
            return false;
        }
        // 根据错误代码返回错误信息
        LOG.info("租户管理中心更新完毕...");
        Object updateLic_errorcode = upLicResult.get("errorcode");
        Object updateLic_description = upLicResult.get("description");
        LOG.info("downloadLicUpdateLicUser : updateLic_errorcode = " + updateLic_errorcode);
        // Only 100 counts as accepted; a non-numeric errorcode throws NumberFormatException up to
        // syncLicense.
        if (updateLic_errorcode != null && Integer.parseInt(updateLic_errorcode.toString()) == 100)
        {
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, true, true, false);
            if (isManual)
            {
                String msg = ResManager.loadKDString("下载金蝶云许可文件成功！", "UpdateLicGroupUser_15", "bos-license-business");
                LicenseServiceHelper.addLog(downloadLicenseOperation, msg);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("2");
                licenseSyncDetailLog.setOperation(downloadLicenseOperation);
                licenseSyncDetailLog.setDescription(msg);
                licenseSyncDetailLog.setSuccess(true);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            }

            LOG.info("从租户管理中心解析许可文件...");
        } else
        {
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, false, true, false);
            if (updateLic_errorcode == null)
            {
                LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business") + url, null);
                if (isManual)
                {
                    String msg = String.format(
                            ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business"), url);
                    LicenseServiceHelper.addLog(downloadLicenseOperation, msg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(downloadLicenseOperation);
                    licenseSyncDetailLog.setDescription(msg);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
            } else
            {
                LicenseServiceUtil.setUploadRegUserMsg(updateLic_description + "", null);
                if (isManual)
                {
                    String msg = updateLic_errorcode + ResManager.loadKDString("：下载金蝶云许可文件失败！msg：",
                            "UpdateLicGroupUser_18", "bos-license-business")
                            + updateLic_description;
                    LicenseServiceHelper.addLog(downloadLicenseOperation, msg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(downloadLicenseOperation);
                    licenseSyncDetailLog.setDescription(msg);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
            }
            resultMap.put(SUCCESS_KEY, false);
            resultMap.put("msg", updateLic_description);
            LOG.info("downloadLicUpdateLicUser : updateLic_result = " + resultMap);
        }
        // True even after a non-100 errorcode, so the caller continues to GETLIC.
        return true;
    }

    /**
     * 切换到试算表，并用正式表的数据重新初始化试算表
     */
    private void initTrialTables()
    {
        // The field names are switched before the copy and stay switched even if the copy fails,
        // so every later step of this instance targets trial tables.
        licenseTable = "t_lic_license_trial";
        userLicGroupEntity = "lic_userlicgroup_trial";
        userLicGroupTable = "t_lic_userlicgroup_trial";
        licenseEntity = "lic_license_trial";
        licenseDetailTable = "t_lic_licdetail_trial";
        licenseGroupAppsTable = "t_lic_licgroupapps_trial";

        // The clear-and-copy runs in its own new transaction. On error it is marked for rollback
        // and the method returns without rethrowing, so updateDataInfo continues on whatever the
        // trial tables then hold.
        TXHandle requiresNew = TX.requiresNew("reInsertTrialData");
        try
        {
            // Clears the trial license entity before its rows are copied back from the formal
            // table.
            DeleteServiceHelper.delete(licenseEntity, null);
            // Rows are copied with their ids unchanged, so trial rows keep the fid of the formal
            // rows they mirror. updateGroupStatusAllAccounts relies on this when it matches trial
            // rows by primary key.
            DB.execute(DBRoute.base, "insert into t_lic_license_trial (fid,ftype,fprodinstcode,fproductid,fproductno,fsoftwarecode,findustry,fproductversion,fsoftwarename,factivedate,fexpdate,fprodid,fname) "
                            + "select fid,ftype,fprodinstcode,fproductid,fproductno,fsoftwarecode,findustry,fproductversion,fsoftwarename,factivedate,fexpdate,fprodid,fname from t_lic_license");
            DB.execute(DBRoute.base, "insert into t_lic_licdetail_trial (fentryid,fid,fseq,fgroupid,ftotalcount,fassignedcount,fremaincount,fbegindate,fenddate) "
                            + "select fentryid,fid,fseq,fgroupid,ftotalcount,fassignedcount,fremaincount,fbegindate,fenddate from t_lic_licensedetail");
            DB.execute(DBRoute.base, "delete from t_lic_licgroupapps_trial ");
            DB.execute(DBRoute.base, "insert into T_LIC_LicGroupApps_trial (fdetailid,fentryid,fseq,fbizappid) "
                            + "select fdetailid,fentryid,fseq,fbizappid from T_LIC_LicenseGroupApps");
            DeleteServiceHelper.delete(userLicGroupEntity, null);
            DB.execute(DBRoute.base,
                            "insert into T_LIC_UserlicGroup_Trial (fid,fuserid,fgroupid,fsyncstatus,forgid,fmainorgname,fmainorgfullname,fassigntime,flicensesource) "
                                            + "select fid,fuserid,fgroupid,fsyncstatus,forgid,fmainorgname,fmainorgfullname,fassigntime,flicensesource from T_LIC_UserLicenseGroup");
        } catch (Exception e)
        {
            LOG.error("初始化试算表出错", e);
            requiresNew.markRollback();
            return;
        } finally
        {
            requiresNew.close();
        }
    }

    /**
     * 数据库更新
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void updateDataInfo(List<?> dataList, boolean isManual, LicenseSyncLog licenseSyncLog) throws Exception
    {
        // Uses the high-availability flag as isTest.
        updateDataInfo(dataList, isManual, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Applies a downloaded license list. First it determines the count-only state, maps local
     * group numbers to ids with zero user counts, and either rebuilds the mode type or prepares
     * the trial tables. For each license it totals module counts, collects submodule codes, tracks
     * the temporary and public flags, checks version compatibility and parses registered users. It
     * then picks one group-status strategy, saves license records through LicenseUpdateService and
     * deletes license rows whose product instance code was not returned. An empty list or an empty
     * returned code set throws KDBizException.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void updateDataInfo(List<?> dataList, boolean isManual, LicenseSyncLog licenseSyncLog, boolean isTest) throws Exception
    {
        // Runs first because, outside test mode, it writes the count-only cache whose value it
        // then returns.
        boolean ctrlAmount = isCtrlAmountLicense(dataList, isTest);
        // The live high-availability flag, separate from isTest. A test run outside that mode
        // still parses registered users and follows the non-HA strategies.
        boolean isTe = LicenseUtil.isHighAvailabilityMode();
        Set<Object> productInstanceCodes = new HashSet<>(dataList.size());
        if (dataList == null || dataList.isEmpty())
        {
            LOG.error("UpdateLicGroupUser.updateDataInfo() -- dataList is null or empty");
            throw new KDBizException("许可为空，更新异常。");
        }

        // 模块名称 -> 许可数量
        Map<String, Object> groupCountMap = new HashMap<>(64);

        // 模块名称 -> 子模块编码
        Map<String, Set<String>> viewModuleIdNameMap = new HashMap<>(16);
        // Starts true and is ANDed with each license's marker inside the loop, so each license
        // parses users using the running value. For a marker license followed by a normal one, the
        // first skips user parsing, the second parses its users, and the final value is false.
        boolean isTemporaryLic = true;

        // 判断是否是公有云
        boolean isPublicTenantType = false;

        // 根据用户电话号码和许可分组，获取手机号码与许可组的map对，用以构建用户和新的许可分组关联关系
        Map<String, Set<String>> mapGroupsPhone = new HashMap<>(16);

        // 根据用户邮箱和许可分组，获取邮箱与许可组的map对，用以构建用户和新的许可分组关联关系
        Map<String, Set<String>> mapGroupsEmail = new HashMap<>(16);

        // Maps a license contact (phone or email) to its uid. updateUserGroups uses it to mark
        // matching users as registered and to correct their fuid.
        HashMap<String, String> correctUid = new HashMap<String, String>(16);

        // 解析出的许可内容
        List<Map<String, Object>> licDataFormList = new ArrayList<>(2);
        // 用授权码获取分组id
        Map<String, Long> groupNumberToId = new HashMap<>(64);
        // 用授权码分组对应的用户数量
        Map<String, Integer> groupNumToUserCountMap = new HashMap<>(64);
        // productVersion is the current version. productVersionForUpdate starts equal to it and
        // may be replaced by a license's own version; the pair later decides whether
        // fixTrialGroups runs.
        String productVersion = LicenseServiceHelper.getProductVersion();
        String productVersionForUpdate = productVersion;
        // Every local group starts at a user count of 0, so the parsers increment from a known
        // base. Numbers that exist only in the license also gain entries once parsed.
        for (DynamicObject obj : BusinessDataServiceHelper.load("lic_group", "number", null))
        {
            String number = obj.getString("number");
            groupNumberToId.put(number, (Long) obj.getPkValue());
            groupNumToUserCountMap.put(number, 0);
        }
        /*
         * 先判断该许可为试算还是真实许可
         */
        String modeTypeKey = LicenseCacheMrg.getType4ModeType();
        // 非试算再进行清空缓存
        if (!isTest)
        {
            // Outside test mode the mode type is cleared and rebuilt from this license list. In
            // test mode initTrialTables runs here instead, and from this point every name-based
            // load and SQL targets trial tables.
            LicenseCacheMrg.clearCache(modeTypeKey);
            parseModeType(dataList);
        }
        else
        {
            initTrialTables();
        }

        for (Object obj : dataList)
        {
            // Each element is a JSON string; its content object is kept for LicenseUpdateService
            // and read below.
            JSONObject data = JSON.parseObject(obj.toString()).getJSONObject("content");
            licDataFormList.add(data);

            // 累计各模块的许可数量
            List<Map<String, Object>> moduleDetails = JSONObject.parseObject(data.get("moduleDetails").toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleDetails)
            {
                // Module count rule: with no rentRange, or a blank or empty one, licenseNum is
                // added to the module's running total. Otherwise the count of each period that
                // strictly contains the current time is added. A module that appears in two
                // licenses with licenseNum 5 and 3 totals 8; periods of 10 (expired) and 20
                // (current) give 20.
                if (moduleInfo != null && moduleInfo.get("moduleName") != null)
                {
                    String moduleName = moduleInfo.get("moduleName").toString();
                    // The trimmed module name is the key for counts and submodule codes, and is
                    // later looked up as a group number.
                    String productInstanceCode = StringUtils.isBlank(moduleName) ? "" : moduleName.trim();

                    Object objNum = moduleInfo.get("rentRange");
                    if (objNum == null || StringUtils.isBlank(objNum.toString())
                            || JSONObject.parseObject(objNum.toString(), List.class).isEmpty())
                    {
                        if (groupCountMap.containsKey(productInstanceCode))
                        {
                            groupCountMap.put(productInstanceCode,
                                    Long.parseLong(groupCountMap.get(productInstanceCode).toString())
                                            + Long.parseLong(moduleInfo.get("licenseNum").toString()));
                        } else
                        {
                            // The first occurrence stores licenseNum as it came from the JSON.
                            // Later additions parse both sides as long, so within this loop a
                            // non-numeric licenseNum fails only when the module occurs a second
                            // time.
                            groupCountMap.put(productInstanceCode, moduleInfo.get("licenseNum"));
                        }
                    } else
                    {
                        List<Map<String, Object>> rentRange = JSONObject.parseObject(objNum.toString(), List.class);
                        // 累计当前日期所在租期的数量
                        boolean flag = false;
                        for (Map<String, Object> tempNum : rentRange)
                        {
                            Date date = TimeServiceHelper.now();
                            Object beginDate = tempNum.get("beginDate");
                            Object endDate = tempNum.get("endDate");

                            // Both bounds are exclusive, so a run at exactly the parsed beginDate
                            // or endDate counts no period.
                            if (date.after(LicenseUpdateService.parseObject2Date(beginDate))
                                    && date.before(LicenseUpdateService.parseObject2EndDate(endDate)))
                            {
                                long newCount = Long.valueOf(tempNum.get("count").toString());
                                if (groupCountMap.containsKey(productInstanceCode))
                                {
                                    groupCountMap.put(productInstanceCode,
                                            Long.parseLong(groupCountMap.get(productInstanceCode).toString())
                                                    + newCount);
                                } else
                                {
                                    groupCountMap.put(productInstanceCode, newCount);
                                }

                                flag = true;
                            }
                        }
                        // 未在租期内，取第一个租期的数量
                        if (!flag)
                        {
                            // The fallback replaces, rather than adds to, any total that earlier
                            // licenses gave this module. An earlier 5, followed by a license whose
                            // periods all miss the current time with a first count of 7, leaves 7.
                            groupCountMap.put(productInstanceCode,
                                    Long.valueOf(rentRange.get(0).get("count").toString()));
                        }
                    }

                    // 记录模块下的子模块编码
                    Set<String> moduleCodes = getSubModuleCodes(moduleInfo);
                    // Submodule codes accumulate per module across licenses as a union.
                    Set<String> moduleIds = viewModuleIdNameMap.get(productInstanceCode);
                    if (moduleIds == null)
                    {
                        moduleIds = new HashSet<>();
                        viewModuleIdNameMap.put(productInstanceCode, moduleIds);
                    }
                    moduleIds.addAll(moduleCodes);

                }
            }

            String source = data.getString("source");

            // KBC 格式的许可
            boolean isIntDate = source != null && source.contains("KBC");

            // Compared with the temporary marker below, and otherwise handed to one of the user
            // parsers.
            Object regUsers = data.get("regUsers");

            // 所有许可的注册用户都为临时许可标识时才按临时许可处理
            isTemporaryLic = MCTEMPORARYLICENSE.equals(regUsers) && isTemporaryLic;
            // 检测公有云配置，公有云不同步注册用户信息
            isPublicTenantType = "public".equals(data.getString("tenantType"));

            String softwareName = data.getString("softwareName");
            // 校验许可版本是否兼容
            if (!checkVersionCompatible(data))
            {
                // An incompatible license aborts the whole update; downloadAndUpdateLicUser
                // catches this and returns false. In non-test runs the mode-type cache has already
                // been rebuilt by this point.
                throw new KDBizException("程序未能兼容当前许可，请联系管理员");
            }

            String productTag = data.getString("productTag");

            // For one specific software name or product tag, non-test runs force mode type 2 over
            // whatever parseModeType wrote.
            if (!isTest && ("金蝶云苍穹平台与星空旗舰版产品公有云".equals(softwareName) || "SBOM-2022-1005".equals(productTag)))
            {
                LicenseCacheMrg.putCache(modeTypeKey, "ModeType", "2");
                LOG.info("星空旗舰版。");
            }

            // 指定产品取许可中的版本号
            if ("PN-05-2021-0001".equals(productTag) || "PN-05-2022-1160".equals(productTag)
                    || "kingdee eas nextcloud V1.0".equals(softwareName))
            {
                // For the listed products a non-blank productVersion replaces the version used for
                // the upgrade check. If several licenses match, the last one wins.
                String productVersionTmp = data.getString("productVersion");
                productVersionForUpdate = StringUtils.isBlank(productVersionTmp) ? productVersionForUpdate
                        : productVersionTmp;
            }
            // 非临时许可、非只控数量、非公有云且非高可用模式时解析注册用户
            if (!isTemporaryLic && !ctrlAmount && (!isPublicTenantType) && !isTe)
            {
                // Reached only when the running temporary flag is false, the license is not
                // count-only, this license is not public and the mode is not high availability.
                // The KBC marker selects the structured parser; any other source uses the
                // semicolon parser.
                if (isIntDate)
                {
                    parseKbcUsers(regUsers, mapGroupsPhone, mapGroupsEmail, correctUid,
                            groupNumToUserCountMap);
                } else
                {
                    parseLicenseUsers(regUsers, mapGroupsPhone, mapGroupsEmail, correctUid, groupNumToUserCountMap);
                }
            }
        }

        // 只控数量或临时许可时，所有用户变更为已注册、已激活
        if (!isTest && (ctrlAmount || isTemporaryLic))
        {
            // In count-only or temporary runs outside test mode, every user with either flag at 0
            // is marked as registered and activated.
            String setNotActiveSql =
                    "UPDATE T_SEC_USER_U SET FISREGISTED = '1', FISACTIVED = '1' WHERE FISREGISTED = '0' OR FISACTIVED = '0'";
            boolean closeRules = DB.execute(DBRoute.base, setNotActiveSql);
            LOG.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为：" + closeRules);
        }

        // Runs in high-availability mode when the version crosses 4.0 upward: current 3.8 with
        // license 4.1 triggers it, while 4.1 to 4.2 does not. Both versions go through
        // Float.parseFloat, so a non-numeric version throws and aborts the update.
        if (isTe && Float.parseFloat(productVersionForUpdate) >= 4.0F && Float.parseFloat(productVersion) < 4.0F && !productVersion.equals(productVersionForUpdate))
        {
            // 从4.0以下升级到4.0及以上的许可时，矫正试算表中的用户分组
            fixTrialGroups();
        }

        // Strategy order: count-only, public or temporary licenses use the count rule. Otherwise
        // high-availability mode compares across accounts. Otherwise license contacts are matched,
        // or every row is set to status 3 when no contact carried a group. isPublicTenantType here
        // holds the value from the last license in the list.
        if (ctrlAmount || isPublicTenantType || isTemporaryLic)
        {
            // 只控制数量、公有云或临时许可
            updateCtrlAmountGroupStatus(groupCountMap, groupNumToUserCountMap, groupNumberToId, isManual,
                    licenseSyncLog);
        }
        /*
         * 高可用模式下按所有账套更新
         */
        else if (isTe)
        {

            updateGroupStatusAllAccounts(groupCountMap, groupNumToUserCountMap, groupNumberToId, isManual, licenseSyncLog);
        } else
        {
            // With both contact maps empty, every row of the user-group table is set to status 3
            // instead of being matched.
            if (mapGroupsPhone.isEmpty() && mapGroupsEmail.isEmpty())
            {
                /*
                 * 手机和邮箱都无注册用户，所有用户分组状态置为无效
                 */
                clearUserGroupStatus();
            } else
            {
                updateUserGroups(groupNumberToId, mapGroupsPhone, mapGroupsEmail, correctUid, isManual, licenseSyncLog,
                        isTest);
            }
        }

        // 添加许可文件表数据
        LicenseUpdateService licenseUpdateService = new LicenseUpdateService(resultMap);
        // productInstanceCodes:返回的是所有许可的产品编码集合
        productInstanceCodes.addAll(licenseUpdateService.saveOrUpdateLicInfo(licDataFormList, groupNumberToId, groupCountMap,
                groupNumToUserCountMap, viewModuleIdNameMap, isTest));

        // 最后清掉老的没有用的产品实例信息
        if (productInstanceCodes != null && !productInstanceCodes.isEmpty())
        {
            // 删除不在集合的
            DeleteServiceHelper.delete(licenseEntity, new QFilter[] { new QFilter("prodinstcode", "not in", productInstanceCodes) });
            // 清除旧记录
            deleteRepeatedGroups();

            // Stale license entities and orphaned details are deleted before a test run backs up
            // the trial data, so the backup reflects the pruned state.
            if (isTest)
            {
                LicenseSnapshotEngine.backUpTrial();
            }
        } else
        {
            LOG.error("UpdateLicGroupUser.updateDataInfo() -- productInstanceIds is null or empty");
            throw new KDBizException("许可为空，更新异常。");
        }

    }

    /**
     * 将试算表中旧版本的用户分组映射到新分组
     */
    private void fixTrialGroups()
    {
        // Rewrites the trial user-group table only, whatever the name fields hold. Several old
        // group ids are remapped to new ids with status 2. Group 9 rows whose user's
        // comma-separated FUSERTYPE contains the element 3 (3 or 1,3 match, 13 does not) move to
        // group 412. Finally, duplicate (user, group) pairs are removed, keeping the lowest FID.
        // The dedup runs last because remapping creates duplicates: a user in groups 4 and 5 ends
        // with two group 401 rows.
        try
        {
            DB.execute(DBRoute.base,
                    "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 13, FSYNCSTATUS = '2' WHERE FGROUPID = 40 ");

            DB.execute(DBRoute.base,
                    "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 401, FSYNCSTATUS = '2' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ");

            DB.execute(DBRoute.base,
                    "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 406, FSYNCSTATUS = '2' WHERE FGROUPID IN(34, 87, 88) ");

            // 分组9中用户类型含3的用户移到分组412
            DB.execute(DBRoute.base,
                    "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 412, FSYNCSTATUS = '2' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ");
            // 删除重复的数据
            DB.execute(DBRoute.base,
                    "DELETE FROM T_LIC_USERLICGROUP_TRIAL WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM T_LIC_USERLICGROUP_TRIAL GROUP BY FUSERID, FGROUPID)T) ");
        } catch (Exception e)
        {
            LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
        }
    }

    /**
     * 汇总所有账套中各分组启用的用户，按许可数量更新试算表的用户分组状态；单账套时按只控制数量处理
     */
    private void updateGroupStatusAllAccounts(Map<String, Object> groupCountMap, Map<String, Integer> recordGroupCountMap, Map<String, Long> groupNumberToId, boolean isManual, LicenseSyncLog licenseSyncLog)
    {
        // Cross-account status update on the trial user-group table. With two or more accounts,
        // each license group's enabled, non-forbidden users are read straight from every account's
        // database and identified by a characteristic column. Over the licensed count, the
        // distinct characteristics of the lowest-fid rows are kept, and every trial row whose user
        // has one becomes status 1. Within the count, only this account's matched rows become 1.
        // Every other row of a processed group gets 3, and rows of unlisted groups end at 3. Fewer
        // than two accounts fall back to the count-only rule.
        String tenantId = RequestContext.get().getTenantId();
        String currentAccountId = RequestContext.get().getAccountId();
        
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        
        // field names the column read from each JDBC row, and number names the user property
        // compared on trial rows. Both come from LicenseUtil.getUniqueCharacteristic, which is
        // called once for each.
        String field = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        String number = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");

        // 存在多个账套
        if (accounts != null && accounts.size() >= 2)
        {
            // Disabled and forbidden users are handled once, before any group is processed.
            processDisabledUsers(licenseSyncLog, "3", updateLicenseOperation);
            // 遍历所有模块分组
            Set<Long> groupSet = new HashSet<>(10);
            for (Map.Entry<String, Object> entry : groupCountMap.entrySet())
            {
                String groupNumber = entry.getKey();
                Long groupId = groupNumberToId.get(groupNumber);
                // A license group unknown locally is logged and skipped and never enters groupSet,
                // so its rows are treated as outside the license.
                if (null == groupId)
                { 
                    LOG.error("编码：" + groupNumber + "的分组，未匹配成功，请添加相应信息到许可分组表中。");
                    continue;
                }
                groupSet.add(groupId);
                Object countObj = entry.getValue();
                int licenseUserCount = 0;
                if (null != countObj)
                {
                    // A missing count means 0. A value that is not an int, such as a sum beyond
                    // int range, throws NumberFormatException.
                    licenseUserCount = Integer.parseInt(String.valueOf(countObj));
                }
                
                /*
                 * 查询各账套中当前分组下启用且未禁用的用户
                 */
                LinkedList<Map<String, Object>> res = new LinkedList<>();
                // 当前分组符合启用非禁用状态用户个数
                Set<String> matchedUsers = new HashSet<>(1024);
                // Holds user-license-group row fids, not user ids, and only from the current
                // account. Trial rows are later matched against it by primary key.
                Set<Object> currentDAMatchedUsers = new HashSet<>(1024);
                
                for (Account account : accounts)
                {
                    Connection conn = null;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    // isCurrent compares account ids, so only rows from this request's account
                    // feed currentDAMatchedUsers.
                    boolean isCurrent = account.getAccountId().equals(currentAccountId);
                    Properties properties = AccountUtils.getTenantDBInfo(account);
                    
                    try
                    {
                        // Opens a fresh connection per account and group, closed in finally. Any
                        // failure becomes a KDException with the SQL-connection code and aborts
                        // the whole update.
                        conn = MCDBUtil.getConnection(account, properties);
                        
                        // Reads each account's formal t_lic_userlicensegroup by literal name, not
                        // the trial table, and joins the user tables so only enabled,
                        // non-forbidden users remain.
                        ps = conn.prepareStatement(
                                "SELECT tlu.fid fid, tlu.fuserid fuserid, tlu.fgroupid fgroupid, tlu.forgid forgid, tlu.fassigntime fassigntime, tsu.fphone fphone, tsu.femail femail, tsuu.fusername fusername from t_lic_userlicensegroup tlu inner join t_sec_user tsu on tsu.fid = tlu.fuserid inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid where tlu.fgroupid = ? and tsu.fenable = '1' and tsuu.fisforbidden = '0' order by tlu.fassigntime ");
                        
                        ps.setLong(1, groupId);
                        rs = ps.executeQuery();
                        Map<String, Object> aimMap = null;
                        
                        while (rs.next())
                        {
                            aimMap = new HashMap<>(8);
                            long curUserId = rs.getLong("fid");
                            String curCharacteristic = rs.getString(field);
                            
                            aimMap.put("id", curUserId);
                            aimMap.put("userid", rs.getLong("fuserid"));
                            aimMap.put("groupid", rs.getLong("fgroupid"));
                            aimMap.put("orgid", rs.getLong("forgid"));
                            aimMap.put("assigntime", rs.getDate("fassigntime"));
                            aimMap.put("characteristic", curCharacteristic);
                            
                            // Rows with a blank characteristic are dropped entirely: they are not
                            // counted, not kept for selection and not marked as matched in the
                            // current account.
                            if (StringUtils.isNotBlank(curCharacteristic))
                            {
                                matchedUsers.add(curCharacteristic);
                                res.add(aimMap);
                                // 记录当前账套中匹配的数据
                                if (isCurrent)
                                {
                                    currentDAMatchedUsers.add(curUserId);
                                }
                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        LOG.error(e);
                        throw new KDException(e, BosErrorCode.sQLConnection,
                                new Object[] { ErrorCodeUtils.getDBIntralError()
                                        + ErrorCodeUtils.getSlipSignerror()
                                        + e.getMessage() });
                    }
                    catch (Exception e)
                    {
                        LOG.error(e);
                        throw new KDException(e, BosErrorCode.sQLConnection,
                                new Object[] { ErrorCodeUtils.getDBIntralError()
                                        + ErrorCodeUtils.getSlipSignerror()
                                        + e.getMessage() });
                    }
                    finally
                    {
                        SQLUtils.cleanup(rs, ps, conn);
                    }
                }
                
                // Compares the number of distinct characteristics across all accounts, not row
                // totals, with the licensed count. Over the limit, rows are ordered by fid and
                // distinct characteristics are taken until the count is reached. With a count of 2
                // and rows fid 5 (A), 7 (A), 9 (B), 12 (C), A and B are kept and C is not.
                if (matchedUsers.size() > licenseUserCount)
                {
                    // 按id排序
                    res.sort((Map<String, Object> a, Map<String, Object> b) -> {
                        Long a1 = (Long) a.get("id");
                        Long b1 = (Long) b.get("id");
                        if (a1 == null && b1 == null)
                        {
                            return 0;
                        }
                        if (a1 == null)
                        {
                            return -1;
                        }
                        if (b1 == null)
                        {
                            return 1;
                        }
                        return a1 < b1 ? -1 : 1;
                    });
                    
                    // Distinct characteristics are taken in fid order until the licensed count is
                    // reached; a count of 0 keeps none.
                    Set<String> matched = new HashSet<>(licenseUserCount);
                    for (Map<String, Object> tmp : res)
                    {
                        if (matched.size() >= licenseUserCount)
                        {
                            break;
                        }
                        matched.add(String.valueOf(tmp.get("characteristic")));
                    }
                    
                    DynamicObject[] objects = BusinessDataServiceHelper.load(
                            "lic_userlicgroup_trial", "user," + SYNC_STATUS_FIELD,
                            new QFilter(GROUP_FIELD, "=", groupId).toArray());
                    if (null != objects && objects.length > 0)
                    {
                        for (DynamicObject obj : objects)
                        {
                            // Matching is by characteristic value, not by row id, so every trial
                            // row of a user carrying a kept value becomes status 1.
                            if (matched.contains(obj.getString("user." + number)))
                            {
                                obj.set(SYNC_STATUS_FIELD, "1");
                            }
                            else
                            {
                                obj.set(SYNC_STATUS_FIELD, "3");
                            }
                        }
                        SaveServiceHelper.save(objects);
                    }
                }
                else
                {
                    // Within the limit, only trial rows whose primary key is a fid matched in the
                    // current account become status 1. Rows of disabled or forbidden users, and
                    // rows with a blank characteristic, become 3.
                    DynamicObject[] objects = BusinessDataServiceHelper.load("lic_userlicgroup_trial",
                            SYNC_STATUS_FIELD, new QFilter(GROUP_FIELD, "=", groupId).toArray());
                    if (null != objects && objects.length > 0)
                    {
                        for (DynamicObject obj : objects)
                        {
                            // 仅当前账套中匹配的数据有效
                            if (currentDAMatchedUsers.contains(Long.valueOf(obj.getPkValue().toString())))
                            {
                                obj.set(SYNC_STATUS_FIELD, "1");
                            }
                            else
                            {
                                obj.set(SYNC_STATUS_FIELD, "3");
                            }
                        }
                        SaveServiceHelper.save(objects);
                    }
                }

                // 本次不存在的分组，更新为无效
                DynamicObject[] objects1 = BusinessDataServiceHelper.load("lic_userlicgroup_trial",
                        SYNC_STATUS_FIELD, new QFilter(GROUP_FIELD, "not in", groupSet).toArray());
                // This pass runs inside the group loop while groupSet is still growing. Rows of
                // groups not yet visited are set to 3 here and then rewritten when their own group
                // comes up. After the last group, only rows of groups absent from the license
                // remain at 3 from this pass.
                if (null != objects1 && objects1.length > 0)
                {
                    for (DynamicObject obj : objects1)
                    {
                        obj.set(SYNC_STATUS_FIELD, "3");
                    }
                    SaveServiceHelper.save(objects1);
                }
            }
        }
        else
        {
            // 单账套时按只控制数量处理
            updateCtrlAmountGroupStatus(groupCountMap, recordGroupCountMap, groupNumberToId, isManual, licenseSyncLog);
        }
    }
    
    /**
     * 删除许可重复信息
     */
    private void deleteRepeatedGroups()
    {
        // Three independent cleanups on the current detail and group-app tables. First, details
        // whose license row is gone; then all but the highest FENTRYID detail per FGROUPID; then
        // group apps whose detail is gone. The app cleanup runs last so it also removes apps
        // orphaned by the second delete: group G with details 10 and 15 keeps 15 and loses 10
        // along with its apps. Each failure is logged, and the next statement still runs.
        String sql = "DELETE FROM " + licenseDetailTable + " WHERE FID NOT IN (SELECT FID FROM " + licenseTable
                + ")";
        try
        {
            // 删除没有对应许可的明细
            DB.execute(DBRoute.base, sql);
        } catch (Exception e)
        {
            LOG.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }

        String sql1 = "DELETE FROM " + licenseDetailTable
                + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM (SELECT MAX(FENTRYID) FENTRYID FROM "
                + licenseDetailTable + " GROUP BY FGROUPID)T);";

        try
        {
            DB.execute(DBRoute.base, sql1);
        } catch (Exception e)
        {
            LOG.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }

        String sql2 = "DELETE FROM " + licenseGroupAppsTable + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM "
                + licenseDetailTable + ")";

        try
        {
            // 删除没有对应明细的分组应用
            DB.execute(DBRoute.base, sql2);
        } catch (Exception e)
        {
            LOG.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }
    }

    /**
     * check版本兼容性
     *
     * @param data
     * @return
     */
    private boolean checkVersionCompatible(JSONObject data)
    {
        // Only licenses matching the software name or product tag below are checked; all others
        // pass. The limit defaults to 5.0 and is replaced by maxadaptedver from lic_isvprod,
        // matched by product number or tag, when that value parses. The check fails only when
        // productVersion parses and exceeds the limit. A limit of 4.5 with license 5.0 fails,
        // while an unparsable version such as V5 passes.
        float maxAdaptedVersion = 5.0F;
        String softwareName = data.getString("softwareName");
        String productTag = data.getString("productTag");
        // 仅校验指定产品
        if (!"kingdee eas nextcloud V1.0".equals(softwareName) && !"PN-05-2021-0001".equals(productTag))
        {
            LOG.info("非苍穹（星瀚）license，跳过版本校验。");
            return true;
        }
        // 按产品名称或产品标识查询最大适配版本
        QFilter prodNumberFilter = new QFilter("prodnumber", "=", softwareName);
        if (StringUtils.isNotBlank(productTag))
        {
            prodNumberFilter = prodNumberFilter.or("producttag", "=", productTag);
        }
        DynamicObject isvProd = QueryServiceHelper.queryOne("lic_isvprod", "maxadaptedver", prodNumberFilter.toArray());
        if (isvProd != null)
        {
            String maxAdaptedVerStr = isvProd.getString("maxadaptedver");
            try
            {
                maxAdaptedVersion = Float.parseFloat(maxAdaptedVerStr);
            } catch (Exception e)
            {
                LOG.error("version parse Error.", e);
            }
        }

        String productVersionStr = data.getString("productVersion");
        try
        {
            float productVersion = Float.parseFloat(productVersionStr);
            if (productVersion > maxAdaptedVersion)
            {
                LOG.info("当前环境补丁版本未能适配该许可版本，请确认。当前版本：" + productVersion + "，最大可适配版本：" + maxAdaptedVersion);
                return false;
            }
        } catch (Exception e)
        {
            LOG.error("version parse Error.", e);
        }

        return true;
    }

    /**
     * 更新用户的分组
     */
    private void updateUserGroups(Map<String, Long> groupNumberToId, Map<String, Set<String>> mapGroupsPhone,
            Map<String, Set<String>> mapGroupsEmail, Map<String, String> correctUid, boolean isManual,
            LicenseSyncLog licenseSyncLog, boolean isTest)
    {
        /*
         * 先根据手机号处理用户分组状态，更新用户分组表，不存在插入
         */
        Map<String, Set<String>> batchInfo = new HashMap<>(128);
        // Matches licensed contacts against user-license-group rows. Phone entries go to
        // updateByPhone in batches of BATCH_SIZE (250 phones become 100, 100 and 50), then emails
        // go to updateByEmail the same way. batchInfo shares the group sets of the source maps, so
        // groups the updaters consume are also removed from mapGroupsPhone and mapGroupsEmail,
        // while their key sets stay intact for the filter below. Rows of users matching neither
        // key set become status 3, or are deleted for disabled users under the release switch.
        // Outside test mode, uids from the license are then applied to users.
        int loadCount = 0;
        Long userId = RequestContext.get().getCurrUserId();

        for (Map.Entry<String, Set<String>> entry : mapGroupsPhone.entrySet())
        {
            loadCount++;
            batchInfo.put(entry.getKey(), entry.getValue());
            if (loadCount >= BATCH_SIZE)
            {
                updateByPhone(groupNumberToId, batchInfo, licenseSyncLog);
                batchInfo.clear();
                loadCount = 0;
            }
        }
        if (!batchInfo.isEmpty())
        {
            updateByPhone(groupNumberToId, batchInfo, licenseSyncLog);
            batchInfo.clear();
        }

        /*
         * 再根据邮箱处理
         */
        loadCount = 0;
        for (Map.Entry<String, Set<String>> entry : mapGroupsEmail.entrySet())
        {
            loadCount++;
            batchInfo.put(entry.getKey(), entry.getValue());
            if (loadCount >= BATCH_SIZE)
            {
                updateByEmail(groupNumberToId, batchInfo, licenseSyncLog);
                batchInfo.clear();
                loadCount = 0;
            }
        }
        if (!batchInfo.isEmpty())
        {
            updateByEmail(groupNumberToId, batchInfo, licenseSyncLog);
            batchInfo.clear();
        }

        Set<Object> ids = new HashSet<>(10);
        boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
        List<LicenseAssignLog> logList = new ArrayList<>(10);
        // 若未匹配到的用户，更新为无效状态
        QFilter userQf = new QFilter(USER_PHONE_FIELD, "not in", mapGroupsPhone.keySet())
                .and(new QFilter(USER_EMAIL_FIELD, "not in", mapGroupsEmail.keySet()));
        // A row is invalidated only when its user's phone is outside the phone keys and its email
        // is outside the email keys. Rows reached by a contact but holding an unlicensed group
        // were already set to 3 by the updaters.
        DynamicObject[] updateInvalid = BusinessDataServiceHelper.load(userLicGroupEntity,
                            "user," + SYNC_STATUS_FIELD + "," + GROUP_FIELD, new QFilter[] { userQf });
        if (updateInvalid != null && updateInvalid.length > 0)
        {
            List<LicenseSyncDetailLog> details = licenseSyncLog.getLogs();
            Set<Object> users = new HashSet<>(updateInvalid.length);
            for (DynamicObject obj : updateInvalid)
            {
                // Status 3 is set on every loaded row, including rows about to be deleted. The
                // save below writes them before the delete removes them.
                obj.set(SYNC_STATUS_FIELD, 3);

                DynamicObject user = obj.getDynamicObject("user");
                DynamicObject group = obj.getDynamicObject(GROUP_FIELD);
                if (null != user && null != group)
                {

                    // enable false and isforbidden true are the two conditions treated as disabled
                    // here.
                    boolean disabled = !user.getBoolean("enable");
                    boolean isforbidden = user.getBoolean("isforbidden");
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    // Under the release switch, rows of disabled or forbidden users are queued for
                    // deletion with one assign log per row and one detail per user. They skip the
                    // not-found detail below.
                    if (enableDeleteDisenableUserLic && (disabled || isforbidden))
                    {
                        ids.add(obj.getPkValue());
                        Long addUserId = (Long) user.getPkValue();
                        logList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, addUserId,
                                disabledUserReleaseDesc, 0, 1, (Long) group.getPkValue(), true));
                        if (users.add(addUserId))
                        {

                            licenseSyncDetailLog.setLogType("3");
                            licenseSyncDetailLog.setOperation(updateLicenseOperation);
                            licenseSyncDetailLog.setDescription(disabledUserReleaseDesc);
                            licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                            licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                            licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                            licenseSyncDetailLog.setSuccess(false);
                            details.add(licenseSyncDetailLog);
                        }
                        continue;
                    }

                    // Adds one detail per user for rows whose contact is absent from the license.
                    if (users.add((Long) user.getPkValue()))
                    {
                        licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                        licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                        licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicenseOperation);
                        licenseSyncDetailLog.setReason(noPhoneEmailReason);
                        licenseSyncDetailLog.setDescription(updateGroupStatusDesc);
                        licenseSyncDetailLog.setSuccess(false);
                        details.add(licenseSyncDetailLog);
                    }
                }
            }
            SaveServiceHelper.save(updateInvalid);
        }
        if (CollectionUtils.isNotEmpty(logList))
        {
            ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
            licenseService.addAssignLogs(logList);
        }
        if (CollectionUtils.isNotEmpty(ids))
        {
            SqlBuilder builder = new SqlBuilder().append("DELETE FROM " + userLicGroupTable + " WHERE ");
            builder.appendIn("FID", new ArrayList<>(ids));
            DB.execute(DBRoute.base, builder);
        }

        // Uid correction runs only outside test mode. Users whose phone or email is a license
        // contact, except the built-in ids, are all marked as registered. Where the license uid,
        // looked up by phone first and then by email, differs from fuid, fuid is replaced and the
        // user is recorded for history. For example, phone P maps to uid u2 while the user holds
        // u1, so fuid becomes u2 and manual runs log the change from u1 to u2.
        if (null != correctUid && !correctUid.isEmpty() && !isTest)
        {
            Set<?> phoneOrEmails = correctUid.keySet();
            QFilter qf = new QFilter("phone", "in", phoneOrEmails)
                    .or(new QFilter("email", "in", phoneOrEmails));
            DynamicObject[] listUsers = BusinessDataServiceHelper.load(BOS_USER_ENTITY,
                    "isregisted,phone,fuid,email", new QFilter[] { qf, new QFilter("id", "not in",
                        Arrays.asList(ignoredUserIds)) });
            if (listUsers != null && listUsers.length > 0)
            {
                List<Long> userIds = new ArrayList<>();
                for (DynamicObject user : listUsers)
                {
                    user.set("isregisted", true);
                    Object uid = user.get("fuid");
                    String localUid = correctUid.get(user.getString(PHONE_FIELD));
                    if (StringUtils.isBlank(localUid))
                    {
                        localUid = correctUid.get(user.getString(EMAIL_FIELD));
                    }
                    // A blank license uid, or one equal to the current fuid, leaves the user's uid
                    // unchanged, though the registered flag is still set.
                    if (StringUtils.isNotBlank(localUid) && !localUid.equals(String.valueOf(uid)))
                    {
                        try
                        {
                            userIds.add(Long.parseLong(user.getPkValue().toString()));
                            user.set("fuid", localUid);
                            if (isManual)
                            {
                                LicenseServiceHelper.addLog(
                                        ResManager.loadKDString("更新用户信息", "UpdateLicGroupUser_23",
                                                "bos-license-business"),
                                        user.getLocaleString(NAME_FIELD).getDefaultItem()
                                                + ResManager.loadKDString("uid由", "UpdateLicGroupUser_25",
                                                        "bos-license-business")
                                                + uid + ResManager.loadKDString("改为",
                                                        "UpdateLicGroupUser_25", "bos-license-business")
                                                + localUid);
                            }
                        } catch (Exception e)
                        {
                            LOG.error("UpdateLicGroupUser.updateDataInfo : e = " + e);
                        }
                    }
                }
                // History is saved for the changed users before the users themselves. A failure in
                // either step is logged, persisted for manual runs and rethrown, and
                // downloadAndUpdateLicUser turns it into a false result.
                try
                {
                    // 批量保存用户历史状态
                    UserHistoryUtils.saveUserHistory(userIds);
                } catch (Exception e)
                {
                    if (isManual)
                    {
                        String msg = ResManager.loadKDString("保存人员历史信息有误：", "UpdateLicGroupUser_26", "bos-license-business") + e.getMessage();
                        LicenseServiceHelper.addLog(updateLicenseOperation, msg);

                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicenseOperation);
                        licenseSyncDetailLog.setDescription(msg);
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                        licenseSyncLog.setSuccess(false);
                        LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    }
                    LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw e;
                }

                try
                {
                    // All loaded users are saved, not only those whose uid changed, so the
                    // registered flag persists for each of them.
                    SaveServiceHelper.save(listUsers[0].getDataEntityType(), listUsers);
                } catch (Exception e)
                {
                    if (isManual)
                    {
                        String msg = ResManager.loadKDString("保存人员历史信息有误：", "UpdateLicGroupUser_26", "bos-license-business") + e.getMessage();
                        LicenseServiceHelper.addLog(updateLicenseOperation, msg);

                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicenseOperation);
                        licenseSyncDetailLog.setDescription(msg);
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                        licenseSyncLog.setSuccess(false);
                        LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    }
                    LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw e;
                }
            }
        }
    }

    /**
     * 解析当前许可文件中的用户信息
     */
    private void parseLicenseUsers(Object users, Map<String, Set<String>> phoneGroups,
            Map<String, Set<String>> emailGroups, Map<String, String> correctUid, Map<String, Integer> groupCountMap)
    {
        // Parses the semicolon format, where each record is comma-separated. Position 0 is the
        // uid, position 5 the groups joined by |, and position 7 a phone or email; other positions
        // are read but unused, and missing ones become empty. Every group token, including blank
        // and type-2 tokens, adds 1 to its user count, but only non-blank, non-type-2 groups go
        // into the contact maps. For example, u1,a,b,c,d,G1|G2,e,P gives uid u1, counts G1 and G2
        // once each, and adds G1 and G2 to phoneGroups[P] because P is not an email.
        if (users == null)
        {
            return;
        }

        String[] allUsers = users.toString().split(";");
        if (allUsers == null || allUsers.length == 0)
        {
            return;
        }

        for (String user : allUsers)
        {
            String[] tempUserInfo = user.split(",");
            int tempIndex = 0;
            int len = tempUserInfo.length;
            String uid = nullToEmpty(tempIndex < len ? tempUserInfo[tempIndex] : "");
            nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");
            nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "").toLowerCase();
            nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");
            nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");
            String groupNameInfo = nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");
            nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");
            String telOrEmail = nullToEmpty(++tempIndex < len ? tempUserInfo[tempIndex] : "");

            Set<String> groupNumberSet = getGroupNumbers();
            List<String> tempAuthorizations = Arrays.asList(groupNameInfo.split("\\|"));
            List<String> spareGroups = new ArrayList<>(tempAuthorizations.size());

            for (String auth : tempAuthorizations)
            {
                // 只保留非类型2且非空的分组编码
                if (!groupNumberSet.contains(auth) && !"".equals(auth))
                {
                    spareGroups.add(auth);
                }

                Integer curCount = groupCountMap.get(auth);
                if (curCount == null)
                {
                    curCount = 0;
                }
                groupCountMap.put(auth, curCount + 1);
            }

            // Records lacking a contact or a uid still count toward group totals but add nothing
            // to correctUid or the contact maps.
            if (StringUtils.isBlank(telOrEmail) || StringUtils.isBlank(uid))
            {
                continue;
            }
            correctUid.put(telOrEmail, uid);

            if (CollectionUtils.isNotEmpty(spareGroups))
            {
                // 判断是手机号还是邮箱
                if (StringUtils.isEmail(telOrEmail))
                {
                    // StringUtils.isEmail decides which map is used; any contact it rejects is
                    // treated as a phone.
                    Set<String> emailGroupSet = emailGroups.computeIfAbsent(telOrEmail, n -> new HashSet<>());
                    emailGroupSet.addAll(spareGroups);
                } else
                {
                    Set<String> phoneGroupSet = phoneGroups.computeIfAbsent(telOrEmail, n -> new HashSet<>());
                    phoneGroupSet.addAll(spareGroups);
                }
            }
        }
    }

    /**
     * Parses the structured format. fields lists the column names and data holds one array per
     * user; columns are located by the names uid, groups, email and phone. Group tokens are
     * counted and filtered as in parseLicenseUsers. A record maps nothing when uid is blank or
     * when both phone and email are blank. Otherwise its groups go to the phone map when phone is
     * non-blank, else to the email map. A missing column leaves a null index, and unboxing it
     * throws.
     */
    private void parseKbcUsers(Object data, Map<String, Set<String>> phoneGroups, Map<String, Set<String>> emailGroups,
            Map<String, String> correctUid, Map<String, Integer> groupCountMap)
    {
        LOG.info("KBC格式许可解析中......");
        if (data == null)
        {
            return;
        }

        JSONObject usersObj = JSON.parseObject(String.valueOf(data));
        if (usersObj == null)
        {
            return;
        }
        String userField = "uid";
        String groupField = "groups";
        String emailField = "email";
        String phoneField = "phone";

        Set<String> groupNumberSet = getGroupNumbers();

        // fieldIndex maps each column name to its position, so column order may differ between
        // licenses.
        JSONArray fieldsList = usersObj.getJSONArray("fields");
        Map<String, Integer> fieldIndex = new HashMap<>(16);
        for (int i = 0; i < fieldsList.size(); i++)
        {
            fieldIndex.put(fieldsList.getString(i), i);
        }
        JSONArray dataList = usersObj.getJSONArray("data");
        for (Object obj : dataList)
        {
            JSONArray record = (JSONArray) obj;
            String uid = record.getString(fieldIndex.get(userField));
            String tmpGroups = record.getString(fieldIndex.get(groupField));
            String email = record.getString(fieldIndex.get(emailField));
            String phone = record.getString(fieldIndex.get(phoneField));

            List<String> tempAuthorizations = Arrays.asList(tmpGroups.split("\\|"));
            List<String> spareGroups = new ArrayList<>(tempAuthorizations.size());

            for (String auth : tempAuthorizations)
            {
                // 只保留非类型2且非空的分组编码
                if (!groupNumberSet.contains(auth) && !"".equals(auth))
                {
                    spareGroups.add(auth);
                }


                Integer curCount = groupCountMap.get(auth);
                if (curCount == null)
                {
                    curCount = 0;
                }
                groupCountMap.put(auth, curCount + 1);
            }
            if (StringUtils.isBlank(phone) && StringUtils.isBlank(email) || StringUtils.isBlank(uid))
            {
                continue;
            }
            correctUid.put(phone, uid);

            if (CollectionUtils.isNotEmpty(spareGroups))
            {
                // 优先按手机号，其次按邮箱
                if (StringUtils.isNotBlank(phone))
                {
                    Set<String> phoneGroupSet = phoneGroups.computeIfAbsent(phone, n -> new HashSet<>());
                    phoneGroupSet.addAll(spareGroups);
                }

                else if (StringUtils.isNotBlank(email))
                {
                    Set<String> emailGroupSet = emailGroups.computeIfAbsent(email, n -> new HashSet<>());
                    emailGroupSet.addAll(spareGroups);
                }

            }
        }
    }

    /**
     * 清掉所有用户的分组状态
     */
    private void clearUserGroupStatus()
    {
        try
        {
            // Sets every row of the current user-group table to status 3. Used when no license
            // contact carried a group; errors are only logged.
            String sql = "UPDATE " + userLicGroupTable + " SET FSYNCSTATUS = '3'";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e)
        {
            LOG.error("UpdateLicGroupUser.updateUserGroupExcetion失败", e);
        }
    }

    /**
     * 获取子模块的代码
     */
    private Set<String> getSubModuleCodes(Map<String, Object> obj)
    {
        try
        {
            // Returns the trimmed, non-blank simpleCode of each entry in subModules; codes " A ",
            // "" and null give {A}. A missing subModules field, or any parse error, is logged and
            // yields an empty set.
            List<Map<String, Object>> subModules = JSONObject.parseObject(obj.get("subModules").toString(),
                    List.class);
            if (subModules == null || subModules.isEmpty())
            {
                return new HashSet<>(0);
            }
            Set<String> modules = new HashSet<>(subModules.size());
            for (Map<String, Object> subModule : subModules)
            {
                String productId = (String) subModule.get("productId");
                String name = (String) subModule.get("name");
                String code = (String) subModule.get("simpleCode");
                if (code != null)
                {
                    code = code.trim();
                }
                LOG.info("productId: " + productId + ", name: " + name + ", simpleCode: " + code);
                if (StringUtils.isBlank(code))
                {
                    continue;
                }
                modules.add(code);
            }
            return modules;
        } catch (Exception e)
        {
            LOG.info("解析许可模块信息异常，可能是旧的许可格式:" + e.getMessage(), e);
            return new HashSet<>(0);
        }
    }

    /**
     * 只控制数量许可的用户分组状态更新
     */
    private void updateCtrlAmountGroupStatus(Map<String, Object> groupCountMap, Map<String, Integer> recordGroupCountMap, Map<String, Long> groupNumberToId, boolean isManual, LicenseSyncLog licenseSyncLog)
    {
        // Count-only status rule. For each licensed group it counts rows of enabled, non-forbidden
        // users and writes the licensed count (when exceeded) or the actual count into
        // recordGroupCountMap. It then sets rows of enabled users to 1, handles disabled users,
        // and sets rows of unlisted groups to 3. For exceeded groups it resets all rows to 3 and
        // revalidates the earliest-assigned ones up to the licensed count. Failures after the
        // first pass persist the sync log and throw KDBizException.
        boolean updateInvalid = false;
        Set<String> numberCanActivedSet = new HashSet<>(groupCountMap.size());
        Map<Long, Integer> groupIdCount = new HashMap<>(16);
        // 校验各分组下已分配的有效用户数量是否大于新的许可数量
        List<LicenseSyncDetailLog> details = licenseSyncLog.getLogs();
        for (Map.Entry<String, Object> entry : groupCountMap.entrySet())
        {
            String groupName = entry.getKey();
            Object countObj = entry.getValue();
            DynamicObject[] objects = BusinessDataServiceHelper.load(userLicGroupEntity,
                    SYNC_STATUS_FIELD + "," + GROUP_FIELD + "." + NUMBER_FIELD, new QFilter[] {
                            new QFilter(GROUP_FIELD, "=", groupNumberToId.get(groupName)),
                            new QFilter("user.enable", "=", '1'),
                            new QFilter("user.isforbidden", "=", '0') });
            int licenseUserCount = Integer.parseInt(countObj.toString());
            // With a licensed count of 5: 7 active rows mark the group as exceeded and record 5, 3
            // rows record 3, and no rows leave the parser's count unchanged.
            if (null != objects && objects.length > licenseUserCount)
            {
                updateInvalid = true;
                numberCanActivedSet.add(groupName);
                DynamicObject groupObj = objects[0].getDynamicObject(GROUP_FIELD);
                groupIdCount.put(groupObj.getLong("id"), licenseUserCount);
                // 分配超出时记录为最大数量
                recordGroupCountMap.put(groupObj.getString(NUMBER_FIELD), licenseUserCount);
                if (isManual)
                {
                    String msg = groupObj.getString("name") + ResManager.loadKDString("分配用户数量超过最大数量",
                            "UpdateLicGroupUser_36", "bos-license-business");
                    LicenseServiceHelper.addLog(updateLicenseOperation, msg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicenseOperation);
                    licenseSyncDetailLog.setDescription(msg);
                    licenseSyncDetailLog.setSuccess(false);
                    details.add(licenseSyncDetailLog);
                }
                continue;
            } else if (null != objects && objects.length > 0)
            {
                // 未超出时记录当前已分配的有效数量
                DynamicObject groupObj = objects[0].getDynamicObject(GROUP_FIELD);
                // Records the actual number of active rows for groups within the limit.
                recordGroupCountMap.put(groupObj.getString(NUMBER_FIELD), objects.length);
            }
        }
        // No licensed module at all: every row becomes status 3, and disabled users are not
        // processed.
        if (groupCountMap.isEmpty())
        {
            String sqlAll = "UPDATE " + userLicGroupTable + " set FSYNCSTATUS = '3'";
            DB.execute(DBRoute.base, sqlAll);
            return;
        }
        try
        {
            // 启用且未禁用的用户设为有效，再处理禁用人员
            String sqlAll = "UPDATE " + userLicGroupTable
                    + " set FSYNCSTATUS = '1' WHERE FUSERID IN (SELECT A.FID FROM T_SEC_USER A JOIN T_SEC_USER_U U ON A.FID = U.FID WHERE A.FENABLE = '1' AND U.FISFORBIDDEN = '0')";
            // This update validates rows of every enabled user in every group. The later steps
            // narrow it down and must follow in this order: disabled users, then unlisted groups,
            // then exceeded groups.
            DB.execute(DBRoute.base, sqlAll);
            processDisabledUsers(licenseSyncLog, "3", updateLicenseOperation);
            // 不在许可中的分组更新为无效
            QFilter userQf = new QFilter(GROUP_FIELD + "." + NUMBER_FIELD, "not in", groupCountMap.keySet());
            // Rows of groups outside the license are invalidated with one detail per user, giving
            // the newly-downloaded reason.
            DynamicObject[] updateInvalid1 = BusinessDataServiceHelper.load(userLicGroupEntity,
                    "user," + SYNC_STATUS_FIELD, userQf.toArray());
            if (updateInvalid1 != null && updateInvalid1.length > 0)
            {
                Set<Object> users = new HashSet<>(updateInvalid1.length);
                for (DynamicObject obj : updateInvalid1)
                {
                    obj.set(SYNC_STATUS_FIELD, 3);
                    DynamicObject user = obj.getDynamicObject("user");
                    if (null != user)
                    {
                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        if (users.add((Long) user.getPkValue()))
                        {
                            licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                            licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                            licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                            licenseSyncDetailLog.setLogType("3");
                            licenseSyncDetailLog.setOperation(updateLicenseOperation);
                            licenseSyncDetailLog.setReason(newDownloadReason);
                            licenseSyncDetailLog.setDescription(ctrlAmountDesc);
                            licenseSyncDetailLog.setSuccess(false);
                            details.add(licenseSyncDetailLog);
                        }
                    }
                }
                SaveServiceHelper.save(updateInvalid1);
            }
            // 分配超出的分组先全部设为无效，再按许可数量重新激活
            if (updateInvalid)
            {
                if (CollectionUtils.isNotEmpty(numberCanActivedSet))
                {
                    List<Object[]> temp = new ArrayList<>(numberCanActivedSet.size());
                    for (String number : numberCanActivedSet)
                    {
                        temp.add(new Object[] { number });
                    }
                    // 根据分组编号
                    String sql = "UPDATE " + userLicGroupTable + " SET FSYNCSTATUS = '3' WHERE FGROUPID in "
                            + "(SELECT FID FROM T_LIC_GROUP WHERE FNUMBER = ?)";
                    // Resets exceeded groups by number in one batch. numberCanActivedSet and
                    // groupIdCount are filled together, so every group reset here is revalidated
                    // next.
                    DB.executeBatch(DBRoute.base, sql, temp);
                    // 重新激活
                    for (Map.Entry<Long, Integer> entry : groupIdCount.entrySet())
                    {
                        setGroupAssignedStatus(entry);
                    }
                }
            }
        } catch (Exception ex)
        {
            LOG.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", ex);
            String msg = ResManager.loadKDString("更新用户许可分组状态异常", "UpdateLicGroupUser_37", "bos-license-business");
            licenseSyncLog.setDescription(msg);
            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            throw new KDBizException(msg);
        }
    }

    /**
     * 按分配时间将分组内前N个有效用户设为有效
     */
    private void setGroupAssignedStatus(Map.Entry<Long, Integer> groupCount)
    {
        // Selects, with a top clause built from the licensed count, the earliest-assigned rows of
        // the group among enabled, non-forbidden users, and sets them to status 1. With a count of
        // 2 and assignments at t1 < t2 < t3, the first two rows become valid and the third stays
        // at 3.
        String updateSql = "select top " + groupCount.getValue() + " fid from " + userLicGroupTable
                + " where fgroupid = ? and fuserid in (select a.fid from t_sec_user a join t_sec_user_u u on a.fid = u.fid "
                + "where a.fenable = '1' and u.fisforbidden = '0') order by fassigntime asc ";
        // Collects the selected row fids into a set for the update below.
        Set<Long> ids = (Set<Long>) DB.query(DBRoute.base, updateSql, new Object[] { groupCount.getKey() },
                resultSet -> {
                    Set<Long> fids = new HashSet<>(16);
                    while (resultSet.next())
                    {
                        fids.add(resultSet.getLong("fid"));
                    }
                    return fids;
                });

        SqlBuilder builder = new SqlBuilder()
                .append("UPDATE " + userLicGroupTable + " SET FSYNCSTATUS = '1' WHERE ");
        builder.appendIn("FID", new ArrayList<>(ids));
        DB.execute(DBRoute.base, builder);
    }

    /**
     * 判断是否为只控制数量的许可
     */
    private boolean isCtrlAmountLicense(List<?> licenseGroups, boolean isTest)
    {
        // Scans every module of every license, starting from 3. A module named G_RSRI with a
        // positive count sets 2, one named G_CRI sets 1, and the last match overwrites earlier
        // ones. An unparsable licenseNum counts as 0. Non-test runs cache the result under
        // isCtrlAmount and return LicenseCache.isCtrlAmount(); test runs return true whenever
        // either module was found.
        String result = "3";
        String flagType = LicenseCacheMrg.getType4IsCtrlAmount();
        for (Object obj : licenseGroups)
        {
            Map<String, Object> licenseInfo = (Map<String, Object>) JSONObject.parseObject(obj.toString(), Map.class);
            Map<String, Object> contentInfo = (Map<String, Object>) JSONObject
                    .parseObject(licenseInfo.get("content").toString(), Map.class);
            List<Map<String, Object>> moduleDetails = JSONObject
                    .parseObject(contentInfo.get("moduleDetails").toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleDetails)
            {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null)
                {
                    LOG.error("moduleInfo or moduleName is null");
                    continue;
                }
                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNum = moduleInfo.get("licenseNum");
                int num = 0;
                try
                {
                    num = Integer.parseInt(licenseNum + "");
                } catch (Exception e)
                {
                    LOG.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum
                            + "format exception");
                }
                if ("G_RSRI".equalsIgnoreCase(moduleName) && num > 0)
                {
                    LOG.info("isCtrlAmountLicense isCtrlAmount 2");
                    result = "2";
                }
                else if ("G_CRI".equalsIgnoreCase(moduleName) && num > 0)
                {
                    LOG.info("isCtrlAmountLicense isCtrlAmount 1");
                    result = "1";
                }
            }
        }
        if (!isTest)
        {
            LicenseCacheMrg.putCache(flagType, "isCtrlAmount", result);
        }
        return isTest ? !"3".equals(result) : LicenseCache.isCtrlAmount();
    }
    
    /**
     * 解析许可版本并写入缓存：PM_STD(标准)、PM_ENT（企业）、PM_EXCL（专属）
     *
     * @param result
     */
    private void parseModeType(List<?> result) {

        // Writes mode type 1, 2 or 3 for a positive-count PM_STD, PM_ENT or PM_EXCL module.
        // Because the caller clears the key first, the last matching module wins, and a list with
        // none leaves the type unset.
        String modeTypeKey = LicenseCacheMrg.getType4ModeType();
        for (Object obj : result) {
            Map<String, Object> licenseInfo = (Map<String, Object>) JSONObject.parseObject(obj.toString(), Map.class);
            Map<String, Object> contentInfo = (Map<String, Object>) JSONObject
                    .parseObject(licenseInfo.get("content").toString(), Map.class);
            List<Map<String, Object>> moduleDetails = JSONObject
                    .parseObject(contentInfo.get("moduleDetails").toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleDetails) {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                    LOG.info("moduleInfo or moduleName is null");
                    continue;
                }
                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNum = moduleInfo.get("licenseNum");
                int num = 0;
                try {
                    num = Integer.parseInt(licenseNum + "");
                } catch (Exception e) {
                    LOG.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum
                            + "format exception");
                }
                if ("PM_STD".equalsIgnoreCase(moduleName) && num > 0) {
                    LOG.info("ModeType 1");
                    LicenseCacheMrg.putCache(modeTypeKey, "ModeType", "1");
                }
                else if ("PM_ENT".equalsIgnoreCase(moduleName) && num > 0) {
                    LOG.info("ModeType 2");
                    LicenseCacheMrg.putCache(modeTypeKey, "ModeType", "2");
                }
                else if ("PM_EXCL".equalsIgnoreCase(moduleName) && num > 0) {
                    LOG.info("ModeType 3");
                    LicenseCacheMrg.putCache(modeTypeKey, "ModeType", "3");
                }
            }
        }

    }

    /**
     * 根据手机更新用户分组表
     */
    private void updateByPhone(Map<String, Long> groupNumberToId, Map<String, Set<String>> phoneGroups,
            LicenseSyncLog licenseSyncLog)
    {
        // Reconciles one batch of phones. It loads rows whose user is enabled, not forbidden and
        // has a batch phone, plus enabled, non-built-in users by phone. A row whose group is still
        // in its phone's set becomes status 1 and consumes that group; any other row becomes 3,
        // with one detail per user. For phone P licensed for G1 and G2, with rows G1 and G3: G1
        // stays valid, G3 becomes 3, and assignGroups creates a G2 row. A second G1 row for P
        // finds G1 already consumed and becomes 3.
        DynamicObject[] lic = BusinessDataServiceHelper.load(userLicGroupEntity, "user,"
                + GROUP_FIELD + "." + NUMBER_FIELD + "," + SYNC_STATUS_FIELD,
                            new QFilter[] { new QFilter(USER_PHONE_FIELD, "in", phoneGroups.keySet()),
                                            new QFilter("user.enable", "=", "1"),
                                            new QFilter("user.isforbidden", "=", "0") });

        // 加载启用且未禁用的用户，根据手机查询
        DynamicObject[] enabledPhoneUsers = BusinessDataServiceHelper.load(BOS_USER_ENTITY, PHONE_FIELD,
                new QFilter[] { new QFilter(PHONE_FIELD, "in", phoneGroups.keySet()),
                        new QFilter("id", "not in", Arrays.asList(ignoredUserIds)),
                        new QFilter("enable", "=", "1"),
                        new QFilter("isforbidden", "=", "0") } );

        if (lic != null && lic.length > 0)
        {
            // If two users share a phone, only the last one put into the map receives the new
            // groups.
            Map<String, Object> tmpIds = new HashMap<>(enabledPhoneUsers.length);
            Set<Object> users = new HashSet<>(lic.length);
            for (DynamicObject temp : enabledPhoneUsers)
            {
                tmpIds.put(temp.getString(PHONE_FIELD), temp.getPkValue());
            }
            List<LicenseSyncDetailLog> details = licenseSyncLog.getLogs();
            for (DynamicObject ul : lic)
            {
                DynamicObject user = ul.getDynamicObject("user");
                if (null != user)
                {
                    String phone = user.getString(PHONE_FIELD);
                    String groupNumber = ul.getString(GROUP_FIELD + "." + NUMBER_FIELD);
                    Set<String> groupSet = phoneGroups.get(phone);
                    if (groupSet != null && groupSet.remove(groupNumber))
                    {
                        if (groupSet.isEmpty())
                        {
                            // 移除空的一项
                            phoneGroups.remove(phone);
                        } else
                        {
                            phoneGroups.put(phone, groupSet);
                        }
                        ul.set(SYNC_STATUS_FIELD, 1);
                    } else
                    {
                        ul.set(SYNC_STATUS_FIELD, 3);
                        if (users.add((Long) user.getPkValue()))
                        {
                            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                            licenseSyncDetailLog.setLogType("3");
                            licenseSyncDetailLog.setOperation(updateLicenseOperation);
                            licenseSyncDetailLog.setReason(userGroupNotInLicenseReason);
                            licenseSyncDetailLog.setDescription(phoneGroupDesc);
                            licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                            licenseSyncDetailLog.setPhone(phone);
                            licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                            licenseSyncDetailLog.setSuccess(false);
                            details.add(licenseSyncDetailLog);
                        }
                    }
                }
            }
            // The entity type is taken from the first loaded row, and all rows, valid or
            // invalidated, are saved in one call.
            SaveServiceHelper.save(lic[0].getDataEntityType(), lic);
            // 为剩下的手机号分配新的组
            assignGroups(groupNumberToId, phoneGroups, tmpIds);
        } else
        {
            // With no existing rows, users are looked up by phone without the enabled and built-in
            // filters, and every licensed group is assigned.
            Map<String, Object> tmpIds = queryUsersByPhone(phoneGroups.keySet());
            if (tmpIds != null && tmpIds.size() > 0)
            {
                assignGroups(groupNumberToId, phoneGroups, tmpIds);
            }
        }

    }

    /**
     * 获取类型为2的分组编码
     */
    private Set<String> getGroupNumbers()
    {
        // Group numbers of type 2. The parsers count them but keep them out of the contact maps,
        // so they are never assigned by contact.
        String sql = "select fnumber from t_lic_group where ftype ='2' ";
        final HashSet<String> groupNumberSet = new HashSet<>(110);
        DB.query(DBRoute.base, sql, resultSet -> {
            while (resultSet.next())
            {
                groupNumberSet.add(resultSet.getString("fnumber"));
            }
            return true;
        });

        return groupNumberSet;
    }

    /**
     * 根据邮箱更新用户分组表
     */
    private void updateByEmail(Map<String, Long> groupNumberToId, Map<String, Set<String>> emailGroups,
            LicenseSyncLog licenseSyncLog)
    {
        // Same reconciliation as updateByPhone, keyed by email. A matched row consumes its group
        // from the email's set, unmatched rows become status 3 with one detail per user, and
        // leftover groups are assigned to enabled, non-built-in users.
        DynamicObject[] lic = BusinessDataServiceHelper.load(userLicGroupEntity, "user,"
                + GROUP_FIELD + "." + NUMBER_FIELD + "," + SYNC_STATUS_FIELD,
                            new QFilter[] { new QFilter(USER_EMAIL_FIELD, "in", emailGroups.keySet()),
                                            new QFilter("user.enable", "=", "1"),
                                            new QFilter("user.isforbidden", "=", "0") });
        // 加载启用且未禁用的用户，根据邮箱查询
        DynamicObject[] enabledEmailUsers = BusinessDataServiceHelper.load(BOS_USER_ENTITY, EMAIL_FIELD,
                new QFilter[] { new QFilter(EMAIL_FIELD, "in", emailGroups.keySet()),
                        new QFilter("id", "not in", Arrays.asList(ignoredUserIds)),
                        new QFilter("enable", "=", "1"),
                        new QFilter("isforbidden", "=", "0") } );

        if (lic != null && lic.length > 0)
        {
            Map<String, Object> tmpIds = new HashMap<>(enabledEmailUsers.length);
            Set<Object> users = new HashSet<>(lic.length);
            for (DynamicObject temp : enabledEmailUsers)
            {
                tmpIds.put(temp.getString(EMAIL_FIELD), temp.getPkValue());
            }
            List<LicenseSyncDetailLog> details = licenseSyncLog.getLogs();
            for (DynamicObject ul : lic)
            {
                DynamicObject user = ul.getDynamicObject("user");
                if (null != user)
                {
                    String email = user.getString(EMAIL_FIELD);
                    String groupNumber = ul.getString(GROUP_FIELD + "." + NUMBER_FIELD);
                    Set<String> groupSet = emailGroups.get(email);
                    if (groupSet != null && groupSet.remove(groupNumber))
                    {
                        if (groupSet.isEmpty())
                        {
                            // 移除空的一项
                            emailGroups.remove(email);
                        } else
                        {
                            emailGroups.put(email, groupSet);
                        }
                        ul.set(SYNC_STATUS_FIELD, 1);
                    } else
                    {
                        ul.set(SYNC_STATUS_FIELD, 3);

                        if (users.add((Long) user.getPkValue()))
                        {
                            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                            licenseSyncDetailLog.setLogType("3");
                            licenseSyncDetailLog.setOperation(updateLicenseOperation);
                            licenseSyncDetailLog.setReason(userGroupNotInLicenseReason);
                            licenseSyncDetailLog.setDescription(emailGroupDesc);
                            licenseSyncDetailLog.setUser(user.getString(NAME_FIELD));
                            licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                            licenseSyncDetailLog.setEmail(email);
                            licenseSyncDetailLog.setSuccess(false);
                            details.add(licenseSyncDetailLog);
                        }
                    }
                }
            }
            // 更新用户分组关联关系
            SaveServiceHelper.save(lic[0].getDataEntityType(), lic);
            // 为剩下的邮箱分配新的组
            assignGroups(groupNumberToId, emailGroups, tmpIds);
        } else
        {
            // As for phones, the fallback lookup applies no enabled or built-in filters.
            Map<String, Object> tmpIds = queryUsersByEmail(emailGroups.keySet());
            if (tmpIds != null && tmpIds.size() > 0)
            {
                assignGroups(groupNumberToId, emailGroups, tmpIds);
            }
        }

    }

    /**
     * 根据手机号查询用户
     */
    private Map<String, Object> queryUsersByPhone(Set<String> phones)
    {
        // Maps each phone to a user id for every user with a listed phone, with no status filter.
        // A shared phone keeps the last loaded user.
        DynamicObject[] result = BusinessDataServiceHelper.load(BOS_USER_ENTITY, PHONE_FIELD,
                new QFilter[] { new QFilter(PHONE_FIELD, "in", phones) });
        Map<String, Object> tmpIds = new HashMap<>(result.length);
        for (DynamicObject temp : result)
        {
            tmpIds.put(temp.getString(PHONE_FIELD), temp.getPkValue());
        }
        return tmpIds;
    }

    /**
     * 根据邮箱查询用户
     */
    private Map<String, Object> queryUsersByEmail(Set<String> emails)
    {
        DynamicObject[] result = BusinessDataServiceHelper.load(BOS_USER_ENTITY, EMAIL_FIELD,
                new QFilter[] { new QFilter(EMAIL_FIELD, "in", emails) });
        Map<String, Object> tmpIds = new HashMap<>(result.length);
        for (DynamicObject temp : result)
        {
            tmpIds.put(temp.getString(EMAIL_FIELD), temp.getPkValue());
        }
        return tmpIds;
    }

    /**
     * 为用户分组
     */
    private void assignGroups(Map<String, Long> groupNumberToId, Map<String, Set<String>> contactGroups,
            Map<String, Object> tmpIds)
    {
        // Creates one row per remaining contact and group, with status 1, stamped now and license
        // source 3, plus a matching assign log by the current operator. Contacts with no user id
        // in tmpIds, and groups with no local id, are skipped. Rows are saved in one call, and the
        // logs are written only after that save. The user id must be a Long for the log cast.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        List<LicenseAssignLog> logList = new ArrayList<>(16);
        List<Object> userGroups = new ArrayList<>(16);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(userLicGroupEntity);

        // 为剩下的用户添加新的组
        for (Map.Entry<String, Set<String>> entry : contactGroups.entrySet())
        {
            for (String groupNumber : entry.getValue())
            {
                // Missing contacts are logged once per group of that contact, since the check sits
                // inside the group loop.
                if (!tmpIds.containsKey(entry.getKey()))
                {
                    // 用户不存在则跳过
                    LOG.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                    continue;
                }

                Object obj = tmpIds.get(entry.getKey());
                if (StringUtils.isBlank(obj))
                {
                    LOG.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                    continue;
                }

                if (groupNumberToId.get(groupNumber) == null)
                {
                    // 本地没有此分组
                    continue;
                }

                // 新增用户分组关系
                DynamicObject object = new DynamicObject(entityType);
                object.set("user", obj);
                object.set(GROUP_FIELD, groupNumberToId.get(groupNumber));
                object.set(SYNC_STATUS_FIELD, 1);
                object.set("assigntime", TimeServiceHelper.now());
                object.set("licensesource", 3);
                userGroups.add(object);
                logList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, (Long) obj, "", 3, 0,
                        groupNumberToId.get(groupNumber), true));
            }
        }

        if (userGroups != null && userGroups.size() > 0)
        {
            SaveServiceHelper.save(entityType, userGroups.toArray());
            ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
            licenseService.addAssignLogs(logList);
        }

    }

    /**
     * 空值转空字符串
     */
    private String nullToEmpty(String value)
    {
        // Lets the index-guarded reads in parseLicenseUsers return an empty string for a missing
        // field.
        return value == null ? "" : value;
    }

    /**
     * 向租户管理中心发送请求并解析返回的json
     */
    private Map<?, ?> postLicenseRequest(String url, String postData, LicenseSyncLog licenseSyncLog)
            throws IOException
    {
        // Posts JSON with the header from SynUserToCloudUtils and the class timeouts, then parses
        // the body as a map. A body that is not JSON is logged as a type 3 failure, the sync log
        // is persisted, and a KDBizException carrying the raw body is thrown.
        // downloadAndUpdateLicUser does not catch it, so it reaches syncLicense's exception
        // branch.
        String response = HttpClientUtils.postjson(url, SynUserToCloudUtils.getHttpRequestJsonHeader(), postData,
                CONNECT_TIMEOUT, READ_TIMEOUT);
        Map<?, ?> result;
        try
        {
            result = JSONObject.parseObject(response, Map.class);
        } catch (Exception e)
        {
            String msg = ResManager.loadKDString("获取到异常json:", "UpdateLicGroupUser_27", "bos-license-business") + response;
            LicenseServiceHelper.addLog(updateLicenseOperation, msg);

            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(updateLicenseOperation);
            licenseSyncDetailLog.setDescription(msg);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            throw new KDBizException(response);
        }
        return result;
    }

}
