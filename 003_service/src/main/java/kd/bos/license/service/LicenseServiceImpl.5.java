package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.SynUserToCloudUtils;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
    private static final String O8〇oO8〇88 = "bos_user";
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);
    private static final String 〇O8 = "lic_reguserlog";
    private String OO〇8 = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license",new Object[0]);

    /**
     * Values for which the check below returns false.
     */
    private static final List<String> 〇8〇0 = Arrays.asList("1", "2", "3", "10");

    /**
     * Builds the upload list for one product instance. Delete entries for disabled users come
     * first, then bare uid-only deletes, then enabled users with their licensed groups.
     */
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> allLicUser = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // Only rows not yet marked syncstatus "1" are read. Enabled users are collected by primary
        // key. Disabled users with a fuid other than "0" are queued for removal by fuid.
        DynamicObject[] objs = BusinessDataServiceHelper.load("lic_userlicensegroup", "user",
                new QFilter[]{new QFilter("syncstatus", "<>", "1")});
        if ((objs != null) && (objs.length > 0)) {
            for (DynamicObject obj : objs) {
                DynamicObject userObj = obj.getDynamicObject("user");
                if (userObj != null) {
                    if (userObj.getBoolean("enable")) {
                        allLicUser.add(Long.parseLong(userObj.getPkValue() + ""));
                    } else {
                        String uid = userObj.getString("fuid");
                        if (!"0".equals(uid)) {
                            toRemoveUid.add(Long.parseLong(uid));
                        }
                    }
                }
            }
        }
        List<CloudUserInfo> result = new ArrayList<>(16);

        // 处理用户分组差异表中禁用的账号
        DynamicObject[] regUserObjs = BusinessDataServiceHelper.load("lic_usergroupdif", "user,uid", null);
        for (DynamicObject regUserObj : regUserObjs) {
            DynamicObject user = regUserObj.getDynamicObject("user");
            if (user != null) {
                if (!user.getBoolean("enable") && regUserObj.getLong("uid") != 0) {
                    toRemoveUid.add(regUserObj.getLong("uid"));
                }
                else if (〇O8(user.getPkValue().toString())) {
                    allLicUser.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
            
        }

        // Only users still found by fuid get a full delete entry. Ids with no match stay in
        // toRemoveUid for the bare entries further down.
        DynamicObject[] userObjs = 
                BusinessDataServiceHelper.load("bos_user", "number,fuid,phone,birthday,email,"
                        + "name,gender,username,usertype",
                        new QFilter[] {
                        new QFilter("fuid", "in", toRemoveUid) });

        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        for (DynamicObject userObj : userObjs) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setPhone(userObj.getString("phone"));

            String number = userObj.getString("number");
            if ("0".equals(number)) {
                number = userObj.getString("phone");
            }
            cloudUserInfo.setMid("");
            if ((number != null) && (number.trim().length() > 0) && (!"null".equals(number))) {
                cloudUserInfo.setMid(number);
            }

            cloudUserInfo.setBirthday("");
            try {
                Date dateVal = userObj.getDate("birthday");
                if (dateVal != null) {
                    String timestamp = String.valueOf(dateVal.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The birthday is formatted as yyyy-MM-dd in the JVM default time zone. Any
                    // failure is logged and leaves the birthday empty.
                    cloudUserInfo.setBirthday(sdf.format(Long.valueOf(Long.parseLong(timestamp))));
                }
            } catch (Exception e) {
                〇Ooo.error("LicenseServiceImpl.getCloudUserInfo : e = " + e);
            }


            cloudUserInfo.setEmail("");
            if (StringUtils.isNotBlank(userObj.getString("email"))) {
                cloudUserInfo.setEmail(userObj.getString("email"));
            }

            // The ERP account falls back from username to phone to email, and it can still end up
            // blank.
            String erpAccount = userObj.getString("username");
            if(StringUtils.isBlank(erpAccount))
            {
                erpAccount=userObj.getString("phone");
                if(StringUtils.isBlank(erpAccount))
                {
                    erpAccount=userObj.getString("email");
                }
            }
            cloudUserInfo.setErp_account(erpAccount);
            cloudUserInfo.setName("");

            String name =  userObj.getLocaleString("name").getLocaleValue();
            // A user with no name in the request language is skipped before its fuid is taken out
            // of toRemoveUid, so it still goes out below as a bare delete entry carrying only its
            // uid as mid.
            if(name == null){
                // 命名不存在，跳过
                String message = String.format(ResManager.loadKDString("编码为%s的用户在当前语言(%s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license",new Object[0]), userObj.getString("number"), RequestContext.get().getLang());

                〇Ooo.info("LicenseServiceImpl.getCloudUserInfo:" + message);
                LicenseServiceHelper.addLog(OO〇8, message);
                LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                log.setLogType("1");
                log.setOperation(OO〇8);
                log.setDescription(message);
                log.setSuccess(false);
                logs.add(log);
                continue;
            }
            if ((name != null) && (name.trim().length() > 0) && (!"null".equals(name))) {
                cloudUserInfo.setName(name);
            }
            String uid = userObj.getString("fuid");
            if ((uid != null) && (uid.trim().length() > 0)) {
                try {
                    cloudUserInfo.setUid(Long.parseLong(uid));
                } catch (NumberFormatException ex) {
                    cloudUserInfo.setUid(0L);
                }
            }

            String gender = userObj.getString("gender");
            // Gender "2" maps to 1, and "1" or any other value maps to 0.
            cloudUserInfo.setGender("1".equalsIgnoreCase(gender) ? 0 : ("2".equalsIgnoreCase(gender) ? 1 : 0));
            // Every entry from this loop is a deletion: is_delete 1 and status 0.
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");

            // 转为Object以调用按用户类型判断的重载
            int removeNetwork = O8〇oO8〇88((Object) userObj.getString("usertype"));
            cloudUserInfo.setIs_remove_network(removeNetwork);

            result.add(cloudUserInfo);
            // Removing the id here stops the same user from also getting a bare delete entry. When
            // fuid is blank the phone is tried as a number, and a non-numeric phone is only
            // logged.
            if (StringUtils.isNotBlank(userObj.getString("fuid"))) {
                toRemoveUid.remove(Long.parseLong(userObj.getString("fuid")));
            }
            else if (StringUtils.isNotBlank(userObj.getString("phone"))) {
                try {
                    toRemoveUid.remove(Long.parseLong(userObj.getString("phone")));
                }
                catch (NumberFormatException ex) {
                    〇Ooo.error("toRemoveUid.remove: phone = " + userObj.getString("phone"));
                }
            }
        }
        addLicSyncLog(licenseSyncLog);
        // Uids left here had no bos_user row, or were skipped for a missing name. Each is sent
        // with only mid set to the decimal uid, is_delete 1 and status 0, and no uid or name.
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setMid(uid + "");
            result.add(cloudUserInfo);
        }
        // Group ids licensed to this instance. Rows in other groups are ignored in the pass below.
        Set<Long> mpGroupids = 〇Ooo(prodInstCode);

        DynamicObject[] userGroupObjs =
                BusinessDataServiceHelper
                        .load("lic_userlicensegroup",
                                "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
                                new QFilter[] {
                        new QFilter("user", "in", allLicUser) });
        // Keyed by user primary key. Each licensed group is appended to "group" with ";", so
        // groups G1 then G2 give "G1;G2".
        Map userInfoMap = new HashMap();

        for (DynamicObject userObj : userGroupObjs) {
            DynamicObject user = userObj.getDynamicObject("user");
            if (user != null) {
                DynamicObject group = userObj.getDynamicObject("group");
                if (group != null) {
                    if (mpGroupids.contains(group.getLong("id"))) {
                        Map<String, Object> userInfo = new HashMap();
                        String groupNumber = null;

                        if (userInfoMap.containsKey(user.getPkValue())) {
                            userInfo = (Map) userInfoMap.get(user.getPkValue());
                            groupNumber = userInfo.get("group").toString() + ";";
                        }
                        String groupNumbers = null;
                        if (groupNumber == null) {
                            groupNumbers = group.getString("number");
                            // Once a user has a group licensed to this instance, it leaves
                            // allLicUser. Only users with no such group reach the fallback pass
                            // below.
                            allLicUser.remove(user.getPkValue());
                        } else {
                            groupNumbers = groupNumber + group.getString("number");
                        }
                        userInfo.put("group", groupNumbers);

                        O8〇oO8〇88(userInfoMap, user, userInfo, licenseSyncLog);

                        allLicUser.remove(Long.parseLong(user.getPkValue().toString()));
                    }
                }
            }
        }
        O8〇oO8〇88(result, userInfoMap, Collections.singleton(prodInstCode));
        if (!allLicUser.isEmpty()) {
            // infos is passed as null here, so these users get no mpGroups.
            result.addAll(O8〇oO8〇88(〇Ooo(allLicUser, new HashMap(allLicUser.size()), licenseSyncLog), null,
                    Collections.singleton(prodInstCode)));
        }

        return result;
    }


    /**
     * Reads the group ids on the license details of the given product instance code. The set is
     * empty when nothing matches.
     */
    private Set<Long> 〇Ooo(String prodInstCode) {
        String lic_sql = "select ld.fgroupid groupid FROM t_lic_licensedetail ld INNER JOIN t_lic_license l ON l.fid = ld.fid WHERE l.fprodinstcode = ?";
        return (Set)DB.query(DBRoute.base, lic_sql, new Object[] {prodInstCode}, set -> {
            Set<Long> groupids = new HashSet(16);
            while(set.next()) {
                groupids.add(set.getLong("groupid"));
            }
            return groupids;
        });
    }

    /**
     * Returns true for any value outside the list, including null.
     */
    private boolean 〇O8(String userType) {
        if (〇8〇0.contains(userType)) {
            return false;
        }
        return true;
    }

    /**
     * Turns per-user attribute maps into upload entries. A user is skipped, with an info log, when
     * any of phone, number, email, username, name, isdisenable, isforbidden, group, fuid or gender
     * is missing or null. Birthday is optional.
     */
    private static List<CloudUserInfo> O8〇oO8〇88(Map<Long, Map<String, Object>> users,
            Map<String, Map<String, ProductGroup>> infos, Set<String> prodInstCodes) {
        List<CloudUserInfo> result = new ArrayList(users.size());
        // Maps each group number to its product instance code across all licenses. If the same
        // group number appears under several licenses, the last row read wins.
        Map<String, String> groupProdMap = (Map)DB.query(DBRoute.base,
                "select tll.fprodinstcode instcode, tlg.fnumber groupNum from t_lic_license tll inner join t_lic_licensedetail tlld on tll.fid = tlld.fid inner join t_lic_group tlg on tlld.fgroupid = tlg.fid ", set -> {
                    Map<String, String> map = new HashMap(32);
                    while(set.next()) {
                        map.put(set.getString("groupNum"), set.getString("instcode"));
                    }
                    return map;
                });
        for (Map.Entry entry : users.entrySet()) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();

            Map<String, Object> value = (Map) entry.getValue();
            if ((!value.containsKey("phone")) || (value.get("phone") == null)) {
                〇Ooo.info("phone\u4e3a\u7a7a:" + value.toString());
                continue;
            }
            cloudUserInfo.setPhone(value.get("phone").toString());
            if ((!value.containsKey("number")) || (value.get("number") == null)) {
                〇Ooo.info("number\u4e3a\u7a7a:" + value.toString());

                continue;
            }
            String number = value.get("number").toString();
            cloudUserInfo.setMid("");
            // Unlike the bos_user pass above, a number of "0" is not replaced by the phone here,
            // and mid stays empty.
            if ((!"0".equals(number)) && (number != null) && (number.trim().length() > 0)
                    && (!"null".equals(number))) {
                cloudUserInfo.setMid(number);
            }

            Object bObj = value.get("birthday");
            cloudUserInfo.setBirthday("");
            if (bObj != null) {
                try {
                    String timestamp = String.valueOf(((Date) bObj).getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    cloudUserInfo.setBirthday(sdf.format(Long.valueOf(Long.parseLong(timestamp))));
                }catch (Exception e) {
                    〇Ooo.error("birthday:" + bObj);
                }
            }

            cloudUserInfo.setEmail("");
            if ((value.containsKey("email")) && (value.get("email") != null)) {
                String email = value.get("email").toString();
                if ((email != null) && (email.trim().length() > 0) && (!"null".equals(email))) {
                    cloudUserInfo.setEmail(email);
                }
            } else {
                〇Ooo.info("email\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            if ((value.containsKey("username")) && (value.get("username") != null)) {
                String erpAccount = value.get("username").toString();
                if(StringUtils.isBlank(erpAccount))
                {
                    // These toString calls cannot see a null phone or email, because both keys
                    // were checked earlier and the loop continues when either is null. Keep the
                    // email check ahead of this block.
                    erpAccount=value.get("phone").toString();
                    if(StringUtils.isBlank(erpAccount))
                    {
                        erpAccount=value.get("email").toString();
                    }
                }
                cloudUserInfo.setErp_account(erpAccount);
            } else {
                〇Ooo.info("username\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            cloudUserInfo.setName("");
            if ((value.containsKey("name")) && (value.get("name") != null)) {
                String name = value.get("name").toString();
                if ((name != null) && (name.trim().length() > 0) && (!"null".equals(name))) {
                    cloudUserInfo.setName(name);
                }
            } else {
                〇Ooo.info("name\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            if ((value.containsKey("isdisenable")) && (value.get("isdisenable") != null)) {
            } else {
                〇Ooo.info("isdisenable\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            if ((value.containsKey("isforbidden")) && (value.get("isforbidden") != null)) {
            } else {
                〇Ooo.info("isforbidden\u4e3a\u7a7a:" + value.toString());
                continue;
            }
            boolean isforbidden = Boolean.parseBoolean(value.get("isforbidden").toString());
            boolean isdisenable = Boolean.parseBoolean(value.get("isdisenable").toString());

            // Only isforbidden sets the status: forbidden gives status 0 and is_delete 1,
            // otherwise status 1 and is_delete 0. isdisenable only clears prod_group, mpGroups and
            // the per-instance groups.
            cloudUserInfo.setStatus(isforbidden ? 0 : 1);
            cloudUserInfo.setIs_delete(isforbidden ? 1 : 0);

            cloudUserInfo.setProd_group("");
            if ((value.containsKey("group")) && (value.get("group") != null)) {
                String groups = value.get("group").toString();
                if ((groups != null) && (groups.trim().length() > 0) && (!"null".equals(groups))
                        && (!isforbidden) && (!isdisenable)) {
                    cloudUserInfo.setProd_group(groups);
                }
                cloudUserInfo.setMpGroups(null);
                Map<String, Map<String, ProductGroup>> userMpInfos = infos;
                Map<String, ProductGroup> prodMap = null == userMpInfos ? null
                        : userMpInfos.get(((Long) entry.getKey()).toString());
                if ((prodMap != null) && (!isforbidden) && (!isdisenable)) {
                    cloudUserInfo.setMpGroups(prodMap);
                }

                List<Map<String, String>> instDetail = new ArrayList(2);
                Map<String, String> prodGroupMap = new HashMap(4);
                if ((groups != null) && (groups.trim().length() > 0) && (!"null".equals(groups))
                        && (!isforbidden) && (!isdisenable)) {
                    // Each group maps to its instance, and groups with no known instance are
                    // dropped. For example, "G1;G2;G3" with G1 and G3 in A and G2 in B gives {A:
                    // "G1;G3", B: "G2"}.
                    String[] group = groups.split(";");
                    for (String gr : group) {
                        String instCode = (String) groupProdMap.get(gr);
                        if (null != instCode) {
                            String grs = (String) prodGroupMap.get(instCode);
                            String newGrs;
                            if (null == grs) {
                                newGrs = gr;
                            }
                            else {
                                newGrs = grs + ";" + gr;
                            }
                            prodGroupMap.put(instCode, newGrs);
                        }
                    }
                }

                // Adds one entry per requested instance code, with an empty prod_group when the
                // user has no group there. The list therefore always has prodInstCodes.size()
                // entries.
                for (String instCode : prodInstCodes) {
                    Map<String, String> detail = new HashMap(2);
                    detail.put("prod_inst_code", instCode);
                    String prodGr = (String) prodGroupMap.get(instCode);
                    if (null == prodGr) {
                        prodGr = "";
                    }
                    detail.put("prod_group", prodGr);
                    instDetail.add(detail);
                }
                cloudUserInfo.setInstDetail(instDetail);
            } else {
                〇Ooo.info("group\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            // The fuid key must be present, but a blank value leaves uid unset, and an unparsable
            // one sets it to 0.
            if ((value.containsKey("fuid")) && (value.get("fuid") != null)) {
                String uid = value.get("fuid").toString();
                if ((uid != null) && (uid.trim().length() > 0)) {
                    try {
                        cloudUserInfo.setUid(Long.parseLong(uid));
                    } catch (NumberFormatException ex) {
                        cloudUserInfo.setUid(0L);
                    }
                }
            } else {
                〇Ooo.info("fuid\u4e3a\u7a7a:" + value.toString());
                continue;
            }

            if ((value.containsKey("gender")) && (value.get("gender") != null)) {
            } else {
                〇Ooo.info("gender\u4e3a\u7a7a:" + value.toString());
                continue;
            }
            String gender = value.get("gender").toString();
            cloudUserInfo.setGender("1".equalsIgnoreCase(gender) ? 0 : ("2".equalsIgnoreCase(gender) ? 1 : 0));
            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");

            int removeNetwork = O8〇oO8〇88(value.get("usertype"));

            cloudUserInfo.setIs_remove_network(removeNetwork);


            result.add(cloudUserInfo);
        }
        return result;
    }

    /**
     * Returns 0 only when a comma-separated token equals "1" exactly, and 1 for blank input or
     * anything else. Tokens are not trimmed, so "2,1" gives 0 but "3, 1" gives 1.
     */
    private static int O8〇oO8〇88(Object userTypeObject) {
        if (StringUtils.isBlank(userTypeObject)) {
            return 1;
        }
        String[] userTypes = userTypeObject.toString().split(",");
        for (String userType : userTypes) {
            if ("1".equals(userType)) {
                return 0;
            }
        }
        return 1;
    }

    public Map<String, Object> syncUserGroup() {
        // The high-availability flag is passed as isTest.
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    public Map<String, Object> syncUserGroup(boolean isTest) {
        return new UpdateLicGroupUser().synUserToCloud(isTest);
    }

    /**
     * The result starts as a failure message, and each error path returns it with its own message.
     */
    public Map<String, Object> syncUserGroup(Set<Long> userIds) {
        Map<String, Object> resultMap = new HashMap();
        resultMap.put("success", Boolean.valueOf(false));
        resultMap.put("msg", ResManager.loadKDString("更新失败", "LicenseServiceImpl_56", "bos-mservice-license",new Object[0]));

        LicenseServiceHelper.addLog(OO〇8, ResManager.loadKDString("开始同步注册用户", "LicenseServiceImpl_57", "bos-mservice-license",new Object[0]));

        Map<String, List<CloudUserInfo>> licenseInfo = new HashMap(2);
        // The same map goes to the builder call below and to the public-cloud registration.
        HashMap treeMaps = new HashMap(userIds.size());
        int regNumbers = 0;
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();

        try {
            List<CloudUserInfo> cloudUserInfos = O8〇oO8〇88(userIds, treeMaps, licenseSyncLog);

            regNumbers = cloudUserInfos.size();
            DynamicObject[] regUserobjs = BusinessDataServiceHelper.load("lic_license",
                    "lic_licensedetail.group,prodinstcode", null);
            // When no license rows exist, the license is downloaded once and then reloaded. If the
            // download reports failure, the log is written and null is returned instead of
            // resultMap.
            if ((regUserobjs == null) || (regUserobjs.length == 0)) {
                try {
                    boolean ret = new UpdateLicGroupUser().downloadAndUpdateLicUser(false, licenseSyncLog);
                    licenseSyncLog.setSuccess(ret);
                    if (!ret) {
                        〇Ooo.info("SynUserToCloud : assembleCloudUserInfo\u7b2c\u4e00\u6b21\u66f4\u65b0\u5931\u8d25");
                        addLicSyncLog(licenseSyncLog);
                        return null;
                    }
                    regUserobjs = BusinessDataServiceHelper.load("lic_license",
                            "lic_licensedetail.group,prodinstcode", null);
                } catch (Exception ex) {
                    〇Ooo.error("SynUserToCloud : assembleCloudUserInfo\u66f4\u65b0\u5931\u8d25 : " + ex);
                }
            }
            // Every product instance code gets the same list of users.
            for (DynamicObject regUserobj : regUserobjs) {
                String prodinstcode = regUserobj.getString("prodinstcode");
                licenseInfo.put(prodinstcode, cloudUserInfos);
            }
        } catch (Exception e) {
            〇Ooo.error("LicenseServiceImpl : syncUserGroup.e : " + e.getMessage());
            resultMap.put("msg", ResManager.loadKDString("系统异常，请联系管理员", "LicenseServiceImpl_58", "bos-mservice-license",new Object[0]));

            String message = ResManager.loadKDString("系统异常", "LicenseServiceImpl_60", "bos-mservice-license",new Object[0]);
            LicenseServiceHelper.addLog(OO〇8, message);
            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("1");
            log.setOperation(OO〇8);
            log.setDescription(message);
            log.setSuccess(false);
            logs.add(log);
            addLicSyncLog(licenseSyncLog);

            return resultMap;
        }
        try {
            // The upload result is only logged. On an exception the failure is logged and
            // resultMap is returned.
            List datas = SynUserToCloudUtils.syncUserToCloud(licenseInfo);
            〇Ooo.info("UpdateLicGroupUser.synUserToCloud : syncUserToCloud = " + datas);
        }
        catch (Exception e) {
            〇Ooo.error("UpdateLicGroupUser.synUserToCloud : e = " + e);
            String message = ResManager.loadKDString("上传用户时系统异常", "LicenseServiceImpl_61", "bos-mservice-license",new Object[0]);
            LicenseServiceHelper.addLog(OO〇8, message);
            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("1");
            log.setOperation(OO〇8);
            log.setDescription(message);
            log.setSuccess(false);
            logs.add(log);
            addLicSyncLog(licenseSyncLog);

            resultMap.put("msg", ResManager.loadKDString("上传用户时系统异常，请联系管理员", "LicenseServiceImpl_62", "bos-mservice-license",new Object[0]));
            return resultMap;
        }
        // Takes the public-cloud registration path only when the tenant type parses as "true",
        // ignoring case.
        if (Boolean.parseBoolean(getPubTenantType())) {
            Set failUserIds = SynUserToCloudUtils.pubCloudRegisterUser(treeMaps, userIds);
           if (!CollectionUtils.isEmpty(failUserIds)){
               resultMap.put("msg", ResManager.loadKDString("注册用户失败,失败数据为：", "LicenseServiceImpl_82", "bos-mservice-license", new Object[0]) + JSON.toJSONString(failUserIds));
           }
            // The success count is the number of built entries minus the failures. For example, 10
            // built and 2 failed gives 8 successes and 2 failures.
            String msgContent =
                    ResManager.loadKDString("上传", "LicenseServiceImpl_63", "bos-mservice-license", new Object[0])
                            + (regNumbers - failUserIds.size())
                            + ResManager.loadKDString("个注册用户成功，", "LicenseServiceImpl_64", "bos-mservice-license",
                            new Object[0])
                            + failUserIds.size()
                            + ResManager.loadKDString("个注册用户失败", "LicenseServiceImpl_65", "bos-mservice-license",
                            new Object[0]);
            LicenseServiceHelper.addLog(OO〇8, msgContent);
            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("1");
            log.setOperation(OO〇8);
            log.setDescription(msgContent);
            log.setSuccess(false);
            logs.add(log);
            String description = licenseSyncLog.getDescription();
            licenseSyncLog.setDescription(description + "  " + msgContent);
            addLicSyncLog(licenseSyncLog);
            return resultMap;
        }
        return O8〇oO8〇88(userIds, resultMap, licenseInfo, licenseSyncLog);
    }
}
