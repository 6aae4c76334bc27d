package kd.bos.license.service;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.NextCloud;
import kd.bos.license.SynUserToCloudUtils;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

public class LicenseServiceImpl implements ILicenseService{
    
    private static final String O8〇oO8〇88 = "bos_user";
	
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);
    
    private static final String 〇o0〇o0 = "lic_userbitmapindex";
    
    /**
	 * 上传注册用户-操作
	 */
    private String OO〇8 = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59",
    		"bos-mservice-license", new Object[0]);

	/**
	 * Turns the per-user upload result into the sync logs, then downloads the licence users again.
	 * Rows in lic_usergroupdif are deleted only when that download succeeds, so a failed run
	 * leaves them to be pushed again.
	 */
	private Map<String, Object> O8〇oO8〇88(Set<Long> userIds, Map<String, Object> result, Map<String, List<CloudUserInfo>> userGroupDifMap, LicenseSyncLog licenseSyncLog) {
    	
    	boolean isSyncSuccess = false;
    	String synMsg = null;
    	// A null list means the upload failed as a whole. Otherwise every entry is one failed
    	// user.
    	List<CloudUserInfo> resultList = SynUserToCloudUtils.getSyncResultList();
    	
    	if(resultList != null){
    		
    		int errorNum = resultList.size(); // 错误的用户数
    		// 总用户数
    		int userNum = 0;
    		// The total is summed over all group lists. For example, lists of 3 and 2 users with 1
    		// failure report 4 succeeded and 1 failed.
    		for(List<CloudUserInfo> groupUsers : userGroupDifMap.values()){
    			userNum += groupUsers.size();
    		}
    		
    		if(errorNum == 0){
				isSyncSuccess = true;
			}
    		
    		synMsg = ResManager.loadKDString("上传", "LicenseServiceImpl_63",
	    		"bos-mservice-license", new Object[0]) + (userNum - errorNum)
	    		+ ResManager.loadKDString("个注册用户成功，", "LicenseServiceImpl_64",
		    		"bos-mservice-license", new Object[0]) + errorNum
		    		+ ResManager.loadKDString("个注册用户失败", "LicenseServiceImpl_65",
			    		"bos-mservice-license", new Object[0]);
    		
    		LicenseServiceHelper.addLog(OO〇8, synMsg);
		} else {
			synMsg = ResManager.loadKDString("上传注册用户失败", "LicenseServiceImpl_66",
				"bos-mservice-license", new Object[0]);
			LicenseServiceHelper.addLog(OO〇8, synMsg);
		}
    	

		
		LicenseSyncDetailLog syncDetailLog = new LicenseSyncDetailLog();
		syncDetailLog.setLogType("1");
		syncDetailLog.setOperation(OO〇8);
		List<LicenseSyncDetailLog> detailLogs = licenseSyncLog.getLogs();
		syncDetailLog.setDescription(synMsg);
		syncDetailLog.setSuccess(isSyncSuccess);
		detailLogs.add(syncDetailLog);
		String oldDescription = licenseSyncLog.getDescription();
		// The message is appended straight after the earlier description, with no separator.
		licenseSyncLog.setDescription(oldDescription+synMsg);
    	
    	try{
    		// The sync log is saved here on both outcomes. A false result returns without
    		// "success", so the push records stay.
    		boolean isUpdateUserSuccess = new UpdateLicGroupUser().downloadAndUpdateLicUser(false,licenseSyncLog);
    		licenseSyncLog.setSuccess(isUpdateUserSuccess);
        	addLicSyncLog(licenseSyncLog);
    		
    		if(!isUpdateUserSuccess){
    			return result;
    		}
    	}catch(Exception e){
    		〇Ooo.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage());
    		
			String updOperation = ResManager.loadKDString("更新许可文件", "LicenseServiceImpl_67",
		    		"bos-mservice-license", new Object[0]);
			String updErrorMsg = ResManager.loadKDString("租户管理中心异常", "LicenseServiceImpl_68",
					"bos-mservice-license", new Object[0]);
			LicenseServiceHelper.addLog(updOperation, updErrorMsg);
			
			LicenseSyncDetailLog syncDetailLog2 = new LicenseSyncDetailLog();
			syncDetailLog2.setLogType("3");
			syncDetailLog2.setOperation(updOperation);
			syncDetailLog2.setDescription(updErrorMsg);
			syncDetailLog2.setSuccess(false);
			detailLogs.add(syncDetailLog2);
			licenseSyncLog.setSuccess(false);
			addLicSyncLog(licenseSyncLog);
			
			result.put("msg", ResManager.loadKDString("租户管理中心异常，请联系管理员", "LicenseServiceImpl_69",
					"bos-mservice-license", new Object[0]));
			return result;
    	}
    	
    	// This point is reached only after the licence user download succeeded.
    	result.put("success", true);
    	// 删除此次用户推送记录
		DeleteServiceHelper.delete("lic_usergroupdif", 
					new QFilter[]{new QFilter("user", "in", userIds)});

		
		return result;
    }
	
	
	/**
	 * Builds the users to push. It changes the caller's userIds: every user found with a licence
	 * group is removed, so what remains are the users with no group. It returns an empty list when
	 * no lic_license rows load.
	 */
	private List<CloudUserInfo> O8〇oO8〇88(Set<Long> userIds, Map<String,DynamicObject> mUserTableTemp,
			LicenseSyncLog licenseSyncLog) {

		Set<String> prodCodes = new HashSet<>(4);

		DynamicObject[] prodcutnos = BusinessDataServiceHelper
				.load("lic_license", "prodinstcode", null);
		if (prodcutnos == null)
			return Collections.emptyList();
		for (DynamicObject prod : prodcutnos) {
			String prodCode = prod.getString("prodinstcode");
			prodCodes.add(prodCode);
		}

		List<CloudUserInfo> users = new ArrayList<>();
		
		QFilter groupWithUserQFilter = new QFilter("user", "in", userIds);
		DynamicObject[] ugds = BusinessDataServiceHelper.load("lic_userlicensegroup",
				"group.number, syncstatus, user.id, user.number, user.phone, user.usertype,"
				+ " user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
				new QFilter[] { groupWithUserQFilter });
		
		// 以用户id为键记录  需要推送用户信息
		Map<Long, Map<String, Object>> usersMap = new HashMap<>();
		
		for (DynamicObject ugd : ugds) {			
			DynamicObject mUserTable = ugd.getDynamicObject("user");		
			if(mUserTable == null)
				continue;
			DynamicObject group = ugd.getDynamicObject("group");
			if (group == null)
				continue;
			
			String jsonStr=null;
			Map<String, Object> map = new HashMap<String, Object>(); 
			// A user with several groups gets one row per group. The numbers are joined with ";",
			// so groups G1 then G2 give "G1;G2".
			if (usersMap.containsKey(mUserTable.getPkValue())) {
				map = usersMap.get(mUserTable.getPkValue());
				jsonStr=map.get("group").toString()+";";
			}		
			String number = null;
			if(jsonStr==null)
				number=group.getString("number");
			else number=jsonStr+group.getString("number");
			
			map.put("group", number);
			O8〇oO8〇88(usersMap, mUserTable, map, licenseSyncLog);
			// The id is removed even when the user was skipped for a missing name. That user is
			// then not picked up again as an ungrouped user.
			userIds.remove(Long.parseLong(mUserTable.getPkValue().toString()));
		}
		
		O8〇oO8〇88(users, usersMap, prodCodes);
		
		// 收集其余用户（未分配许可的）
		if (!CollectionUtils.isEmpty(userIds)) {
			Map<Long, Map<String, Object>> usersNew = 〇Ooo(userIds, mUserTableTemp, licenseSyncLog);
			// Ungrouped users are passed with no product group map.
			List<CloudUserInfo> noGroupUsers = O8〇oO8〇88(usersNew, null, prodCodes);
			users.addAll(noGroupUsers);
		}
		return users;
	}

	/**
	 * Gives each user one ProductGroup keyed by its whole joined group string, so "G1;G2" is a
	 * single key. pgms stays null when usersMap is empty.
	 */
	private void O8〇oO8〇88(List<CloudUserInfo> users, Map<Long, Map<String, Object>> usersMap, Set<String> prodCodes) {
		Map<String, Map<String, ProductGroup>> pgms = null;
		for (Map.Entry<Long, Map<String, Object>> entry : usersMap.entrySet()) {
			Map<String, Object> userMap = entry.getValue();
			String userId = entry.getKey().toString();
			String number = userMap.get("group").toString();

			ProductGroup pgm = new ProductGroup(number);
			pgm.setValid(true);
			Map<String, ProductGroup> pgm2 = new HashMap<>(1);
			pgm2.put(number, pgm);
			if (pgms == null) {
				pgms = new HashMap<>(1);
			}
			pgms.put(userId, pgm2);
		}

		List<CloudUserInfo> groupedUsers = O8〇oO8〇88(usersMap, pgms, prodCodes);
		users.addAll(groupedUsers);
	}

	/**
	 * Loads the given users from bos_user with an empty group. It also records each user in
	 * mUserTableTemp under username, falling back to phone and then email. Users sharing that key
	 * overwrite each other.
	 */
	private Map<Long, Map<String, Object>> 〇Ooo(Set<Long> userIds, Map<String,DynamicObject> mUserTableTemp,
			LicenseSyncLog licenseSyncLog) {

		QFilter userWithQFilter = new QFilter("id", "in", userIds);
		DynamicObject[] users = BusinessDataServiceHelper.load(O8〇oO8〇88, "phone,number,"
				+ "birthday,email,name,enable,fuid,gender,username,usertype,isregisted,isforbidden", new QFilter[] { userWithQFilter });
		
		HashMap<Long, Map<String, Object>> usersMap = new HashMap<>(userIds.size());

		for (DynamicObject mUserTable : users) {
			Map<String, Object> map = new HashMap<>(16);
			map.put("group", "");
			O8〇oO8〇88(usersMap, mUserTable, map, licenseSyncLog);
			String userNumber = mUserTable.getString("email");
			String phone = mUserTable.getString("phone");
			String username = mUserTable.getString("username");
			if(StringUtils.isEmpty(username))
				username=StringUtils.isNotEmpty(phone)?phone:userNumber;
			mUserTableTemp.put(username,mUserTable);
		}

		return usersMap;
	}

	/**
	 * Copies the pushed fields into map and stores it under the user id. When the name has no
	 * value in the current language, a failed detail log is added and nothing is stored, so that
	 * user is left out of the push.
	 */
	private void O8〇oO8〇88(Map<Long, Map<String, Object>> usersMap, DynamicObject mUserTable,
			Map<String, Object> map, LicenseSyncLog licenseSyncLog) {

		map.put("phone", mUserTable.getString("phone"));
		map.put("number", mUserTable.getString("number"));
		map.put("birthday", mUserTable.getDate("birthday"));
		map.put("email", mUserTable.getString("email"));
		
		String userName=mUserTable.getLocaleString("name").getLocaleValue();
		if(userName == null){
			String errMsg=String.format(ResManager.loadKDString(
					"编码为%s的用户在当前语言(%s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54",
					"bos-mservice-license", new Object[0]),
					mUserTable.getString("number"), RequestContext.get().getLang());
			〇Ooo.info("LicenseServiceImpl.getCloudUserInfo:"+errMsg);
			LicenseServiceHelper.addLog(OO〇8, errMsg);
			LicenseSyncDetailLog syncDetailLog = new LicenseSyncDetailLog();
			syncDetailLog.setLogType("1");
			syncDetailLog.setOperation(OO〇8);
			syncDetailLog.setDescription(errMsg);
			syncDetailLog.setSuccess(false);
			licenseSyncLog.getLogs().add(syncDetailLog);
			return;
		}
		map.put("name", userName);
		// The key "isforbidden" holds the negation of "enable", and "isdisenable" holds the
		// "isforbidden" field.
		map.put("isforbidden", !mUserTable.getBoolean("enable"));
		map.put("isdisenable", mUserTable.getBoolean("isforbidden"));
		map.put("fuid", mUserTable.getLong("fuid"));
		map.put("gender", mUserTable.getString("gender"));
		map.put("username", mUserTable.getString("username"));
		map.put("usertype", mUserTable.getString("usertype"));
		
		Long userId = Long.parseLong(mUserTable.getPkValue().toString());
		usersMap.put(userId, map);
	}
	
	/**
	 * 获取手机验证码
	 */
	@Override
	public Map<String, Object> getActiveCode(String phone){
		
		Map<String, Object> result = new HashMap<>();
		
		// This checks the phone argument itself against "administrator".
		if("administrator".equals(phone)){// 管理员用户不能激活
			result.put("success", false);
			result.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70",
					"bos-mservice-license", new Object[0]));
			return result;
		}
		
		String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";
		boolean success = false;
		// The default is 60 seconds, and it is returned in milliseconds, so 60 becomes 60000.
		int vCodeTime = 60;
		try {
			long timestamp = System.currentTimeMillis();
			〇Ooo.info("getActiveCode : phone = " + phone);
			// Administrator is excluded by number as well. When several users share the phone, the
			// first one is used.
			DynamicObject[] users = BusinessDataServiceHelper.load(O8〇oO8〇88, "fuid",
					new QFilter[] { new QFilter("phone", "=", phone), new QFilter("number", "!=", "administrator") });
			if (users == null || users.length == 0) {
				result.put("success", success);
				result.put("msg", ResManager.loadKDString(
						"未找到手机号为", "LicenseServiceImpl_71",
						"bos-mservice-license", new Object[0]) + phone
						+ ResManager.loadKDString("的用户", "LicenseServiceImpl_72",
								"bos-mservice-license", new Object[0]));
				return result;
			}
			String userid = users[0].getString("fuid");
			String prod_inst_code = (String) getProductInfo().get("prodInstCode");
			
			// The SHA-1 input is these values concatenated in exactly this order. The cloud side
			// has to build the same string, so the order must not change.
			String s = NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + userid + prod_inst_code + phone + timestamp;
			String signiture = TransferUtil.sha1(s);

			StringBuilder urlSb = new StringBuilder();
			urlSb.append(url).append("?").append("client_id=").append(NextCloud.CLIENT_ID).append("&uid=")
					.append(URLEncoder.encode(userid, "utf-8")).append("&prod_inst_code=")
					.append(URLEncoder.encode(prod_inst_code, "utf-8")).append("&timestamp=").append(timestamp).append("&phone=")
					.append(phone).append("&signiture=").append(signiture);
			url = urlSb.toString();
			〇Ooo.info("getActiveCode : url = " + url);

			String returnValue = HttpClientUtils.get(url);

			if (returnValue != null && returnValue.length() > 0) {
				@SuppressWarnings("unchecked")
				Map<String, Object> returnMap = (Map<String, Object>) JSONObject.parseObject(returnValue, Map.class);
				if (returnMap.get("errcode") != null) {

					// String.valueOf accepts errcode given either as the number 0 or as the string
					// "0".
					if ("0".equals(String.valueOf(returnMap.get("errcode")))) {

						success = true;
						if (returnMap.get("resend_in") != null)
							vCodeTime = Integer.parseInt(String.valueOf(returnMap.get("resend_in")));
					} else {

						result.put("error", returnMap.get("description"));
						result.put("errorCode", returnMap.get("errcode"));
					}
				}
			}
		}catch (Exception e) {
			〇Ooo.error("LicenseServiceImpl.getActiveCode : e = " + e);
		}
		
		result.put("success", success);
		result.put("vCodeTime", vCodeTime * 1000);
		return result;
	}
	
	/**
	 * 验证云空间激活码
	 */
	@Override
	public boolean verifyCloudCode(String phone, String vcode) {
		
		if("administrator".equals(phone)){
			return false;
		}
		
		String url = NextCloud.CLOUD_URL + "clouderp/account/vcode/verifying";
		try {
			long timestamp = System.currentTimeMillis();
			DynamicObject[] users = BusinessDataServiceHelper.load(O8〇oO8〇88, "fuid,isactived",
					new QFilter[] { new QFilter("phone", "=", phone), new QFilter("number", "!=", "administrator") });
			if (users == null || users.length == 0) {
				return false;
			}

			String userid = users[0].getString("fuid");
			Map<String, String> prodInfoMap = getProductInfo();
			String prod_inst_code = prodInfoMap.get("prodInstCode");
			
			// Unlike getActiveCode, vcode goes between phone and timestamp in the signed string.
			String s = NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + userid + prod_inst_code + phone + vcode
					+ timestamp;
			String signiture = TransferUtil.sha1(s);

			StringBuilder urlSb = new StringBuilder();
			urlSb.append(url).append("?").append("client_id=").append(NextCloud.CLIENT_ID).append("&uid=")
					.append(URLEncoder.encode(userid, "utf-8")).append("&prod_inst_code=").
					append(URLEncoder.encode(prod_inst_code, "utf-8")).append("&vcode=").append(vcode).append("&timestamp=").append(timestamp).append("&phone=")
					.append(phone).append("&signiture=").append(signiture);
			url = urlSb.toString();
			
			〇Ooo.info("verifyCloudCode : url = " + url);
			String returnValue = HttpClientUtils.get(url);
			〇Ooo.info("verifyCloudCode : returnValue = " + returnValue);

			if (returnValue != null && returnValue.length() > 0) {
				
				@SuppressWarnings("unchecked")
				Map<String, Object> returnMap = (Map<String, Object>) JSONObject.parseObject(returnValue, Map.class);
				if (returnMap.get("errcode") == null)
					return false;

				if ("0".equals(String.valueOf(returnMap.get("errcode")))) {
					// The user is marked activated only when the cloud returns errcode 0. This is
					// the only path that returns true.
					users[0].set("isactived", true);
					SaveServiceHelper.save(users[0].getDataEntityType(), users);
				} else {
					〇Ooo.info("verifyCloudCode : errcode = " + returnMap.get("errcode"));
					〇Ooo.info("verifyCloudCode : description = " + returnMap.get("description"));
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			〇Ooo.error("verifyCode error == ", e);
			return false;
		}
		
		return true;
	}

	@Override
	public Map<String, Object> validateLicDate() {
		
		Map<String, Object> result = new HashMap<>();

        // The rows come from the cache, filtered to the Standard industry.
        Map<Object, DynamicObject> prodcutnos = BusinessDataServiceHelper.loadFromCache("lic_license", "expdate",
				new QFilter[] {new QFilter("industry", "=", "Standard")});
        
        for (Map.Entry<Object, DynamicObject> entry : prodcutnos.entrySet()) {
        	DynamicObject prod = entry.getValue();
        	Date expDate = prod.getDate("expdate"); 
        	
        	// Only the first entry is checked, because both branches break. A date equal to now
        	// counts as expired.
        	if(expDate.after(new Date())){
        		result.put("expire", false);
        		// 更新提醒 
        		try {
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date beforeDate = sdf.parse(getSpecifiedDayBefore(sdf.format(expDate)));
					// This warns when fewer than 30 days are left before expdate.
					if(beforeDate.before(new Date())){
						result.put("msg", ResManager.loadKDString(
								"许可剩余时间已不足30天", "LicenseServiceImpl_73",
								"bos-mservice-license", new Object[0]));
					}
				} catch (ParseException e) {
					〇Ooo.error("LicenseServiceImpl.validateLicDate : e = " + e);
					result.put("expire", false);
					result.put("msg", ResManager.loadKDString(
							"系统异常", "LicenseServiceImpl_60",
							"bos-mservice-license", new Object[0]));
					return result;
				}
        		break;
        	}else{
        		result.put("expire", true);
        		break;
        		
        	}
		}
        // 没有许可记录视为已过期
        if (prodcutnos.isEmpty()) {
        	result.put("expire", true);
        }
        return result;
	}
	
	/**
	 * Returns the day 30 days before the given date, as yyyy-MM-dd. If parsing fails, it counts
	 * back from the current time instead.
	 */
	public static String getSpecifiedDayBefore(String specifiedDay) {

		Calendar c = Calendar.getInstance();
		java.util.Date date = c.getTime();
		try {
			date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
		} catch (ParseException e) {
			〇Ooo.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
		}
		c.setTime(date);

		int day = c.get(Calendar.DATE);
		int i = 30;
		// Calendar is lenient, so a negative day rolls back across months. For example, 2025-03-10
		// gives 2025-02-08.
		c.set(Calendar.DATE, day - i);

		String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		return dayBefore;
	}
	
	public String getUploadRegUserProgress() {
		return LicenseCache.getUploadRegUserProgress();
	}
	
	public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
			boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {

		// The stored download and update messages are carried over; every other field is replaced.
		SyncLicenseProgressInfo syncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
		LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(new SyncLicenseProgressInfo(inSync,
				hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload,
				syncLicenseProgressInfo.getDownloadMsg(), syncLicenseProgressInfo.getUpdateMsg())));
	}

	/**
	 * 设置上次下载和更新用户的结果
	 */
	public void setUploadRegUserMsg(String downloadMsg, String updateMsg){
		LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
	}
	
	/**
	 * 清除用户许可分组缓存
	 */
	public void reLoadLicenseCache() {
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
	}
	
	/**
	 * 添加用户的应用和对象到【用户分组中间表】
	 * @param userIds
	 * @param bizAppAndObjInfo : 应用编码/应用中心数据对象
	 */
	@Override
	public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo){
		// Success is always returned, even when the switch is off or the check throws. The group
		// work runs asynchronously, once, with the request context.
		Map<String, Object> result = new HashMap<>(1);
		try {
			// 开关开启时异步添加用户许可分组
			if (〇o0〇o0()){
				ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", new AddUserLicGroupThread(userIds,bizAppAndObjInfo));
			}
		}catch (Exception e){
			〇Ooo.error("Get isEnablePermToLicense error."+"Default enable", e);
		}
		result.put("success", Boolean.TRUE);
		return result;
	}
	
	/**
	 * 添加用户的应用和对象到【用户分组中间表】
	 * @param userId
	 * @param bizAppAndObjInfo
	 * @return
	 */
	@Override
	public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo){
		// This wraps the single id in a list and uses the batch method.
		return this.addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjInfo);
	}

}
