/*
 * Decides license access and manages users' license-group assignments. Access checks resolve a
 * form's entity and app, skip exempt forms and parent chains, then combine the cached per-user
 * group set, each group's dates and purchased total, the product version, the license mode and the
 * form's isv. Assignment and release write lic_userlicensegroup rows and keep the user-group
 * cache, remaining and assigned counts, bitmap indexes in high-availability mode and the
 * lic_usergroupdif pending table in step. Upload methods build CloudUserInfo lists per product
 * instance, send them, refresh the license and publish logs to a message queue; the rest reads
 * expiry notices, bought groups and tenant type.
 */
package kd.bos.license.service;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.NextCloud;
import kd.bos.license.SynUserToCloudUtils;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

/**
 * 软件授权服务
 */
public class LicenseServiceImpl implements ILicenseService {
	private static final String BOS_USER_TABLE = "bos_user";

	/**
	 * Logger used by the static checks checkLicenseByApp and checkDevLicense and by a few instance
	 * methods; most other methods log through the second logger declared further down on the same
	 * class.
	 */
	private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * Entity that addLog creates rows in; the field-name constants below are the columns it fills.
     */
    private static final String REG_USER_LOG_TABLE = "lic_reguserlog";

    /**
     * Entity holding each user's bitmap index and unique-characteristic values; it is read and
     * written only on the high-availability paths of the release and assignment methods.
     */
    private static final String USER_BITMAP_INDEX_TABLE = "lic_userbitmapindex";

    private static final String OP_NAME_FIELD = "opname";

    private static final String OP_DESCRIPTION_FIELD = "opdescription";

    private static final String OP_TIME_FIELD = "optime";
    
    private static final String USER_FIELD = "user";

	private static final int BATCH_SIZE = 500;
	
	public static final String SYNCSTATUS = "2";
	
	/**
	 * Separator in the uid_SPLIT_groupId keys that addUserListByGroupId puts in a set, so one user
	 * is not written twice for the same group within a call.
	 */
	public static final String SPLIT = "_SPLIT_";
	
	/**
	 * Entity of user-to-group assignment rows; its syncstatus field decides which rows count
	 * against allocatable seats and which are picked up for upload.
	 */
	private static final String USER_LICENSE_GROUP_TABLE = "lic_userlicensegroup";
	
