package kd.bos.license.service;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);
    private static final String O8〇oO8〇88 = "bos_user";


    @Override
    public Boolean isUserActived(Long userID) {
        Boolean returnValue = Boolean.valueOf(false);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, O8〇oO8〇88);
        returnValue = user.getBoolean("isactived");
        return returnValue;
    }


    @Override
    public LicenseCheckResult checkUserInGroup(Long userID, Long groupID) {
        LicenseCheckResult checkResult = new LicenseCheckResult();
        // 默认没有权限
        〇Ooo.info("LicenseServiceImpl.checkUserInGroup:userID=" + userID + ", groupID=" + groupID);
        String productVersion = getProductVersion();
        // 1.0的版本权限不校验初级组的权限
        if ("1.0".equals(productVersion) && getModeType() != 2 && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
            〇Ooo.info("1.0版本许可不校验id为" + groupID + "许可分组");
            checkResult = new LicenseCheckResult(true, "");
            return checkResult;
        }
        Boolean isExist = false;
        if (userID == null) {
            checkResult.setHasLicense(isExist);
            checkResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license"));
            return checkResult;
        }
        Set<String> groupIds = LicenseCache.getUserLicenseGroups(userID);
        if (groupIds != null && groupIds.contains(groupID.toString())) {
            isExist = true;
        } else {
            // 分组属于 isv 为 2 的许可分组时也视为有权限
            Map<String, String> groupDataMap = LicenseGroupUtil.getLicenseGroup("2");
            // Groups in the isv "2" map count as membership for any user. They still pass through
            // the date and quantity check below.
            if (groupDataMap.containsKey(String.valueOf(groupID)))
                isExist = true;
        }
        if (isExist) {
            // Membership alone is not enough; the group must also be in effect.
            checkResult = O8〇oO8〇88(groupID);
        } else {
            checkResult.setMsg(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                    + O8〇oO8〇88(groupID + "") + ResManager.loadKDString("许可，请联系管理员。", "LicenseServiceImpl_45", "bos-mservice-license"));
        }
        〇Ooo.info("LicenseServiceImpl.checkUserInGroup:" + checkResult.getHasLicense());
        return checkResult;
    }

    /**
     * Name lookup order: a fixed name for "13" on the "1.0" version family, then the group map,
     * then the lic_group record, then a generic word.
     */
    private String O8〇oO8〇88(String groupId) {
        if ("13".equals(groupId)) {
            String productVersion = getProductVersion();
            if ("1.0".equals(productVersion) || "1.5".equals(productVersion) || "0.1".equals(productVersion)) {
                return ResManager.loadKDString("开发服务云分组", "LicenseServiceImpl_46", "bos-mservice-license");
            }
        }
        String groupName = (String) LicenseGroupUtil.getLicenseGroup(null).get(groupId);
        if (StringUtils.isBlank(groupName)) {
            〇Ooo.info("getGroupName groupID : " + groupId);
            DynamicObject[] groupObjs = BusinessDataServiceHelper.load("lic_group", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(groupId))});
            if (groupObjs != null && groupObjs.length > 0) {
                groupName = groupObjs[0].getLocaleString("name").getLocaleValue();
            } else {
                groupName = ResManager.loadKDString("分组", "LicenseServiceImpl_47", "bos-mservice-license");
            }
        }
        return groupName;
    }

    @Override
    public String getProductVersion() {
        if (getProductInfo() == null) {
            // 没有产品信息时默认 5.0 版
            return "5.0";
        }
        String softwareversion = getProductInfo().get("productversion");
        if (softwareversion == null) {
            return "5.0";
        }
        // "0.1", "1.0" and "1.5" all normalize to "1.0". Having no product record, or no
        // productversion, yields "5.0".
        switch (softwareversion) {
            case "0.1":
            case "1.0":
            case "1.5":
                return "1.0";
            default:
                return softwareversion;
        }
    }

    @Override
    public Long getGroupByHomeCard(String cardID) {
        // Always returns 0, whatever the card.
        return 0L;
    }

    @Override
    public Long getGroupByAppCard(String cardID) {
        return 0L;
    }

    @Override
    public Long getGroupByMenu(String menuID) {
        return 0L;
    }

    /**
     * 添加注册用户行为日志
     *
     * @param regUserLog
     */
    @Override
    public void addLog(RegisterUserLog regUserLog) {
        if (null != regUserLog) {
            DynamicObject lic_regUserLog = BusinessDataServiceHelper.newDynamicObject("lic_reguserlog");
            〇Ooo.info("opname:" + regUserLog.getOptName() + "," + "opdescription" + ":" + regUserLog.getOpDescription() + "," + "optime" + ":" + regUserLog.getOpTime() + "," + "user" + ":" + regUserLog.getUserID());
            lic_regUserLog.set("opname", regUserLog.getOptName());
            lic_regUserLog.set("opdescription", regUserLog.getOpDescription());
            lic_regUserLog.set("optime", regUserLog.getOpTime());
            lic_regUserLog.set("user", regUserLog.getUserID());
            DynamicObject[] objs = {lic_regUserLog};
            // 在事务中保存，失败时回滚
            try (TXHandle requires = TX.required()) {
                try {
                    SaveServiceHelper.save(objs);
                } catch (Exception e) {
                    requires.markRollback();
                }
            }
        }
    }

    @Override
    public void addLicSyncLog(LicenseSyncLog log) {
        if (null != log) {
            List<?> logs = log.getLogs();
            // Only non-empty logs are published; null or empty logs are dropped.
            if (logs == null || logs.isEmpty()) {
                return;
            }
            MQFactory.get().createSimplePublisher("base", "license_service").publish(log);
            〇Ooo.info("LicenseServiceImpl: publish a LicenseSyncLog to mq");
        } else {
            〇Ooo.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
        }
    }


    @Override
    public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
        return O8〇oO8〇88(bizAppID, bizObjID, userID, Boolean.FALSE);
    }

    /**
     * Checks a user's license for a form inside an app. When neither the current nor the latest
     * group set has entries, the check moves to the form's main app and recurses. Recursion stops
     * when the main app equals bizAppID. If no main app is found, the next call gets a null
     * bizAppID and fails at the guard below.
     */
    private LicenseCheckResult O8〇oO8〇88(String bizAppID, String bizObjID, Long userID,Boolean isIsvProd){
        〇Ooo.info("LicenseServiceImpl.checkByAppAndBizObj:bizAppID=" + bizAppID + ", bizObjID=" + bizObjID + ", userID=" + userID+", isIsvProd="+isIsvProd);
        LicenseCheckResult checkResult = new LicenseCheckResult();
        if (bizAppID == null || bizObjID == null) {
            checkResult.setHasLicense(false);
            checkResult.setMsg(ResManager.loadKDString("验证不通过，请联系管理员", "LicenseServiceImpl_48", "bos-mservice-license"));
            return checkResult;
        }
        LicenseGroupCtrl license = LicenseCache.getLicenseGroupCtrl(bizAppID, bizObjID);
        // 当前版本使用分组
        Set<Long> curVerGroupId = license.getCurVersionGroups();
        // 新版本的分组
        Set<Long> latestVerGroupId = license.getLatestVersionGroups();
        〇Ooo.info("CurVerGroupId: " + curVerGroupId + " latestVerGroupId : " + latestVerGroupId);
        if (curVerGroupId.isEmpty() && latestVerGroupId.isEmpty()) {
            //没有分组数据，需要去表单对应的应用去校验许可
            String mainAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
            if(bizAppID.equals(mainAppId)){
                if(isIsvProd){
                    return 〇Ooo(userID, bizAppID, bizObjID);
                }
                //如果是主应用，则校验通过
                checkResult.setHasLicense(true);
                checkResult.setMsg(ResManager.loadKDString("该应用没有分组,验证通过", "LicenseServiceImpl_49", "bos-mservice-license"));
                return checkResult;
            }
            // A null mainAppId ends the recursion with the "validation failed" result from the
            // null guard.
            return O8〇oO8〇88(mainAppId,bizObjID,userID,isIsvProd);
        }
        String curVersion = getProductVersion();
        String moduleName = null;
        try {
            moduleName = AppMetadataCache.getAppInfo(bizAppID).getName().getLocaleValue();
        } catch (Exception e) {
            〇Ooo.error("cannot find app which id is " + bizAppID, e);
        }
        Map<String, String> groupDataMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<String, String> groupDataMapV5 = LicenseGroupUtil.getLicenseGroupV5(null);
        Set<String> moduleSet = LicenseCache.getLicenseModules();
        StringBuilder groupNames = new StringBuilder();
        Boolean hasCheck = false;
        Boolean containsLatestGroup = false;
        int modeType = getModeType();
        // 默认要求的产品版本为 4.0，可按表单的 isv 调整
        float lastVer = 4;
        // The form's isv may replace the default required version of 4 when a value is found for
        // it.
        DynamicObject lft = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv", new QFilter[]{new QFilter("number", "=", bizObjID)});
        if (lft != null){
            Float ver = 〇O8O00oo〇.get(lft.getString("isv"));
            if (ver != null) {
                lastVer = ver;
            }
        }
        Set<Long> checkGroups = new HashSet<>(4);
        if (!curVerGroupId.isEmpty()) {
            checkGroups.addAll(curVerGroupId);
        }
        if(!latestVerGroupId.isEmpty()){
            // Any latest-version group sets this flag, which denies users below the required
            // version.
            checkGroups.addAll(latestVerGroupId);
            containsLatestGroup=true;
        }
        // The first group that grants a license returns at once, carrying every checked group.
        // Type "2" groups are only checked for date and quantity. Other groups also need
        // membership, and then the version and module rule.
        for (Long groupId : checkGroups) {
            DynamicObject groupDataDo = LicenseCache.getGroupByID(groupId);
            if (groupNames.length() != 0) {
                groupNames.append("/");
            }
            String groupName = (String) groupDataMap.get(groupId.toString());
            String groupName1 = StringUtils.isBlank(groupName) ? groupDataMapV5.get(groupId.toString()) : groupName;
            // Name order: the primary map, then the V5 map, then the group record's own name.
            groupName = StringUtils.isBlank(groupName1) ? groupDataDo.getString("name") : groupName1;
            groupNames.append(groupName);
            // String.valueOf makes a numeric or a string type field compare the same against "2".
            if ("2".equals(String.valueOf((Object) groupDataDo.get("type")))) {
                checkResult = O8〇oO8〇88(groupId);
            } else {
                try {
                    hasCheck = true;
                    checkResult = checkUserInGroup(userID, groupId);
                    // 根据版本和功能模块再校验一遍权限
                    if (checkResult.getHasLicense() && !isIsvProd) {
                        // Both versions are compared as floats. For example, a normalized "1.0"
                        // against the default 4 fails this test, so unless mode type is 2 the
                        // module set is not consulted. Below the required version, only forms that
                        // have latest-version groups are denied.
                        if (Float.parseFloat(curVersion) >= lastVer || getModeType() == 2) {
                            // 如果该模块没有申请相关的许可，则无法打开
                            if (!moduleSet.contains(bizAppID)) {
                                checkResult.setHasLicense(false);
                                checkResult.setMsg(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                                        + moduleName + ResManager.loadKDString("模块许可，请联系管理员。", "LicenseServiceImpl_113", "bos-mservice-license"));
                            }
                        } else if(containsLatestGroup){
                            // 版本低于要求且涉及新版本分组时，视为没有许可
                            checkResult.setHasLicense(false);
                            checkResult.setMsg(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                                    + moduleName + ResManager.loadKDString("模块许可，请联系管理员。", "LicenseServiceImpl_113", "bos-mservice-license"));
                        }
                    }
                    if(!checkResult.getHasLicense()){
                    	 writeLog(bizAppID,bizObjID,checkResult.getMsg());
                    }
                } catch (NumberFormatException e) {
                    〇Ooo.error(e);
                }
            }
            if (checkResult.getHasLicense()) {
                checkResult.setGroupIDs(checkGroups);
                return checkResult;
            }
        }
        checkResult.setHasLicense(false);
        final StringBuilder detailMsg = new StringBuilder(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")).append(groupNames);
        // The module name is added to the message only when a membership check ran and the version
        // or module rule could have applied. Otherwise the message names just the groups.
        if (hasCheck && (Float.parseFloat(curVersion) >= lastVer || modeType == 2 || containsLatestGroup)) {
            detailMsg.append(ResManager.loadKDString("中", "LicenseServiceImpl_114", "bos-mservice-license")).append(moduleName)
                    .append(ResManager.loadKDString("应用", "LicenseServiceImpl_115", "bos-mservice-license"));
        }
        detailMsg.append(ResManager.loadKDString("许可，请联系管理员。", "LicenseServiceImpl_45", "bos-mservice-license"));
        checkResult.setMsg(detailMsg.toString());
        checkResult.setGroupIDs(checkGroups);
        return checkResult;
    }

    /**
     * Checks that a group is in effect, not whether the user belongs to it. It starts as a denial
     * naming the group. A missing begin or expire date keeps that denial.
     */
    private LicenseCheckResult O8〇oO8〇88(Long groupId) {
        〇Ooo.info("LicenseServiceImpl.checkGroupEffective:groupId=" + groupId);
        LicenseCheckResult checkResult = new LicenseCheckResult(false, ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                + O8〇oO8〇88(groupId.toString()) + ResManager.loadKDString("许可，请联系管理员。", "LicenseServiceImpl_45", "bos-mservice-license"));
        Date expireDate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        if (beginDate == null || expireDate == null) {
            return checkResult;
        }
        int totalNumber = getTotalNumber(groupId);
        Date current = new Date();
        // The window is strict: begin must be before now and expire after now, and totalNumber
        // must be at least 1.
        if (expireDate.after(current) && beginDate.before(current) && totalNumber > 0) {
            checkResult.setHasLicense(true);
            checkResult.setMsg("");
            〇Ooo.info("LicenseServiceImpl.checkGroupEffective:hasLicense");
            return checkResult;
        }
        〇Ooo.info("beginDate:" + beginDate + " expdate:" + expireDate + " current:" + current + " total:" + totalNumber);
        〇Ooo.info("LicenseServiceImpl.checkGroupEffective:result=" + checkResult.getHasLicense() + "_" + checkResult.getMsg() + "_" + groupId);
        return checkResult;
    }

    @Override
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        〇Ooo.info("LicenseServiceImpl.checkPerformGroup:groupNumber=" + groupNumber);
        QFilter aFilter = new QFilter("number", "=", groupNumber);
        DynamicObject aData = QueryServiceHelper.queryOne("lic_group", "id", new QFilter[]{aFilter});
        if (aData == null) {
            〇Ooo.info("LicenseServiceImpl.checkPerformGroup:请购买" + groupNumber + "许可分组");
            return new LicenseCheckResult(false, ResManager.loadKDString("请购买", "LicenseServiceImpl_51", "bos-mservice-license") + groupNumber
                    + ResManager.loadKDString("许可分组", "LicenseServiceImpl_52", "bos-mservice-license"));
        }
        Long groupId = aData.getLong("id");
        String productVersion = getProductVersion();
        // 1.0版本许可不校验初级组的权限
        if ("1.0".equals(productVersion) && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupId))) {
            〇Ooo.info("1.0版本许可不校验" + groupNumber + "许可分组");
            return new LicenseCheckResult(true, "");
        }
        return O8〇oO8〇88(groupId);
    }

    @Deprecated
    @Override
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {
        〇Ooo.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);
        // 默认没有开发服务云分组许可
        LicenseCheckResult checkResult = new LicenseCheckResult(false, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员。", "LicenseServiceImpl_53", "bos-mservice-license"));
        // The group is found by its number, then membership and being in effect are both required.
        QFilter filter = new QFilter("number", "=", "CP_DEV");
        DynamicObject[] objs = BusinessDataServiceHelper.load("lic_group", "id,type", new QFilter[]{filter});
        if (objs != null && objs.length > 0) {
            try {
                Long groupID = Long.parseLong(objs[0].getPkValue().toString());
                if (!checkUserInGroup(userID, groupID).getHasLicense()) {
                    return checkResult;
                }
                // 用户在分组中，还要校验分组是否有效
                return O8〇oO8〇88(groupID);
            } catch (NumberFormatException e) {
                〇Ooo.error(e);
            }
        }
        return checkResult;
    }


    /**
     * Prefers the record whose prodid equals oversea_prodID, otherwise the first record. An empty
     * list gives an empty map, whose missing productversion becomes "5.0".
     */
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap<String, String>(0);
        }
        Map<String, String> returnValue;
        final String oversea_prodID = "1I6COPY94UBO";
        for (Map<String, String> productInfo : productInfos) {
            final String prodID = productInfo.get("prodid");
            if (oversea_prodID.equals(prodID)) {
                return productInfo;
            }
        }
        returnValue = productInfos.get(0);
        return returnValue;
    }


    public List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> lst = new ArrayList<>(2);
        Map<String, String> prodInfo = new HashMap<>(16);
        String isMCStr = System.getProperty("isMC");
        boolean isMC = false;
        if (StringUtils.isNotBlank(isMCStr)) {
            try {
                isMC = Boolean.parseBoolean(isMCStr);
            } catch (Exception ex) {
                〇Ooo.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
        // When the isMC system property is "true", a fixed entry with version "0.1" is used and no
        // license records are read.
        if (isMC) {
            prodInfo.put("productversion", "0.1");
            prodInfo.put("softwarename", "kingdee eas nextcloud");
            lst.add(prodInfo);
        } else {
            Map<Object, DynamicObject> aData = BusinessDataServiceHelper.loadFromCache("lic_license", "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion,prodid", new QFilter[]{new QFilter("industry", "=", "Standard")});
            // select prod product
            for (Map.Entry<Object, DynamicObject> entry : aData.entrySet()) {
                DynamicObject dataDO = entry.getValue();
                Map<String, String> univsalLicMap = new HashMap<>(16);
                univsalLicMap.put("prodInstCode", dataDO.getString("prodinstcode"));
                String softwareName = dataDO.getString("softwarename");
                univsalLicMap.put("softwarename", softwareName);
                univsalLicMap.put("productID", dataDO.getString("product"));
                univsalLicMap.put("productNo", dataDO.getString("productno"));
                univsalLicMap.put("softwareCode", dataDO.getString("softwarecode"));
                // A new formatter per record, since SimpleDateFormat keeps mutable state.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date date = dataDO.getDate("expdate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                univsalLicMap.put("expdate", df.format(dataDO.getDate("expdate")));
                int year = cal.get(Calendar.YEAR);
                // Expiry years up to 2098 are shown as a date. For example, 2099-12-31 is shown as
                // the unlimited text instead.
                if (year < 2099) {
                    univsalLicMap.put("expdateDes", df.format(dataDO.getDate("expdate")));
                } else {
                    univsalLicMap.put("expdateDes", ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license"));
                }
                univsalLicMap.put("type", dataDO.getString("type"));
                String productVersion = dataDO.getString("productversion");
                univsalLicMap.put("productversion", productVersion);
                String productname = ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license");
                if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                    productname = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license");
                }
                univsalLicMap.put("productName", productname);
                String productId = "";
                if (softwareName.equals("kingdee cloud 5.0 for education")) {
                    productId = "1I6COPY94UBO";
                }

                // A linked prodid record overrides the id derived from the software name.
                DynamicObject prodObj = dataDO.getDynamicObject("prodid");
                if (prodObj != null) {
                    productId = prodObj.getPkValue().toString();
                }
                univsalLicMap.put("prodid", productId);
                lst.add(univsalLicMap);
                // 版本低于 5.0 时另加一份星瀚产品信息
                final String oversea_prodID = "1I6COPY94UBO";
                // A version below 5 adds a copy of this entry with a second prodid. For example,
                // "4.0" gives two entries. The original comes first, so getProductInfo still picks
                // it for oversea_prodID. The version must parse as a float here.
                if (productId.equals(oversea_prodID)) {
                    float version = Float.parseFloat(productVersion);
                    if (version < 5f) {
                        Map<String, String> xhUniversalLic = new HashMap<>(univsalLicMap.size());
                        xhUniversalLic.putAll(univsalLicMap);
                        xhUniversalLic.put("prodid", "1I6CUBKTC4GY");
                        xhUniversalLic.put("productName", ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license"));
                        lst.add(xhUniversalLic);
                    }
                }
            }
        }
        return lst;
    }

    @Override
    public boolean isCosmic() {
        int modeType = getModeType();
        // Only mode types 2 and 3 report true.
        if (modeType == 3 || modeType == 2) {
            return true;
        }
        return false;
    }

    @Override
    public LicenseCheckResult checkGroup(String groupNumber) {
        return checkPerformGroup(groupNumber);
    }


    @Override
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID) {
        // The arguments are ignored; the result depends only on the "PRO_FSS" group.
        return checkGroup("PRO_FSS");
    }

}
