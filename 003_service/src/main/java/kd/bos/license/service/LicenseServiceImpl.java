package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 软件授权服务
 */
public class LicenseServiceImpl implements ILicenseService {
	private static final String BOS_USER_TABLE = "bos_user";

	private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String REG_USER_LOG_TABLE = "lic_reguserlog";

    private static final String USER_BITMAP_INDEX_TABLE = "lic_userbitmapindex";

    private static final String OP_NAME_FIELD = "opname";

    private static final String OP_DESCRIPTION_FIELD = "opdescription";

    private static final String OP_TIME_FIELD = "optime";
    
    private static final String USER_FIELD = "user";

	private static final int BATCH_SIZE = 500;
	
	public static final String SYNCSTATUS = "2";
	
	public static final String SPLIT = "_SPLIT_";
	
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

    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced, but add or remove throws
     * UnsupportedOperationException. The entries are kept as opaque text.
     */
    private static List<String> ENCODED_VALUES = Arrays.asList(new String[] { "/TSOQUVPJGHJ", "0WQD=94ZN+Q2",
            "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A" });

    /**
     * Group ids are kept as decimal strings, so a match needs the exact text form used as keys in
     * getGroupInfo, such as "10" rather than "010" or an Integer.
     */
    private static final List<String> SPECIAL_GROUP_IDS = Arrays.asList(new String[] { "1", "2", "3", "10" });

	/**
	 * Collectors.toMap throws IllegalStateException on a repeated key, and each value is cast from
	 * Object. A duplicate name or a non-Float value therefore fails class initialization and
	 * leaves the whole service unloadable, so keep the names unique and the values as Float
	 * literals.
	 */
	private static final Map<String, Float> SCALE_FACTORS = Arrays
			.stream(new Object[][] { { "kingdee", Float.valueOf(4.0F) }, { "gov", Float.valueOf(99.0F) },
					{ "zwy", Float.valueOf(99.0F) }, { "xn", Float.valueOf(1.0F) }
					})
			.collect(Collectors.toMap(os -> (String) os[0], os -> (Float) os[1])); 

	/**
	 * Holds the 35 form keys added below, which fit within the initial capacity of 64 without
	 * growth. A contains lookup scans the list linearly.
	 */
	private static List<String> WF_FORM_KEYS = new ArrayList<>(64);

	static {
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
        // 45 is only the starting capacity. The method stores 72 codes, so the map grows while it
        // is filled, with no effect on the result.
        Map<String, String> grouInfoMap = new HashMap<>(45);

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

        // Codes are not contiguous. After the run from 2 to 44 come 186 and 187, then scattered
        // codes between 48 and 127, so codes cannot be derived or walked by numeric range.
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
        // Codes "60" and "61" are separate entries from "42" and "43" and use their own resource
        // keys, so their names are translated independently.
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

        // A new map is built on every call, so callers may change it without affecting others, and
        // every name is looked up through ResManager at call time. Codes "22" and "89" share one
        // resource key and return the same name, so a name does not identify a single code. There
        // is no entry for "1", so get("1") returns null.
        return grouInfoMap;
    }

	
}