    // 上传注册用户的操作名称
    private String uploadRegUserName = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59",
            "bos-mservice-license", new Object[] {});
    
    private static final String BASE_KEY = "base";

	private static final String CANCEL_KEY = "cancel";

	private static final String ERROR_CODE_KEY = "errorCode";

	private static final String CANCEL_MESSAGE_KEY = "cancelMessage";

	public static final String ConvPageCacheKey_ConvertOperationResult = "ConvertOperationResult";
	
	private static final String PRO_FSS = "PRO_FSS";

    private static List<String> ENCODED_VALUES = Arrays.asList(new String[] { "/TSOQUVPJGHJ", "0WQD=94ZN+Q2",
            "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A" });

    private static final List<String> SPECIAL_GROUP_IDS = Arrays.asList(new String[] { "1", "2", "3", "10" });

	/**
	 * Maps a form's isv value to the minimum product version from which the app/object check also
	 * requires the app in the licensed module set; other isv values keep the default 4.0. Example:
	 * isv xn gives 1.0, so on product 5.0 the module check applies; isv gov gives 99, so it
	 * applies only in mode 2. Forms whose isv is any key here are routed to checkByAppAndBizObj by
	 * checkLicenseRight.
	 */
	private static final Map<String, Float> SCALE_FACTORS = Arrays
			.stream(new Object[][] { { "kingdee", Float.valueOf(4.0F) }, { "gov", Float.valueOf(99.0F) },
					{ "zwy", Float.valueOf(99.0F) }, { "xn", Float.valueOf(1.0F) }
					})
			.collect(Collectors.toMap(os -> (String) os[0], os -> (Float) os[1])); 

	/**
	 * Holds the 35 form keys added below, which fit within the initial capacity of 64 without
	 * growth. A contains lookup scans the list linearly.
	 * Entity or form ids in this list pass the license check whenever isIgnoreLicense is set.
	 */
	private static List<String> WF_FORM_KEYS = new ArrayList<>(64);

	static {
		// Only contains is ever called on this list, so the order of these entries does not
		// matter.
		WF_FORM_KEYS.add("wf_msg_center");
		WF_FORM_KEYS.add("wf_msg_content");
		WF_FORM_KEYS.add("wf_apphome_new");
		WF_FORM_KEYS.add("wf_approvalpage_bac");
		WF_FORM_KEYS.add("wf_approvalpageview_bac");
		WF_FORM_KEYS.add("wf_approvalbill");
		WF_FORM_KEYS.add("wf_approvalbillmob");
		WF_FORM_KEYS.add("wf_approvalpagemobile_bac");
		WF_FORM_KEYS.add("wf_approvalpage_mob");
		WF_FORM_KEYS.add("wf_approvalmobileview_bac");
		WF_FORM_KEYS.add("wf_approvalpageview_mob");
		WF_FORM_KEYS.add("wf_approvaldealpagemobile");
		WF_FORM_KEYS.add("wf_approvalopiniondet_mob");
		WF_FORM_KEYS.add("wf_approvalprogresspage");
		WF_FORM_KEYS.add("wf_approvalrejectmobile");
		WF_FORM_KEYS.add("wf_feedbackmobile");
		WF_FORM_KEYS.add("wf_viewflowchartmobile");
		WF_FORM_KEYS.add("wf_openbills");
		WF_FORM_KEYS.add("wf_testinginput");
		WF_FORM_KEYS.add("wf_approvalpageud_tile");
		WF_FORM_KEYS.add("wf_approvalpageud_tifull");
		WF_FORM_KEYS.add("wf_approvalpageud_float");
		WF_FORM_KEYS.add("wf_approvalpageud_flofull");
		WF_FORM_KEYS.add("wf_approvalbill_view");
		WF_FORM_KEYS.add("wf_approvalbillmob_view");
		WF_FORM_KEYS.add("bpm_apphome_grid");
		WF_FORM_KEYS.add("task_approval_spilt");
		WF_FORM_KEYS.add("task_quality_docheck");
		WF_FORM_KEYS.add("task_quality_dorectify");
		WF_FORM_KEYS.add("task_quality_doreview");
		WF_FORM_KEYS.add("task_approve");
		WF_FORM_KEYS.add("eb_relevanceanalyze");
		WF_FORM_KEYS.add("eb_relexecuterecord");
		WF_FORM_KEYS.add("eb_relexecuterecord_nbg");
		WF_FORM_KEYS.add("eb_bgavailbalance");
	} 
	/**
     * 返回分组编号到分组名称的映射
     */
    @Deprecated
    public static Map<String, String> getGroupInfo() {
        // A new map is built on every call, so callers may change it freely; each value is the
        // localized text for the current request language.
        Map<String, String> grouInfoMap = new HashMap<>(45);

        // Keys are group numbers as strings; a number not listed here, such as 1, returns null
        // from the map.
        grouInfoMap.put("2", ResManager.loadKDString("员工服务全员应用分组", "LicenseServiceImpl_84",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("3", ResManager.loadKDString("商旅集成分组", "LicenseServiceImpl_1", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("4", ResManager.loadKDString("财务会计专业分组", "LicenseServiceImpl_2", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("5", ResManager.loadKDString("财务共享专业分组", "LicenseServiceImpl_3", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("6", ResManager.loadKDString("多核算体系专业分组", "LicenseServiceImpl_4", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("7", ResManager.loadKDString("财务多组织批量处理专业分组", "LicenseServiceImpl_5",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("8", ResManager.loadKDString("智能RPA专业分组", "LicenseServiceImpl_6", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("9", ResManager.loadKDString("供应商协同云专业分组", "LicenseServiceImpl_7", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("10", ResManager.loadKDString("渠道云专业分组", "LicenseServiceImpl_8", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("11", ResManager.loadKDString("流程服务云分组", "LicenseServiceImpl_9", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("12", ResManager.loadKDString("数据服务云分组", "LicenseServiceImpl_10", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("13", ResManager.loadKDString("开发服务运行时独立版分组", "LicenseServiceImpl_11",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("14", ResManager.loadKDString("银企服务分组", "LicenseServiceImpl_12", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("15", ResManager.loadKDString("身份认证分组", "LicenseServiceImpl_13", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("16", ResManager.loadKDString("短信服务分组", "LicenseServiceImpl_14", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("17", ResManager.loadKDString("地产项目云通用用户专业分组", "LicenseServiceImpl_15",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("18", ResManager.loadKDString("建筑项目云通用用户专业分组", "LicenseServiceImpl_85",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("19", ResManager.loadKDString("地产供应商门户专业分组", "LicenseServiceImpl_17",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("20", ResManager.loadKDString("员工HR服务全员应用分组", "LicenseServiceImpl_18",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("21", ResManager.loadKDString("AI财务服务专业分组", "LicenseServiceImpl_19", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("22", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("23", ResManager.loadKDString("企业绩效云专业分组", "LicenseServiceImpl_21",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("24", ResManager.loadKDString("预算控制专业分组", "LicenseServiceImpl_22", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("25", ResManager.loadKDString("供应链云专业分组", "LicenseServiceImpl_23", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("26", ResManager.loadKDString("连接京东专业分组", "LicenseServiceImpl_24", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("27", ResManager.loadKDString("采购商城专业分组", "LicenseServiceImpl_25", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("28", ResManager.loadKDString("供应商门户专业分组", "LicenseServiceImpl_26", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("29", ResManager.loadKDString("促销管理专业分组", "LicenseServiceImpl_27", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("30", ResManager.loadKDString("返利管理专业分组", "LicenseServiceImpl_28", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("31", ResManager.loadKDString("核心人力云专业分组", "LicenseServiceImpl_29", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("32", ResManager.loadKDString("玩美入职专业分组", "LicenseServiceImpl_30", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("33", ResManager.loadKDString("薪酬福利云专业分组", "LicenseServiceImpl_31", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("34", ResManager.loadKDString("基础税务专业分组", "LicenseServiceImpl_32", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("35", ResManager.loadKDString("小税种专业分组", "LicenseServiceImpl_33", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("36", ResManager.loadKDString("专业税务企业所得税分组", "LicenseServiceImpl_34",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("37", ResManager.loadKDString("专业税务风险管控分组", "LicenseServiceImpl_35",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("38", ResManager.loadKDString("项目云专业分组", "LicenseServiceImpl_36", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("39", ResManager.loadKDString("开发服务运行时融合版全员应用分组", "LicenseServiceImpl_37",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("40", ResManager.loadKDString("开发服务运行时融合版专业应用分组", "LicenseServiceImpl_38",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("41", ResManager.loadKDString("集成服务云分组", "LicenseServiceImpl_39", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("42", ResManager.loadKDString("英文语言包分组", "LicenseServiceImpl_40", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("43", ResManager.loadKDString("繁体语言包分组", "LicenseServiceImpl_41", "bos-mservice-license",
                new Object[] {}));

        grouInfoMap.put("44", ResManager.loadKDString("供应链多组织批量处理专业分组", "LicenseServiceImpl_42",
                "bos-mservice-license", new Object[] {}));

        grouInfoMap.put("186",
                ResManager.loadKDString("注册用户信息由产品端定期上传分组", "LicenseServiceImpl_81", "bos-mservice-license", new Object[]{}));

        grouInfoMap.put("187", ResManager.loadKDString("注册用户信息不上传分组", "LicenseServiceImpl_79", "bos-mservice-license", new Object[]{}));
        
        // 会计电子档案归档专业分组
        grouInfoMap.put("96", ResManager.loadKDString("会计电子档案归档专业分组", "LicenseServiceImpl_86",
                "bos-mservice-license", new Object[] {}));
        
        // 包含其他税种专业分组
        grouInfoMap.put("87", ResManager.loadKDString("其他税种专业分组", "LicenseServiceImpl_87",
                "bos-mservice-license", new Object[] {}));
        
        // 包含税务管控专业分组
        grouInfoMap.put("88", ResManager.loadKDString("税务管控专业分组", "LicenseServiceImpl_88",
                "bos-mservice-license", new Object[] {}));
        
        // 包含资金云专业分组
        grouInfoMap.put("89", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20",
                "bos-mservice-license", new Object[] {}));
        
        // 包含跨境银企支付专业分组
        grouInfoMap.put("93", ResManager.loadKDString("跨境银企支付专业分组", "LicenseServiceImpl_89",
                "bos-mservice-license", new Object[] {}));
        
        // 包含资金云多组织批量处理专业分组
        grouInfoMap.put("94", ResManager.loadKDString("资金云多组织批量处理专业分组", "LicenseServiceImpl_90",
                "bos-mservice-license", new Object[] {}));
        
        // 营销费用专业分组
        grouInfoMap.put("99", ResManager.loadKDString("营销费用专业分组", "LicenseServiceImpl_91",
        		"bos-mservice-license", new Object[] {}));
        
        // 包含建筑招标管理、建筑供应商门户专业分组
        grouInfoMap.put("66", ResManager.loadKDString("建筑招标管理专业分组", "LicenseServiceImpl_92", "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("67", ResManager.loadKDString("建筑供应商门户专业分组", "LicenseServiceImpl_93", "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("68", ResManager.loadKDString("智能数据洞察专业分组", "LicenseServiceImpl_94", "bos-mservice-license", new Object[] {}));
        
        // 开发服务运行时融合版外部应用分组
        grouInfoMap.put("48", ResManager.loadKDString("开发服务运行时融合版外部应用分组", "LicenseServiceImpl_95",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("58", ResManager.loadKDString("对话机器人平台分组", "LicenseServiceImpl_96",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("59", ResManager.loadKDString("对话机器人平台运行时专业分组", "LicenseServiceImpl_97",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("60", ResManager.loadKDString("英文语言包", "LicenseServiceImpl_98",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("61", ResManager.loadKDString("繁体语言包", "LicenseServiceImpl_99",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("101", ResManager.loadKDString("审计文件导出专业分组", "LicenseServiceImpl_100",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("102", ResManager.loadKDString("新租赁准则专业分组", "LicenseServiceImpl_101",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("104", ResManager.loadKDString("管理会计云专业分组", "LicenseServiceImpl_102",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("106", ResManager.loadKDString("电子回单服务专业分组", "LicenseServiceImpl_103",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("111", ResManager.loadKDString("生产制造专业分组", "LicenseServiceImpl_104",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("116", ResManager.loadKDString("车间执行专业分组", "LicenseServiceImpl_105",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("121", ResManager.loadKDString("地产招标智能清单专业分组", "LicenseServiceImpl_106",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("122", ResManager.loadKDString("地产合同智能清单专业分组", "LicenseServiceImpl_107",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("123", ResManager.loadKDString("地产材料公司采购专业分组", "LicenseServiceImpl_108",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("124", ResManager.loadKDString("地产供应商微门户专业分组", "LicenseServiceImpl_109",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("126", ResManager.loadKDString("视觉识别服务分组", "LicenseServiceImpl_110",
                "bos-mservice-license", new Object[] {}));
        grouInfoMap.put("127", ResManager.loadKDString("视觉识别服务运行时专业分组", "LicenseServiceImpl_111",
                "bos-mservice-license", new Object[] {}));

        // Keys 22 and 89 read the same resource key, so those two group numbers show the same
        // name, while 42/43 and 60/61 use different resource keys for similar names.
        return grouInfoMap;
    }

    /**
     * Logger for most instance methods and for the static upload builders; LOG above logs under
     * the same class.
     */
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);
    /**
     * User entity name used by several loads below. A field and several methods share this
     * identifier; Java tells them apart by use, so a bare reference is the string and a call picks
     * an overload by its argument types.
     */
    private static final String O8〇oO8〇88 = "bos_user";

    /**
     * Loads the user by primary key and returns its isactived flag, which verifyCloudCode sets to
     * true after a successful code check.
     */
    @Override
    public Boolean isUserActived(Long userID) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, O8〇oO8〇88);
        return user.getBoolean("isactived");
    }

    /**
     * Answers whether a user may use a group in three stages: a version-1 shortcut, then
     * membership (the user's cached group set, or any group LicenseGroupUtil lists under key 2,
     * which counts for every user), then the group's own validity. Membership alone is never
     * enough: a member still fails when the group is outside its dates or has a total of 0.
     */
    @Override
    public LicenseCheckResult checkUserInGroup(Long userID, Long groupID) {
        LicenseCheckResult checkResult = new LicenseCheckResult();
        // 默认没有权限
        〇Ooo.info("LicenseServiceImpl.checkUserInGroup:userID=" + userID + ", groupID=" + groupID);
        // Normalized version, so products 0.1, 1.0 and 1.5 all read as 1.0 here.
        String productVersion = getProductVersion();
        // 1.0的版本权限不校验初级组的权限
        if ("1.0".equals(productVersion) && getModeType() != 2 && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
            // Reached when the product is version 1, the mode is not 2 and the group is absent
            // from the map LicenseGroupUtil returns for null; such groups pass without any user or
            // date check.
            〇Ooo.info("1.0版本许可不校验id为" + groupID + "许可分组");
            checkResult = new LicenseCheckResult(true, "");
            return checkResult;
        }
        Boolean isExist = false;
        // The null check comes after the version-1 shortcut, so a null user id still passes for
        // groups that shortcut exempts.
        if (userID == null) {
            checkResult.setHasLicense(isExist);
            checkResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license"));
            return checkResult;
        }
        // The cached set holds group ids as strings, so the Long is compared through toString; a
        // null set means the user has no cached groups.
        Set<String> groupIds = LicenseCache.getUserLicenseGroups(userID);
        if (groupIds != null && groupIds.contains(groupID.toString())) {
            isExist = true;
        } else {
            // 分组属于 isv 为 2 的许可分组时也视为有权限
            Map<String, String> groupDataMap = LicenseGroupUtil.getLicenseGroup("2");
            if (groupDataMap.containsKey(String.valueOf(groupID)))
                isExist = true;
        }
        if (isExist) {
            // The final answer comes from the group's dates and purchased total, checked by the
            // group validity method below.
            checkResult = O8〇oO8〇88(groupID);
        } else {
            // The failure message is prefix + group name + suffix, with the name resolved by the
            // group-name method below.
            checkResult.setMsg(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                    + O8〇oO8〇88(groupID + "") + ResManager.loadKDString("许可，请联系管理员。", "LicenseServiceImpl_45", "bos-mservice-license"));
        }
        〇Ooo.info("LicenseServiceImpl.checkUserInGroup:" + checkResult.getHasLicense());
        return checkResult;
    }

    /**
     * Resolves a display name for a group id string: a fixed name for group 13 under version-1
     * products, else the LicenseGroupUtil map for null, else the lic_group name, else a generic
     * word. The lic_group lookup parses the id with Long.valueOf, so a non-numeric id that is not
     * in the map throws NumberFormatException.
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

    /**
     * Returns the product version with 0.1, 1.0 and 1.5 folded into 1.0, and 5.0 when no version
     * is known. getProductInfo returns an empty map rather than null when no license exists, so
     * that case reaches the null-version branch. Example: 1.5 gives 1.0, 4.0 stays 4.0, a missing
     * value gives 5.0.
     */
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
        // Always 0L; this class maps no card, app card or menu to a group.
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
        // A null log is ignored without any log line; the four fields are copied one to one from
        // the RegisterUserLog getters.
        if (null != regUserLog) {
            DynamicObject regUserLogObj = BusinessDataServiceHelper.newDynamicObject(REG_USER_LOG_TABLE);
            〇Ooo.info("opname:" + regUserLog.getOptName() + "," + "opdescription" + ":" + regUserLog.getOpDescription() + "," + "optime" + ":" + regUserLog.getOpTime() + "," + "user" + ":" + regUserLog.getUserID());
            regUserLogObj.set(OP_NAME_FIELD, regUserLog.getOptName());
            regUserLogObj.set(OP_DESCRIPTION_FIELD, regUserLog.getOpDescription());
            regUserLogObj.set(OP_TIME_FIELD, regUserLog.getOpTime());
            regUserLogObj.set(USER_FIELD, regUserLog.getUserID());
            DynamicObject[] objs = {regUserLogObj};
            // 在事务中保存，失败时回滚
            try (TXHandle requires = TX.required()) {
                // A save failure only marks the transaction for rollback; the exception is not
                // rethrown, so the caller cannot tell that no row was written.
                try {
                    SaveServiceHelper.save(objs);
                } catch (Exception e) {
                    requires.markRollback();
                }
            }
        }
    }

    /**
     * Publishes the whole sync log as one message on the base/license_service queue. A log without
     * detail entries is dropped silently, while a null log at least leaves an info line.
     */
    @Override
    public void addLicSyncLog(LicenseSyncLog log) {
        if (null != log) {
            List<?> logs = log.getLogs();
            if (logs == null || logs.isEmpty()) {
                return;
            }
            MQFactory.get().createSimplePublisher("base", "license_service").publish(log);
            〇Ooo.info("LicenseServiceImpl: publish a LicenseSyncLog to mq");
        } else {
            〇Ooo.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
        }
    }

    /**
     * Regular app/object check; the ISV path calls the same worker with isIsvProd true.
     */
    @Override
    public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
        return O8〇oO8〇88(bizAppID, bizObjID, userID, Boolean.FALSE);
    }

    /**
     * Core app/object check. Collects the current- and latest-version groups configured for the
     * app and form; with none, the form's main app decides. Otherwise each group is tried and the
     * first pass is returned: type-2 groups only need to be valid, other groups need membership
     * and, unless isIsvProd, the module and version rules. When none passes it returns a combined
     * message and all checked group ids.
     */
    private LicenseCheckResult O8〇oO8〇88(String bizAppID, String bizObjID, Long userID,Boolean isIsvProd){
        〇Ooo.info("LicenseServiceImpl.checkByAppAndBizObj:bizAppID=" + bizAppID + ", bizObjID=" + bizObjID + ", userID=" + userID+", isIsvProd="+isIsvProd);
        LicenseCheckResult checkResult = new LicenseCheckResult();
        // A null app or form id fails at once with a generic message and no group ids set.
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
        // No groups at all, so the form's own app decides. Recursion ends when the app already is
        // the main app (pass, or the version check for ISV products), or when mainAppId is null,
        // which fails at the null check above.
        if (curVerGroupId.isEmpty() && latestVerGroupId.isEmpty()) {
            //没有分组数据，需要去表单对应的应用去校验许可
            String mainAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
            if(bizAppID.equals(mainAppId)){
                if(isIsvProd){
                    // ISV products without groups fall through to the product-version check
                    // instead of passing outright.
                    return 〇Ooo(userID, bizAppID, bizObjID);
                }
                //如果是主应用，则校验通过
                checkResult.setHasLicense(true);
                checkResult.setMsg(ResManager.loadKDString("该应用没有分组,验证通过", "LicenseServiceImpl_49", "bos-mservice-license"));
                return checkResult;
            }
            // Retries with the main app; if that app also has no groups it equals mainAppId on the
            // next call, which ends the recursion.
            return O8〇oO8〇88(mainAppId,bizObjID,userID,isIsvProd);
        }
        String curVersion = getProductVersion();
        String moduleName = null;
        // The app name only feeds denial messages; when the app cannot be found the error is
        // logged and the check continues.
        try {
            moduleName = AppMetadataCache.getAppInfo(bizAppID).getName().getLocaleValue();
        } catch (Exception e) {
            〇Ooo.error("cannot find app which id is " + bizAppID, e);
        }
        // Group names are looked up in the general map, then the V5 map, then the cached group
        // row.
        Map<String, String> groupDataMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<String, String> groupDataMapV5 = LicenseGroupUtil.getLicenseGroupV5(null);
        Set<String> moduleSet = LicenseCache.getLicenseModules();
        StringBuilder groupNames = new StringBuilder();
        Boolean hasCheck = false;
        Boolean containsLatestGroup = false;
        // Read once for the final message; inside the loop the mode is read again through
        // getModeType().
        int modeType = getModeType();
        // 默认要求的产品版本为 4.0，可按表单的 isv 调整
        float lastVer = 4;
        // Form metadata comes from cache; a missing form or an isv that is not a SCALE_FACTORS key
        // keeps the default 4.0.
        DynamicObject lft = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv", new QFilter[]{new QFilter("number", "=", bizObjID)});
        if (lft != null){
            Float ver = SCALE_FACTORS.get(lft.getString("isv"));
            if (ver != null) {
                lastVer = ver;
            }
        }
        // Current and latest groups are merged into one set; containsLatestGroup records that a
        // latest-version group is present, which later turns a version shortfall into a denial.
        // HashSet order is unspecified, so the order in which groups are tried and named is not
        // fixed.
        Set<Long> checkGroups = new HashSet<>(4);
        if (!curVerGroupId.isEmpty()) {
            checkGroups.addAll(curVerGroupId);
        }
        if(!latestVerGroupId.isEmpty()){
            checkGroups.addAll(latestVerGroupId);
            containsLatestGroup=true;
        }
        for (Long groupId : checkGroups) {
            // Every configured group id is expected in the cache, since the type and the fallback
            // name are read from this row.
            DynamicObject groupDataDo = LicenseCache.getGroupByID(groupId);
            if (groupNames.length() != 0) {
                groupNames.append("/");
            }
            String groupName = (String) groupDataMap.get(groupId.toString());
            String groupName1 = StringUtils.isBlank(groupName) ? groupDataMapV5.get(groupId.toString()) : groupName;
            groupName = StringUtils.isBlank(groupName1) ? groupDataDo.getString("name") : groupName1;
            groupNames.append(groupName);
            // Type-2 groups are checked only for dates and purchased total, not for the user;
            // hasCheck stays false, so the final message leaves out the app part.
            if ("2".equals(String.valueOf((Object) groupDataDo.get("type")))) {
                checkResult = O8〇oO8〇88(groupId);
            } else {
                try {
                    hasCheck = true;
                    // Membership plus validity for this group; the module and version rules below
                    // apply only when that passes and this is not an ISV product.
                    checkResult = checkUserInGroup(userID, groupId);
                    // 根据版本和功能模块再校验一遍权限
                    if (checkResult.getHasLicense() && !isIsvProd) {
                        // Example: product 5.0 with lastVer 4 requires the app in the licensed
                        // module set; product 3.0 with lastVer 4 outside mode 2 skips that check,
                        // but a latest-version group in the set then turns the pass into a denial.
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
                    // Each denial from a non-type-2 group is written to the app log, so one access
                    // attempt can log once per group tried.
                    if(!checkResult.getHasLicense()){
                    	 writeLog(bizAppID,bizObjID,checkResult.getMsg());
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric product version lands here; the result from checkUserInGroup
                    // is kept unchanged.
                    〇Ooo.error(e);
                }
            }
            // The first passing group wins; the result carries every group id in the set, not only
            // the one that passed.
            if (checkResult.getHasLicense()) {
                checkResult.setGroupIDs(checkGroups);
                return checkResult;
            }
        }
        // All groups failed. Example: groups A and B with a user check done on version 5.0 give
        // 'no A/B in <app> app license'; without any user check only 'no A/B license' is built.
        checkResult.setHasLicense(false);
        final StringBuilder detailMsg = new StringBuilder(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")).append(groupNames);
        // The same version condition as in the loop, widened by containsLatestGroup, decides
        // whether the app name is added.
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
     * Group validity, independent of any user: passes only when the begin date is before now, the
     * expiry date after now and the purchased total above 0; otherwise it returns the 'no <group>
     * license' message. Example: begin last month, expiry next year and total 0 still fails.
     */
    private LicenseCheckResult O8〇oO8〇88(Long groupId) {
        〇Ooo.info("LicenseServiceImpl.checkGroupEffective:groupId=" + groupId);
        LicenseCheckResult checkResult = new LicenseCheckResult(false, ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                + O8〇oO8〇88(groupId.toString()) + ResManager.loadKDString("许可，请联系管理员。", "LicenseServiceImpl_45", "bos-mservice-license"));
        Date expireDate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        // Either date missing from the cache means the group is not licensed.
        if (beginDate == null || expireDate == null) {
            return checkResult;
        }
        // The total comes through the cache-backed getTotalNumber, which may rebuild the
        // license-detail cache under a lock.
        int totalNumber = getTotalNumber(groupId);
        Date current = new Date();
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

    /**
     * Checks a group by number without a user. An unknown number asks the caller to buy it;
     * version-1 products pass for groups outside the LicenseGroupUtil map for null whatever the
     * mode, unlike checkUserInGroup which also needs mode not 2; otherwise the group's date and
     * total check decides.
     */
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

    /**
     * Finds the group numbered CP_DEV and requires the user to pass checkUserInGroup and the group
     * to pass the validity check. No such group, or a primary key that does not parse as a long,
     * gives the default denial.
     */
    @Deprecated
    @Override
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {
        〇Ooo.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);
        // 默认没有开发服务云分组许可
        LicenseCheckResult checkResult = new LicenseCheckResult(false, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员。", "LicenseServiceImpl_53", "bos-mservice-license"));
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
     * Picks one product record: the entry whose prodid is the fixed id literal below, else the
     * first entry. An empty list gives an empty map, never null, so callers testing for null never
     * meet that case.
     */
    @Override
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap<String, String>(0);
        }
        Map<String, String> returnValue;
        final String oversea_prodID = "1I6COPY94UBO";
        // getProductInfos may add a second copy of that record with another prodid; this
        // preference returns the entry carrying the literal id.
        for (Map<String, String> productInfo : productInfos) {
            final String prodID = productInfo.get("prodid");
            if (oversea_prodID.equals(prodID)) {
                return productInfo;
            }
        }
        returnValue = productInfos.get(0);
        return returnValue;
    }

    /**
     * Builds product records. With system property isMC true a single synthetic record at version
     * 0.1 is returned. Otherwise each cached lic_license row with industry Standard becomes a map
     * of string fields, and a row for the fixed product id below version 5 adds a second copy with
     * another prodid and product name.
     */
    @Override
    public List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> lst = new ArrayList<>(2);
        Map<String, String> prodInfo = new HashMap<>(16);
        // Boolean.parseBoolean does not throw, so any value other than 'true' in any case simply
        // means false.
        String isMCStr = System.getProperty("isMC");
        boolean isMC = false;
        if (StringUtils.isNotBlank(isMCStr)) {
            try {
                isMC = Boolean.parseBoolean(isMCStr);
            } catch (Exception ex) {
                〇Ooo.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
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
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date date = dataDO.getDate("expdate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                univsalLicMap.put("expdate", df.format(dataDO.getDate("expdate")));
                int year = cal.get(Calendar.YEAR);
                // Years before 2099 show the date; 2099 or later shows a localized 'unlimited'
                // word. Example: 2030-12-31 stays as written, 2099-12-31 shows the word.
                if (year < 2099) {
                    univsalLicMap.put("expdateDes", df.format(dataDO.getDate("expdate")));
                } else {
                    univsalLicMap.put("expdateDes", ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license"));
                }
                univsalLicMap.put("type", dataDO.getString("type"));
                String productVersion = dataDO.getString("productversion");
                univsalLicMap.put("productversion", productVersion);
                String productname = ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license");
                // The product name depends only on a softwarename prefix; every other name keeps
                // the default product name.
                if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                    productname = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license");
                }
                univsalLicMap.put("productName", productname);
                // prodid starts empty, becomes the fixed id for the education software name, and
                // is replaced by the prodid reference's key whenever that reference is set.
                String productId = "";
                if (softwareName.equals("kingdee cloud 5.0 for education")) {
                    productId = "1I6COPY94UBO";
                }

                DynamicObject prodObj = dataDO.getDynamicObject("prodid");
                if (prodObj != null) {
                    productId = prodObj.getPkValue().toString();
                }
                univsalLicMap.put("prodid", productId);
                lst.add(univsalLicMap);
                // 版本低于 5.0 时另加一份星瀚产品信息
                final String oversea_prodID = "1I6COPY94UBO";
                // Example: a row with the fixed prodid and productversion 4.5 adds a second record
                // identical except for prodid and productName; 5.0 or higher adds none. The
                // version must be numeric here for parseFloat.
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

    /**
     * True for modes 2 and 3; getModeType returns 3 whenever the cached mode is not above 0, so an
     * unknown mode also counts as true.
     */
    @Override
    public boolean isCosmic() {
        int modeType = getModeType();
        if (modeType == 3 || modeType == 2) {
            return true;
        }
        return false;
    }

    @Override
    public LicenseCheckResult checkGroup(String groupNumber) {
        return checkPerformGroup(groupNumber);
    }

    /**
     * Ignores its arguments and checks only the validity of the group numbered PRO_FSS.
     */
    @Override
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID) {
        return checkGroup("PRO_FSS");
    }

	/**
	 * Counts all rows of the entity's main table (its alias) on the entity's own database route
	 * and reports whether the count exceeds 500. Example: 500 rows give false, 501 give true. The
	 * alias is concatenated into the SQL text as is.
	 */
	@Override
	public boolean checkEntityMaxData(String entityId) {
		final MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		final String tableName = type.getAlias();
		
		DBRoute dbRoute = new DBRoute(type.getDBRouteKey());
	
		// The handler reads the single COUNT row; an empty result counts as 0.
		Integer recordSize = DB.query(dbRoute, "select COUNT(1) from " + tableName, null, new ResultSetHandler<Integer>() {
			
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				Integer size = 0;
				if (rs.next()) {
					size = rs.getInt(1);
				}
				return size;
			}
		});
		
		if (recordSize > 500) {
			return true;
		}
		
		return false;
	}

	/**
	 * Releases licenses of the given users. Public tenants and high-availability mode either
	 * hard-delete assignments, when the delete-disabled-user switch is on, or soft-release them by
	 * clearing the cache and setting FSYNCSTATUS to '3', also removing bitmap links in
	 * high-availability mode. Every other deployment only queues the users in lic_usergroupdif for
	 * the next sync.
	 */
	@Override
	public void deleteUserLic(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}

		// getPubTenantType returns 'true' or 'false' as text and may call the management server on
		// a cache miss.
		boolean isPublicTenant = Boolean.parseBoolean(getPubTenantType());
		boolean isHA = LicenseUtil.isHighAvailabilityMode();
		if (isPublicTenant || isHA) {
			if (LicenseServiceUtil.isEnableDeleteDisenableUserLic()) {
				O8〇oO8〇88(userIDs);
				return;
			}
			
			try {
				// Cache entries are cleared before the status update, so the next check reads the
				// user's groups afresh.
				final String cType = LicenseCacheMrg.getType4UserLicenseGroups();
				for (Long userID : userIDs) {
					LicenseCacheMrg.clearCache(cType, userID.toString());
				}

				// Soft path: rows stay, only their sync status changes, and remaining counts are
				// not touched. No transaction is opened around these statements here.
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE ");
				sqlBuilder.appendIn("FUSERID", new ArrayList<>(userIDs));
				DB.execute(DBRoute.base, sqlBuilder);
				
				// Public tenants outside high-availability mode stop after the status update;
				// bitmap links are only kept in high-availability mode.
				if (!isHA) {
					return;
				}
			
				DynamicObject[] userGroupRows = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE,
						"user,group",
						new QFilter("user", "in", userIDs).toArray());
				if (userGroupRows != null && userGroupRows.length > 0) {
					// Users are grouped by group so bitmap removal runs once per group.
					Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
					for (DynamicObject row : userGroupRows) {
						Long licGroupId = row.getLong("group_id");
						Set<Long> users = groupUserMap.computeIfAbsent(licGroupId, key -> new HashSet<>());
						users.add(row.getLong("user_id"));
					}
					Map<Long, Integer> bitmapIndexByUser = new HashMap<>(userIDs.size());
					DynamicObjectCollection objs = QueryServiceHelper.query(USER_BITMAP_INDEX_TABLE, "id, bitmapindex",
							new QFilter("id", "in", userIDs).toArray());
					for (DynamicObject uis : objs) {
						bitmapIndexByUser.put(Long.valueOf(uis.getLong("id")), Integer.valueOf(uis.getInt("bitmapindex")));
					}
			
					Map<Long, List<Integer>> bitmapIndexesByGroup = new HashMap<>(groupUserMap.size());
					for (Map.Entry<Long, Set<Long>> groupUser : groupUserMap.entrySet()) {
						Long groupID = groupUser.getKey();
						for (Long userID : groupUser.getValue()) {
							Integer bitIndex = bitmapIndexByUser.get(userID);
							// Index 0 and missing indexes are skipped, so users without a stored
							// bitmap index are never sent to removeLicUserGroup.
							if (bitIndex != null && bitIndex.intValue() != 0) {
								bitmapIndexesByGroup.computeIfAbsent(groupID, key -> new ArrayList<>()).add(bitIndex);
							}
						}
					}
					LicenseUserRelEngine.removeLicUserGroup(bitmapIndexesByGroup);
				} 
			} catch (Exception e) {
				// Any failure is logged with the user ids and swallowed; the caller is not told.
				〇Ooo.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", JSON.toJSONString(userIDs)), e);
			}
		} else {
			// addUsers2LicGroupDif removes user 1 and already-queued users from the set it is
			// given, so the caller's userIDs shrinks.
			addUsers2LicGroupDif(userIDs);
		}
	}
	
	/**
	 * Hard release in one required transaction: clears each user's cached groups, loads their
	 * assignment rows, deletes them, removes bitmap links in high-availability mode, publishes one
	 * assignment log per released row and returns the released seats to the license detail counts.
	 * Any exception is logged and rolls the transaction back.
	 */
	private void O8〇oO8〇88(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}

		boolean isHA = LicenseUtil.isHighAvailabilityMode();
		// The operator recorded in each assignment log is the current request user.
		Long userId = RequestContext.get().getCurrUserId();
		TXHandle txHandle = TX.required();
		try {
			final String cType = LicenseCacheMrg.getType4UserLicenseGroups();
			for (Long userID : userIDs) {
				LicenseCacheMrg.clearCache(cType, userID.toString());
			}
			
			DynamicObject[] userGroupRows = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE,
					"user,group",
					new QFilter("user", "in", userIDs).toArray());
			// No rows: returns without rollback, and the finally block still closes the
			// transaction.
			if (userGroupRows == null || userGroupRows.length <= 0) {
				return;
			}
			
			// Built from rows loaded before the delete, because bitmap removal and the released
			// counts need them after they are gone from the table.
			Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
			for (DynamicObject row : userGroupRows) {
				Long licGroupId = row.getLong("group_id");
				Set<Long> users = groupUserMap.computeIfAbsent(licGroupId, key -> new HashSet<>());
				users.add(row.getLong("user_id"));
			}
			
			DeleteServiceHelper.delete(USER_LICENSE_GROUP_TABLE,
					new QFilter[] { new QFilter("user", "in", userIDs) });
			
			if (isHA) {
				Map<Long, Integer> bitmapIndexByUser = new HashMap<>(userIDs.size());
				DynamicObjectCollection objs = QueryServiceHelper.query(USER_BITMAP_INDEX_TABLE, "id, bitmapindex",
						new QFilter("id", "in", userIDs).toArray());
				for (DynamicObject uis : objs) {
					bitmapIndexByUser.put(Long.valueOf(uis.getLong("id")), Integer.valueOf(uis.getInt("bitmapindex")));
				}
		
				Map<Long, List<Integer>> bitmapIndexesByGroup = new HashMap<>(groupUserMap.size());
				for (Map.Entry<Long, Set<Long>> groupUser : groupUserMap.entrySet()) {
					Long groupID = groupUser.getKey();
					for (Long uId : groupUser.getValue()) {
						Integer bitIndex = bitmapIndexByUser.get(uId);
						if (bitIndex != null && bitIndex.intValue() != 0) {
							bitmapIndexesByGroup.computeIfAbsent(groupID, key -> new ArrayList<>()).add(bitIndex);
						}
					}
				}
				LicenseUserRelEngine.removeLicUserGroup(bitmapIndexesByGroup);
			}
				
			// One released seat is counted per row whose group and user references both resolve.
			// Example: three rows for group 7 and one for group 9 give {7:3, 9:1}.
			Map<Long, Integer> releasedCountByGroup = new HashMap<>(16);
			List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
			for (DynamicObject dynamicObject : userGroupRows) {
				DynamicObject group = dynamicObject.getDynamicObject("group");
				DynamicObject user = dynamicObject.getDynamicObject("user");
				if (group == null || user == null) 
					continue; 
				String groupId = group.getPkValue().toString();
				licenseAssignLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), userId,
						(Long) user.getPkValue(), ResManager.loadKDString("禁用人员自动释放许可", "LicenseServiceImpl_135", "bos-mservice-license", new Object[0]), 0, 
						1, Long.valueOf(Long.parseLong(groupId)), true));
				
				Integer count = releasedCountByGroup.get(Long.valueOf(groupId));
				releasedCountByGroup.put(Long.valueOf(groupId), Integer.valueOf(count == null ? 1 : (count + 1)));
			}
			addAssignLogs(licenseAssignLogs);
			// Counts go to the license detail only when at least one row was released.
			if (!releasedCountByGroup.isEmpty()) {
				O8〇oO8〇88(releasedCountByGroup);
			}
		} catch (Exception e) {
			〇Ooo.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", JSON.toJSONString(userIDs)), e);
			// Rollback covers the delete and the count update; the error is logged and not
			// rethrown.
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	// Returns the released licenses to the remaining count of their groups
	private void O8〇oO8〇88(Map<Long, Integer> releasedCountByGroup) {
		// Loads a single lic_license with no filter, so the update applies to whichever license
		// that call returns; detail rows whose group is absent from the map are left as they are.
		DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license", "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount", new QFilter[0]);
		for (DynamicObject dynamicObject : license.getDynamicObjectCollection("lic_licensedetail")) {
			DynamicObject group = dynamicObject.getDynamicObject("group");
			if (group == null) 
				continue; 
			Integer releasedCount = releasedCountByGroup.get(Long.valueOf(group.getPkValue().toString()));
			if (null == releasedCount)
				continue; 
			int remaincount = dynamicObject.getInt("remaincount");
			int totalcount = dynamicObject.getInt("totalcount");
			// Remaining is capped at the total and assigned floored at 0. Example: remain 8, total
			// 10, released 3 gives remain 10; assigned 1 with 3 released gives 0.
			dynamicObject.set("remaincount", Integer.valueOf(Math.min(remaincount + releasedCount.intValue(), totalcount)));
			dynamicObject.set("assignedcount", Integer.valueOf(Math.max(dynamicObject
					.getInt("assignedcount") - releasedCount.intValue(), 0)));
		} 
		SaveServiceHelper.save(new DynamicObject[] { license });
	}

	/**
	 * Queues users in lic_usergroupdif so the next sync uploads them, storing each user's fuid as
	 * uid. The passed set is changed in place: id 1 and users already queued are removed, so
	 * callers that reuse the set afterwards see fewer ids.
	 */
	@Override
	public void addUsers2LicGroupDif(Set<Long> userIDs) {
		if (userIDs == null) {
			return;
		}
		〇Ooo.info("addUsers2LicGroupDif size -> " + userIDs.size() + ", userIDs -> " + userIDs);
		userIDs.remove(1L);
		
		Map<Object, DynamicObject> userGroupDifMap = BusinessDataServiceHelper.loadFromCache(
				"lic_usergroupdif", "user",
				new QFilter[] { new QFilter("user", "in", userIDs) });
		
		Map<Long, Long> fuidByUserId = null;
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(O8〇oO8〇88, "fuid,phone", 
				new QFilter[] {new QFilter("id", "in", userIDs)});
		
		if (userMap != null) {
			fuidByUserId = new HashMap<>(userMap.size());
			for (DynamicObject object : userMap.values()) {
				Long fuid = Long.valueOf(object.getLong("fuid"));
				// fuid 0 is kept out of the map, so such users are queued with a null uid.
				if ("0".equals(String.valueOf(fuid))) {
					continue;
				}
				fuidByUserId.put(object.getLong("id"), fuid);
			}
		}
		
		// Users that already have a pending row are dropped, so this method never adds a second
		// row for a queued user.
		if (userGroupDifMap != null && userGroupDifMap.size() > 0) {
			for (DynamicObject dynamicObject : userGroupDifMap.values()) {
				DynamicObject user = dynamicObject.getDynamicObject("user");
				if (user != null) {
					userIDs.remove(user.getPkValue());
				}
			}
		}

		// A batch insert through the entity type; nothing is written when every id was filtered
		// out.
		if (!userIDs.isEmpty()) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
			DynamicObject[] difs = new DynamicObject[userIDs.size()];
			int i = 0;
			for (Long userID : userIDs) {
				DynamicObject dif = new DynamicObject(entityType);
				dif.set("user", userID);
				dif.set("uid", fuidByUserId.get(userID));
				difs[(i++)] = dif;
			}
			SaveServiceHelper.save(entityType, difs);

			〇Ooo.info("addUsers2LicGroupDif success : " + difs.length);
		}
	}

	/**
	 * Looks up the group by number and delegates with the first match; an unknown number gives an
	 * empty list.
	 */
	@Override
	public List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds) {
		DynamicObject[] objects = BusinessDataServiceHelper.load("lic_group", "id",
				new QFilter[] { new QFilter("number", "=", groupNumber) });

		if (objects == null || objects.length == 0) {
			return new ArrayList<>();
		}

		Object groupId = objects[0].getPkValue();
		return addUserListByGroupId(groupId, userIds);
	}

	/**
	 * Defaults the legal person to 100000 and, through the next overload, the license source to 4.
	 */
	@Override
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
		return addUserListByGroupId(groupId, userIds, Long.valueOf(100000L));
	}

	@Override
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
		return addUserListByGroupId(groupId, userIds, legalPersonID, 4);
	}

    private static final String USER_ENTITY = "bos_user";
	
    private static final String REG_USER_LOG_ENTITY = "lic_reguserlog";

    /**
     * Assigns users to one group and returns the ids that end up in it, including those already
     * there. Requested ids are filtered to enabled, not forbidden users (in high-availability mode
     * also to a non-blank unique characteristic); only type-1 groups accept users. Under a
     * per-account, per-group distributed lock it skips existing members, caps new rows at the
     * allocatable count and saves them; outcomes are gathered as assignment log entries and
     * published together.
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom) {
    	
    	LOG.info("groupId:"+groupId + ",userIds:"+userIds.toString() + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
    	
    	// Operator id written into every log entry of this call.
    	Long userId = RequestContext.get().getCurrUserId();
    	
    	//日志
    	List<LicenseAssignLog> assignLogList = new ArrayList<>();
    	
        Long transGroupId = Long.valueOf(groupId.toString());
        // High-availability mode changes the filtering and the syncstatus written, and adds bitmap
        // index upkeep.
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        // The group comes from cache; a missing group or null userIds gives an empty list with
        // only an info line.
        DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache(transGroupId, "lic_group");

        if (groupDy != null && userIds != null) {

        	List<Long> existUserList = new ArrayList<>(16);
            QFilter filter = new QFilter("id","in", userIds);
            //高可用模式下
        	if(isHighAvailabilityMode) {
        		Set<Long> userIdSet = new HashSet<>(userIds.size());
        		
        		// Field name of the configured unique characteristic on bos_user; users whose
        		// value is an empty string or a single space are dropped.
        		String uiniqueField = (String)LicenseUtil.getUniqueCharacteristic().get("fieldNum");
        		
        		DynamicObject[] dyUserArr = BusinessDataServiceHelper.load(USER_ENTITY,
                        "number",filter.and(new QFilter(uiniqueField, "<>", " ").and(uiniqueField, "<>", "")).toArray());
        		
        		// No user has a unique value: every requested id is logged as failed and nothing
        		// is assigned.
        		if(dyUserArr == null || dyUserArr.length == 0) {
        			
        			for (Long userIdM : userIds) {
        				//如何用户的手机、邮箱、用户名都为空则，不需要分配
        	        	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, userIdM, "唯一标识（手机、邮箱、用户名）为空", licenseFrom, 0, transGroupId,false));
        			}

        			addAssignLogs(assignLogList);
            		
                	LOG.info("LicenseServiceImpl.addUserListByGroupId -- user not found! ");
                	return new ArrayList<>(0);
        		}
        		for (DynamicObject dyo : dyUserArr) {
        			userIdSet.add((Long)dyo.getPkValue());
				}
        		// Later filtering keeps only the ids that passed the unique-value test.
        		filter = new QFilter("id","in", userIdSet);
        	}
        	
            // Only enabled, not forbidden users can be assigned; if none remain, every requested
            // id is logged as disabled.
            DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user",
                    "number",filter.and("enable", "=", "1").and("isforbidden", "=", "0").toArray());
            if (userArr == null || userArr.length == 0) {
            	
            	for (Long userIdM : userIds) {
        			//如果用户不存在
                	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, userIdM, ResManager.loadKDString("该用户已禁用", "LicenseServiceImpl_134",
                			"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
        		}

            	addAssignLogs(assignLogList);
                LOG.info("LicenseServiceImpl.addUserListByGroupId -- user not found! ");
                return new ArrayList<>(0);
            }

            //收集可用用户的id
            List<Long> userIdList = new ArrayList<>(userIds.size());
            for (DynamicObject user: userArr) {
                userIdList.add((Long) user.getPkValue());
            }

            // Groups whose type is not 1 return an empty list without any log entry.
            if(!"1".equals(groupDy.getString("type"))){
                // 只有类型为1的分组支持分配
                return new ArrayList<>(0);
            } else {
                // The lock name joins the account id and the group id, so concurrent calls for the
                // same group in the same account run one at a time; try-with-resources releases
                // it.
                String dlockName = "API_ADD_USER_LIC_GROUP" + RequestContext.get().getAccountId() + groupId;
                try(DLock lock = DLock.create(dlockName)) {
                    lock.lock();
                    ArrayList<Long> list = new ArrayList<>(userIdList);
                    // 判断该用户是否已经在组里了，如果在组里则把相关的用户从list中移出
                    Map<Object, DynamicObject> tempMap = BusinessDataServiceHelper.loadFromCache("lic_userlicensegroup", "user", new QFilter[]{new QFilter("user", "in", list), new QFilter("group", "=", groupId)});
                    // Existing members leave the work list and are logged as already present, but
                    // they are still returned.
                    if(tempMap != null && tempMap.size() > 0) {
                    	for(DynamicObject dy : tempMap.values()) {
                    		
                    		DynamicObject userUUD = dy.getDynamicObject("user");
                    		
                    		if(userUUD == null) {
                    			continue;
                    		}
                    		
                    		Object pk = userUUD.getPkValue();
                    		
                            // Only Long keys are matched; a key of another type stays in the work
                            // list.
                            if (pk instanceof Long) {
                                list.remove(pk);
                            
                                long id = Long.parseLong(pk.toString());
                                existUserList.add(id);
                                
                                assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, id, ResManager.loadKDString("该用户已经存在", "LicenseServiceImpl_130",
                            														"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                            }
                    	}
                    }
                    
                    boolean isPubTenantFlag = Boolean.parseBoolean(getPubTenantType());
                    int num = getRemainingAllocatable(transGroupId, isPubTenantFlag,legalPersonID);
                    //已经存在的用户，返回（该部分需要和新增成功的做一个合并）
                    Set<Long> tempResultSet = new HashSet<>(existUserList);
                    // No seats: every requested id, existing members included, gets a 'no
                    // allocatable quantity' entry, and only existing members are returned.
                    if(num<=0){

                        for (Long l : userIds) {
                            assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, l, ResManager.loadKDString("当前许可分组无可分配数量", "LicenseServiceImpl_132",
                                    "bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                        }
                        addAssignLogs(assignLogList);
                        return new ArrayList<>(tempResultSet);
                    }
                    // Example: 5 candidates and 3 seats assign the first 3 in list order; the
                    // other 2 are logged further down as over the limit.
                    if( list.size()<num ) {
                        num = list.size();
                    }

                	/*==================更新限額控制================================*/
                	boolean amountControl = LicenseCache.isCtrlAmount();

                    MainEntityType type = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
                    List<DynamicObject> dyList = new ArrayList<>(num);
                    Set<String> contrastSet = new HashSet<>(num);
                    for(int i=0;i<num;i++) {
                    	DynamicObject dynamicObject = new DynamicObject(type);
                        Long uid = list.get(i);
                        dynamicObject.set("group", groupId);
                        dynamicObject.set("user", uid);
                        dynamicObject.set("org", legalPersonID);
                        // Default status 2 makes the row count against allocatable seats, since
                        // getRemainingAllocatable and getRemainNumber subtract rows whose status
                        // is not 1.
                        dynamicObject.set("syncstatus", "2");
                        dynamicObject.set("licensesource", licenseFrom);
                        dynamicObject.set("assigntime", TimeServiceHelper.now());

                    	/*==================更新限額控制================================*/
                    	if(amountControl || isPubTenantFlag || isHighAvailabilityMode) {
                    		// Under amount control, public tenants or high-availability mode the
                    		// row is written with status 1 and the user's cached group set is
                    		// updated at once, so checks see the seat before any sync.
                    		dynamicObject.set("syncstatus", "1");
                    		//判断用户是否存在于缓存中
                    		
                    		//判断缓存中是否存在已分配
                    		Set<String> set = LicenseCache.getUserLicenseGroups(Long.parseLong(uid + ""));
                    		
                    		// A null cached set is replaced by a new one, so the cache then holds
                    		// at least this group.
                    		if(set == null) {
                    			set = new HashSet<>();
                    		}
                    		
                    		set.add(groupId.toString());
                    		
                    		// The cached value is the JSON form of the set of group id strings.
                    		String userGroup = SerializationUtils.toJsonString(set);
                    		
                    		LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), uid + "", userGroup);
                    	}

                    	// The result is a set, so a repeated uid is returned once; contrastSet
                    	// keeps it from producing a second row or log entry.
                    	tempResultSet.add(uid);
                    	//防止同一用户被多次分配
                    	if(contrastSet.add(uid + SPLIT + groupId)) {
                            dyList.add(dynamicObject);
                            tempResultSet.add(uid);
                            assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, "", licenseFrom, 0, transGroupId,true));
                        }
                    	
                    }
                    // All new rows are saved in one call after the loop, while the lock is still
                    // held.
                    SaveServiceHelper.save(type, dyList.toArray());
                    
                    // 高可用模式下的分配逻辑，即时分配
                    if(isHighAvailabilityMode) {
                    	//获取用户信息
                    	//用户唯一字段配置
                    	String uiniqueField = LicenseUtil.getUniqueCharacteristic().get("fieldNum");
                    	
                    	// Existing and new members are both reloaded, so the bitmap update covers
                    	// everyone returned, not only the new rows.
                    	DynamicObjectCollection userInfo = QueryServiceHelper.query(USER_ENTITY, "id, phone, email, username",new QFilter("id", "in", tempResultSet).toArray());
                    	
                    	//分组许可id
                    	Long licGroupId = transGroupId;
                    	
                    	//获取用户索引map
                    	Map<String, Integer> userIndexMap = new HashMap<>(16); 
                    	Map<String, DynamicObject> userInfoMap = new HashMap<>(16);
                    	
                    	if(userInfo != null && userInfo.isEmpty() == false) {
                        	
                        	for (DynamicObject dyo : userInfo) {
                            	// Keyed by the unique characteristic's value; users sharing a
                            	// value collapse into one entry, the last loaded winning.
                            	userInfoMap.put(dyo.getString(uiniqueField), dyo);
    						}
                        	
                        	// The engine returns one index per unique value; these are the indexes
                        	// the group's bitmap stores.
                        	userIndexMap = LicenseUserRelEngine.getUserBitMapIndex(new ArrayList<>(userInfoMap.keySet()));
                        	
                        	List<DynamicObject> userBitMapInfo = new ArrayList<>(userInfo.size());
                        	
                        	Map<Long, Integer> userBitMapIndex = new HashMap<>();
                        	
                        	//获取用户位图
                        	Map<Long, DynamicObject> tempObjMap = new HashMap<>(16);
                        	
                        	// Existing index rows are loaded by user id so they are updated in
                        	// place rather than duplicated.
                        	DynamicObject[] existingIndexRows = BusinessDataServiceHelper.load(USER_BITMAP_INDEX_TABLE, "id, phone, email, username, bitmapindex", new QFilter("id", "in", tempResultSet).toArray());
                        	if(existingIndexRows != null && existingIndexRows.length > 0) {
                        		for (DynamicObject dynamicObject : existingIndexRows) {
                        			tempObjMap.put(dynamicObject.getLong("id"), dynamicObject);
								}
                        	}
                        	
                        	DynamicObject dynamicObject ;
                        	
                        	for (DynamicObject dyo : userInfo) {

                        		Long tempId = dyo.getLong("id");
                        		
                        		dynamicObject = tempObjMap.get(tempId);
                        		
                        		if(dynamicObject == null) {
                        			dynamicObject = BusinessDataServiceHelper.newDynamicObject(USER_BITMAP_INDEX_TABLE);
                        		}
                        		
                        		//获取用户key的index
                        		Integer tempIndex = userIndexMap.get(dyo.getString(uiniqueField));
                        		
                        		// A row is saved only when its stored index is missing or differs
                        		// from the engine's index; unchanged rows are skipped.
                        		Object n = dynamicObject.get("bitmapindex");
                        		
                        		//如果为空，或者需要更新
                        		if(n == null || (int)n != tempIndex) {
                        			
                        			dynamicObject.set("phone", dyo.getString("phone"));
                            		
                            		dynamicObject.set("email", dyo.getString("email"));
                            		
                            		dynamicObject.set("username", dyo.getString("username"));
                            		
                            		dynamicObject.set("bitmapindex", tempIndex);
                            		
                            		dynamicObject.set("id", dyo.getLong("id"));
                            		
                            		userBitMapInfo.add(dynamicObject);
                            		
                        		}
                        		
                        		userBitMapIndex.put(dyo.getLong("id"), tempIndex);

							}

                        	//保存下数据
                        	SaveServiceHelper.save(userBitMapInfo.toArray(new DynamicObject[0]));
                        	
                        	//构造分配模型
                        	Map<Long, List<Integer>> bitmapIndexesByGroup = new HashMap<>(2);
                        	
                        	// Every returned user's index goes into this group's list, existing
                        	// members included.
                        	for (Long key : tempResultSet) {
                        		bitmapIndexesByGroup.computeIfAbsent(licGroupId, key1 -> new ArrayList<>()).add(userBitMapIndex.get(key));
							}
                        	
                        	LicenseUserRelEngine.addLicUserGroup(bitmapIndexesByGroup);
                        	
                        }
                    }
                    
                    //写日志
                    
                    //小于当前组的则为正常新增，大于的则为超过当前分配数量
                    for(int i=num;i<list.size();i++) {

                    	// Candidates beyond the seat count are logged as exceeding the group
                    	// maximum.
                    	Long uid = list.get(i);
                    	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, ResManager.loadKDString("已经超过当前分组的最大许可数量", "LicenseServiceImpl_131",
                    														"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                    }

                	//记录已禁用或不存在的用户
                	for(Long uid : userIds) {
                		
						// Requested ids outside the enabled set, including those dropped for a
						// blank unique value, are logged as disabled.
						if(userIdList.contains(uid)) {
							continue;
						}
						
						assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, ResManager.loadKDString("该用户已禁用", "LicenseServiceImpl_134",
								"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                	}
                    if (!CollectionUtils.isEmpty(assignLogList)) {
                        addAssignLogs(assignLogList);
                    }
                    // Public tenants with new rows bump the group's assigned and remaining counts
                    // directly; otherwise all returned ids are queued for sync. A copy is passed
                    // because addUsers2LicGroupDif removes entries from its argument.
                    if(isPubTenantFlag && !dyList.isEmpty()) {
                        //更新分组的已分配数量
                        updateGroupAssignedCount(groupId, dyList.size());
                    }else {
                        //将本次的userid放入设定日志队列表
                        addUsers2LicGroupDif(new HashSet<>(tempResultSet));

                    }
                    //返回成功分配的用户id
                    return new ArrayList<>(tempResultSet);
                }
            }
        } else {
            LOG.info("LicenseServiceImpl.addUserListByGroupId -- License group or user not found! GroupId is " + groupId.toString());
            return new ArrayList<>(0);
        }
    }
    
    /**
     * Adds addCount to assigned and subtracts it from remaining on the detail row of groupId, then
     * saves. Only the license holding that group is loaded, and the loop stops after the first
     * matching row is saved. Example: assigned 5, remaining 5 and addCount 2 give 7 and 3.
     */
    private void updateGroupAssignedCount(Object groupId, int addCount) {
        DynamicObject licenseDy = BusinessDataServiceHelper.loadSingle("lic_license", "lic_licensedetail.group,lic_licensedetail.remaincount, "
                + "lic_licensedetail.assignedcount, lic_licensedetail.totalcount", new QFilter("lic_licensedetail.group",
                "=", groupId).toArray());
        if (null == licenseDy) {
            return;
        }

        DynamicObjectCollection collections = licenseDy.getDynamicObjectCollection("lic_licensedetail");
        boolean flag = false;
        for (DynamicObject dy : collections) {
            String group = groupId.toString();
            String infoGroup = dy.getDynamicObject("group").getPkValue().toString();
            if (group.equals(infoGroup)) {
                int assignedCount = dy.getInt("assignedcount");
                int remaincout = dy.getInt("remaincount");
                assignedCount += addCount;
                remaincout -= addCount;
                dy.set("assignedcount", assignedCount);
                dy.set("remaincount", remaincout);
                flag = true;
            }

            if (flag) {
                // 有数据变更，重新保存
                SaveServiceHelper.save(new DynamicObject[] {licenseDy});
                break;
            }

        }
    }

    /**
     * Seats still allocatable in a group. High-availability mode uses total minus the bitmap
     * engine's allocated count. Otherwise it starts from the detail row's remaincount, caps it by
     * the legal-person quota when that switch is on, and subtracts assignment rows whose
     * syncstatus is not 1; public tenants without the legal-person switch take remaincount as is.
     * The result can be 0 or negative, which callers treat as no seats.
     */
    private int getRemainingAllocatable(Long groupId, boolean isPubTenant, Long orgId) {
    	//如果为高可用模式，则根基分组id，从索引表统计当前已分配数量
    	
    	if(LicenseUtil.isHighAvailabilityMode()) {
    		
    		// Example: a total of 10 with 7 allocated in the bitmap gives 3.
    		Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
    		
    		// An empty map from the engine means no seats.
    		if(CollectionUtils.isEmpty(map)) {
    			return 0;
    		}
    		
    		//直接用总数-已分配
    		return LicenseServiceHelper.getTotalNumber(groupId) - map.get(groupId);
    		
    	}

        boolean legalOrgAssignFlag = LicenseServiceUtil.isEnableLegalPersonAssign();
        // Only the license with a detail row for this group is loaded; none means 0.
        DynamicObject reminDy = BusinessDataServiceHelper.loadSingle("lic_license", "lic_licensedetail.group,lic_licensedetail.remaincount", new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        if( null == reminDy ) {
        	return 0;
        }
        DynamicObjectCollection reminCol = reminDy.getDynamicObjectCollection("lic_licensedetail");
        int remain = 0;

        if(legalOrgAssignFlag) {
            //找到授权表里的组，并判断其剩余分配量，来计算出实际可分配量是多少
            for(DynamicObject reminDto: reminCol) {
                String group = groupId.toString();
                String infoGroup = reminDto.getDynamicObject("group").getPkValue().toString();
                if(group.equals(infoGroup)) {
                    remain = reminDto.getInt("remaincount");
                    Long orgPkId = orgId;
                    // Example: remaincount 10, assignednum 6 and usednum 2 give min(10, 4) = 4;
                    // one row of status other than 1 for this org leaves 3. No quota row for the
                    // org means 0.
                    DynamicObject assignDy = QueryServiceHelper.queryOne("lic_legalassign",  "assignednum, usednum",new QFilter("group", "=", groupId).and("org", "=", orgPkId).toArray());
                    if(assignDy == null){
                        return 0;
                    }
                    int assignNum = assignDy.getInt("assignednum");
                    int usenum = assignDy.getInt("usednum");
                    remain = Integer.min(remain, assignNum-usenum);
                    // 查询已分配数
                    QFilter filter = new QFilter("group", "=", groupId);
                    filter.and("syncstatus", "<>", "1");
                    filter.and("org", "=", orgPkId);
                    DynamicObjectCollection userLicenseGroupUserIds = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
                    if (userLicenseGroupUserIds != null && !userLicenseGroupUserIds.isEmpty() ) {
                        // Returns on the matching group; with no such rows the loop goes on and
                        // the capped value is returned at the end.
                        return remain - userLicenseGroupUserIds.size();
                    }
                }
            }
        }else {
            for(DynamicObject reminDto: reminCol) {
                String group = groupId.toString();
                String infoGroup = reminDto.getDynamicObject("group").getPkValue().toString();
                if(group.equals(infoGroup)) {
                    remain = reminDto.getInt("remaincount");
                    // Public tenants take remaincount as is; their assignments already change it
                    // through updateGroupAssignedCount.
                    if(isPubTenant) {
                        return remain;
                    }
                    // 查询已分配数
                    QFilter filter = new QFilter("group", "=", groupId);
                    filter.and("syncstatus", "<>", "1");
                    DynamicObjectCollection userLicenseGroupUserIds = QueryServiceHelper.query(
                            "lic_userlicensegroup", "id", filter.toArray());
                    if (userLicenseGroupUserIds != null && !userLicenseGroupUserIds.isEmpty() ) {
                        // Example: remaincount 10 and 4 rows whose status is not 1 give 6.
                        return remain - userLicenseGroupUserIds.size();
                    }
                }
            }
        }

        // No matching detail row leaves remain at 0.
        return remain;
    }

    /**
     * Builds the upload list for all product instances. Candidates are unsynced assignments,
     * assignments of disabled or forbidden users and users queued in lic_usergroupdif; queued rows
     * whose user no longer exists become bare delete entries by uid. Candidates with assignment
     * rows are sent with their group numbers joined by ';', the rest are loaded from bos_user with
     * an empty group.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo() {
        LicenseSyncLog logTransfer = new LicenseSyncLog();
        Set<String> instList = new HashSet<>(4);
        // Every license's instance code is collected; each delete entry lists all of them with an
        // empty group.
        DynamicObject[] dyArr = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        if(dyArr == null) {
            return Collections.emptyList();
        }
        
        for (DynamicObject dy : dyArr) {
            instList.add(dy.getString("prodinstcode"));
        }

        Set<Long> userIdSet = new HashSet<>(1024);

        Set<Long> realDeleteUSer = new HashSet<>(16);
        //在分配关系表里取出需要同步的用户列表
        DynamicObject[] syncArr = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE, "user", new QFilter[] {
                new QFilter("syncstatus", "<>", "1") }
        );

        if (syncArr != null && syncArr.length > 0) {
            for (DynamicObject dy : syncArr) {
                
                DynamicObject user = dy.getDynamicObject("user");
                
                if(user != null) {
                	
                	Object pk = user.getPkValue();
        			//不在则新增    		
        			if (〇O8(pk.toString())) {
        				// The filter method skips primary keys whose text is 1, 2, 3 or 10.
        				userIdSet.add(Long.parseLong(pk.toString()));
        			}
                }
            }
        }

        //在分配关系表里取出已禁用的用户列表
        syncArr = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE, "user", new QFilter[] {
                new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1"))});

        if (syncArr != null && syncArr.length > 0) {
            for (DynamicObject dy : syncArr) {

                DynamicObject user = dy.getDynamicObject("user");
                if(user != null) {
                        Object pk = user.getPkValue();
                        //不在则新增
                        if (〇O8(pk.toString())) {
                            userIdSet.add(Long.parseLong(pk.toString()));
                        }
                }
            }
        }

        //取出分组有变动的用户，用户已不存在时按uid删除
        DynamicObject[] difArr = BusinessDataServiceHelper.load("lic_usergroupdif", "user,uid", null);
        if (difArr != null && difArr.length > 0) {
            for (DynamicObject dy : difArr) {
                DynamicObject user = dy.getDynamicObject("user");
                // A queued row without a user means the user is gone; its stored uid, when not 0,
                // becomes a delete entry.
                if (user == null) {
                    long uid = dy.getLong("uid");
                    if (uid != 0L) {
                        realDeleteUSer.add(uid);
                    }
                } else {
                    // Queued users are added without the id filter that the two assignment scans
                    // apply.
                    userIdSet.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        List<CloudUserInfo> cloudUserInfoList = new ArrayList<>(1024);
        //遍历需删除的用户
        for (Long l : realDeleteUSer) {
            CloudUserInfo dto = new CloudUserInfo();
            dto.setIs_delete(1);
            dto.setStatus(0);
            dto.setUid(l);
            List<Map<String,String>> instAndGroup = new ArrayList<>(2);
            for(String inst : instList) {
                Map<String,String> instAndGroupMap =new HashMap<>(2);
                instAndGroupMap.put("prod_inst_code",inst);
                instAndGroupMap.put("prod_group","");
                instAndGroup.add(instAndGroupMap);
            }
            dto.setInstDetail(instAndGroup);
            cloudUserInfoList.add(dto);
        }

        DynamicObject[] userGroupArr = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE,
                "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
                new QFilter[] {
                        new QFilter("user", "in", userIdSet)
                });
        // One map per user; a user with several assignment rows gets their group numbers appended.
        // Example: rows for groups A then B give 'A;B'.
        Map<Long, Map<String, Object>> userMapByUserId = new HashMap<>();
        for (DynamicObject userGroup : userGroupArr) {
            DynamicObject user = userGroup.getDynamicObject("user");
            if( user != null ) {
                DynamicObject group = userGroup.getDynamicObject("group");
                if( group != null ) {
                    Map<String, Object> objtemp = new HashMap<>();
                    String userGroupTemp = null;
                    if(userMapByUserId.containsKey(user.getPkValue())) {
                        //存在则不重新赋值属性
                        objtemp = userMapByUserId.get(user.getPkValue());
                        userGroupTemp = objtemp.get("group").toString();
                        userGroupTemp += ";";
                    }
                    if(userGroupTemp == null ) {
                        userGroupTemp = group.getString("number");

                        //分配了组 则删除userlist中存在的用户
                        userIdSet.remove(user.getPkValue());

                    }else {
                        userGroupTemp += group.getString("number");
                    }
                    objtemp.put("group", userGroupTemp);
                    // The filler stores the user only when it has a localized name; otherwise it
                    // adds a sync log entry and leaves the user out.
                    O8〇oO8〇88(userMapByUserId, user, objtemp,logTransfer);

                    // Users with an assignment row leave the candidate set, so only candidates
                    // without any row reach the fallback below.
                    userIdSet.remove(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        //装载已分配分组的用户
        O8〇oO8〇88(cloudUserInfoList, userMapByUserId, instList);
        
        // Remaining candidates have no assignment rows; they are loaded from bos_user with an
        // empty group and appended.
        if( userIdSet.size() > 0){
        	
            cloudUserInfoList.addAll(O8〇oO8〇88(〇Ooo(userIdSet, new HashMap<>(userIdSet.size()), logTransfer), null, instList));
            
        }
        
        return cloudUserInfoList;
    }

    private static final String 〇O8 = "lic_reguserlog";
    /**
	 * 上传注册用户-操作
	 */
    private String OO〇8 = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license",new Object[0]);

    /**
     * Id strings rejected by the filter method 〇O8; callers pass user primary keys.
     */
    private static final List<String> 〇8〇0 = Arrays.asList("1", "2", "3", "10");

    /**
     * Builds the upload list for one product instance. Enabled users with unsynced rows and queued
     * users become candidates; disabled users' fuids become delete entries, with full details when
     * a user with that fuid still exists. Candidates are sent with only the group numbers licensed
     * under this instance; candidates with none are loaded with an empty group.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> allLicUser = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        DynamicObject[] objs = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE, "user",
                new QFilter[]{new QFilter("syncstatus", "<>", "1")});
        if ((objs != null) && (objs.length > 0)) {
            for (DynamicObject obj : objs) {
                DynamicObject userObj = obj.getDynamicObject("user");
                if (userObj != null) {
                    // Enabled users with unsynced rows become candidates without the id filter;
                    // disabled ones are queued for removal by fuid.
                    if (userObj.getBoolean("enable")) {
                        allLicUser.add(Long.parseLong(userObj.getPkValue() + ""));
                    } else {
                        String uid = userObj.getString("fuid");
                        // fuid 0 means no cloud id, so the user is not queued for removal.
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
                // Queued users that are disabled are removed by the queued uid; others pass the id
                // filter before becoming candidates.
                if (!user.getBoolean("enable") && regUserObj.getLong("uid") != 0) {
                    toRemoveUid.add(regUserObj.getLong("uid"));
                }
                else if (〇O8(user.getPkValue().toString())) {
                    allLicUser.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
            
        }

        // Loads the removed users by fuid so their delete entries carry contact details.
        DynamicObject[] userObjs = 
                BusinessDataServiceHelper.load(USER_ENTITY, "number,fuid,phone,birthday,email,"
                        + "name,gender,username,usertype",
                        new QFilter[] {
                        new QFilter("fuid", "in", toRemoveUid) });

        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        for (DynamicObject userObj : userObjs) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setPhone(userObj.getString("phone"));

            String number = userObj.getString("number");
            // Number 0 falls back to the phone for the mid.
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
                    cloudUserInfo.setBirthday(sdf.format(Long.valueOf(Long.parseLong(timestamp))));
                }
            } catch (Exception e) {
                〇Ooo.error("LicenseServiceImpl.getCloudUserInfo : e = " + e);
            }

            cloudUserInfo.setEmail("");
            if (StringUtils.isNotBlank(userObj.getString("email"))) {
                cloudUserInfo.setEmail(userObj.getString("email"));
            }

            // The account falls back from username to phone to email.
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
            // A user without a name in the request language is logged and skipped; its fuid stays
            // in toRemoveUid, so it is still emitted below as a bare delete entry.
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
            // A non-numeric fuid becomes uid 0.
            String uid = userObj.getString("fuid");
            if ((uid != null) && (uid.trim().length() > 0)) {
                try {
                    cloudUserInfo.setUid(Long.parseLong(uid));
                } catch (NumberFormatException ex) {
                    cloudUserInfo.setUid(0L);
                }
            }

            String gender = userObj.getString("gender");
            // Gender 1 maps to 0, 2 maps to 1, anything else to 0.
            cloudUserInfo.setGender("1".equalsIgnoreCase(gender) ? 0 : ("2".equalsIgnoreCase(gender) ? 1 : 0));
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");

            // 转为Object以调用按用户类型判断的重载
            int removeNetwork = O8〇oO8〇88((Object) userObj.getString("usertype"));
            cloudUserInfo.setIs_remove_network(removeNetwork);

            result.add(cloudUserInfo);
            // Handled fuids leave the removal set; without a fuid the phone is tried as a number,
            // and a non-numeric phone is only logged.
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
        // Name errors gathered so far are published here, before the group rows are read.
        addLicSyncLog(licenseSyncLog);
        // Remaining uids matched no user row; each becomes a delete entry whose mid is the uid.
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setMid(uid + "");
            result.add(cloudUserInfo);
        }
        // Group ids licensed under this instance's license; rows for other groups are ignored
        // below.
        Set<Long> mpGroupids = 〇Ooo(prodInstCode);

        DynamicObject[] userGroupObjs =
                BusinessDataServiceHelper
                        .load(USER_LICENSE_GROUP_TABLE,
                                "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
                                new QFilter[] {
                        new QFilter("user", "in", allLicUser) });
        Map userInfoMap = new HashMap();

        for (DynamicObject userGroupObj : userGroupObjs) {
            DynamicObject user = userGroupObj.getDynamicObject("user");
            if (user != null) {
                DynamicObject group = userGroupObj.getDynamicObject("group");
                if (group != null) {
                    // Only groups of this instance count; a user whose groups all belong to other
                    // instances stays in allLicUser and is sent with an empty group.
                    if (mpGroupids.contains(group.getLong("id"))) {
                        Map<String, Object> userInfo = new HashMap();
                        String groupPrefix = null;

                        if (userInfoMap.containsKey(user.getPkValue())) {
                            userInfo = (Map) userInfoMap.get(user.getPkValue());
                            groupPrefix = userInfo.get("group").toString() + ";";
                        }
                        String groupNumbers = null;
                        if (groupPrefix == null) {
                            groupNumbers = group.getString("number");
                            allLicUser.remove(user.getPkValue());
                        } else {
                            groupNumbers = groupPrefix + group.getString("number");
                        }
                        userInfo.put("group", groupNumbers);

                        O8〇oO8〇88(userInfoMap, user, userInfo, licenseSyncLog);

                        allLicUser.remove(Long.parseLong(user.getPkValue().toString()));
                    }
                }
            }
        }
        // Grouped users get instance details for this instance code only.
        O8〇oO8〇88(result, userInfoMap, Collections.singleton(prodInstCode));
        if (!allLicUser.isEmpty()) {
            result.addAll(O8〇oO8〇88(〇Ooo(allLicUser, new HashMap(allLicUser.size()), licenseSyncLog), null,
                    Collections.singleton(prodInstCode)));
        }

        return result;
    }

    /**
     * Returns the group ids in the license details of the license with this instance code, passed
     * as a bound parameter.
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
     * Returns false for the four id strings in 〇8〇0 and true for anything else; callers pass user
     * primary key strings.
     */
    private boolean 〇O8(String userType) {
        if (〇8〇0.contains(userType)) {
            return false;
        }
        return true;
    }

    /**
     * Turns user maps into CloudUserInfo entries. A user is skipped, with an info line, when
     * phone, number, email, username, name, isdisenable, isforbidden, group, fuid or gender is
     * missing or null. Groups appear only for users flagged neither forbidden nor disabled, and
     * each entry gets one detail per instance code listing the groups that belong to that
     * instance.
     */
    private static List<CloudUserInfo> O8〇oO8〇88(Map<Long, Map<String, Object>> users,
            Map<String, Map<String, ProductGroup>> infos, Set<String> prodInstCodes) {
        List<CloudUserInfo> result = new ArrayList(users.size());
        // Maps each group number to the instance code of the license holding it; a group found in
        // several licenses keeps the last row read.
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
            // Number 0 or the text 'null' leaves mid empty.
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
            // isforbidden holds the inverse of enable and isdisenable holds the user's isforbidden
            // flag, as the filler stores them. Example: a user with enable false gets status 0 and
            // is_delete 1.
            boolean isforbidden = Boolean.parseBoolean(value.get("isforbidden").toString());
            boolean isdisenable = Boolean.parseBoolean(value.get("isdisenable").toString());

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
                // infos is keyed by user id text and is null for users without groups.
                Map<String, ProductGroup> prodMap = null == infos ? null
                        : infos.get(((Long) entry.getKey()).toString());
                if ((prodMap != null) && (!isforbidden) && (!isdisenable)) {
                    cloudUserInfo.setMpGroups(prodMap);
                }

                List<Map<String, String>> instDetail = new ArrayList(2);
                Map<String, String> prodGroupMap = new HashMap(4);
                if ((groups != null) && (groups.trim().length() > 0) && (!"null".equals(groups))
                        && (!isforbidden) && (!isdisenable)) {
                    // Example: groups 'A;B' with A under inst1 and B under inst2, and instance
                    // codes {inst1, inst3}, give details inst1:'A' and inst3:''. Group numbers
                    // with no known instance are dropped.
                    String[] groupNumbers = groups.split(";");
                    for (String groupNumber : groupNumbers) {
                        String instCode = groupProdMap.get(groupNumber);
                        if (null != instCode) {
                            String grs = prodGroupMap.get(instCode);
                            String newGrs;
                            if (null == grs) {
                                newGrs = groupNumber;
                            }
                            else {
                                newGrs = grs + ";" + groupNumber;
                            }
                            prodGroupMap.put(instCode, newGrs);
                        }
                    }
                }

                for (String instCode : prodInstCodes) {
                    Map<String, String> detail = new HashMap(2);
                    detail.put("prod_inst_code", instCode);
                    String prodGr = prodGroupMap.get(instCode);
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
     * Returns 0 when the comma-separated user types include 1, else 1; blank gives 1. Example:
     * '2,1' gives 0 and '2,3' gives 1.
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

    /**
     * The high-availability flag is passed as the isTest argument of the next overload.
     */
    @Override
    public Map<String, Object> syncUserGroup() {
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    @Override
    public Map<String, Object> syncUserGroup(boolean isTest) {
        return new UpdateLicGroupUser().synUserToCloud(isTest);
    }

    /**
     * Uploads the given users. Builds their entries, maps the same list to every license instance
     * code (downloading the license once when none exists), sends them, then registers them for
     * public tenants or finishes with a license refresh. Failures return the map with success
     * false and a message after publishing the sync log; a failed first license download returns
     * null.
     */
    @Override
    public Map<String, Object> syncUserGroup(Set<Long> userIds) {
        Map<String, Object> resultMap = new HashMap();
        resultMap.put("success", Boolean.valueOf(false));
        resultMap.put("msg", ResManager.loadKDString("更新失败", "LicenseServiceImpl_56", "bos-mservice-license",new Object[0]));

        // The start message goes to the license log before any work is done.
        LicenseServiceHelper.addLog(OO〇8, ResManager.loadKDString("开始同步注册用户", "LicenseServiceImpl_57", "bos-mservice-license",new Object[0]));

        Map<String, List<CloudUserInfo>> licenseInfo = new HashMap(2);
        // Filled by the builder with each user lacking groups, keyed by username, phone or email.
        Map<String, DynamicObject> usersByErpAccount = new HashMap<>(userIds.size());
        int regNumbers = 0;
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();

        try {
            // The builder removes users with assignment rows from userIds, so from here on the set
            // holds only users without any row.
            List<CloudUserInfo> cloudUserInfos = O8〇oO8〇88(userIds, usersByErpAccount, licenseSyncLog);

            // regNumbers is the number of entries built; it feeds the success count for public
            // tenants.
            regNumbers = cloudUserInfos.size();
            DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license",
                    "lic_licensedetail.group,prodinstcode", null);
            if ((licenses == null) || (licenses.length == 0)) {
                try {
                    // No license yet: downloads and updates once; a failed update publishes the
                    // log and returns null, while an exception is only logged.
                    boolean ret = new UpdateLicGroupUser().downloadAndUpdateLicUser(false, licenseSyncLog);
                    licenseSyncLog.setSuccess(ret);
                    if (!ret) {
                        〇Ooo.info("SynUserToCloud : assembleCloudUserInfo\u7b2c\u4e00\u6b21\u66f4\u65b0\u5931\u8d25");
                        addLicSyncLog(licenseSyncLog);
                        return null;
                    }
                    licenses = BusinessDataServiceHelper.load("lic_license",
                            "lic_licensedetail.group,prodinstcode", null);
                } catch (Exception ex) {
                    〇Ooo.error("SynUserToCloud : assembleCloudUserInfo\u66f4\u65b0\u5931\u8d25 : " + ex);
                }
            }
            // Every instance receives the same list object.
            for (DynamicObject license : licenses) {
                String prodinstcode = license.getString("prodinstcode");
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
            // The finishing step counts failures from SynUserToCloudUtils.getSyncResultList; this
            // return value is only logged.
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
        if (Boolean.parseBoolean(getPubTenantType())) {
            // Public tenants register the users kept in usersByErpAccount and report the failed
            // ids. Example: 10 entries and 2 failures give 'upload 8 succeeded, 2 failed'.
            Set failUserIds = SynUserToCloudUtils.pubCloudRegisterUser(usersByErpAccount, userIds);
           if (!CollectionUtils.isEmpty(failUserIds)){
               resultMap.put("msg", ResManager.loadKDString("注册用户失败,失败数据为：", "LicenseServiceImpl_82", "bos-mservice-license", new Object[0]) + JSON.toJSONString(failUserIds));
           }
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

    private static final String 〇o0〇o0 = "lic_userbitmapindex";
    
	/**
	 * Finishes a non-public upload: counts errors, logs the outcome, downloads and updates the
	 * license, and on success sets success true and deletes the queued lic_usergroupdif rows of
	 * userIds. A null result list is logged as a failed upload, yet the license update still runs.
	 */
	private Map<String, Object> O8〇oO8〇88(Set<Long> userIds, Map<String, Object> result, Map<String, List<CloudUserInfo>> userGroupDifMap, LicenseSyncLog licenseSyncLog) {
    	
    	boolean isSyncSuccess = false;
    	String synMsg = null;
    	List<JSONObject> resultList = SynUserToCloudUtils.getSyncResultList();
    	
    	if(resultList != null){
    		
    		int errorNum = resultList.size(); // 错误的用户数
    		// 总用户数
    		int userNum = 0;
    		// userNum adds the list size per instance, and every instance holds the same list, so
    		// entries are counted once per instance. Example: 2 instances of 5 entries and 1 error
    		// give 9 succeeded and 1 failed.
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
		licenseSyncLog.setDescription(oldDescription+synMsg);
    	
    	try{
    		// The sync log is published once here, after its success flag is set from the update
    		// result.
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
			// Log type 3 marks the license-update step, while type 1 entries describe the upload.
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
    	
    	// Queued rows are deleted only after a successful update, and only for the ids still in
    	// userIds.
    	result.put("success", true);
    	// 删除此次用户推送记录
		DeleteServiceHelper.delete("lic_usergroupdif", 
					new QFilter[]{new QFilter("user", "in", userIds)});

		return result;
    }
	
	/**
	 * Builds entries for userIds across all license instance codes: users with assignment rows get
	 * their group numbers joined by ';' and are removed from userIds; leftover users are loaded
	 * from bos_user with an empty group and recorded in usersByErpAccount. Returns an empty list
	 * when load yields null.
	 */
	private List<CloudUserInfo> O8〇oO8〇88(Set<Long> userIds, Map<String,DynamicObject> usersByErpAccount,
			LicenseSyncLog licenseSyncLog) {

		Set<String> prodCodes = new HashSet<>(4);

		DynamicObject[] licenses = BusinessDataServiceHelper
				.load("lic_license", "prodinstcode", null);
		// A null from load means no license; an empty array goes on with no instance codes.
		if (licenses == null)
			return Collections.emptyList();
		for (DynamicObject license : licenses) {
			String prodCode = license.getString("prodinstcode");
			prodCodes.add(prodCode);
		}

		List<CloudUserInfo> users = new ArrayList<>();
		
		QFilter groupWithUserQFilter = new QFilter("user", "in", userIds);
		DynamicObject[] ugds = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE,
				"group.number, syncstatus, user.id, user.number, user.phone, user.usertype,"
				+ " user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
				new QFilter[] { groupWithUserQFilter });
		
		// 以用户id为键记录  需要推送用户信息
		Map<Long, Map<String, Object>> usersMap = new HashMap<>();
		
		for (DynamicObject ugd : ugds) {			
			DynamicObject user = ugd.getDynamicObject("user");		
			if(user == null)
				continue;
			DynamicObject group = ugd.getDynamicObject("group");
			if (group == null)
				continue;
			
			String groupPrefix=null;
			Map<String, Object> map = new HashMap<String, Object>(); 
			if (usersMap.containsKey(user.getPkValue())) {
				map = usersMap.get(user.getPkValue());
				groupPrefix=map.get("group").toString()+";";
			}		
			String groupNumbers = null;
			if(groupPrefix==null)
				groupNumbers=group.getString("number");
			else groupNumbers=groupPrefix+group.getString("number");
			
			map.put("group", groupNumbers);
			O8〇oO8〇88(usersMap, user, map, licenseSyncLog);
			// The caller's set is changed in place, and syncUserGroup later reads the trimmed set.
			userIds.remove(Long.parseLong(user.getPkValue().toString()));
		}
		
		O8〇oO8〇88(users, usersMap, prodCodes);
		
		// 收集其余用户（未分配许可的）
		if (!CollectionUtils.isEmpty(userIds)) {
			Map<Long, Map<String, Object>> usersNew = 〇Ooo(userIds, usersByErpAccount, licenseSyncLog);
			List<CloudUserInfo> noGroupUsers = O8〇oO8〇88(usersNew, null, prodCodes);
			users.addAll(noGroupUsers);
		}
		return users;
	}

	/**
	 * Wraps each user's joined group string in one valid ProductGroup keyed by that string, so
	 * 'A;B' becomes a single ProductGroup named 'A;B', then builds the entries with those maps.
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
			// pgms stays null for an empty usersMap, which the builder accepts.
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
	 * usersByErpAccount under username, falling back to phone and then email. Users sharing that key
	 * overwrite each other.
	 */
	private Map<Long, Map<String, Object>> 〇Ooo(Set<Long> userIds, Map<String,DynamicObject> usersByErpAccount,
			LicenseSyncLog licenseSyncLog) {

		QFilter userWithQFilter = new QFilter("id", "in", userIds);
		DynamicObject[] users = BusinessDataServiceHelper.load(O8〇oO8〇88, "phone,number,"
				+ "birthday,email,name,enable,fuid,gender,username,usertype,isregisted,isforbidden", new QFilter[] { userWithQFilter });
		
		HashMap<Long, Map<String, Object>> usersMap = new HashMap<>(userIds.size());

		for (DynamicObject user : users) {
			Map<String, Object> map = new HashMap<>(16);
			// An empty group, together with the null info map passed later, leaves these entries
			// without prod_group or product groups.
			map.put("group", "");
			O8〇oO8〇88(usersMap, user, map, licenseSyncLog);
			String email = user.getString("email");
			String phone = user.getString("phone");
			String username = user.getString("username");
			if(StringUtils.isEmpty(username))
				username=StringUtils.isNotEmpty(phone)?phone:email;
			// Users skipped by the filler for a missing name are still recorded here; users
			// sharing an account key overwrite each other.
			usersByErpAccount.put(username,user);
		}

		return usersMap;
	}

	/**
	 * Copies user fields into map and stores it under the user id. A user without a name in the
	 * request language is logged to the license log and to licenseSyncLog and is not stored.
	 */
	private void O8〇oO8〇88(Map<Long, Map<String, Object>> usersMap, DynamicObject user,
			Map<String, Object> map, LicenseSyncLog licenseSyncLog) {

		map.put("phone", user.getString("phone"));
		map.put("number", user.getString("number"));
		map.put("birthday", user.getDate("birthday"));
		map.put("email", user.getString("email"));
		
		String userName=user.getLocaleString("name").getLocaleValue();
		if(userName == null){
			String errMsg=String.format(ResManager.loadKDString(
					"编码为%s的用户在当前语言(%s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54",
					"bos-mservice-license", new Object[0]),
					user.getString("number"), RequestContext.get().getLang());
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
		// isforbidden stores the inverse of enable and isdisenable stores the user's isforbidden
		// flag; the builder reads them under these keys.
		map.put("isforbidden", !user.getBoolean("enable"));
		map.put("isdisenable", user.getBoolean("isforbidden"));
		// fuid is stored as a number; the builder turns it back into text before parsing.
		map.put("fuid", user.getLong("fuid"));
		map.put("gender", user.getString("gender"));
		map.put("username", user.getString("username"));
		map.put("usertype", user.getString("usertype"));
		
		Long userId = Long.parseLong(user.getPkValue().toString());
		usersMap.put(userId, map);
	}
	
	/**
	 * 获取手机验证码
	 */
	@Override
	public Map<String, Object> getActiveCode(String phone){
		
		// Requests a verification code for the user with this phone. Phone 'administrator' is
		// rejected; otherwise the user's fuid is signed with SHA-1 together with the client id,
		// client secret, instance code, phone and timestamp and sent as a GET. vCodeTime is
		// returned in milliseconds: resend_in 90 gives 90000, the default 60 gives 60000.
		Map<String, Object> result = new HashMap<>();
		
		if("administrator".equals(phone)){// 管理员用户不能激活
			result.put("success", false);
			result.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70",
					"bos-mservice-license", new Object[0]));
			return result;
		}
		
		String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";
		boolean success = false;
		int vCodeTime = 60;
		try {
			long timestamp = System.currentTimeMillis();
			〇Ooo.info("getActiveCode : phone = " + phone);
			// Users are matched by phone; when several share it, the first loaded is used.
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
			String prod_inst_code = getProductInfo().get("prodInstCode");
			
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

					// errcode 0 means sent; any other errcode passes the description and code
					// back, and a missing errcode leaves success false with no detail.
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
			// Any exception, including encoding or parse errors, leaves success false.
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
		
		// Verifies a code for the user with this phone and, on errcode 0, saves isactived true and
		// returns true. Any other answer, an empty body, a missing user or an exception gives
		// false.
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
			
			// The signature covers the same fields as getActiveCode plus the code, in this order.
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
					// Only the first matching user is activated and saved.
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

	/**
	 * Only the first Standard license from the cache iteration is considered, because both
	 * branches break. Future expiry gives expire false and, within 30 days, a warning; past expiry
	 * gives expire true; no license also gives expire true.
	 */
	@Override
	public Map<String, Object> validateLicDate() {
		
		Map<String, Object> result = new HashMap<>();

        Map<Object, DynamicObject> prodcutnos = BusinessDataServiceHelper.loadFromCache("lic_license", "expdate",
				new QFilter[] {new QFilter("industry", "=", "Standard")});
        
        for (Map.Entry<Object, DynamicObject> entry : prodcutnos.entrySet()) {
        	DynamicObject prod = entry.getValue();
        	Date expDate = prod.getDate("expdate"); 
        	
        	if(expDate.after(new Date())){
        		result.put("expire", false);
        		// 更新提醒 
        		try {
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Example: expiry 2025-06-15 yields the threshold 2025-05-16, and any current
					// date after it triggers the warning.
					Date beforeDate = sdf.parse(getSpecifiedDayBefore(sdf.format(expDate)));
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
	 * Returns the date 30 days before a yyyy-MM-dd date in the same format. The Calendar is
	 * lenient, so a negative day rolls back across months: for 2025-06-15 the day becomes -15,
	 * which is 2025-05-16. Unparsable input falls back to the current date.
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
		c.set(Calendar.DATE, day - i);

		String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		return dayBefore;
	}
	
	@Override
	public String getUploadRegUserProgress() {
		// Returns the cached progress text as stored by updateUploadRegUserProgress.
		return LicenseCache.getUploadRegUserProgress();
	}
	
	@Override
	public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
			boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {

		// Download and update messages are carried over from the current progress; every other
		// field is replaced by the arguments.
		SyncLicenseProgressInfo syncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
		LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(new SyncLicenseProgressInfo(inSync,
				hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload,
				syncLicenseProgressInfo.getDownloadMsg(), syncLicenseProgressInfo.getUpdateMsg())));
	}

	/**
	 * 设置上次下载和更新用户的结果
	 */
	@Override
	public void setUploadRegUserMsg(String downloadMsg, String updateMsg){
		LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
	}
	
	/**
	 * 清除用户许可分组缓存
	 */
	@Override
	public void reLoadLicenseCache() {
		// Clears every user's entry under the user-group cache type.
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
	}
	
	/**
	 * 添加用户的应用和对象到【用户分组中间表】
	 * @param userIds
	 * @param bizAppAndObjInfo : 应用编码/应用中心数据对象
	 */
	@Override
	public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo){
		// Always reports success. When the perm-to-license switch is on, the assignment runs
		// asynchronously on a thread pool under the name addUsersLicGroup with the request
		// context; a failure reading the switch is only logged.
		Map<String, Object> result = new HashMap<>(1);
		try {
			// 开关开启时异步添加用户许可分组
			if (isPermToLicEnabled()){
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
		return this.addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjInfo);
	}

    private static final String Oo0 = "opdescription";

    /**
     * Removes a user from the given groups in one transaction: loads matching rows, counts them
     * per group, deletes them, drops the ids from the user's cached set, then releases seats for
     * public tenants or queues the user for sync. Returns false when no row matched or on an
     * exception, which rolls back.
     */
    @Override
    public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
        〇Ooo.info("用户id:" + userId + "移除分组:" + groupId);
        TXHandle required = TX.required();
        try {
            QFilter userQfilter = new QFilter("user", "=", userId);
            QFilter groupQfilter = new QFilter("group", "in", groupId);
            DynamicObject[] userLicenseGroup = BusinessDataServiceHelper.load(USER_LICENSE_GROUP_TABLE, "user,group", new QFilter[]{userQfilter, groupQfilter});
            if (userLicenseGroup == null || userLicenseGroup.length <= 0){
                return false;
            }
            // 统计每个分组的移除次数
            Map<Long, Integer> groupRemoveCount = new HashMap<>(16);
            // Example: two rows for group 5 give {5:2}, which the release step adds back to
            // remaining.
            for (DynamicObject dObj: userLicenseGroup){
                DynamicObject group = dObj.getDynamicObject("group");
                if (group != null) {
                    Long groupPk = Long.valueOf(group.getPkValue().toString());
                    Integer count = groupRemoveCount.get(groupPk);
                    groupRemoveCount.put(groupPk, count != null ? count + 1 : 1);
                }
            }
            // 删除用户-分组关联关系
            DeleteServiceHelper.delete(USER_LICENSE_GROUP_TABLE, new QFilter[]{userQfilter, groupQfilter});

            Set<String> userLicenseGroups = LicenseCache.getUserLicenseGroups(userId);
            if (userLicenseGroups == null) {
                return true;
            }
            for (Long item : groupId) {
                userLicenseGroups.remove(item + "");
            }
            // The cached set is rewritten as JSON without the removed ids.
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
    /**
     * Resolves group numbers to ids and delegates; no matching group gives false.
     */
    @Override
    public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
        // 1 根据编码查id
        // 2 removeUserLicGroupById
        DynamicObject[] groups = BusinessDataServiceHelper.load("lic_group", "id",
            new QFilter[]{new QFilter("number", "in", groupNum)});
        if (groups == null || groups.length == 0) {
            return false;
        }
        Set<Long> licGroupIds = new HashSet<>();
        for (DynamicObject row : groups) {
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
    /**
     * Clears the user's cache, releases them through deleteUserLic and then deletes their rows
     * whose syncstatus is not 2, all inside a required transaction; any exception rolls back and
     * returns false.
     */
    @Override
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
                DeleteServiceHelper.delete(USER_LICENSE_GROUP_TABLE, new QFilter[]{userQfilter, syncStatusQfilter});
            } catch (Exception e) {
                required.markRollback();
                return false;
            }
        }
        return true;
    }
    /**
     * Deletes users' assignment rows by sync status and queues them for sync. Public tenants
     * instead hard-release through the same path as deleteUserLic when deleteSyncGroup is null or
     * true, and do nothing when it is false. Otherwise null deletes all rows, true deletes rows
     * whose status is not 2, false deletes only status-2 rows; the cache is cleared for null and
     * true only.
     */
    @Override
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
            DeleteServiceHelper.delete(USER_LICENSE_GROUP_TABLE, new QFilter[]{userQfilter});
            for (Long l : userID) {
                LicenseCacheMrg.clearCache(type, l.toString());
            }
        } else {
            String syncStatusOp = deleteSyncGroup ? "!=" : "=";
            QFilter syncStatusQfilter = new QFilter("syncstatus", syncStatusOp, "2");
            DeleteServiceHelper.delete(USER_LICENSE_GROUP_TABLE, new QFilter[]{userQfilter, syncStatusQfilter});
            if (deleteSyncGroup) {
                for (Long l : userID) {
                    LicenseCacheMrg.clearCache(type, l.toString());
                }
            }
        }
        // userID is changed in place by addUsers2LicGroupDif.
        addUsers2LicGroupDif(userID);
    }

    /**
     * Writes a license-check app log for the current request user, org, client and IP; getUserId
     * must parse as a long.
     */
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
    @Override
    public boolean isTemporaryLicense() {
        String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
        String temporaryStr = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        if (temporaryStr == null) {
            try {
                // Called only to load the license cache; the returned set is ignored. A load
                // failure makes the license count as temporary.
                LicenseCache.getUserLicenseGroups(0L);
            } catch (Exception e) {
                return true;
            }
            temporaryStr = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        }
        return "1".equals(temporaryStr);
    }
    /**
     * Purchased total for a group from the license-detail cache. With noUpdateCache a miss gives
     * 0. Otherwise, when the whole detail cache is empty, it locks on the cache type, checks again
     * and reloads; if another caller filled the cache meanwhile it reads the group from that. A
     * non-empty cache lacking the group, or any failure inside the lock, gives 0.
     */
    private int O8〇oO8〇88(Object groupId, boolean noUpdateCache) {
        〇Ooo.info("LicenseServiceImpl.getTotalNumber groupId=" + groupId);
        String type = LicenseCacheMrg.getType4LicenseDetail();
        String totalCountStr = LicenseCacheMrg.getCache(type, groupId.toString());
        〇Ooo.info("LicenseServiceImpl.getTotalNumber totalCountStr=" + totalCountStr);
        // Converting to Long does not affect the lookups, which all use groupId.toString().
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
    @Override
    public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
        // Routes a license check by the form's isv: forms whose isv is a SCALE_FACTORS key use the
        // app/object check, isv values of registered ISV products use the ISV check, all others
        // the product-version check. For the isv tested below the stored signature is also
        // verified, but a failed or missing signature is only logged.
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
                // Signed data is the MD5 checksum of isv + entity id, verified against
                // bos_metasign's sign with the embedded public key.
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

        if (SCALE_FACTORS.containsKey(isv)) {
            result = checkByAppAndBizObj(bizAppId, entityTypeId, userId);
            return result;
        }

        〇Ooo.info("checkLicenseRight isCustomForm:" + entityTypeId);

        // Matches the isv case-insensitively against cached ISV product numbers.
        if (〇o0〇o0(isv)) { //软件商产品数据
            result = O8〇oO8〇88(userId, bizAppId, entityTypeId);
            return result;
        }

        result = 〇Ooo(userId, bizAppId, entityTypeId);
        return result;
    }
    /**
     * Form-open hook: on denial it puts cancel, a 403 error code and the message into ret; on a
     * pass ret is left unchanged. F7 selection lists, exempted forms and gray-released entities
     * skip the check.
     */
    @Override
    public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String checkRightAppId = formShowParameter.getCheckRightAppId();
        // The entity id is the bill form's entity for lists with a bill form, the form config's
        // entity for bill and mobile forms, and the form id otherwise.
        String entityTypeId = O8〇oO8〇88(formShowParameter);
        String formId = formShowParameter.getFormId();
        〇Ooo.info("checkLicenseRight:userId=" + userId + ",appId=" + checkRightAppId + ",entityTypeId=" + entityTypeId + ",formId=" + formId);
        // 获取父页面的显示参数
        FormShowParameter parentFormShowParamter = SessionManager.getCurrent().getFormShowParameter(formShowParameter.getParentPageId());
        if (Arrays.asList("bos_listf7", "bos_treelistf7", "bos_templatetreelistf7", "bos_moblistf7",
                "bos_mobtreelistf7", "bos_customlistf7").contains(formId)) {
            return; // F7列表不校验
        }
        // The form being shown goes in as the first argument and its parent as the second; the
        // check then walks up to three ancestors.
        if (O8〇oO8〇88(formShowParameter, parentFormShowParamter, entityTypeId, 0)) {
            return;
        }

        String appId = null;
        // The app id comes from the explicit check-right app, else the form config's app number,
        // else the app owning the form.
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
        // The gray lookup uses checkRightAppId, not the derived app id; a gray group listing this
        // entity skips the check.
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

        // Mobile forms are checked first by form id; when that result lists no groups the entity
        // id is checked instead.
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
                // Ids are separated by ';'. The loop stops on the first passing group; when all
                // fail, the last failure is returned as is. A pass, or no controlled groups, leads
                // to the app/object check with isIsvProd true, which skips the module rules and
                // sends group-less forms to the version check.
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
    @Override
    public int getModeType() {
        // Example: a cached mode 2 returns 2; 0 or a negative value returns 3.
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
        // Product-version check. The app's home form always passes, mode 2 uses the development
        // check, and otherwise the version picks the method. Example: 1.5 maps to 1.0 and uses the
        // run-time group check; 0.2 maps to 2.0 and, like 3.0, uses the app check; 5.0 or any
        // other value uses the development check.
        LicenseCheckResult retResult = new LicenseCheckResult(Boolean.TRUE, "");

        String homeFormNum = AppMetadataCache.getAppInfo(appId).getHomeNum();
        if (entityTypeId.equals(homeFormNum)) { // 访问首页直接返回成功
            return retResult;
        }

        int modeType = getModeType();
        if (modeType == 2) {
            return checkDevLicense(userId, appId, entityTypeId);
        }
        // A missing productversion counts as 5.0.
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
                    retResult = checkLicenseByApp(userId, appId);
                break;
            default:
                retResult = checkDevLicense(userId, appId, entityTypeId);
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

    private static final String USER_BITMAP_INDEX_ENTITY = "lic_userbitmapindex";

    private static final String OP_NAME_KEY = "opname";

    private static final String OP_DESCRIPTION_KEY = "opdescription";

    /**
     * App ids for which users whose usertype contains 3 receive the controlled-group result
     * directly.
     */
    private static List<String> PERMITTED_APP_IDS = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");

    // 校验应用使用权
    private static LicenseCheckResult checkLicenseByApp(Long userId, String appId) {
        // 默认返回无许可
        LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("无许可", "LicenseServiceImpl_118", "bos-mservice-license", new Object[0]));
        // App check for versions 2.0 and 3.0. For apps of the isv tested below with controlled
        // groups, the user must pass one of them; listed apps return that result directly for
        // users of type 3, and otherwise a pass moves on to group 39 for all-user apps or 40 for
        // others. Failing those, or apps without controlled groups or of another isv, end with a
        // check on group 13. Example: a user in a controlled group but not in group 40 is judged
        // by group 13.
        Long groupId = 0L;
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
        String isv = appMetadata.getIsv();
        AppElement appElement = appMetadata.getAppElement();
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
                if (PERMITTED_APP_IDS.contains(appId)) {
                    // usertype is split on commas; a type-3 user gets the controlled-group result,
                    // pass or fail.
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
        // Development check. For controlled apps of the isv tested below, the user must pass one
        // controlled group, then the CP_DEVB group's validity, then the standard development
        // config: the distinct entity count must not exceed group 252's total and the app_entity
        // pair must be configured. When that fails, or for other apps, group 13 is tried; its pass
        // wins, otherwise an earlier failure message is kept.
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
                    checkResult = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
                }

                if (checkResult != null && checkResult.getHasLicense()) {
                    DynamicObject[] stddevCfg = BusinessDataServiceHelper.load("lic_stddevcfg", "bizapp, bizobject", null);
                    int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
                    int formCount = getDevEntityTypeCount();// 实体数量
                    LOG.info("checkDevLicenseV4.getFormCount : " + formCount);
                    // Example: 12 configured entities against a total of 10 deny; a null config
                    // array also denies.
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
                                // Keys join the app id and the entity number with '_', matching
                                // appId + '_' + entityType below; an empty config leaves the set
                                // empty, so the check fails.
                                bizAppEntityTypeSet.add(bizAppId + "_" + devObjNumber);
                            }
                        }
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
            LicenseCheckResult dFCtrpCheckResult = LicenseServiceHelper.checkUserInGroup(userId, 13L);
            // Returns the earlier result when group 13 also fails, so the more specific message is
            // shown; with no earlier result the group 13 result is returned.
            if(checkResult != null && ((dFCtrpCheckResult != null && !dFCtrpCheckResult.getHasLicense()) || dFCtrpCheckResult == null)) {
                return checkResult;
            } else {
                return dFCtrpCheckResult;
            }
        }
    }

    // 获取开发权限相关实体数量
    private static int getDevEntityTypeCount() {
        // One row holds the distinct entity count; no row gives 0.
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
        // Returns an empty string when signing fails; the error is logged.
        try {
            return RSAUtil.sign(data, privateKey);
        } catch (Exception e) {
            LOG.error("LicenseServiceImpl.sign签名失败", e);
        }
        return "";
    }

    /**
     * 验签方法
     */
    @Override
    public boolean verify(String data, String publicKey, String sign) {
        // Any verification error gives false and is logged at info level.
        try {
            return RSAUtil.verify(data, publicKey, sign);
        } catch (Exception e) {
            LOG.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns 'true' for public tenants and 'false' otherwise, cached per tenant. On a miss it
     * first asks the management server to update the license, then fetches the tenant type; any
     * failure in either call caches 'false'. Example: tenantType public caches 'true', private or
     * an error caches 'false'.
     */
    @Override
    public String getPubTenantType() {
        String requestTenantId = RequestContext.get().getTenantId();
        String cacheKey = "tenant_type_" + requestTenantId;
        String deployType = "tenant_type";
        // The cache type is per tenant and the key is fixed, so one entry exists per tenant.
        String pubTenantTypeCache = LicenseCacheMrg.getCache(cacheKey, deployType);
        if (StringUtils.isBlank(pubTenantTypeCache)) {
            String tenantType = null;
            try {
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
        // Asks the management server at the mc.server.url property to update this tenant's
        // license, sending the tenant id and the clusterName property with 6000 ms timeouts.
        // errorcode 100 returns normally; any other answer or error is logged and ends in
        // KDBizException, so getPubTenantType skips the tenant-type fetch after a failed update.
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
            // The exception thrown for a bad code is caught by the catch below, logged again and
            // replaced by the final throw.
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
        // Returns data[0].content.tenantType when errorcode is 100 and the value is not blank;
        // anything else is logged and ends in KDBizException.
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
        // Reads an app system parameter through LicenseServiceUtil; addUserAllUserLicGroup casts
        // the result to a list of maps.
        return LicenseServiceUtil.getParam(key);
    }

    private static boolean getBooleanParam(String key) {
        return LicenseServiceUtil.getBooleanParam(key);
    }

    /**
     * 根据系统参数判断是否打开了权限到授权开关
     */
    private static boolean isPermToLicEnabled() {
        // Switch read by addUsersLicGroupByBizAppAndBizObj.
        return getBooleanParam("enablepermtolic");
    }

    private static boolean isAutoAssignAllUserLic() {
        // Switch read by addUserAllUserLicGroup.
        return getBooleanParam("autoassignalluserlic");
    }

    @Override
    public Map<Long, String> getHasBoughtLicGroup() {

        // Bought groups are those with a license detail whose total is above 0, named in zh_CN.
        // Products at 0.1, 1.0 or 1.5 replace names found in the V1 map. A group with several
        // qualifying detail rows appears once. Errors are logged and the map built so far is
        // returned.
        Map<Long, String> licGroupIdNameMap = new HashMap<>(32);// 已购买的所有大类分组和名称

        // 查询总数量大于0的分组及名称
        String sql = "SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' ) INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid WHERE ld.ftotalCount > 0";
        try (DataSet ds = DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                licGroupIdNameMap.put(row.getLong("ID"), row.getString("NAME"));
            }
            // 0.1、1.0、1.5版本使用V1默认分组名称
            String productVersion = (String) getProductInfo().get("productversion");
            // A missing version keeps the database names.
            if (productVersion == null) {
                return licGroupIdNameMap;
            }
            if (productVersion.equals("0.1")
                    || productVersion.equals("1.0")
                    || productVersion.equals("1.5")) {
                Map<String, String> map = LicenseGroupUtil.getLicenseGroupV1("1");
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
        // Apps linked to bought groups in lic_appgroup; no link gives an empty set.
        DynamicObjectCollection query = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[] {filter});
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

    @Override
    public Set<String> getAvailableApps() {
        String cache = LicenseCacheMrg.getType4AvailableApp();
        // Available apps per account: the whitelist plus bought apps, cached as JSON. With an
        // empty whitelist the bought apps are returned uncached, so they are recomputed on every
        // call.
        String key = "AvailableApp" + RequestContext.get().getAccountId();
        String value = LicenseCacheMrg.getCache(cache, key);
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
        // Seats left in a group; a null id gives 0.
        if (groupId == null) {
            return 0;
        }
        //补充集群模式判断
        boolean isHaMode = LicenseUtil.isHighAvailabilityMode();
        //是否为云环境
        Boolean isPubDeployEnv = Boolean.valueOf(getPubTenantType());

        Long id = Long.valueOf(groupId.toString());
        Integer remainCount = Integer.valueOf(0);
        // In high-availability mode, when amount control ignoring time is off and the tenant is
        // not public, the result is total minus the bitmap engine's allocated count, not floored
        // at 0.
        if (isHaMode && !LicenseCache.isCtrlAmountIgnoreTime() && !isPubDeployEnv) {
            // 分组总数量减去已分配数量
            List<Long> list = Collections.singletonList(id);
            Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(list);
            return getTotalNumber(groupId) - map.get(id);
        }
        // Otherwise fremaincount minus the rows whose fsyncstatus is not '1', floored at 0.
        // Example: 10 and 4 give 6; 3 and 5 give 0. With several detail rows the last one read
        // wins.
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
        if (remainCount - totalAuthNum > 0) {
            return (remainCount - totalAuthNum);
        } else {
            return 0;
        }

    }

    /**
     * Boolean.getBoolean reads system property isMC, true only for 'true' in any case; then a
     * temporary license or the education software name give their own labels, and anything else
     * gives an empty string.
     */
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
        if (pi != null && "kingdee cloud 5.0 for education".equals((String) pi.get("softwarename"))) {
            return ResManager.loadKDString("教学版许可", "LicenseServiceImpl_130", "bos-mservice-license", new Object[0]);
        }
        // 其他非临时版本
        return "";
    }

	private static final String 〇oO = "opname";

	// 获取应用模块列表
	@Override
	public Set<String> getLicenseModules() {
		return LicenseCache.getLicenseModules();
	}

	// 校验应用模块是否有没有该应用模块的license权限
	@Override
	public LicenseCheckResult checkLicenseModules(String bizAppId) {
		〇Ooo.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + bizAppId);
		// Passes when the cached module set contains the app id; otherwise the message names the
		// app, with an empty name when the app is unknown.
		LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
		Set<String> licenseModules = getLicenseModules();
		if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(bizAppId)) {
			result.setHasLicense(Boolean.TRUE);
		} else {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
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
	@Override
	public void addAssignLog(LicenseAssignLog assignLog) {
		// A single entry goes through the list path, so it is published as a one-element list.
		addAssignLogs(Collections.singletonList(assignLog));
	}

	// 通过消息队列发布许可分配日志
	@Override
	public void addAssignLogs(List<LicenseAssignLog> assignLogs) {
		if (null != assignLogs && !assignLogs.isEmpty()) {
			// The whole list is one message on the base/license_service queue; null or empty lists
			// are not sent.
			MQFactory.get().createSimplePublisher("base", "license_service").publish(assignLogs);
		}
	}

	/*获取公钥*/
	private static String Oo0() {
		// Public key for the metadata signature check in checkLicenseRight.
		return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVINUk/nb9hdF1Oga797TPGJOt94HRTUL+mBVYZEhlDfUiga59Mq2eKQD9wbKGBivQcU2YjXLpCV0nV1DalQluBCIZQ5EkPsxutlV12P2gfhhi9MOIapEFBYfU3UWT2PgH1SGZX5MkYs4N9ut29gpxONkk0zLz1GW5FB1pLl+o+wIDAQAB";
	}

	// 加密
	@Override
	public String encrypt(String plaintext) {
		// Delegates to LicenseConfigHelper; decrypt below reverses it.
		return LicenseConfigHelper.StringToEncryString(plaintext);
	}

	// 解密
	@Override
	public String decrypt(String ciphertext) {
		return LicenseConfigHelper.EncryStringToString(ciphertext);
	}

	// 获取分组到期日期
	@Override
	public Date getExpireDateByGroup(Long groupId) {
		return LicenseCache.getExpireDateByGroup(groupId);
	}

	/**
	 * 获取License的过期通知信息，组合为Map集合。
	 * @return 返回一个列表，包括了产品名称，距离过期天数，提醒信息等。
	 */
	@Override
	public List<Map<String, Object>> getLicenseExpireNotice() {
		// Builds expiry notices, one per license ordered by expiry date, plus a second for the
		// fixed product id below version 5. No license yields a single 'not purchased' notice
		// shown to everyone. When the latest-expiring license is not expired, only the
		// administrator gets the list and others get an empty one; when it is expired, everyone
		// gets it.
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
		// The request language's locale name is formatted into the SQL; the left join keeps
		// licenses without a localized name, whose prodname is used instead.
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
					O8〇oO8〇88(list,null == fname ? row.getString("prodname") : fname , expireDays);
					//该产品版本低于5.0时，也需要到期提醒
					if("1I6COPY94UBO".equals(productId) && Float.parseFloat(ver)<5){
						// Example: the fixed product id at version 4.5 adds a second notice with
						// another product label and the same days.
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
		// Example: notices at -5 and 20 days end with 20, so the list is not all expired and only
		// the administrator sees it; notices at -20 and -5 end with -5 and everyone sees them.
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
	 * Adds one notice. Expired, due today and due within 30 days each get a message; more than 30
	 * days gets no msg key. overTime is set to true on every notice whatever the days.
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
	@Override
	public boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
		// Writes actual assigned counts onto type-2 group details and sets remaining to total
		// minus assigned, floored at 0 with a warning. Example: total 10 and assigned 12 give
		// remaining 0. Groups absent from the map or without a total are untouched. All licenses
		// are saved; an empty map or any error returns false.
		if (CollectionUtils.isEmpty(groupIdAndCount)) {
			return false;
		}
		〇Ooo.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
		try {
			DynamicObject[] licenseList = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount", null);
			for (DynamicObject licObj : licenseList) {
				DynamicObjectCollection lic_licensedetail = licObj.getDynamicObjectCollection("lic_licensedetail");
				for (Iterator iterator = lic_licensedetail.iterator(); iterator.hasNext();) {
					DynamicObject LicenseDetailObj = (DynamicObject) iterator.next();
					Object type = LicenseDetailObj.get("group.type");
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
					if (assignedcount > buyNum) {
						〇Ooo.warn("许可分组（id："+ groupId +"）已分配数大于总数" + totalcount);
						remain = 0;
					}
					LicenseDetailObj.set("assignedcount", assignedcount);
					LicenseDetailObj.set("remaincount", remain);
				}
			}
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
		// Exemption check walking up the parent chain: the first argument is the form at the
		// current level, the second its parent. Anonymous-controlled entities for user -1 and base
		// forms pass; with isIgnoreLicense true (Boolean or the text 'true') workflow, lookup,
		// convert, pushed and voucher cases pass; designer and preview parents pass. Otherwise it
		// moves one level up, giving false after three levels.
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
		// A value of another type than String is cast to Boolean; null means not ignored.
		Object ignoreLicenseObj = parentParameter.getCustomParam("isIgnoreLicense");
		Boolean ignoreLicense;
		if (ignoreLicenseObj instanceof String) {
			ignoreLicense = "true".equals(ignoreLicenseObj);
		} else {
			ignoreLicense = (Boolean)ignoreLicenseObj;
		}

		if (ignoreLicense != null && ignoreLicense) {
			Object objscene = parentParameter.getCustomParam("scene");
			if ("wf_mbillsummary_cfg".equals((String)objscene)) {
				〇Ooo.info("checkLicenseRight wf return");
				return true;
			}
			if (WF_FORM_KEYS.contains(entityId)) {
				〇Ooo.info("checkLicenseRight ignoreLicenseWhiteList return");
				return true;
			}
			if (formParameter != null) {
				String scene = formParameter.getFormId();
				if (WF_FORM_KEYS.contains(scene)) {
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
			// Example: the top call has count 0, so the parent, grandparent and great-grandparent
			// are examined before ++count reaches 3 and false is returned.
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

	private static boolean O8〇oO8〇88(FormShowParameter parentParameter, FormShowParameter formParameter, String entityId){
		if(formParameter == null){
			return false;
		}
		// A page whose view cache holds a non-blank ConvertOperationResult counts as a pushed
		// document and is exempt.
		IFormView formView = SessionManager.getCurrent().getViewNoPlugin(formParameter.getPageId());
		if (formView == null) {
			return false;
		}
		IPageCache pageCache = (IPageCache) formView.getService(IPageCache.class);
		String convertResult = pageCache.get("ConvertOperationResult");
		return StringUtils.isNotBlank(convertResult);
	}

	private static String O8〇oO8〇88(FormShowParameter parentParameter) {
		String entityId = null;
		if (parentParameter instanceof ListShowParameter) {
			// A list with a bill form id is checked against that bill form's entity.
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
	@Override
	public Map<String,Date> getGroupTimeRange(Long groupId) {
		// Begin and expiry dates of a group's license detail, or of the license itself when
		// groupId is null or 0. Only the first row is read; no row gives an empty map. Values are
		// read as text and parsed with yyyy-MM-dd HH:mm:ss.
		Map<String, Date> timeMap = new HashMap<>(2);
		String sql;
		if (null != groupId && 0 != groupId) {
			sql = "SELECT ld.fbegindate BEGINDATE, ld.fenddate ENDDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID AND ld.fgroupid = " + groupId;
		} else {
			sql = "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license";
		}
		timeMap = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Date>>() {
			@Override
			public Map<String, Date> handle(ResultSet resultSet) throws Exception {
				Map<String,Date> resultMap = new HashMap<>(2);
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
	@Override
	public void addUserAllUserLicGroup(List<Long> userIds) {
		// Runs only when auto-assign for all users is on; the target groups come from app
		// parameter alluserlicegroup, one per entry's fbasedataid.id, and the assignment then runs
		// asynchronously with the request context.
		if (!isAutoAssignAllUserLic()) {
			〇Ooo.info("未启用添加用户自动分配许可，不执行许可分配");
			return;
		}
		if (userIds != null && !userIds.isEmpty()) {
			〇Ooo.info("addUserAllUserLicGroup userIds- " + userIds);
			List<HashMap> allUserLicGroupMaps = (List<HashMap>) loadAppParam("alluserlicegroup");
			Set<Long> allUserLicGroupIds = new HashSet<>(2);
			for (HashMap<String, Map<String, Object>> groupMap : allUserLicGroupMaps) {
				// Each entry must hold a fbasedataid map with an id; duplicates collapse in the
				// set.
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
