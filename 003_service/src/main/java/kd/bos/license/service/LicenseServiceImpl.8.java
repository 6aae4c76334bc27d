package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.license.SynUserToCloudUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * License checks and queries: app and development rights by license group, bought groups and apps,
 * remaining counts, deployment type and license type.
 */
public class LicenseServiceImpl implements ILicenseService {

    private static final String USER_ENTITY = "bos_user";

    private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String REG_USER_LOG_ENTITY = "lic_reguserlog";

    private static final String USER_BITMAP_INDEX_ENTITY = "lic_userbitmapindex";

    private static final String OP_NAME_KEY = "opname";

    private static final String OP_DESCRIPTION_KEY = "opdescription";

    /**
     * App ids for which a user type containing "3" short-circuits the checks below.
     */
    private static List<String> PERMITTED_APP_IDS = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");

    // 校验应用使用权
    private static LicenseCheckResult checkLicenseByApp(Long userId, String appId) {
        // 默认返回无许可
        LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("无许可", "LicenseServiceImpl_118", "bos-mservice-license", new Object[0]));
        Long groupId = 0L;
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
        String isv = appMetadata.getIsv();
        AppElement appElement = appMetadata.getAppElement();
        LOG.info("checkLicenseRight isv:" + isv);
        // Only apps whose ISV equals this literal go through the controlled-group checks. All
        // others are decided by group 13 alone.
        if ("kingdee".equals(isv)) {

            // 读取受控分组
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            LOG.info("checkLicenseRight group:" + group);

            if (StringUtils.isNotBlank(group)) {
                String[] groupIds = group.split(";");
                for (String groupStr : groupIds) {
                    // Groups are tried in the order stored in the semicolon-separated list, and
                    // the first grant wins. If none grants, checkResult holds the denial from the
                    // last group.
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, Long.parseLong(groupStr));
                    if (checkResult.getHasLicense()) {
                        break;
                    }
                }

                // 指定应用下，用户类型包含3时直接返回当前结果
                if (PERMITTED_APP_IDS.contains(appId)) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, USER_ENTITY);
                    if (user != null) {
                        String usertype = user.getString("usertype");
                        String[] usertypeArray = usertype.split(",");
                        if (usertypeArray != null) {
                            for (int index = 0; index < usertypeArray.length; index++) {
                                if ("3".equals(usertypeArray[index]))
                                    return checkResult;
                            }
                        }
                    }
                }

                // 检查是否有对应应用受控分组
                if (checkResult != null && checkResult.getHasLicense()) {
                    // 全体用户应用检查分组39，否则检查分组40

                    if ((appElement != null) && "1".equals(appElement.getAllUserApp())) {
                        groupId = 39L;
                    } else {
                        groupId = 40L;
                    }

                    // The all-user-app flag "1" selects group 39, anything else selects 40.
                    // Membership returns at once; a denial falls back to group 13 at the end of
                    // the method. A null result leaves 39 or 40 in place, so that same group is
                    // checked again below.
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupId);
                    // 不在该分组时改查默认分组
                    if ((checkResult != null) && !checkResult.getHasLicense()) {
                        groupId = 13L;
                    } else if ((checkResult != null) && checkResult.getHasLicense()) {
                        return checkResult;
                    }
                } else {
                    LOG.info("无应用受控的对应分组许可");
                    groupId = 13L;
                }
            } else {
                // 无应用受控配置，走默认分组
                groupId = 13L;
            }
        } else {
            // 非金蝶应用，走默认分组
            groupId = 13L;
        }
        checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupId);
        return checkResult;
    }

    // 校验开发权限
    private static LicenseCheckResult checkDevLicense(Long userId, String appId, String entityType) {
        // It stays null for apps whose ISV does not match or that have no controlled group, and
        // then only group 13 decides below.
        LicenseCheckResult checkResult = null;
        String isv = AppMetaServiceHelper.loadAppMetadataById(appId).getIsv();
        LOG.info("checkLicenseRight isv:" + isv);
        if ("kingdee".equals(isv)) {

            // 读取受控分组
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            LOG.info("checkLicenseRight group:" + group);

            if (StringUtils.isNotBlank(group)) {
                String[] groupIds = group.split(";");
                for (String groupStr : groupIds) {
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, Long.parseLong(groupStr));
                    if (checkResult.getHasLicense()) {
                        break;
                    }
                }
                // 指定应用下，用户类型包含3时直接返回当前结果
                if (checkResult.getHasLicense() && PERMITTED_APP_IDS.contains(appId)) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, USER_ENTITY);
                    if (user != null) {
                        String usertype = user.getString("usertype");
                        String[] usertypeArray = usertype.split(",");
                        if (usertypeArray != null) {
                            for (int index = 0; index < usertypeArray.length; index++) {
                                if ("3".equals(usertypeArray[index]))
                                    return checkResult;
                            }
                        }
                    }
                }

                // 检查是否有对应应用受控分组
                if (checkResult != null && checkResult.getHasLicense()) {
                    // A group grant is further narrowed by the CP_DEVB perform-group check. Only
                    // then is the dev config consulted.
                    checkResult = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
                }

                if (checkResult != null && checkResult.getHasLicense()) {
                    DynamicObject[] stddevCfg = BusinessDataServiceHelper.load("lic_stddevcfg", "bizapp, bizobject", null);
                    int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
                    int formCount = getDevEntityTypeCount();// 实体数量
                    LOG.info("checkDevLicenseV4.getFormCount : " + formCount);
                    // A null config load, or more distinct configured entity types than the total
                    // of group 252, denies with the configuration message.
                    if (stddevCfg == null || formCount > totalNumber) {
                        checkResult.setHasLicense(Boolean.FALSE);
                        checkResult.setMsg(ResManager.loadKDString("应用菜单未配置到开发服务运行时融合版配置中或无开发服务运行时-独立版分组许可，请联系管理员。", "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]));
                    } else {
                        // 开发权限--配置中没有当前应用与实体时需要提示
                        Set<String> bizAppEntityTypeSet = new HashSet<>(stddevCfg.length);
                        for (DynamicObject dynamicObject : stddevCfg) {
                            String bizAppId = dynamicObject.getString("bizapp_id");
                            DynamicObject devObj = dynamicObject.getDynamicObject("bizobject");
                            if (devObj != null) {
                                String devObjNumber = devObj.getString("number");
                                bizAppEntityTypeSet.add(bizAppId + "_" + devObjNumber);
                            }
                        }
                        // Keys have the form bizapp_id + "_" + entity number. Config rows without
                        // a bizobject add no key, so they can never match.
                        if (!bizAppEntityTypeSet.contains(appId + "_" + entityType)) {
                            checkResult.setHasLicense(Boolean.FALSE);
                            checkResult.setMsg(ResManager.loadKDString("应用菜单未配置到开发服务运行时融合版配置中或无开发服务运行时-独立版分组许可，请联系管理员。", "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]));
                        }
                    }
                }
            }
        }

        if(checkResult != null && checkResult.getHasLicense()) {
            return checkResult;
        } else {
            // Group 13 is the fallback for every path that did not grant above.
            LicenseCheckResult dFCtrpCheckResult = LicenseServiceHelper.checkUserInGroup(userId, 13L);
            // A failed earlier result is kept when the fallback group 13 check is null or also
            // denies, so the caller sees the more specific message from above rather than the
            // generic one from group 13.
            if(checkResult != null && ((dFCtrpCheckResult != null && !dFCtrpCheckResult.getHasLicense()) || dFCtrpCheckResult == null)) {
                return checkResult;
            } else {
                return dFCtrpCheckResult;
            }
        }
    }


    // 获取开发权限相关实体数量
    private static int getDevEntityTypeCount() {
        // Counts distinct entity types across all configured apps. An empty result set yields 0.
        return (Integer) DB.query(DBRoute.base, "SELECT COUNT(DISTINCT FENTITYTYPEID) ENTITYCOUNT FROM T_LIC_STANDDEVCONFIG", resultSet -> {
            int count = 0;
            while (resultSet.next()) {
                count = resultSet.getInt("ENTITYCOUNT");
            }
            return count;
        });
    }

    /**
     * 签名方法
     */
    @Override
    public String sign(String data, String privateKey) {
        try {
            return RSAUtil.sign(data, privateKey);
        } catch (Exception e) {
            LOG.error("LicenseServiceImpl.sign签名失败", e);
        }
        // An empty string signals a signing failure, and the exception is logged.
        return "";
    }

    /**
     * 验签方法
     */
    @Override
    public boolean verify(String data, String publicKey, String sign) {
        try {
            return RSAUtil.verify(data, publicKey, sign);
        } catch (Exception e) {
            LOG.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
        }
        // Any exception is logged at info level with its message only and reads as a failed
        // verification.
        return false;
    }

    public String getPubTenantType() {
        String requestTenantId = RequestContext.get().getTenantId();
        String cacheKey = "tenant_type_" + requestTenantId;
        String deployType = "tenant_type";
        String pubTenantTypeCache = LicenseCacheMrg.getCache(cacheKey, deployType);
        // The result is cached per tenant as the string "true" or "false". If either remote call
        // throws, tenantType stays null and "false" is cached, so a failed lookup is remembered as
        // a non-public deployment until the cache entry goes away.
        if (StringUtils.isBlank(pubTenantTypeCache)) {
            String tenantType = null;
            try {
                // This must succeed before the type is read. It throws on any reply other than
                // errorcode 100, which skips getTenantTypeFromMc.
                updateLicenseFromCloud();
                tenantType = getTenantTypeFromMc();
            } catch (Exception e) {
                String error = String.format("获取环境部署方式异常，%s", e.getMessage());
                LOG.error(error, e);
            }
            if ("public".equals(tenantType)) {
                tenantType = String.valueOf(true);
            } else {
                tenantType = String.valueOf(false);
            }
            LicenseCacheMrg.putCache(cacheKey, deployType, tenantType);
            pubTenantTypeCache = tenantType;
        }
        return pubTenantTypeCache;
    }

    /**
     * 更新授权信息
     */
    private void updateLicenseFromCloud() {
        String tenantId = RequestContext.get().getTenantId();
        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("tenantId", tenantId);
        String envNumber = System.getProperty("clusterName", null);
        requestParam.put("envNumber", envNumber);
        String mcServerUrl = System.getProperty("mc.server.url", null);
        String requestUrl = mcServerUrl + "/kapi/app/mc/updateLicensefromEASCloud";
        String updateLicenseResJson = null;
        try {
            updateLicenseResJson = HttpClientUtils.postjson(requestUrl, SynUserToCloudUtils.getHttpRequestJsonHeader(), JSON.toJSONString(requestParam), 6000, 6000);
            JSONObject resJson = JSON.parseObject(updateLicenseResJson);
            Object errorCodeObj = resJson.get("errorcode");
            // Only errorcode 100 counts as success. The KDBizException thrown just below is caught
            // by the catch block, so every failure is logged and then ends at the throw after the
            // try.
            if (errorCodeObj != null && Integer.parseInt(errorCodeObj.toString()) == 100) {
                return;
            }
            String error = String.format("调用MC接口更新许可时异常，接口CODE为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s", errorCodeObj, requestUrl, JSON.toJSONString(requestParam), updateLicenseResJson);
            LOG.error(error);
            throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license", new Object[0]));
        } catch (Exception e) {
            String error = String.format("调用MC接口更新许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s", requestUrl, JSON.toJSONString(requestParam), updateLicenseResJson);
            LOG.error(error);
        }
        throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license", new Object[0]));
    }

    /**
     * 获取环境部署方式
     */
    private String getTenantTypeFromMc() {
        // 请求MC获取环境部署方式
        String tenantId = RequestContext.get().getTenantId();
        Map<String, String> canGetLicenseParam = new HashMap<>();
        canGetLicenseParam.put("tenantId", tenantId);
        String mcServerUrl = System.getProperty("mc.server.url", null);
        String requestUrl = mcServerUrl + "/kapi/app/mc/getlicensebytenantid";
        String resultStr = null;
        canGetLicenseParam.remove("envNumber");
        Integer errorcode;
        try {
            resultStr = HttpClientUtils.postjson(requestUrl, SynUserToCloudUtils.getHttpRequestJsonHeader(), JSON.toJSONString(canGetLicenseParam), 6000, 6000);
            JSONObject result = JSON.parseObject(resultStr);
            errorcode = result.getInteger("errorcode");

            if (errorcode != null && Integer.parseInt(errorcode.toString()) == 100) {
                JSONArray groupType = result.getJSONArray("data");
                if (!CollectionUtils.isEmpty(groupType)) {
                    // The type is read from data[0].content.tenantType. A missing or blank value,
                    // or any other errorcode, is logged and ends in the KDBizException at the end
                    // of the method.
                    String tenantType = groupType.getJSONObject(0).getJSONObject("content").getString("tenantType");
                    if (StringUtils.isNotBlank(tenantType)) {
                        return tenantType;
                    }
                }
            }
            String error = String.format("从MC下载许可时异常,接口code为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s", errorcode, requestUrl, JSON.toJSONString(canGetLicenseParam), resultStr);
            LOG.error(error);
        } catch (Exception e) {
            String error = String.format("从MC下载许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s", requestUrl, JSON.toJSONString(canGetLicenseParam), resultStr);
            LOG.error(error);
        }
        throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license", new Object[0]));
    }

    /**
     * 从缓存读取应用系统参数
     */
    private static Object loadAppParam(String key) {
        AppParam param = new AppParam();
        // Parameters are always read with this fixed app id, view type, org and account book.
        param.setAppId("83bfebc8000037ac");
        param.setViewType("15");
        param.setOrgId(Long.valueOf(100000));
        param.setActBookId(Long.valueOf(0));
        Map<String, Object> resultMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // A null parameter map yields null rather than an exception.
        return resultMap == null ? null : resultMap.get(key);
    }

    private static boolean getBooleanParam(String key) {
        Object value = loadAppParam(key);
        // A missing parameter reads as false. Boolean.parseBoolean is true only for "true",
        // ignoring case.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 根据系统参数判断是否打开了权限到授权开关
     */
    private static boolean isPermToLicEnabled() {
        return getBooleanParam("enablepermtolic");
    }

    private static boolean isAutoAssignAllUserLic() {
        return getBooleanParam("autoassignalluserlic");
    }

    @Override
    public Map<Long, String> getHasBoughtLicGroup() {

        Map<Long, String> licGroupIdNameMap = new HashMap<>(32);// 已购买的所有大类分组和名称

        // 查询总数量大于0的分组及名称
        String sql = "SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' ) INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid WHERE ld.ftotalCount > 0";
        // Only groups with a total count above zero count as bought. Names come from the zh_CN
        // locale row.
        try (DataSet ds = DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                licGroupIdNameMap.put(row.getLong("ID"), row.getString("NAME"));
            }
            // 0.1、1.0、1.5版本使用V1默认分组名称
            String productVersion = (String) getProductInfo().get("productversion");
            if (productVersion == null) {
                return licGroupIdNameMap;
            }
            if (productVersion.equals("0.1")
                    || productVersion.equals("1.0")
                    || productVersion.equals("1.5")) {
                Map<String, String> map = LicenseGroupUtil.getLicenseGroupV1("1");
                // Names are overwritten only for keys already in the map. A put on an existing key
                // is not a structural change to a HashMap, so this keySet iterator stays valid.
                // Ids missing from the V1 table keep their database name.
                Iterator<Long> keys = licGroupIdNameMap.keySet().iterator();
                while (keys.hasNext()) {
                    Long key = keys.next();// 大类分组编码
                    if (!map.containsKey(key.toString())) {
                        continue;
                    }
                    String groupName = map.get(key.toString());// v1.0默认大类分组名称
                    licGroupIdNameMap.put(key, groupName);
                }
            }
        } catch (Exception e) {
            LOG.error("LicenseServiceImpl.getHasBoughtLicGroup method error", e);
        }

        return licGroupIdNameMap;
    }

    @Override
    public Set<String> getHasBoughtBizApp() {
        Map<Long, String> licGroupIdNameMap = getHasBoughtLicGroup();
        // 根据licGroupIdNameMap找出有关的应用集合
        QFilter filter = new QFilter("licgroup", "in", licGroupIdNameMap.keySet());
        DynamicObjectCollection query = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[] {filter});
        // No matching rows gives an empty mutable set, never null.
        if (query != null && !query.isEmpty()) {
            Set<String> bizApps = new HashSet<>(query.size());
            for (Iterator iterator = query.iterator(); iterator.hasNext();) {
                DynamicObject bizapp = (DynamicObject) iterator.next();
                bizApps.add(bizapp.getString("bizapp"));
            }
            return bizApps;
        }
        return new HashSet<>(0);
    }

    public Set<String> getAvailableApps() {
        String cache = LicenseCacheMrg.getType4AvailableApp();
        String key = "AvailableApp" + RequestContext.get().getAccountId();
        String value = LicenseCacheMrg.getCache(cache, key);
        // A cached value is returned as is. When the whitelist query is empty, nothing is cached,
        // and the bought apps are recomputed on every call.
        if (StringUtils.isNotBlank(value)) {
            return SerializationUtils.fromJsonString(value, Set.class);
        } else {
            DynamicObjectCollection query = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
            if (query != null && query.isEmpty() == false) {
                Set<String> bizApps = new HashSet<>(query.size());
                for (Iterator iterator = query.iterator(); iterator.hasNext();) {
                    DynamicObject bizapp = (DynamicObject) iterator.next();
                    bizApps.add(bizapp.getString("bizapp"));
                }

                // The result is the union of whitelisted apps and apps linked to bought license
                // groups.
                bizApps.addAll(getHasBoughtBizApp());
                LicenseCacheMrg.putCache(cache, key, SerializationUtils.toJsonString(bizApps));
                return bizApps;
            }
            return getHasBoughtBizApp();
        }
    }

    @Override
    public int getRemainNumber(Object groupId) {
        LOG.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
        // A null group id has no remainder.
        if (groupId == null) {
            return 0;
        }
        //补充集群模式判断
        boolean isHaMode = LicenseUtil.isHighAvailabilityMode();
        //是否为云环境
        Boolean isPubDeployEnv = Boolean.valueOf(getPubTenantType());

        Long id = Long.valueOf(groupId.toString());
        Integer remainCount = Integer.valueOf(0);
        // Only in high-availability mode, with the amount-ignore-time flag off and outside public
        // cloud, is the remainder total minus allocated. This branch does not clamp at zero.
        if (isHaMode && !LicenseCache.isCtrlAmountIgnoreTime() && !isPubDeployEnv) {
            // 分组总数量减去已分配数量
            List<Long> list = Collections.singletonList(id);
            Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(list);
            return getTotalNumber(groupId) - map.get(id);
        }
        remainCount = (Integer) DB.query(DBRoute.base, "select fremaincount from t_lic_licensedetail where fgroupid = ? ", new Object[] {id}, rs -> {
                    Integer groupRemainCount = 0;
                    while (rs.next()) {
                        groupRemainCount = rs.getInt("fremaincount");
                    }
                    return groupRemainCount;
                });
        // 获取当前组已授权的人员数量，排除同步状态为1的记录
        Integer totalAuthNum = (Integer) DB.query(DBRoute.base, "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus <> '1' ", new Object[] {id}, rs -> {
                    Integer groupTotalAuthNum = 0;
                    while (rs.next()) {
                        groupTotalAuthNum = rs.getInt("ucount");
                    }
                    return groupTotalAuthNum;
                });
        // Stored remaining count minus users already in the group whose sync status is not '1',
        // floored at zero. Remain 10 with 4 authorized gives 6; remain 3 with 5 authorized gives
        // 0.
        if (remainCount - totalAuthNum > 0) {
            return (remainCount - totalAuthNum);
        } else {
            return 0;
        }

    }

    @Override
    public String getLicenseType() {
        //MC环境返回空
        if(Boolean.getBoolean("isMC"))
            return "";
        // 是临时版本
        if (isTemporaryLicense()) {
            return ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license", new Object[0]);
        }
        // 教学版
        Map<String, String> pi = getProductInfo();
        // The education type is recognised only by this exact software name.
        if (pi != null && "kingdee cloud 5.0 for education".equals((String) pi.get("softwarename"))) {
            return ResManager.loadKDString("教学版许可", "LicenseServiceImpl_130", "bos-mservice-license", new Object[0]);
        }
        // 其他非临时版本
        return "";
    }


}
