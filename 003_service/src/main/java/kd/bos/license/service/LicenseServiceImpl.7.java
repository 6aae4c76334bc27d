package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.list.MobileListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
    private static final String O8〇oO8〇88 = "bos_user";
    private static final String 〇O8 = "lic_reguserlog";
    private static final String 〇o0〇o0 = "lic_userbitmapindex";
    private static final String Oo0 = "opdescription";

    @Override
    public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
        〇Ooo.info("用户id:" + userId + "移除分组:" + groupId);
        TXHandle required = TX.required();
        try {
            QFilter userQfilter = new QFilter("user", "=", userId);
            QFilter groupQfilter = new QFilter("group", "in", groupId);
            DynamicObject[] userLicenseGroup = BusinessDataServiceHelper.load("lic_userlicensegroup", "user,group", new QFilter[]{userQfilter, groupQfilter});
            if (userLicenseGroup == null || userLicenseGroup.length <= 0){
                return false;
            }
            // 统计每个分组的移除次数
            Map<Long, Integer> groupRemoveCount = new HashMap<>(16);
            for (DynamicObject dObj: userLicenseGroup){
                DynamicObject group = dObj.getDynamicObject("group");
                if (group != null) {
                    Long groupPk = Long.valueOf(group.getPkValue().toString());
                    Integer count = groupRemoveCount.get(groupPk);
                    groupRemoveCount.put(groupPk, count != null ? count + 1 : 1);
                }
            }
            // 删除用户-分组关联关系
            DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userQfilter, groupQfilter});

            Set<String> userLicenseGroups = LicenseCache.getUserLicenseGroups(userId);
            if (userLicenseGroups == null) {
                return true;
            }
            for (Long item : groupId) {
                userLicenseGroups.remove(item + "");
            }
            String value = SerializationUtils.toJsonString(userLicenseGroups);
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(),
                    userId + "", value);
            if (Boolean.parseBoolean(getPubTenantType()) && !groupRemoveCount.isEmpty()) {
                O8〇oO8〇88(groupRemoveCount);
            }else {
                Set<Long> userIds = new HashSet<>();
                userIds.add(userId);
                addUsers2LicGroupDif(userIds);
            }
            return true;
        } catch (Exception e) {
            〇Ooo.error(String.format("通过接口删除指定用户指定许可分组失败，可手动删除，人员id为：%s，分组信息为：%s",
                    userId, JSON.toJSONString(groupId)), e);
            required.markRollback();
        } finally {
            required.close();
        }
        return false;
    }
    @Override
    public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
        // 1 根据编码查id
        // 2 removeUserLicGroupById
        DynamicObject[] lic_group = BusinessDataServiceHelper.load("lic_group", "id",
            new QFilter[]{new QFilter("number", "in", groupNum)});
        if (lic_group == null || lic_group.length == 0) {
            return false;
        }
        Set<Long> licGroupIds = new HashSet<>();
        for (DynamicObject row : lic_group) {
            if (row != null) {
                Object pk = row.getPkValue();
                if (pk != null) {
                    Long id = Long.parseLong(pk.toString());
                    licGroupIds.add(id);
                }
            }
        }
        return removeUserLicGroupById(userId, licGroupIds);
    }
    public boolean clearUserLicGroup(Long userId) {
        QFilter userQfilter = new QFilter("user", "=", userId);
        QFilter syncStatusQfilter = new QFilter("syncstatus", "!=", "2");
        try (TXHandle required = TX.required()) {
            try {
                // 清缓存
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
                Set<Long> userIds = new HashSet<>();
                userIds.add(userId);
                deleteUserLic(userIds);
                // 清数据库
                DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userQfilter, syncStatusQfilter});
            } catch (Exception e) {
                required.markRollback();
                return false;
            }
        }
        return true;
    }
    public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
        if (Boolean.parseBoolean(getPubTenantType())) {
            if (deleteSyncGroup == null || deleteSyncGroup) {
                O8〇oO8〇88(userID);
            }
            return;
        }
        QFilter userQfilter = new QFilter("user", "in", userID);
        String type = LicenseCacheMrg.getType4UserLicenseGroups();

        if (deleteSyncGroup == null) {
            DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userQfilter});
            for (Long l : userID) {
                LicenseCacheMrg.clearCache(type, l.toString());
            }
        } else {
            String s = deleteSyncGroup ? "!=" : "=";
            QFilter syncStatusQfilter = new QFilter("syncstatus", s, "2");
            DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userQfilter, syncStatusQfilter});
            if (deleteSyncGroup) {
                for (Long l : userID) {
                    LicenseCacheMrg.clearCache(type, l.toString());
                }
            }
        }
        addUsers2LicGroupDif(userID);
    }
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);

    public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
        AppLogInfo log = new AppLogInfo();
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        log.setOpName(ResManager.loadKDString("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
        log.setOpDescription(opDescription);
        log.setUserID(userId);
        log.setOrgID(RequestContext.get().getOrgId());
        log.setOpTime(new Date());
        log.setBizAppID(bizAppId);
        log.setBizObjID(bizObjId);
        log.setClientType(RequestContext.get().getClient());
        log.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(log);
    }
    /**
     * Whether the current license is temporary, read from the "isTemLic" cache entry.
     * On a cache miss the license cache is loaded first; if loading fails, true is returned.
     *
     * @return true if the cached flag is "1" or the cache could not be loaded
     */
    public boolean isTemporaryLicense() {
        String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
        String temporaryStr = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        if (temporaryStr == null) {
            try {
                LicenseCache.getUserLicenseGroups(0L);
            } catch (Exception e) {
                return true;
            }
            temporaryStr = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        }
        return "1".equals(temporaryStr);
    }
    private int O8〇oO8〇88(Object groupId, boolean noUpdateCache) {
        〇Ooo.info("LicenseServiceImpl.getTotalNumber groupId=" + groupId);
        String type = LicenseCacheMrg.getType4LicenseDetail();
        String totalCountStr = LicenseCacheMrg.getCache(type, groupId.toString());
        〇Ooo.info("LicenseServiceImpl.getTotalNumber totalCountStr=" + totalCountStr);
        if (groupId instanceof String) {
            groupId = Long.parseLong(String.valueOf(groupId));
        }
        if (noUpdateCache) {
            if (totalCountStr == null) {
                return 0;
            }
        } else if (totalCountStr == null) {
            // 缓存中没有许可明细时，加锁重建
            Map<String, String> cache = LicenseCacheMrg.getCache(type);
            if (cache == null || cache.isEmpty()) {
                try (DLock lock = DLock.create(type)) {
                    lock.lock();
                    // 检查缓存中是否有License Detail的缓存
                    cache = LicenseCacheMrg.getCache(type);
                    if (cache == null || cache.isEmpty()) {
                        LicenseCache.reloadLicenseDetailCache();
                        totalCountStr = LicenseCacheMrg.getCache(type, groupId.toString());
                    } else {
                        // 加锁后缓存已存在，直接读取，没有该分组时返回0
                        totalCountStr = cache.get(groupId.toString());
                        if (totalCountStr == null) {
                            return 0;
                        } else {
                            return Integer.parseInt(totalCountStr);
                        }
                    }
                } catch (Exception e) {
                    〇Ooo.error("LicenseServiceImpl.getTotalNumber error", e);
                }
            }

            if (totalCountStr == null) {
                return 0;
            }
        }

        return Integer.parseInt(totalCountStr);
    }


    @Override
    public int getTotalNumber(Object groupId) {
        return O8〇oO8〇88(groupId, false);
    }

    @Override
    public int getTotalNumberNoUpdateCache(Object groupId) {
        return O8〇oO8〇88(groupId, true);
    }

    @Override
    public String checkAppInLicenseCtrl(String appId) {
        return LicenseCache.checkAppInLicenseCtrl(appId);
    }

    /** 按用户、应用和实体校验许可
     *
     * @param userId  用户ID
     * @param bizAppId  应用ID
     * @param entityTypeId   实体编码
     * @return 校验结果
     */
    public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
        LicenseCheckResult result = null;
        String isv = "";
        DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                "number,isv", new QFilter[]{new QFilter("number", "=", entityTypeId)});
        if (loadSingleFromCache != null) {
            isv = loadSingleFromCache.getString("isv");
        }
        //验证签名
        if ("kingdee".equals(isv)) {
            try {
                //签名字段：isv+单据编码取MD5值
                String signField = isv + entityTypeId;
                String md5Checksum = RSAUtil.getMD5Checksum(signField);
                〇Ooo.info("MD5:" + md5Checksum);
                DynamicObject metaSign = BusinessDataServiceHelper.loadSingleFromCache("bos_metasign",
                        "sign", new QFilter[]{new QFilter("number", "=", entityTypeId)});
                if (metaSign == null) {
                    〇Ooo.info("entityTypeId:" + entityTypeId + "找不到签名信息。");
                } else {
                    String dbSign = metaSign.getString("sign");
                    boolean verify = verify(md5Checksum, Oo0(), dbSign);
                    if (!verify) {
                        〇Ooo.info("entityTypeId:" + entityTypeId + "签名验证失败。");
                    }
                }
            } catch (Exception e) {
                〇Ooo.error("LicenseServiceImpl.checkLicenseRight verify error.", e);
            }
        }

        if (〇O8O00oo〇.containsKey(isv)) {
            result = checkByAppAndBizObj(bizAppId, entityTypeId, userId);
            return result;
        }

        〇Ooo.info("checkLicenseRight isCustomForm:" + entityTypeId);

        if (〇o0〇o0(isv)) { //软件商产品数据
            result = O8〇oO8〇88(userId, bizAppId, entityTypeId);
            return result;
        }

        result = 〇Ooo(userId, bizAppId, entityTypeId);
        return result;
    }
    public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String checkRightAppId = formShowParameter.getCheckRightAppId();
        String entityTypeId = O8〇oO8〇88(formShowParameter);
        String formId = formShowParameter.getFormId();
        〇Ooo.info("checkLicenseRight:userId=" + userId + ",appId=" + checkRightAppId + ",entityTypeId=" + entityTypeId + ",formId=" + formId);
        // 获取父页面的显示参数
        FormShowParameter parentFormShowParamter = SessionManager.getCurrent().getFormShowParameter(formShowParameter.getParentPageId());
        if (Arrays.asList("bos_listf7", "bos_treelistf7", "bos_templatetreelistf7", "bos_moblistf7",
                "bos_mobtreelistf7", "bos_customlistf7").contains(formId)) {
            return; // F7列表不校验
        }
        if (O8〇oO8〇88(formShowParameter, parentFormShowParamter, entityTypeId, 0)) {
            return;
        }

        String appId = null;
        if (StringUtils.isBlank(checkRightAppId)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityTypeId);
            if (StringUtils.isBlank(formConfig.getBizAppNumber())) {
                appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
            } else {
                appId = BizAppServiceHelp.getAppIdByAppNumber(formConfig.getBizAppNumber());
            }
        } else {
            appId = AppMetadataCache.getAppInfo(checkRightAppId).getId();
        }
        LicenseCheckResult result = null;
        boolean hasRight = true;
        Map<String, String> userAppGroup = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(), RequestContext.get().getAccountId());
        if (userAppGroup.containsKey(checkRightAppId)) { //灰度方案包含该元数据时不做许可校验，否则走许可校验
            // 灰度方案中配置了
            String grayGroup = userAppGroup.get(checkRightAppId);
            List<MetaGrayInfo> grayInfoByGroup = new MetaGrayService().getGrayInfoByGroup(grayGroup);
            if (!CollectionUtils.isEmpty(grayInfoByGroup)) {// 灰度方案中有配置元数据列表
                boolean isGrayEntityTypeId = false;
                for (MetaGrayInfo metaGrayInfo : grayInfoByGroup) {
                    if (entityTypeId.equals(metaGrayInfo.getNumber())) {
                        isGrayEntityTypeId = true;
                        break;
                    }
                }
                if (isGrayEntityTypeId) {
                    return; // 灰度单据不做许可校验
                }
            }
        }

        if (formShowParameter instanceof MobileBillShowParameter ||
                formShowParameter instanceof MobileListShowParameter || formShowParameter instanceof MobileFormShowParameter) {
            result = checkLicenseRight(userId, appId, formId);
        }
        if (result == null || result.getGroupIDs().isEmpty()) {
            result = checkLicenseRight(userId, appId, entityTypeId);
        }

        if (result != null) {
            hasRight = result.getHasLicense();
        }

        if (!hasRight) {
            ret.put("cancel", Boolean.TRUE);
            ret.put("errorCode", ErrorPageCode.ERROR_403);
            if (result != null) {
                ret.put("cancelMessage", result.getMsg());
            } else {
                ret.put("cancelMessage", "");
            }
        }
    }
    /**
     * 软件商产品的许可校验：kingdee应用若受许可分组控制，需先满足其中一个分组
     */
    private LicenseCheckResult O8〇oO8〇88(Long userId,String appId,String entityTypeId) {
        LicenseCheckResult result = null;
        String isv = AppMetaServiceHelper.loadAppMetadataById(appId).getIsv();
        〇Ooo.info("checkLicenseRight isv:" + isv);
        if ("kingdee".equals(isv)) {
            String licGroupIdsByAppId = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            〇Ooo.info("checkLicenseRight group:" + licGroupIdsByAppId);
            if (StringUtils.isNotBlank(licGroupIdsByAppId)) { // 许可数据控制的应用进行权限校验
                String[] groupIdArray = licGroupIdsByAppId.split(";");
                for (String item : groupIdArray) {
                    result = LicenseServiceHelper.checkUserInGroup(userId, Long.parseLong(item));
                    if (result.getHasLicense()) { // 有一个满足就退出循环
                        break;
                    }
                }
                if (result != null && result.getHasLicense()) {
                    return O8〇oO8〇88(appId, entityTypeId, userId, Boolean.TRUE);
                } else {
                    return result;
                }

            } else {
                return O8〇oO8〇88(appId, entityTypeId, userId, Boolean.TRUE);
            }

        } else {
            return O8〇oO8〇88(appId, entityTypeId, userId, Boolean.TRUE);
        }

    }
    /**
     * 获取许可模式，未取到时返回3
     * @return 许可模式
     */
    public int getModeType() {
        int modelType = LicenseCache.getModelType();
        if (modelType > 0) {
            〇Ooo.info("ModeType:" + modelType);
            return modelType;
        }

        return 3;
    }
    /**
     * 按产品版本校验许可
     * @param userId 用户ID
     * @param appId 应用ID
     * @param entityTypeId 实体编码
     * @return 校验结果
     */
    private LicenseCheckResult 〇Ooo(Long userId, String appId, String entityTypeId) {
        LicenseCheckResult retResult = new LicenseCheckResult(Boolean.TRUE, "");

        String homeFormNum = AppMetadataCache.getAppInfo(appId).getHomeNum();
        if (entityTypeId.equals(homeFormNum)) { // 访问首页直接返回成功
            return retResult;
        }

        int modeType = getModeType();
        if (modeType == 2) {
            return 〇O8(userId, appId, entityTypeId);
        }
        Map productInfo = LicenseServiceHelper.getProductInfo();
        String productversion = (String) productInfo.get("productversion");
        if (null == productversion) {
            productversion = "5.0";
        }
        if ("0.1".equals(productversion) || "1.5".equals(productversion) || "1.0".equals(productversion)) {
            productversion = "1.0";
        } else if ("0.2".equals(productversion)) {
            productversion = "2.0";
        }

        〇Ooo.info("checkLicenseRight productversion:" + productversion);
        switch (productversion) {
            case "1.0":
                retResult = LicenseServiceHelper.checkUserInBOSRunTimeGroup(userId);
                break;
            case "2.0":
            case "0.2":
            case "3.0":
            case "0.3":
                    retResult = O8〇oO8〇88(userId, appId);
                break;
            default:
                retResult = 〇O8(userId, appId, entityTypeId);
    }
        return retResult;
    }

    private Boolean 〇o0〇o0(String isv) {
        Boolean isIsvProduct = Boolean.FALSE;
        List<ISVProdInfo> isvProdInfo = LicenseCache.getAllISVProd();
        if (isvProdInfo == null || isvProdInfo.size() == 0)            return isIsvProduct;
        for (ISVProdInfo item : isvProdInfo) {
            if (item.getIsvNumber() != null && item.getIsvNumber().equalsIgnoreCase(isv)) {
                isIsvProduct = Boolean.TRUE;
                break;
            }
        }
        return isIsvProduct;
    }
}
