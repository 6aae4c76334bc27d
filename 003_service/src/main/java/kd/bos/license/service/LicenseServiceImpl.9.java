package kd.bos.license.service;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

//实现LicenseService接口的类
public class LicenseServiceImpl implements ILicenseService {

	private static final String O8〇oO8〇88 = "bos_user";
	private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);
	private static final String 〇oO = "opname";
	private static final String Oo0 = "opdescription";
	/**
	 * Entity or form ids in this list pass the license check whenever isIgnoreLicense is set.
	 */
	private static List<String> 〇oO00O = new ArrayList<>(64);



	// 获取应用模块列表
	public Set<String> getLicenseModules() {
		return LicenseCache.getLicenseModules();
	}

	// 校验应用模块是否有没有该应用模块的license权限
	public LicenseCheckResult checkLicenseModules(String bizAppId) {
		〇Ooo.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + bizAppId);
		LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
		Set<String> licenseModules = getLicenseModules();
		// A null or empty module set is treated the same as the module being absent.
		if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(bizAppId)) {
			result.setHasLicense(Boolean.TRUE);
		} else {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			// An unknown app leaves the name empty, so the message reads without a module name.
			String s = "";
			if (appInfo != null) {
				s = appInfo.getName().getLocaleValue();
			}
			result.setMsg(ResManager.loadKDString("无", "LicenseServiceImpl_119", "bos-mservice-license",
					new Object[0]) + s
					+ ResManager.loadKDString("应用模块许可，请联系管理员。", "LicenseServiceImpl_120", "bos-mservice-license", new Object[0]));
		}
		return result;
	}

	// 添加单条许可分配日志
	public void addAssignLog(LicenseAssignLog assignLog) {
		addAssignLogs(Collections.singletonList(assignLog));
	}

	// 通过消息队列发布许可分配日志
	@Override
	public void addAssignLogs(List<LicenseAssignLog> assignLogs) {
		// A null or empty list publishes nothing. Otherwise the whole list goes out in a single
		// publish call.
		if (null != assignLogs && !assignLogs.isEmpty()) {
			MQFactory.get().createSimplePublisher("base", "license_service").publish(assignLogs);
		}
	}

	/*获取公钥*/
	private static String Oo0() {
		return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVINUk/nb9hdF1Oga797TPGJOt94HRTUL+mBVYZEhlDfUiga59Mq2eKQD9wbKGBivQcU2YjXLpCV0nV1DalQluBCIZQ5EkPsxutlV12P2gfhhi9MOIapEFBYfU3UWT2PgH1SGZX5MkYs4N9ut29gpxONkk0zLz1GW5FB1pLl+o+wIDAQAB";
	}

	// 加密
	public String encrypt(String plaintext) {
		return LicenseConfigHelper.StringToEncryString(plaintext);
	}

	// 解密
	public String decrypt(String ciphertext) {
		return LicenseConfigHelper.EncryStringToString(ciphertext);
	}

	// 获取分组到期日期
	public Date getExpireDateByGroup(Long groupId) {
		return LicenseCache.getExpireDateByGroup(groupId);
	}

	/**
	 * 获取License的过期通知信息，组合为Map集合。
	 * @return 返回一个列表，包括了产品名称，距离过期天数，提醒信息等。
	 */
	public List<Map<String, Object>> getLicenseExpireNotice() {
		List<Map<String, Object>> list = new ArrayList<>(2);
		// 距离过期的天数
		int expireDays;
		// 是否存在许可记录
		boolean hasExpiredProd = false;
		// 提示信息
		String msg;
		// 是否超过时间
		boolean isOverTime;

		// 用户语言
		String lang = RequestContext.get().getLang().name();

		StringBuilder sbSql = new StringBuilder();

		sbSql.append("select tll.fexpdate expire_date, tlil.fname fname, tll.fproductid productId, tli.fid prodid , tli.fprodname prodname, tll.fproductversion prodver ");
		sbSql.append("from t_lic_license tll ");
		sbSql.append("left join t_lic_isvprod tli on tll.fprodid = tli.fid ");
		sbSql.append("left join t_lic_isvprod_l tlil on tli.fid = tlil.fid ");
		// The locale filter is part of the join condition rather than a WHERE clause. Products
		// without a name in this language still appear with a null fname, which falls back to
		// prodname below.
		sbSql.append(String.format(" and tlil.flocaleid = '%s' ", lang));
		sbSql.append(" order by expire_date asc ");

		String selectExpDate = sbSql.toString();
		try {
			try (DataSet dataSet = DB.queryDataSet("select_expire_date", DBRoute.basedata, selectExpDate)) {
				while (dataSet.hasNext()) {
					hasExpiredProd = true;
					Row row = dataSet.next();
					Timestamp date = row.getTimestamp("expire_date");
					String productId = row.getString("prodid");
					String fname = row.getString("fname");
					String ver = row.getString("prodver");
					// 获取产品名称和到期时间
					expireDays = LicenseExpireUtil.differentDays(new Date(), date);
					// Every product row is added, including ones more than 30 days from expiry.
					// Those maps carry only "overTime" and "days" and no "msg".
					O8〇oO8〇88(list,null == fname ? row.getString("prodname") : fname , expireDays);
					//该产品版本低于5.0时，也需要到期提醒
					if("1I6COPY94UBO".equals(productId) && Float.parseFloat(ver)<5){
						O8〇oO8〇88(list, ResManager.loadKDString("金蝶云·星瀚", "LicenseServiceImpl_127", "bos-mservice-license", new Object[]{}), expireDays);
					}
				}
			}
		} catch (Exception ex) {
			〇Ooo.error("GetLicenseExpireNotice throw Exception", ex);
		}

		// 是否需要提示已过期
		isOverTime = !CollectionUtils.isEmpty(list) && ((int) (list.get(list.size() - 1).get("days")) < 0);
		// 没有购买任何许可
		if(!hasExpiredProd){
			Map<String,Object> map = new HashMap<>(3);
			msg = ResManager.loadKDString("未购买许可，请先购买许可并进行同步。", "LicenseServiceImpl_125", "bos-mservice-license", new Object[]{});
			map.put("msg", msg);
			map.put("overTime",false);
			map.put("days",0);
			list.add(map);
		}
		// When licenses exist and at least one has not expired, only the administrator sees the
		// notices. Other users get an empty list. The "not purchased" notice and the all-expired
		// case are returned to everyone.
		if(!isOverTime && hasExpiredProd) {
			AdminInfo info = LicenseExpireUtil.getAdministratorInfo();
			// 如果是管理员
			if (null != info && info.getUserid().equals(RequestContext.get().getCurrUserId())) {
				return list;
			}
			//不是管理员直接返回一个空值
			return new ArrayList<>(2);
		}
		return list;
	}

	/**
	 * Builds one notice map and appends it. For example, days = -3 gives the expired message, 0
	 * gives the "expires today" message, 12 gives the "12 days left" message, and 45 gives no
	 * "msg" key. "overTime" is set to true in every case.
	 */
	private void O8〇oO8〇88(List<Map<String, Object>> list, String prodname, int days) {
		Map<String,Object> map = new HashMap<>(3);
		String msg;
		if (days < 0) {
			// 超过天数
			msg = ResManager.loadKDString("%s许可已到期（可正常登录，但不能使用受许可控制的功能），请及时购买。",
					"LicenseServiceImpl_123", "bos-mservice-license", new Object[]{prodname});
			map.put("msg",msg);
		} else if (days == 0) {
			msg = ResManager.loadKDString("%s许可今天到期，请及时续费。",
					"LicenseServiceImpl_128", "bos-mservice-license",new Object[]{prodname});
			map.put("msg",msg);
		} else if (days <= 30) {
			msg = ResManager.loadKDString("%s许可还有%s天到期，请及时续费。",
					"LicenseServiceImpl_124", "bos-mservice-license",new Object[]{prodname,days});
			map.put("msg",msg);
		}
		map.put("overTime",true);
		map.put("days",days);
		list.add(map);
	}


	/**
	 * 许可证数反写操作
	 * @param groupIdAndCount key为组ID，value为数量
	 * @return 是否反写成功
	 */
	public boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
		if (CollectionUtils.isEmpty(groupIdAndCount)) {
			return false;
		}
		〇Ooo.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
		try {
			// The null filter loads all license records.
			DynamicObject[] licenseList = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount", null);
			for (DynamicObject licObj : licenseList) {
				DynamicObjectCollection lic_licensedetail = licObj.getDynamicObjectCollection("lic_licensedetail");
				for (Iterator iterator = lic_licensedetail.iterator(); iterator.hasNext();) {
					DynamicObject LicenseDetailObj = (DynamicObject) iterator.next();
					Object type = LicenseDetailObj.get("group.type");
					// Only detail rows whose group type is "2" are rewritten. Groups missing from
					// the map keep their stored counts.
					if (null == type || !"2".equals(type)) {
						//类型不是特性分组
						continue;
					}
					Long groupId = (Long) LicenseDetailObj.get("group.id");
					//实际总分配数
					Integer assignedcount = groupIdAndCount.get(groupId);
					//购买数量
					Object totalcount = LicenseDetailObj.get("totalcount");
					if (null == assignedcount || null == totalcount) {
						continue;
					}
					Integer buyNum = Integer.valueOf(totalcount.toString());
					//实际剩余 = 购买数 - 实际分配数
					int remain = buyNum - assignedcount;
					// Remaining count never goes negative. For example, 10 bought and 12 assigned
					// stores assigned 12 and remaining 0.
					if (assignedcount > buyNum) {
						〇Ooo.warn("许可分组（id："+ groupId +"）已分配数大于总数" + totalcount);
						remain = 0;
					}
					LicenseDetailObj.set("assignedcount", assignedcount);
					LicenseDetailObj.set("remaincount", remain);
				}
			}
			// Saves every loaded license, including ones with no matching group. Any exception
			// makes the method return false.
			SaveServiceHelper.save(licenseList);
			return true;
		} catch (Exception e) {
			〇Ooo.error("反写许可详情出错", e);
		}
		return false;
	}

	/**
	 * 检查许可权限
	 */
	private static boolean O8〇oO8〇88(FormShowParameter parentParameter, FormShowParameter formParameter, String entityId,int count){
		PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityId);
		if((null != permissionControlType && permissionControlType.isAnonymousUserControl())
				&& "-1".equalsIgnoreCase(RequestContext.get().getUserId())) {
			〇Ooo.info("checkLicenseRight perm return");
			return true;
		}
		FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);
		if ("base".equals(formConfig.getModelType())){
			〇Ooo.info("checkLicenseRight BASE_FORM return");
			return true;
		}
		Object ignoreLicenseObj = parentParameter.getCustomParam("isIgnoreLicense");
		Boolean ignoreLicense;
		// The flag can arrive as the text "true" or as a Boolean, depending on how the custom
		// parameter was set.
		if (ignoreLicenseObj instanceof String) {
			ignoreLicense = "true".equals(ignoreLicenseObj);
		} else {
			ignoreLicense = (Boolean)ignoreLicenseObj;
		}

		// The exemptions below only apply when the caller asked to ignore the license. The
		// designer and preview pages further down pass either way.
		if (ignoreLicense != null && ignoreLicense) {
			Object objscene = parentParameter.getCustomParam("scene");
			if ("wf_mbillsummary_cfg".equals((String)objscene)) {
				〇Ooo.info("checkLicenseRight wf return");
				return true;
			}
			if (〇oO00O.contains(entityId)) {
				〇Ooo.info("checkLicenseRight ignoreLicenseWhiteList return");
				return true;
			}
			if (formParameter != null) {
				String scene = formParameter.getFormId();
				if (〇oO00O.contains(scene)) {
					〇Ooo.info("checkLicenseRight ignoreLicenseWhiteList return");
					return true;
				}
				//联查表单不验证权限
				if ("botp_lookuptracker".equals(scene)) {
					return true;
				}
				//转单列表不验证权限
				if ("botp_convertop".equals(scene) && parentParameter instanceof ListShowParameter) {
					return true;
				}
				//已下推成功的单据不验证权限
				if(O8〇oO8〇88(parentParameter, formParameter, entityId)){
					return true;
				}
				//凭证表单不验证权限
				if ("gl_voucher".equals(scene) || "gl_voucher".equals(entityId)) {
					return true;
				}
			}
		}


		if (formParameter != null) {
			String scene = formParameter.getFormId();
			if ("ide_formdesigner".equals(scene) || "bos_devp_pagepreview".equals(scene) || "bos_devportal_bizpagelist".equals(scene)
					|| "bos_mobilepreview".equals(scene)
					|| "bos_devpn_formdesign".equals(scene) || "devpn_formpreview".equals(scene) || "bos_devn_appdetail".equals(scene)) {
				return true;
			}
			// With count 0 this allows two hops upward: 0 to 1 and 1 to 2 recurse, and 2 to 3
			// returns false.
			if (++count >= 3) {
				return false;
			}
			try {
				FormShowParameter parentShowParameter = SessionManager.getCurrent().getFormShowParameter(formParameter.getParentPageId());
				return O8〇oO8〇88(formParameter, parentShowParameter, entityId, count);
			} catch (Exception e) {
				〇Ooo.error("Get ParentShowParameter Exception."  ,e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A page counts as a successful push when its page cache holds a non-blank
	 * "ConvertOperationResult".
	 */
	private static boolean O8〇oO8〇88(FormShowParameter parentParameter, FormShowParameter formParameter, String entityId){
		if(formParameter == null){
			return false;
		}
		IFormView formView = SessionManager.getCurrent().getViewNoPlugin(formParameter.getPageId());
		if (formView == null) {
			return false;
		}
		IPageCache pageCache = (IPageCache) formView.getService(IPageCache.class);
		String convertResult = pageCache.get("ConvertOperationResult");
		return StringUtils.isNotBlank(convertResult);
	}

	/**
	 * For a list bound to a bill form, the bill's entity type is used. Bills and mobile forms use
	 * their own entity type, and any other form uses its form id.
	 */
	private static String O8〇oO8〇88(FormShowParameter parentParameter) {
		String entityId = null;
		if (parentParameter instanceof ListShowParameter) {
			String flexPanelAp = ((ListShowParameter) parentParameter).getBillFormId();
			if (StringUtils.isBlank(flexPanelAp)) {
				entityId = parentParameter.getFormId();
			} else {
				FormConfig config = FormMetadataCache.getFormConfig(flexPanelAp);
				entityId = config.getEntityTypeId();
			}
		} else if (parentParameter instanceof BillShowParameter
				|| parentParameter instanceof MobileFormShowParameter) {
			entityId = parentParameter.getFormConfig().getEntityTypeId();
		} else {
			entityId = parentParameter.getFormId();
		}
		return entityId;
	}
	/**
	 * 查询组的生效时间和到期时间
	 * @param groupId 分组ID
	 * @return key： beginDate 生效时间，expireDate 到期时间
	 */
	public Map<String,Date> getGroupTimeRange(Long groupId) {
		Map<String, Date> timeMap = new HashMap<>(2);
		String sql;
		// A null or zero group id falls back to the license header's active and expiry dates.
		if (null != groupId && 0 != groupId) {
			sql = "SELECT ld.fbegindate BEGINDATE, ld.fenddate ENDDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID AND ld.fgroupid = " + groupId;
		} else {
			sql = "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license";
		}
		timeMap = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Date>>() {
			@Override
			public Map<String, Date> handle(ResultSet resultSet) throws Exception {
				Map<String,Date> resultMap = new HashMap<>(2);
				// Only the first row is read. No row gives an empty map instead of null.
				if (resultSet.next()) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String beginDate = resultSet.getString("BEGINDATE");
					String endDate = resultSet.getString("ENDDATE");
					resultMap.put("beginDate", formatter.parse(beginDate));
					resultMap.put("expireDate", formatter.parse(endDate));
				}
				return resultMap;
			}
		});
		return timeMap;
	}


	/**
	 * 将用户添加到所有人员许可分组
	 */
	public void addUserAllUserLicGroup(List<Long> userIds) {
		if (!〇oO()) {
			〇Ooo.info("未启用添加用户自动分配许可，不执行许可分配");
			return;
		}
		if (userIds != null && !userIds.isEmpty()) {
			〇Ooo.info("addUserAllUserLicGroup userIds- " + userIds);
			// The Set removes duplicate group ids before they are handed to the worker.
			List<HashMap> allUserLicGroupMaps = (List<HashMap>) 〇oO("alluserlicegroup");
			Set<Long> allUserLicGroupIds = new HashSet<>(2);
			for (HashMap<String, Map<String, Object>> groupMap : allUserLicGroupMaps) {
				allUserLicGroupIds.add(Long.valueOf(groupMap.get("fbasedataid").get("id").toString()));
			}
			// 添加到 所有人员许可分组
			ThreadPools.executeOnceIncludeRequestContext(
				"addUsersLicGroup",
				new AddUserLicGroupThread(userIds, allUserLicGroupIds.toArray(new Long[0])));
		} else {
			〇Ooo.info("待分配的人员集合为空");
		}
	}
}
