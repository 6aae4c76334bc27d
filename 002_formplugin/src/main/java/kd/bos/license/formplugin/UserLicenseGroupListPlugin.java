/*
 * Drives the list page for user-to-license-group assignments: a left tree of license groups with
 * seat counts, and a bill list of assignment rows filtered by the checked groups. Toolbar clicks
 * arrive in itemClick, which gates adding, deleting and syncing behind permission and
 * administrator checks. Adding opens a user picker whose close callback runs assignUsers; deleting
 * asks for confirmation whose callback runs deleteUserLicenses. Both methods hold the same
 * per-account distributed lock inside a transaction, then rebuild tree and list. The checked group
 * ids are kept in the page cache under "treeNodeCheckIds" so that setFilter and tree refreshes
 * still see them after a rebuild has cleared the checks. When legal-person assignment is enabled,
 * the tree comes from refreshGroupTree, and the page-cache key "groupids" narrows the list to the
 * selected company's groups.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.ExportAllUserHelper;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class UserLicenseGroupListPlugin extends StandardTreeListPlugin {

  /**
   * Passed as the display duration to the tip and success notifications shown by this page.
   */
  private static final int TIP_DURATION = 3000;
  private static final String LEGAL_PERSON = "legalperson";
  private static final String LICENSE_REPORT = "licensereport";
  private static final String LIC_SNAPSHOT_KEY = "licsnapshot";
  /**
   * Shown by assignUsers when getRemainNumbers returns no group at all for the checked groups.
   */
  private String noQuotaMsg = ResManager.loadKDString("已经超过当前分组的最大许可数量。", "UserLicenseGroupListPlugin_0",
      "bos-license-formplugin");

  private static Log log = LogFactory.getLog(UserLicenseGroupListPlugin.class);
  /**
   * Shared pool that runs the sync task built by syncUserGroupTask; syncLicense submits to it with
   * the caller's RequestContext so the task runs under the same user and account.
   */
  private static final ThreadPool syncPool = ThreadPools.newCachedThreadPool("LIC_SYN_POOL", 0, 1);
  /**
   * Field list used by updateLicenseDetailCounts to load every license with its detail entries
   * (group, totalcount, assignedcount, remaincount).
   */
  private static final String LICENSE_FIELDS = "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount";

  public static final String TREEVIEW_USERLICENSEGROUP = "treeview";
  public static final String OP_SUBMIT = "submit";
  public static final String OP_REGUSER = "btnreguser";
  public static final String UPDATE_LICENSE = "updatelicense";
  public static final String OP_EXPORT = "exportuserlicense";
  public static final String OP_CLEARCACHE = "clearcache";
  public static final String OP_REGUSERLOG = "btnreguserlog";
  public static final String BTN_FRESH = "btnfresh";
  public static final String BTN_DELETE = "btndelete";
  private static final String BILL_LIST_KEY = "billlistap";
  public static final String OP_ADDNEW = "btnaddnew";
  private static final String OP_LIC_ASSIGN_LOG = "btnlicassignlog";
  private static final String OP_LIC_SNAPSHOT = "licsnapshot";
  public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";
  public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
  public static final String CLOSE_UPDATELICENSE = "close_updatelicense";
  public static final String REFRESHCALLBACK = "refreshCallBack";
  public static final String REGUSERPERM = "/=HRYOD/F55R";
  /**
   * Initial sync status written on every newly created assignment row; assignUsers overwrites it
   * with "1" when amount control, public cloud or high-availability mode is on.
   */
  public static final String SYNCSTATUS = "2";
  private static final String DELETE_USER_LIC = "deleteUserLic";
  // 左树根节点 id
  static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
  /**
   * Custom tree-list view installed in createTreeListView; its tree model is read lazily through
   * getTreeModel.
   */
  private UserLicenseGroupListView listView =  new UserLicenseGroupListView();
  /**
   * Cached by getTreeModel on first use; several methods call getTreeModel first so that this
   * field is non-null before they use it directly.
   */
  private ITreeModel treeModel;
  private static final String LIC_SYNC_DETAIL_LIST = "lic_licensesyncdetaillist";
  private static final String LIC_SYNC_LOG = "lic_licensesynclog";
  //快照记录
  private static final String LIC_SNAPSHOT = "lic_snapshot";

  @Override
  public void createTreeListView(CreateTreeListViewEvent e) {
    // Lets the base class prepare the event first, then replaces the view with this page's own
    // list view.
    super.createTreeListView(e);
    e.setView(listView);
  }

  @Override
  public void initTreeToolbar(EventObject e) {
    super.initTreeToolbar(e);
    // Hides the standard tree toolbar buttons and search box, so the tree can only be checked, not
    // edited.
    this.getView().setVisible(false, "btnnew", "btnedit", "btndel", "searchap");
    this.getView().setVisible(false, "iscontainlower");
  }

  protected ITreeModel getTreeModel() {
    // Lazily fetches the model from the tree list view once and reuses it afterwards.
    if (treeModel == null) {
      treeModel = getTreeListView().getTreeModel();
    }
    return treeModel;
  }

  public void initializeTree(EventObject e) {
    // With legal-person assignment enabled the tree is built later by refreshGroupTree in
    // afterCreateNewData, so only the global mode gets a plain root node here.
    if (!UserLicenseGroupUtil.isEnableLegalPersonAssign()){
      TreeNode node = getTreeModel().createRootNode();
      treeModel.setRoot(node);
      treeModel.setCurrentNodeId(node.getId());
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    // The three mode flags below are read once per click and shared by several branches: highMode
    // selects the trial/bitmap licensing path, isCtrlAmount whether seat counts are enforced,
    // isPubTenant whether this is a public-cloud tenant.
    super.itemClick(evt);
    boolean highMode = LicenseUtil.isHighAvailabilityMode();
    boolean isCtrlAmount = LicenseCache.isCtrlAmount();
    String isPubTenant = LicenseServiceHelper.getPubTenantType();
    switch (itemKey.toLowerCase()) {
      // Clears the license caches, evicts cached license entities, then collects the primary keys
      // of every user who has an assignment so their cached user records can be evicted as well.
      case OP_CLEARCACHE:
        LicenseCache.clearLicUpdateCache();
        LicenseCache.reloadCtrlGroup();
        LicenseCache.clearCache4Group();
        LicenseCache.clearCache4AvailableApp();

        new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license")).removeByDt();
        DynamicObject[] assignments=
            BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP,
                "user",new QFilter[]{});
        // Assignments without a user are skipped, so the set only holds real user keys; duplicates
        // collapse because it is a set.
        Set<Object> usersPkSet = new HashSet<>(assignments.length);
        for (DynamicObject assignment : assignments) {
          DynamicObject user = assignment.getDynamicObject("user");
          if (user != null) {
            usersPkSet.add(user.getPkValue());
          }
        }
        new DataEntityCacheManager(BusinessDataServiceHelper
            .newDynamicObject(LIC_USERLICENSEGROUP).getDataEntityType()).removeByDt();
        new DataEntityCacheManager("t_sec_user").removeByPrimaryKey(new Object[]{usersPkSet});
        break;
      case OP_EXPORT:
        // Builds the file name with a month-day suffix, e.g. 5 March gives "0305"; errors are only
        // logged, so a failed export shows nothing to the user.
        try {
          // 创建导出任务，并获取导出文件
          LocalDate localDate = LocalDate.now();
          String dateTimeString = String.format("%02d%02d",
              localDate.getMonthValue(),
              localDate.getDayOfMonth());
          String fileName = ResManager.loadKDString("引出列表_用户许可分组_", "UserLicenseGroupListPlugin_1", "bos-license-formplugin") + dateTimeString +".xlsx";
          ExportAllUserHelper exportAllUserHelper = new ExportAllUserHelper(fileName);
          String fileUrl = exportAllUserHelper.execute(LicenseServiceHelper.getCloudUserInfo());
          // The extra query parameter is appended before the URL is handed to the client as a
          // download action.
          fileUrl += "&a=t";
          IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
          viewProxy.addAction("download", fileUrl);

        } catch (Exception e) {
          log.error("UserLicenseGroupListPlugin.itemClick : e = " + e);
        }
        break;
      case UPDATE_LICENSE:
      // Both buttons share one flow: in high-availability mode only administrators may update,
      // then the operation permission is checked, overflowing groups are logged, and syncLicense
      // runs.
      case OP_REGUSER:
        //如果是常态化+试算预览，需要判断用户是否为管理员，目的在于进行“更新许可”按钮权限控制
        if (highMode && !PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))){
          this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无更新许可权限。",
              "UserLicenseGroupListPlugin_55", "bos-license-formplugin"));
          return;
        }

        if (!checkOperatePermission(REGUSERPERM)) {
          return;
        }
        // 分配人数超出时只记录日志，仍然可以更新许可
        checkAssignOverflow();
        syncLicense();
        break;
      case OP_ADDNEW:
        // Adding requires both the operation permission and administrator status; each failed
        // check shows its own message and stops.
        if (!checkOperatePermission("47156aff000000ac")) {
          return;
        }
        if (!PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))){
          this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无分配用户许可权限。",
              "UserLicenseGroupListPlugin_53", "bos-license-formplugin"));
          return;
        }

        boolean openLegalPerson = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String corpOrgId = (String) this.getModel().getValue(LEGAL_PERSON);
        // A value of "0" is the "all companies" combo entry, which cannot receive an assignment,
        // so a concrete company must be chosen first.
        if (openLegalPerson && "0".equals(corpOrgId)) {
          this.getView().showTipNotification(ResManager.loadKDString("请选择法人公司。",
              "UserLicenseGroupListPlugin_41", "bos-license-formplugin"), TIP_DURATION);
          return;
        }

        TreeView treeView = (TreeView) this.getControl(TREEVIEW_USERLICENSEGROUP);
        List<Map<String, Object>> list = treeView.getTreeState().getCheckedNodes();
        // openLegalPerson true, 表示允许各法人公司独立授权, false, 表示全局授权
        if (CollectionUtils.isEmpty(list)) {
          this.getView().showTipNotification(ResManager.loadKDString("请选择许可分组。",
              "UserLicenseGroupListPlugin_42", "bos-license-formplugin"), TIP_DURATION);
          return;
        }

        // 给用户授权
        Map<String, String> idName = new HashMap<>(16);
        // Node text carries a count suffix such as "Finance(3/10)"; everything from the first '('
        // is cut off, giving "Finance" as the name used in messages.
        for (Map<String, Object> map : list) {
          String groupName = map.get("text").toString();
          String groupID = map.get("id").toString();
          // 此处需要对根节点进行处理
          if (ROOT_NODE_ID.equals(groupID)) {
            continue;
          }
          idName.put(groupID, groupName.substring(0, groupName.indexOf('(')));
        }

        // 除常态化且不控制数量、非公有云的情况外，需要提前检验剩余数量
        if (!(highMode && !isCtrlAmount && !Boolean.parseBoolean(isPubTenant)) && !checkRemainQuota(idName))  {
          return;
        }
        showUserSelectForm(idName.keySet(), highMode, isCtrlAmount, Boolean.parseBoolean(isPubTenant));
        break;
      case OP_REGUSERLOG:
        showBillList(LIC_SYNC_LOG, null, null, ShowType.MainNewTabPage);
        break;
      case BTN_DELETE:
        // Deleting requires the operation permission and administrator status before the selected
        // rows are examined.
        if (!checkOperatePermission("4715e1f1000000ac")) {
          return;
        }
        if (!PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))){
          this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无删除用户许可权限。",
              "UserLicenseGroupListPlugin_54", "bos-license-formplugin"));
          return;
        }

        List<Long> assignmentIds = getSelectedAssignmentIds();
        if (assignmentIds == null || assignmentIds.isEmpty()){
          this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的用户。",
              "UserLicenseGroupListPlugin_60","bos-license-formplugin"),TIP_DURATION);
          return;
        }
        // An empty list means the current user manages every selected user, so the confirm dialog
        // is shown and the real delete happens in confirmCallBack; otherwise nothing is deleted.
        List<String> noAdminUserList = getNonAdminUserNames(assignmentIds);
        if(noAdminUserList == null || noAdminUserList.isEmpty()){
          this.getView().showConfirm(ResManager.loadKDString(
                  "删除后用户将无法使用相关功能，确认删除？",
                  "UserLicenseGroupListPlugin_44", "bos-license-formplugin"),
              MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_USER_LIC));
          return;
        }
        StringBuilder failMsg = new StringBuilder();
        failMsg.append(ResManager.loadKDString("无", "UserLicenseGroupListPlugin_8","bos-license-formplugin"));

        // Names at most five users in the message; with more than five, the first five are listed
        // followed by an "and other users" suffix, e.g. seven names show five.
        if (noAdminUserList.size() > 5){
          failMsg.append(noAdminUserList.get(0)).append('、').append(noAdminUserList.get(1)).append('、')
              .append(noAdminUserList.get(2)).append('、').append(noAdminUserList.get(3)).append('、')
              .append(noAdminUserList.get(4))
              .append(ResManager.loadKDString("等用户","UserLicenseGroupListPlugin_35","bos-license-formplugin"));
        }else {
          failMsg.append(noAdminUserList);
        }
        failMsg.append(ResManager.loadKDString("管理权，删除失败","UserLicenseGroupListPlugin_9","bos-license-formplugin"));
        //提示用户管理员权限
        this.getView().showTipNotification(failMsg.toString(),TIP_DURATION);
        return;
      case BTN_FRESH:
        // 刷新 treeview 和 listview
        refreshTreeNodes();
        refreshBillList();
        break;
      case LICENSE_REPORT:
        // The report page id is derived from this page's id, so each list page owns at most one
        // report tab.
        ReportShowParameter formShowParameter = new ReportShowParameter();

        // add mult form support
        String pageId = LICENSE_REPORT + "-" + this.getView().getPageId();
        formShowParameter.setPageId(pageId);

        // If that report tab is already open, it is activated in the parent's main tab container
        // instead of opening a second one.
        if (this.getView().getView(pageId) != null) {
          // 已经显示，直接切换
          IFormView parentView = this.getView().getParentView();
          Tab submaintab = parentView.getControl("_submaintab_");
          if (submaintab != null) {
            submaintab.activeTab(pageId);
            this.getView().sendFormAction(this.getView().getParentView());
          }
          return;
        }
        formShowParameter.setFormId("lic_licensereport");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
        break;
      case OP_LIC_ASSIGN_LOG:
        // 显示分配授权日志
        showBillList("lic_assignlog", null, null, ShowType.MainNewTabPage);
        break;
      case OP_LIC_SNAPSHOT:
        // 显示快照列表
        showBillList(LIC_SNAPSHOT, null, null, ShowType.MainNewTabPage);
        break;
    }
  }

  private boolean checkRemainQuota(Map<String, String> groupIdName) {
    // Returns false when no group was passed; otherwise collects the names of groups whose total
    // or remaining seat count is zero.
    if (CollectionUtils.isEmpty(groupIdName)) {
      return false;
    }
    Set<String> noRemainQuotaGroupName = new HashSet<>(10);
    for (Map.Entry<String, String> entry : groupIdName.entrySet()) {
      String groupId = entry.getKey();
      // Blank ids are skipped rather than parsed, since Long.parseLong would throw on them.
      if (StringUtils.isBlank(groupId)) {
        continue;
      }
      Long groupPkId = Long.parseLong(groupId);
      String groupName = entry.getValue();
      int groupTotalQuota = LicenseServiceHelper.getTotalNumber(groupPkId);
      int remainQuota = UserLicenseGroupUtil.getRemainNumber(groupPkId);
      // A group counts as full if either its total or its remaining number is zero, e.g. total 10
      // with 0 remaining is rejected.
      if (groupTotalQuota == 0 || remainQuota == 0) {
        noRemainQuotaGroupName.add(groupName);
      }
    }

    if (CollectionUtils.isEmpty(noRemainQuotaGroupName)) {
      return true;
    }
    StringBuilder msg = new StringBuilder();
    msg.append(ResManager.loadKDString("已经超过", "UserLicenseGroupListPlugin_61",
        "bos-license-formplugin"));
    // Each name is followed by "& " and the tail from the last '&' is then cut, so groups A and B
    // give "A& B" between the localized prefix and suffix.
    for (String name : noRemainQuotaGroupName) {
      msg.append(name);
      msg.append("& ");
    }
    int lastOp = msg.lastIndexOf("&");
    msg.delete(lastOp, msg.length());
    msg.append(ResManager.loadKDString("的最大许可数量。", "UserLicenseGroupListPlugin_62",
        "bos-license-formplugin"));
    this.getView().showTipNotification(msg.toString(), TIP_DURATION);
    return false;
  }

  /**
   * Reads the primary keys of the rows selected in the bill list; an empty list is returned when
   * nothing is selected, never null.
   */
  private List<Long> getSelectedAssignmentIds(){
    // 获取选中的数据
    ListSelectedRowCollection selectedRows = ((BillList) this.getView()
        .getControl(BILL_LIST_KEY))
        .getSelectedRows();
    if (selectedRows == null || selectedRows.isEmpty()) {
      log.info("删除操作未选中数据");
      return new ArrayList<>(0);
    }
    List<Long> assignmentIds = new ArrayList<>(selectedRows.size());
    for (ListSelectedRow row : selectedRows) {
      // 获取每行数据的主键值
      assignmentIds.add((Long) row.getPrimaryKeyValue());
    }
    return assignmentIds;
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    String callBackId = e.getCallBackId();
    // Selected ids are read again when the dialog closes, so the rows deleted are those selected
    // at confirmation time.
    if(DELETE_USER_LIC.equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)){
      List<Long> assignmentIds = getSelectedAssignmentIds();
      deleteUserLicenses(assignmentIds);
    }
  }

  private void syncLicense() {
    // Loads the last stored sync progress from the cache; with no stored progress a fresh progress
    // object is used, which the in-sync check below reads.
    try {
      String userProgress = LicenseCache.getUploadRegUserProgress();
      SyncLicenseProgressInfo progressInfo = new SyncLicenseProgressInfo();
      if (userProgress != null) {
        progressInfo = SerializationUtils.fromJsonString(userProgress,
            SyncLicenseProgressInfo.class);
      }
      String isPubTenant = LicenseServiceHelper.getPubTenantType();
      // A blank tenant type is logged and then parsed as false, so such an environment follows the
      // private-cloud path.
      if (StringUtils.isBlank(isPubTenant)) {
        LicenseServiceHelper.addLog(ResManager.
                loadKDString("判断是否是公有云","UserLicenseGroupListPlugin_31","bos-license-formplugin"),
            ResManager.
                loadKDString("从MC获取环境部署方式失败，走默认许可同步方式","UserLicenseGroupListPlugin_36","bos-license-formplugin"));
      }
      boolean isPubCloud = Boolean.parseBoolean(isPubTenant);
      boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();

      // 公有云和常态化模式不显示进度条
      if (!(isPubCloud || isHighAvailabilityMode)) {
        LicenseServiceHelper.addLog(ResManager.loadKDString("同步注册用户","UserLicenseGroupListPlugin_3","bos-license-formplugin"), ResManager.loadKDString("开始同步注册用户","UserLicenseGroupListPlugin_4","bos-license-formplugin"));
        showSyncProgress();
        if (progressInfo.isInSync()) {
          return;
        }
      }
      RequestContext requestContext = RequestContext.get();
      // Submission passes the captured RequestContext so that calls made inside the task see the
      // same user and account.
      Future<Map<String, Object>> future = syncPool.submit(syncUserGroupTask(), requestContext);

      // 公有云和常态化模式等待同步结果
      if (isPubCloud || isHighAvailabilityMode) {
        Map<String, Object> syncResult = future.get();
        Object successFlag = syncResult.get("success");
        boolean success = successFlag != null && Boolean.parseBoolean(successFlag.toString());

        // A successful trial that the task did not mark with "isTest" and that still needs
        // confirmation opens the update-license form; all other results just refresh tree and
        // list.
        if (success && isHighAvailabilityMode && !syncResult.containsKey("isTest")
            && LicenseUpdateUtil.isNeedShowUpdateWindows()) {
          showUpdateLicenseForm();
        } else {
          refreshTreeNodes();
          refreshBillList();
        }
      }
    } catch (Exception e) {
      // Any exception, including one thrown inside the task and rethrown by future.get, ends in a
      // log entry and a single failure dialog.
      log.error("同步许可发生异常," + e.getMessage(), e);
      this.getView().showConfirm(ResManager.loadKDString("同步许可失败，请联系管理员","UserLicenseGroupListPlugin_27","bos-license-formplugin"), MessageBoxOptions.OK);
    }
  }

  private void showUpdateLicenseForm() {
    // Floating form whose close callback id makes closedCallBack refresh tree and list.
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("lic_updatelicense");
    parameter.getOpenStyle().setShowType(ShowType.Floating);
    parameter.setCloseCallBack(new CloseCallBack(this,CLOSE_UPDATELICENSE));
    this.getView().showForm(parameter);
  }

  private Callable<Map<String, Object>> syncUserGroupTask() {
    // The task calls the license service with the high-availability flag; in that mode the result
    // is a trial that is either applied at once or left for the user to confirm.
    return ()-> {
      boolean highMode = LicenseUtil.isHighAvailabilityMode();
      // 为 true 时表示只完成了试算，直接返回结果
      boolean isUpdate = highMode;
      Map<String, Object> map = ServiceFactory.getService(ILicenseService.class)
          .syncUserGroup(highMode);

      if (highMode) {

        // After the trial call, the trial data is put into the cache and snapshot data is restored
        // for every account before the result is judged.
        LicenseCache.generateTrialRedisMap();
        LicenseUpdateUtil.restoreSnapAllAccount();

        Object successFlag = map.get("success");
        boolean success = successFlag != null && Boolean.parseBoolean(successFlag.toString());
        Object exceptionGroupMsg = map.get("exceptionGroupMsg");
        log.info("试算结果：" + success);
        // A successful trial with no change large enough to require confirmation is applied
        // directly: the trial is restored into the live data, marked with "isTest", and the trial
        // table and trial cache for this account are cleared.
        if(success && !LicenseUpdateUtil.isNeedShowUpdateWindows()){
          log.info("此次更新没有重大变化，直接更新到环境");
          isUpdate = false;
          LicenseSnapshotEngine.restoreTrial();
          // 标识此次更新没有重大变化
          map.put("isTest",false);
          LicenseUpdateUtil.clearTrialTable();
          LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId());
        }else if(!success){
          // 展示异常信息
          Object requireLockErrorMsg = map.get("requireLockErrorMsg");
          // A lock failure message takes priority over other error text; otherwise "msg" is
          // logged, falling back to "exceptionGroupMsg" when "msg" is absent.
          if( null != requireLockErrorMsg){
            // 获取分布式锁失败的提示
            LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可部分信息异常","UserLicenseGroupListPlugin_28","bos-license-formplugin"), requireLockErrorMsg.toString());
            this.getView().showConfirm(requireLockErrorMsg.toString(), MessageBoxOptions.OK);
          }else{
            // 其他导致失败的信息
            LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可部分信息异常","UserLicenseGroupListPlugin_28","bos-license-formplugin"), String.valueOf(map.get("msg") != null ? map.get("msg") : exceptionGroupMsg));
            this.getView().showConfirm(ResManager.loadKDString("同步许可发生异常，详情请查看许可同步日志。","UserLicenseGroupListPlugin_30","bos-license-formplugin"),
                MessageBoxOptions.OK);
          }
          return map;
        }
      }
      if (isUpdate) {
        // 常态化模式试算时，不应该提示“同步成功”
        return map;
      }
      boolean isPubTenant = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
      Object successFlag = map.get("success");
      boolean success = successFlag != null && Boolean.parseBoolean(successFlag.toString());
      Object exceptionGroupMsg = map.get("exceptionGroupMsg");

      // Success counts as full success when the tenant is private, when no group reported an
      // exception, or in high-availability mode; e.g. a public-cloud success with a group message
      // falls through to the partial-success branch.
      boolean synSuc = (success && !isPubTenant) ||
          (success && StringUtils.isBlank(exceptionGroupMsg)) || (success && highMode);
      // 展示异常信息
      if (synSuc) {
        LicenseExpireUtil.updateExpireNoticeStatus();
        if (highMode) {
          this.getView().showSuccessNotification(ResManager.loadKDString("更新许可成功。",
              "UserLicenseGroupListPlugin_56","bos-license-formplugin"));
        } else {
          this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
              "UserLicenseGroupListPlugin_37","bos-license-formplugin"));
        }
      } else if (isPubTenant && StringUtils.isNotBlank(exceptionGroupMsg)) {
        LicenseExpireUtil.updateExpireNoticeStatus();
        if (highMode) {
          LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可部分信息异常","UserLicenseGroupListPlugin_57","bos-license-formplugin"), exceptionGroupMsg.toString());
          this.getView().showConfirm(ResManager.loadKDString("更新结束，部分许可更新信息有异常，详情请查看许可同步日志。","UserLicenseGroupListPlugin_58","bos-license-formplugin"), MessageBoxOptions.OK);
        } else {
          LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可部分信息异常","UserLicenseGroupListPlugin_28","bos-license-formplugin"), exceptionGroupMsg.toString());
          this.getView().showConfirm(ResManager.loadKDString("同步结束，部分许可同步信息有异常，详情请查看许可同步日志。","UserLicenseGroupListPlugin_29","bos-license-formplugin"), MessageBoxOptions.OK);
        }
      } else {
        // A failed sync shows a dialog only for public-cloud tenants; private-cloud failures reach
        // the refresh below with no message.
        if (isPubTenant) {
          if (highMode) {
            this.getView().showConfirm(ResManager.loadKDString("更新许可发生异常，详情请查看许可同步日志。","UserLicenseGroupListPlugin_59","bos-license-formplugin"), MessageBoxOptions.OK);
          } else {
            this.getView().showConfirm(ResManager.loadKDString("同步许可发生异常，详情请查看许可同步日志。","UserLicenseGroupListPlugin_30","bos-license-formplugin"), MessageBoxOptions.OK);

          }
        }
      }
      // Tree and list are refreshed at the end of every path that did not return early.
      this.refreshTreeNodes();
      this.refreshBillList();
      return map;
    };
  }

  private void checkAssignOverflow() {
    // 获取生效用户的分配情况
    QFilter enableQfs = new QFilter("user.enable", "=", "1");
    // 各分组目前已授权的用户
    DynamicObjectCollection groupUserDyc =
        QueryServiceHelper.query(LIC_USERLICENSEGROUP, "group, user", new QFilter[]{enableQfs});
    Map<String, Set<String>> groupUsers = new HashMap<>(16);
    for (Iterator<DynamicObject> iterator = groupUserDyc.iterator(); iterator.hasNext(); ) {
      DynamicObject userDyc = iterator.next();
      String groupId = userDyc.getString("group");
      Long userId = userDyc.getLong("user");
      // Rows without a user (null or 0) are ignored so they do not inflate the per-group count.
      if (userId == null || userId == 0L) {
        continue;
      }
      groupUsers.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId.toString());
    }

    // Group names are looked up first in the regular group map and then in the second map, so a
    // group missing from the first still gets a name in the log.
    Map<String, String> licGroups = LicenseGroupUtil.getLicenseGroup(null);
    Map<String, String> licGroupsOem = LicenseGroupUtil.getLicenseGroupV5(null);
    for (Map.Entry<String, Set<String>> entry : groupUsers.entrySet()) {
      int totalNum = LicenseServiceHelper.getTotalNumberNoUpdateCache(entry.getKey());
      Set<String> userIds = entry.getValue();
      // A group is logged when it has more enabled users than seats, e.g. 12 users against a total
      // of 10; nothing is blocked or changed.
      if (userIds != null && totalNum < userIds.size()) {
        String group = entry.getKey();
        String groupName = StringUtils.isNotBlank(licGroups.get(group)) ? licGroups.get(group)
            : licGroupsOem.get(group);
        LicenseServiceHelper.addLog("同步许可",
            groupName + ResManager.loadKDString("已分配数量超出上限","UserLicenseGroupListPlugin_2","bos-license-formplugin"));
      }
    }
  }

  @Override
  public void packageData(PackageDataEvent packagedataevent) {
    DynamicObject dyc = packagedataevent.getRowData();
    DynamicObject dynamicGroup = null;
    // Reading the group may throw for some rows; the error is logged and the row keeps its data
    // unchanged.
    try {
      dynamicGroup = dyc.getDynamicObject("group");
    } catch (Exception e) {
      log.error("UserLicenseGroupListPlugin.packageData read group fail.", e);
    }
    // Only under product version "1.0" are the display names of three fixed group ids replaced
    // with localized names before the row is packaged.
    if (dynamicGroup != null && "1.0".equals(LicenseServiceHelper.getProductVersion())) {
      final String id = dynamicGroup.getPkValue().toString();
      if ("2".equals(id)) {
        // 员工服务云分组
        dynamicGroup.set("name",
            ResManager
                .loadKDString("员工服务云分组", "UserLicenseGroupListPlugin_10", "bos-license-formplugin"));
      } else if ("13".equals(id)) {
        // 开发服务云分组
        dynamicGroup.set("name",
            ResManager
                .loadKDString("开发服务云分组", "UserLicenseGroupListPlugin_11", "bos-license-formplugin"));
      } else if ("18".equals(id)) {
        //CR项目管理云专业分组
        dynamicGroup.set("name",
            ResManager.loadKDString("CR项目管理云专业分组", "UserLicenseGroupListPlugin_12", "bos-license-formplugin"));
      }
    }
    super.packageData(packagedataevent);
  }

  /**
   * 获取非管理员用户列表，方便提示用户
   * @param assignmentIds 将要删除的用户许可分配记录id
   * @return  用户名称集合
   */
  private List<String> getNonAdminUserNames(List<Long> assignmentIds) {
    List<String> userNames = new ArrayList<>(10);
    // Administrators of type "10" get an empty list, which itemClick treats as "may delete all
    // selected users".
    long currUserId = Long.parseLong(RequestContext.get().getUserId());
    if (PermissionServiceHelper.isAdminUser(currUserId, "10")){
      return userNames;
    }
    // 当前用户管辖员工id
    List<Long> chargedUserIds = PermissionServiceHelper.getAdminChargeUsers(currUserId);
    // Loads the selected assignments, collects their user ids, and drops those the current user
    // administers; the names left are the users they may not delete.
    Map<Object, DynamicObject> assignmentsById =
        BusinessDataServiceHelper.loadFromCache(
            assignmentIds.toArray(), LIC_USERLICENSEGROUP);
    if (assignmentsById == null || assignmentsById.size() == 0){
      return userNames;
    }
    Set<Long> users = new HashSet<>(assignmentsById.size());
    for (DynamicObject userAssign : assignmentsById.values()){
      DynamicObject user = userAssign.getDynamicObject("user");
      if (user == null){
        continue;
      }
      users.add(Long.parseLong(user.getPkValue().toString()));
    }
    // Whatever is left after removing the administered users is reported; e.g. selecting users 1,
    // 2, 3 while administering 1 and 3 reports only user 2's name.
    users.removeAll(chargedUserIds);
    Map<Object, DynamicObject> usersById = BusinessDataServiceHelper.loadFromCache(
        users.toArray(), "bos_user");
    if (usersById == null || usersById.size() == 0){
      return userNames;
    }
    for (DynamicObject user : usersById.values()){
      // Names are taken in the current locale.
      userNames.add(user.getLocaleString("name").getLocaleValue());
    }
    return userNames;
  }

  @SuppressWarnings("unused")
  private void syncUserGroupAsync() {
    // Runs the sync once in the background with the request context; only a success result shows a
    // notification and refreshes tree and list, failures are silent.
    ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {
      @Override
      public void run() {
        Map<String, Object> synResult = LicenseServiceHelper.syncUserGroup();
        Object successFlag = synResult.get("success");
        if (successFlag != null && Boolean.parseBoolean(successFlag.toString())) {
          UserLicenseGroupListPlugin.this.getView().showSuccessNotification(ResManager.loadKDString("同步成功","UserLicenseGroupListPlugin_13","bos-license-formplugin"));
          refreshTreeNodes();
          refreshBillList();
        }
      }
    });
  }

  /**
   * Returns true only when the permission service answers 1 for this form's app and entity; a null
   * user id returns false without showing any message.
   */
  private boolean checkOperatePermission(String permissionItem) {
    String userId = RequestContext.get().getUserId();
    boolean hasPermission = false;
    if (userId != null) {
      hasPermission = 1 == PermissionServiceHelper.checkPermission(Long.parseLong(userId),
          "DIM_ORG", 0L, this.getView().getFormShowParameter()
              .getAppId(), LIC_USERLICENSEGROUP, permissionItem);
      if (!hasPermission) {
        this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
            "UserLicenseGroupListPlugin_14","bos-license-formplugin"));
      }
    }
    return hasPermission;
  }

  /**
   * Modal progress form whose close callback id triggers the tree and list refresh in
   * closedCallBack.
   */
  private void showSyncProgress() {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("lic_syncprogress");
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    CloseCallBack callBack = new CloseCallBack(this, REFRESHCALLBACK);
    formShowParameter.setCloseCallBack(callBack);
    this.getView().showForm(formShowParameter);
  }

  private void refreshTreeNodes() {
    // 重新加载左树，并恢复之前勾选的分组
     if(!UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
       if (treeModel == null) {
         getTreeModel();
       }
       TreeView treeView = (TreeView) this.getControl(TREEVIEW_USERLICENSEGROUP);
       // Checked ids come from the tree first and, if it has none, from the page cache, since
       // rebuilding the tree loses the client-side check state.
       Set<Long> groupIds = getCheckedGroupIds();
       if(CollectionUtils.isEmpty(groupIds)) {
         String groupIdsFromCache = getPageCache().get("treeNodeCheckIds");
         groupIds = JSON.parseObject(groupIdsFromCache, new TypeReference<Set<Long>>() {});
       }
       TreeNode rootNode = getTreeModel().createRootNode();
       UserLiscenseListModel model = new UserLiscenseListModel(this.getView().getPageId(),
           EntityMetadataCache.getDataEntityType(LIC_USERLICENSEGROUP));
       model.setCache(this.getPageCache());
       // The list model fills the root with group children; the root is then pushed to the client
       // and left unchecked so that only real group nodes are checked.
       rootNode.addChildren(model.getTreeNodeChildNodes(rootNode.getId(), rootNode.getLongNumber()));
       treeModel.setRoot(rootNode);
       treeView.updateNode(rootNode);
       treeView.uncheckNode(rootNode.getId());
       List<TreeNode> checkedNodes = new ArrayList<>(8);
       if(!CollectionUtils.isEmpty(groupIds)) {
         for (Object id : groupIds) {
           // Nodes built only with parent id and group id are enough for checkNodes to tick the
           // existing nodes; the id round-trips through Long so it matches the node id format.
           TreeNode node = new TreeNode(ROOT_NODE_ID, String.valueOf(
               Long.parseLong(id.toString())), "");
           checkedNodes.add(node);
         }
         treeView.checkNodes(checkedNodes);
       }
     }else {
       this.refreshGroupTree();
     }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    switch (actionId) {
      // The user picker returns the selected users; closing it with nothing selected does nothing.
      case BOS_USERTREELISTF7:
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
        if (selectedRows == null || selectedRows.size() <= 0) {
          return;
        }
        assignUsers(selectedRows);
        break;
      case CLOSE_UPDATELICENSE:
      // Both the update-license form and the sync progress form refresh the tree and list when
      // closed.
      case REFRESHCALLBACK:
        // 刷新treeview 和 listview
        refreshTreeNodes();
        refreshBillList();
        break;
    }
  }

  private void refreshBillList() {
    BillList billList = (BillList) this.getControl(BILL_LIST_KEY);
    // 刷新时清空选中的项
    billList.clearSelection();
    billList.refresh();
  }

  /**
   * Creates assignments for the picked users in every checked group: counts how many users per
   * group are new, checks that against remaining seats, saves new rows, updates caches, bitmap
   * indexes and legal-company usage, then writes the assignment logs.
   */
  private void assignUsers(ListSelectedRowCollection selectionedRows) {
    long currUserId = RequestContext.get().getCurrUserId();
    boolean openLegalPerson = UserLicenseGroupUtil.isEnableLegalPersonAssign();
    boolean highMode = LicenseUtil.isHighAvailabilityMode();
    // 每个分组新分配的用户
    Map<Long, List<Long>> orgGroupAssignedUsers = new HashMap<>(selectionedRows.size());
    // 租户的账套
    List<Account> accounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
    String corpOrgId = (String) this.getModel().getValue(LEGAL_PERSON);
    TreeView treeView = (TreeView) this.getControl(TREEVIEW_USERLICENSEGROUP);
    List<Map<String, Object>> list = treeView.getTreeState().getCheckedNodes();
    if (CollectionUtils.isEmpty(list) || (null == selectionedRows)){
      return;
    }
    int userCount = selectionedRows.size();
    Map<Long, String> groupIdName = new HashMap<>(16);

    for (Map<String, Object> map : list) {
      String groupName = map.get("text").toString();
      String groupID = map.get("id").toString();
      // 此处需要对根节点进行处理
      if (ROOT_NODE_ID.equals(groupID)) {
        continue;
      }
      // 处理分组名称
      groupIdName.put(Long.valueOf(groupID), groupName.substring(0, groupName.indexOf('(')));
    }
    int groupCount = groupIdName.size();
    MainEntityType userLicGroup = EntityMetadataCache.getDataEntityType(LIC_USERLICENSEGROUP);
    // 所有将要被分配授权的用户
    Set<Long> assignUserIds = new HashSet<>(selectionedRows.size());
    for (Iterator<ListSelectedRow> iterator = selectionedRows.iterator(); iterator.hasNext();){
      ListSelectedRow row = iterator.next();
      assignUserIds.add(Long.parseLong(row.getPrimaryKeyValue() + ""));
    }

    //记录每个分组将要被分配授权的用户的数量
    Map<Long, Integer> groupRemains = new HashMap<>(groupCount);
    //初始化每个分组将要被分配授权的用户的数量为选中用户数
    for (Long groupId : groupIdName.keySet()) {
      // Every group starts with the number of picked users and is decremented once per picked user
      // already in that group; e.g. 5 picked with 2 already assigned leaves 3 to add.
      groupRemains.put(groupId, userCount);
    }
    // 先获取已经存在的用户分组，进行单据构造时去重
    Map<Long, Set<Long>> existGroupAssignedUsers = new HashMap<>(groupCount);

    // 已存在但同步状态不为 1 的分配记录 id，稍后更新同步状态
    Set<Long> userLicGroup4Update = new HashSet<>(16);
    // Groups skipped for lack of seats; they are named in the message shown after the transaction
    // and removed from the legal-company and count updates.
    Set<Long> exceptionGroups = new HashSet<>(16);

    // Remaining seats per checked group; an empty result ends the method before any lock or
    // transaction is taken.
    Map<Long, Integer> hasRemainNumMap = getRemainNumbers(groupIdName.keySet(), highMode);
    if (CollectionUtils.isEmpty(hasRemainNumMap)){
      this.getView().showErrorNotification(noQuotaMsg);
      return;
    }
    List<LicenseAssignLog> logs = new ArrayList<>(16);
    // 查询当前环境是否是公有云，获取是公有云或是私有云的字符串，是为true，否为false
    String isPubTenant = LicenseServiceHelper.getPubTenantType();
    // A blank tenant type adds a warning log entry and is then parsed as false, so the
    // private-cloud path is used.
    if (StringUtils.isBlank(isPubTenant)) {
      String errorMsg = ResManager.
          loadKDString("未获取到环境部署方式，按默认方式分配许可，如果是公有云则本次分配许可可能无效","UserLicenseGroupListPlugin_33", "bos-license-formplugin");
      LicenseAssignLog assignLog =
          new LicenseAssignLog(TimeServiceHelper.now(), currUserId, 2, errorMsg, false);
      logs.add(assignLog);
    }
    boolean isPubCloudUser = Boolean.parseBoolean(isPubTenant);

    boolean isCtrlAmount = LicenseCache.isCtrlAmount();
    // 保存操作
    TXHandle tx = TX.required();
    try {
      // The lock key is per account and matches the one in deleteUserLicenses, so assignments and
      // deletions for one account do not interleave; the lock is released by try-with-resources.
      try (DLock dLock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId())) {
        dLock.lock();

        // Finds the picked users who already hold any of the groups with a known remaining count.
        QFilter filter = new QFilter("user", "in", assignUserIds);
        filter.and("group", "in", hasRemainNumMap.keySet());
        StringBuilder exists = new StringBuilder();
        exists.append("id,user.id,group.id,syncstatus");
        DataSet existInfo = QueryServiceHelper
            .queryDataSet("UserLienseGroupList_Already_Exists_Users", LIC_USERLICENSEGROUP,
                exists.toString(), filter.toArray(), "");

        for (Row info : existInfo) {

          Long id = info.getLong("id");
          Long userId = info.getLong("user.id");
          Long groupId = info.getLong("group.id");
          Integer syncstatus = info.getInteger("syncstatus");
          // With amount control or public cloud, existing rows whose sync status is not 1 are
          // remembered so they can be set to status 1 at the end.
          if ((isCtrlAmount || isPubCloudUser)
              && null != syncstatus
              && !syncstatus.equals(1)) {
            userLicGroup4Update.add(id);
          }
          // The decrement happens only when the user was added to the set for the first time, so a
          // duplicate row for the same user and group is counted once.
          if (existGroupAssignedUsers.computeIfAbsent(groupId, k -> new HashSet<>(16)).add(userId)) {
            groupRemains.put(groupId, groupRemains.get(groupId) - 1);
          }
        }

        for (Map.Entry<Long, Integer> hasRemainNum : groupRemains.entrySet()) {
          boolean overflow = false;
          Long groupId = hasRemainNum.getKey();
          Integer leftNum = hasRemainNum.getValue();
          Integer totalNum = hasRemainNumMap.get(groupId);
          Set<Long> canAssignUserIds = new HashSet<>(16);
          // A group overflows when its remaining seats are below the number of users to add, or
          // either value is missing; e.g. 2 remaining against 3 new users overflows.
          if (null == totalNum || null == leftNum
              || (totalNum.intValue() < leftNum.intValue())) {
            overflow = true;
            // In high-availability mode with time-insensitive amount control off on a private
            // tenant, multi-account tenants get a second chance; every other overflow skips the
            // group.
            if (highMode && !LicenseCache.isCtrlAmountIgnoreTime() && !isPubCloudUser) {
              if (accounts.size() >= 2) {
                // Looks up the users already allocated to this group across accounts by unique
                // characteristic; picked users found there need no new seat and are collected in
                // canAssignUserIds.
                List<Long> assignGroups = Collections.singletonList(groupId);
                Map<Long, List<Integer>> rstAssignUser = LicenseUserRelEngine
                    .getLicAllocateUserByGroupIds(assignGroups);
                if (rstAssignUser == null || rstAssignUser.isEmpty()) {
                  exceptionGroups.add(groupId);
                  continue;
                }
                Map<Integer, String> userCharacter = LicenseCache.getUserCharacteristicsFromCache(
                    rstAssignUser.get(groupId));
                if (userCharacter == null || userCharacter.isEmpty()) {
                  exceptionGroups.add(groupId);
                  continue;
                }
                // 获取分组内已分配用户的唯一标识
                Set<String> uniqueCharSetID = new HashSet<>(userCharacter.size());
                for (Map.Entry<Integer, String> character : userCharacter.entrySet()) {
                  uniqueCharSetID.add(character.getValue());
                }
                DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id",
                    new QFilter[]{new QFilter((String) LicenseUtil.getUniqueCharacteristic()
                        .get("fieldNum"), "in", uniqueCharSetID)});

                if (userInfo == null || userInfo.length == 0) {
                  exceptionGroups.add(groupId);
                  continue;
                }
                for (DynamicObject isAssignUser : userInfo) {
                  Long userId = isAssignUser.getLong("id");
                  if (assignUserIds.contains(userId)) {
                    canAssignUserIds.add(userId);
                  }
                }

                // 剩余可分配数小于扣除已分配用户后将要分配的数量
                if (totalNum.intValue() < (leftNum.intValue() - canAssignUserIds.size())) {
                  exceptionGroups.add(groupId);
                  continue;
                }
                // Once cleared, overflow no longer restricts the loop below; with a single account
                // in that mode overflow stays true and canAssignUserIds stays empty, so every new
                // user is logged as lacking seats.
                overflow = false;
              }

            } else {
              exceptionGroups.add(groupId);
              continue;
            }
          }
          Set<Long> existingUserIds = existGroupAssignedUsers.get(groupId);

          List<DynamicObject> userLicGroupDyc = new ArrayList<>(leftNum);
          Set<Long> newAssignUsers = null;
          // Private-cloud tenants collect the new users so the license service can be told about
          // them after saving.
          if(!isPubCloudUser){
            newAssignUsers = new HashSet<>(16);
          }
          for (Long userId : assignUserIds) {
            // 已存在的用户分组不用再次记录
            if (null != existingUserIds && existingUserIds.contains(userId)) {
              LicenseAssignLog assignLog = new LicenseAssignLog(TimeServiceHelper.now(),
                  currUserId, userId,
                  ResManager.loadKDString("该用户已经存在。", "UserLicenseGroupListPlugin_52",
                      "bos-license-formplugin"),
                  2, 0, groupId, false);
              logs.add(assignLog);
              continue;
            }

            // 用户不在可分配用户列表中
            if (overflow && !canAssignUserIds.contains(userId)) {
              LicenseAssignLog assignLog = new LicenseAssignLog(TimeServiceHelper.now(),
                  currUserId, userId, "分组站点数不足。",
                  2, 0, groupId, false);
              logs.add(assignLog);
              continue;
            }
            if(null != newAssignUsers){
              newAssignUsers.add(userId);
            }
            // Each new row records user, group, initial sync status, current time and a fixed
            // license source value of 2.
            DynamicObject newUserLicGroup = BusinessDataServiceHelper.newDynamicObject(LIC_USERLICENSEGROUP);
            userLicGroupDyc.add(newUserLicGroup);
            newUserLicGroup.set("user", userId);
            newUserLicGroup.set("group", groupId);
            newUserLicGroup.set("syncstatus", SYNCSTATUS);
            newUserLicGroup.set("assigntime", new Timestamp(System.currentTimeMillis()));
            newUserLicGroup.set("licensesource", 2);

            // 记录勾选的用户 id
            List<Long> assignedUserIds =
                orgGroupAssignedUsers.computeIfAbsent(groupId, k -> new ArrayList<>());
            assignedUserIds.add(userId);

            // 法人公司开关，设置法人公司
            if (openLegalPerson) {
              newUserLicGroup.set("org", Long.valueOf(corpOrgId));
            }

            // 公有云版本的逻辑 和 常态化都 立马更新用户组信息至缓存
            if(isCtrlAmount || isPubCloudUser
                || highMode){
              newUserLicGroup.set("syncstatus", "1");
              Set<String> groupIdSetRedis = LicenseCache.getUserLicenseGroups(userId);
              if(groupIdSetRedis == null){
                groupIdSetRedis = new HashSet<>();
              }
              groupIdSetRedis.add(groupId + "");
              String groupIdUpd = SerializationUtils.toJsonString(groupIdSetRedis);
              LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(),userId+"",groupIdUpd);
            }
            LicenseAssignLog assignLog =
                new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, "", 2, 0,
                    groupId, true);
            logs.add(assignLog);
          }
          // Rows are saved once per group; an empty list is still passed when no user was new.
          SaveServiceHelper.save(userLicGroup, userLicGroupDyc.toArray(new DynamicObject[0]));
          if(!isPubCloudUser) {
            // Errors while notifying the license service about new private-cloud users are only
            // logged, so they neither roll back the saved rows nor reach the user.
            try {
              ServiceFactory.getService(ILicenseService.class)
                  .addUsers2LicGroupDif(newAssignUsers);
            } catch (Exception e) {
              log.error("UserLicenseGroupListPlugin.addNewUserLicenseGroup : e = " + e);
            }
          }
        }
        // High-availability mode also keeps a bitmap index per user: users are keyed by the unique
        // characteristic field, their indexes fetched, index rows inserted or updated where the
        // stored index differs, and the per-group index lists handed to the relation engine.
        if (highMode) {
          String uniqueKey = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");
          Set<Long> groupUserAllIds = new HashSet<>(16);
          for (Map.Entry<Long, List<Long>> grpUsers : orgGroupAssignedUsers.entrySet()) {
            groupUserAllIds.addAll(grpUsers.getValue());
          }
          DynamicObjectCollection allUsers = QueryServiceHelper.query("bos_user", "id, phone,"
                  + " email, username",
              new QFilter[]{new QFilter("id", "in", groupUserAllIds)});
          //key:唯一标识    value:用户id
          Map<String, Long> uniqueKey2Id = new HashMap<>(16);
          if (allUsers != null && !allUsers.isEmpty()) {
            for (Iterator<DynamicObject> iterator = allUsers.iterator(); iterator.hasNext(); ) {
              DynamicObject sysUser = iterator.next();
              // Users sharing the same unique value collapse to one map entry, the last one read
              // winning.
              uniqueKey2Id.put(sysUser.getString(uniqueKey), sysUser.getLong("id"));
            }
            Map<String, Integer> uniqueKey2index =
                LicenseUserRelEngine.getUserBitMapIndex(new ArrayList<>(uniqueKey2Id.keySet()));
            List<DynamicObject> userIndexList = new ArrayList<>(allUsers.size());
            Map<Long, Integer> userId2Index = new HashMap<>(16);
            Map<Long, DynamicObject> existInfoUserIndex = new HashMap<>(16);
            //存在的用户index
            DynamicObject[] userIndexArrays = BusinessDataServiceHelper.load("lic_userbitmapindex",
                "id, phone, email, username, bitmapindex",
                new QFilter[]{new QFilter("id", "in", groupUserAllIds)});
            if (userIndexArrays != null && userIndexArrays.length > 0) {
              for (DynamicObject userIndex : userIndexArrays) {
                existInfoUserIndex.put(userIndex.getLong("id"), userIndex);
              }
            }

            for (Iterator<DynamicObject> iterator = allUsers.iterator(); iterator.hasNext(); ) {
              DynamicObject sysUser = iterator.next();
              Long userId = sysUser.getLong("id");
              DynamicObject master = existInfoUserIndex.get(userId);
              if (master == null) {
                master = BusinessDataServiceHelper.newDynamicObject("lic_userbitmapindex");
              }
              Integer index = uniqueKey2index.get(sysUser.getString(uniqueKey));
              Object dycBitIndex = master.get("bitmapindex");
              // Only index rows that are new or whose stored index changed are saved, so unchanged
              // users cost no write.
              if (dycBitIndex == null || ((Integer) dycBitIndex).intValue() != index) {
                master.set("phone", sysUser.getString("phone"));
                master.set("email", sysUser.getString("email"));
                master.set("username", sysUser.getString("username"));
                master.set("bitmapindex", index);
                master.set("id", userId);
                userIndexList.add(master);
              }
              userId2Index.put(userId, index);
            }
            SaveServiceHelper.save(userIndexList.toArray(new DynamicObject[0]));

            Map<Long, List<Integer>> groupUserIndexs = new HashMap<>(orgGroupAssignedUsers.size());
            for (Map.Entry<Long, List<Long>> grpUsers : orgGroupAssignedUsers.entrySet()) {
              Long groupId = grpUsers.getKey();
              for (Iterator<Long> iterator = grpUsers.getValue().iterator(); iterator.hasNext(); ) {
                Long userId = iterator.next();
                groupUserIndexs.computeIfAbsent(groupId, k -> new ArrayList<>()).add(
                    userId2Index.get(userId));
              }
            }
            LicenseUserRelEngine.addLicUserGroup(groupUserIndexs);
          }
        }
        // 处理法人公司许可使用情况
        Set<Long> groupIds = groupRemains.keySet();
        groupIds.removeAll(exceptionGroups);
        // For the selected company, each group's used count grows by the number of users that
        // group was to receive, e.g. used 4 plus 3 new gives 7.
        if (openLegalPerson && !CollectionUtils.isEmpty(groupIds)) {
          DynamicObject[] objs = BusinessDataServiceHelper.load("lic_legalassign",
              "group,assignednum, usednum",
              new QFilter[]{new QFilter("org", "=", Long.valueOf(corpOrgId))
                  .and("group", "in", groupIds)});
          if (objs != null && objs.length > 0) {
            for (DynamicObject legalAssign : objs) {
              Long groupPkId = (Long) ((DynamicObject) legalAssign.get("group")).getPkValue();
              int addUsedNum = groupRemains.get(groupPkId).intValue();
              int lastUsedNum = legalAssign.getInt("usednum");
              legalAssign.set("usednum", lastUsedNum + addUsedNum);
            }
          }
          SaveServiceHelper.save(objs);
        }

        // Recounts synced assignments per group and writes that count as assigned and total minus
        // it as remaining in the license detail; e.g. total 10 with 4 synced rows gives assigned 4
        // and remaining 6.
        if ((isCtrlAmount || isPubCloudUser) && !CollectionUtils.isEmpty(groupIds)) {
          // 统计各分组已同步的分配数量
          StringBuilder allNosyncUser = new StringBuilder();
          allNosyncUser.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup");
          allNosyncUser.append(" where fgroupid in (");
          appendIds(groupIds, allNosyncUser).append(") and fsyncstatus = '1'").append(" group by fgroupid");
          Map<Long, Integer> nosyncMap =
              DB.query(DBRoute.base, allNosyncUser.toString(), new ResultSetHandler<Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> handle(ResultSet rs) throws Exception {
              Map<Long, Integer> noSyncCount = new HashMap<>(16);
              while (rs.next()) {
                noSyncCount.put(rs.getLong(1), rs.getInt(2));
              }
              return noSyncCount;
            }
          });
          if (!CollectionUtils.isEmpty(nosyncMap)) {
            // 更新许可详情中的已分配数量和剩余数量
            String ncusql = "UPDATE T_LIC_LICENSEDETAIL set FASSIGNEDCOUNT = ? ,"
                + "FREMAINCOUNT = FTOTALCOUNT - ? where fgroupid = ?";
            List<Object[]> args = new ArrayList<>(nosyncMap.size());
            Integer count;
            for (Map.Entry<Long, Integer> nosync : nosyncMap.entrySet()) {
              count = nosync.getValue();
              args.add(new Object[] {count, count, nosync.getKey()});
            }
            DB.executeBatch(DBRoute.base, ncusql, args);
          }
        }
        ILicenseService logService = ServiceFactory.getService(ILicenseService.class);
        // Assignment logs, including those for existing and rejected users, are written while the
        // lock and transaction are still held.
        logService.addAssignLogs(logs);
        // Marks the earlier found existing unsynced rows as synced in one update statement.
        if ((isCtrlAmount || isPubCloudUser) && !userLicGroup4Update.isEmpty()) {
          StringBuilder sql = new StringBuilder();
          sql.append("update t_lic_userlicensegroup");
          sql.append(" set FSYNCSTATUS = '1' where fid in (");
          appendIds(userLicGroup4Update, sql).append(')');
          DB.execute(DBRoute.base, sql.toString());
          log.info("addNewUserLicenseGroup.userLicGroup4Update -- " + userLicGroup4Update);
        }
      } catch (Exception e) {
        log.error("添加用户分组失败：" + e.getMessage(), e);
        // Any failure marks the transaction for rollback and is rethrown, so the notifications and
        // refreshes below do not run.
        tx.markRollback();
        throw e;
      }
    } finally {
      tx.close();
    }

    // Skipped groups are listed by name joined with " & ", e.g. "A & B"; otherwise a success tip
    // is shown.
    if(!CollectionUtils.isEmpty(exceptionGroups)){
      StringBuilder noQuotaGroupName = new StringBuilder();
      noQuotaGroupName.append(ResManager.loadKDString("已经超过", "UserLicenseGroupListPlugin_61",
          "bos-license-formplugin"));
      boolean isFirst = true;
      for (Long groupId : exceptionGroups) {
        if (isFirst){
          isFirst = false;
          noQuotaGroupName.append(groupIdName.get(groupId));
        }else {
          noQuotaGroupName.append(" & ");
          noQuotaGroupName.append(groupIdName.get(groupId));
        }
      }
      noQuotaGroupName.append(ResManager.loadKDString("的最大许可数量。", "UserLicenseGroupListPlugin_62",
          "bos-license-formplugin"));
      this.getView().showTipNotification(noQuotaGroupName.toString());
    }else {
      this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
          "UserLicenseGroupListPlugin_22","bos-license-formplugin"),
          TIP_DURATION);
    }

    // Afterwards users are flagged activated when amount control is on, and the tree labels and
    // list are refreshed.
    updateActivatedUsers();
    refreshCheckedState();
  }

  /**
   * Returns group id to localized name for the groups the given company has a legal assignment for
   * and whose total count is positive; an empty company id returns an empty map.
   */
  private Map<String, String> queryLegalGroupNames(String legalPersion) {
    Map<String, String> legalGroups = new HashMap<>(16); // 法人公司所能申请的许可分组名称
    if (StringUtils.isEmpty(legalPersion)) {
      return legalGroups;
    }
    long corpOrgId = Long.parseLong(legalPersion);
    String localeId = RequestContext.get().getLang().name();
    StringBuilder st = new StringBuilder();
    //查询法人公司已分配的分组
    //关联T_LIC_LICENSEDETAIL表过滤掉总数量为0的分组
    st.append("SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g ")
        .append("INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = ? ) ")
        .append("INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid ")
        .append("INNER JOIN T_LIC_LEGALASSIGN la on la.fgroupid = g.fid ")
        .append("WHERE g.FTYPE = '1' AND ld.ftotalCount > 0 AND la.forgid = ? ");
    Object[] params = new Object[] {localeId, corpOrgId};

    DB.query(DBRoute.base, st.toString(), params, new ResultSetHandler<Boolean>() {
      @Override
      public Boolean handle(ResultSet rs) throws Exception {
        while (rs.next()) {
          legalGroups.put(rs.getString("ID"), rs.getString("NAME"));
        }
        return Boolean.valueOf(true);
      }
    });
    return legalGroups;
  }

  /**
   * 根据是否开启法人公司，获取对应的分组能使用的数量
   * @param groupIds 将要使用许可的分组表相关id
   * @param highMode 是否开通了常态化加试算预览 true 已经开通常态化
   * @return 某个分组剩余可用站点数量
   */
  private Map<Long, Integer> getRemainNumbers(Set<Long> groupIds, boolean highMode) {
    // Returns group id to seats still free; the result may omit groups for which no count row was
    // found.
    if (CollectionUtils.isEmpty(groupIds)) {
      return Collections.emptyMap();
    }
    Map<Long, Integer> creadNumber = new HashMap<>(groupIds.size());

    // High-availability mode on a private tenant with time-insensitive amount control off derives
    // free seats as total minus the count allocated in the relation engine, e.g. 10 total with 7
    // allocated gives 3.
    if (highMode && !LicenseCache.isCtrlAmountIgnoreTime()
        && !Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
      List<Long> assignedGroupList = new ArrayList<>(groupIds);
      // 已经分配的授权站点数量
      Map<Long, Integer> alreadyAssignGroup =
          LicenseUserRelEngine.getLicAllocateNumberByGroupIds(assignedGroupList);
      for (Map.Entry<Long, Integer> alAssign : alreadyAssignGroup.entrySet()) {
        Long groupKey = alAssign.getKey();
        int alreadyAssignNumber = alAssign.getValue();
        creadNumber.put(groupKey, LicenseServiceHelper
            .getTotalNumber(groupKey) - alreadyAssignNumber);
      }
      return creadNumber;
    }
    // Legal-person mode uses the company's assigned minus used number, floored at 0; with no
    // company selected the map stays empty.
    if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
      String corpOrgId = (String) this.getModel().getValue(LEGAL_PERSON);
      if (StringUtils.isNotBlank(corpOrgId)) {
        StringBuilder legalText = new StringBuilder();
        legalText.append(
            "select fgroupid,fassignednum,fusednum from t_lic_legalassign where forgid = ?")
            .append(" and fgroupid in (");
        appendIds(groupIds, legalText).append(')');
        Object[] legalParams = new Object[] {Long.valueOf(corpOrgId)};

        // 法人公司独立授权
        // key:value -> groupId:剩余可分配用户数量
        DB.query(DBRoute.base, legalText.toString(), legalParams, new ResultSetHandler<Map<Long, Integer>>() {
          @Override
          public Map<Long, Integer> handle(ResultSet rs) throws Exception {
            while (rs.next()) {
              int remain = rs.getInt("fassignednum") - rs.getInt("fusednum");
              remain = remain >= 0 ? remain : 0;
              creadNumber.put(rs.getLong("fgroupid"), remain);
            }
            return null;
          }
        });
      }
    } else {
      // 全局开关
      StringBuilder licNumText = new StringBuilder();
      licNumText.append("select fremaincount,fgroupid from t_lic_licensedetail where fgroupid in (");
      appendIds(groupIds, licNumText).append(')');

      DB.query(DBRoute.base, licNumText.toString(), new ResultSetHandler<Map<Long, Integer>>() {
        @Override
        public Map<Long, Integer> handle(ResultSet rs) throws Exception {
          while (rs.next()) {
            creadNumber.put(rs.getLong("fgroupid"), rs.getInt("fremaincount"));
          }
          return null;
        }
      });

      // 扣除同步状态不为 1 的已分配数量
      StringBuilder userTotalText = new StringBuilder();
      userTotalText.append("select count(1) ucount ,fgroupid from t_lic_userlicensegroup where ")
          .append("fgroupid in (");
      appendIds(groupIds, userTotalText).append(')').append(" and fsyncstatus <> '1' ")
          .append("group by fgroupid ");

      DB.query(DBRoute.base, userTotalText.toString(), new ResultSetHandler<Map<Long, Integer>>() {
        @Override
        public Map<Long, Integer> handle(ResultSet rs) throws Exception {
          while (rs.next()) {
            Long groupId = rs.getLong("fgroupid");
            int remain =
                creadNumber.containsKey(groupId) ? creadNumber.get(groupId) - rs.getInt("ucount") : 0;
            creadNumber.put(groupId, remain >= 0 ? remain : 0);
          }
          return null;
        }
      });
    }
    return creadNumber;
  }

  /**
   * Appends the ids comma-separated, e.g. {1,2,3} gives "1,2,3"; an empty set appends nothing and
   * the builder is returned unchanged.
   */
  private StringBuilder appendIds(Set<?> ids, StringBuilder sql) {
    if (CollectionUtils.isEmpty(ids)) {
      return sql;
    }

    boolean first = true;
    for (Object id : ids) {
      if (first) {
        first = false;
        sql.append(id.toString());
        continue;
      }
      sql.append(',').append(id.toString());
    }
    return sql;
  }

  private void updateActivatedUsers() {
    // 控制数量时，将已分配许可的用户标记为已激活、已注册
    if (LicenseCache.isCtrlAmount()) {
      // Every user with at least one assignment row is marked activated and registered, not only
      // the ones just assigned.
      DB.execute(DBRoute.base,
          "UPDATE T_SEC_USER_U SET FISACTIVED = '1', FISREGISTED = '1' WHERE FID IN (SELECT DISTINCT FUSERID FROM t_lic_userlicensegroup)");
    }
  }

  /**
   * Opens the user picker with filters: not the current user, enabled and not forbidden users
   * only, and for group "412" only users whose type contains 3.
   */
  private void showUserSelectForm(Set<String> groupIds, boolean highMode, boolean isCtrlAmount,boolean isPubCloudUser) {
    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
        "bos_user", true);
    listShowParameter.setCustomParam("isOrgBaseAdmin", true);
    listShowParameter.setCustomParam("externalUserType", "all");

    listShowParameter.setCustomParam("isOrgBaseAdmin", "true");
    List<QFilter> userFilters = new ArrayList<>();
    // 不能是当前登录人
    long currUserId = RequestContext.get().getCurrUserId();
    userFilters.add(new QFilter("id", "!=", currUserId));
    // 只显示启用且未禁用的用户
    userFilters.add(new QFilter("enable", "=", "1")
        .and("isforbidden", "=", "0"));

    if (!CollectionUtils.isEmpty(groupIds) && groupIds.contains("412")) {
      // 分组 412 只显示用户类型包含 3 的用户
      userFilters.add(new QFilter("usertype", "like", "%3%"));
    }

    // High-availability mode also requires a non-blank unique characteristic and handles groups
    // that have no free seats left.
    if (highMode) {
      // 常态化,不能是空,空白字符不显示
      String uniqueCharacteristic = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");
      userFilters.add(new QFilter(uniqueCharacteristic, "<>", " ")
              .and(uniqueCharacteristic, "<>", ""));
      //分组剩余站点数为0的分组
      List<Long> notGroupIds = new ArrayList<>(groupIds.size());
      for (String groupId : groupIds) {
        if (LicenseServiceHelper.getRemainNumber(groupId) <= 0) {
          notGroupIds.add(Long.valueOf(groupId));
        }
      }
      if (!notGroupIds.isEmpty()) {
        // With amount control or public cloud a full group makes adding impossible, so an error is
        // shown and no picker opens.
        if (isCtrlAmount || isPubCloudUser) {
          this.getView().showErrorNotification("站点数不足，没有可添加的用户。");
          return;
        } else {
          //只显示这些分组中已分配用户的交集
          Map<Long,List<Integer>> mapNumber = LicenseUserRelEngine.getLicAllocateUserByGroupIds(notGroupIds);
          boolean isFrist = true;
          List<Integer> intersectionGroup = new ArrayList<>(16);
          for (Map.Entry<Long, List<Integer>> group : mapNumber.entrySet()) {
            if (isFrist) {
              isFrist = false;
              intersectionGroup.addAll(group.getValue());
              continue;
            }
            intersectionGroup.retainAll(group.getValue());
          }
          if (!intersectionGroup.isEmpty()) {
            Map<Integer,String> assignUser = LicenseCache.getUserCharacteristicsFromCache(intersectionGroup);
            Set<String> assignUserID = new HashSet<>(assignUser.size());
            for (Map.Entry<Integer, String> user : assignUser.entrySet()) {
              String cha = user.getValue();
              if (StringUtils.isNotBlank(cha)) {
                assignUserID.add(cha);
              }
            }
            // If none of those users has a non-blank unique value the picker is not opened.
            if (assignUserID.isEmpty()) {
              this.getView().showErrorNotification("站点数不足，没有可添加的用户。");
              return;
            }
            userFilters.add(new QFilter(uniqueCharacteristic, "in", assignUserID));
          }
        }
      }
    }

    ListFilterParameter listFilter = new ListFilterParameter(userFilters, null);
    listShowParameter.setListFilterParameter(listFilter);
    listShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
    // The picker is opened with its close callback id, so closedCallBack passes the picked rows to
    // assignUsers.
    listShowParameter.setMustInput(true);
    this.getView().showForm(listShowParameter);
  }

  public void registerListener(EventObject e) {
    TreeView treeView = (TreeView) this.getControl(TREEVIEW_USERLICENSEGROUP);
    if (null != treeView) {
      // Each tree check stores the checked group ids in the page cache and refreshes the list,
      // whose setFilter reads them back.
      treeView.addTreeNodeCheckListener(new TreeNodeCheckListener() {
        @Override
        public void treeNodeCheck(TreeNodeCheckEvent e) {
          Set<Long> checkedGroupIds = getCheckedGroupIds();
          // 缓存勾选的分组，供过滤和刷新时使用
          UserLicenseGroupListPlugin.this.getPageCache()
              .put("treeNodeCheckIds", JSON.toJSONString(checkedGroupIds));
          UserLicenseGroupListPlugin.this.refreshBillList();
        }
      });
    }
    FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
    if (null != filterContainer) {
      filterContainer.addSearchClickListener(new SearchClickListener() {
        @Override
        public void click(SearchClickEvent evt) {
          // A search that carries a fast filter unchecks all tree nodes and stores an empty set,
          // so the list is no longer restricted by group.
          Map<String, Object> filterValues = evt.getFilterValues();
          if (!CollectionUtils.isEmpty(filterValues)) {
            // 快速筛选传递的参数，fastfilter
            String fastFilter = null;
            if (filterValues.containsKey("fastfilter")) {
              fastFilter = "fastfilter";
            }

            if(null != fastFilter){
              // 快速筛选时清空树的勾选及缓存
              TreeView tv = (TreeView) UserLicenseGroupListPlugin.this.getControl(TREEVIEW_USERLICENSEGROUP);
              List<String> checkIds = tv.getTreeState().getCheckedNodeIds();
              if(!CollectionUtils.isEmpty(checkIds)){
                tv.uncheckNodes(checkIds);
              }
              UserLicenseGroupListPlugin.this.getPageCache()
                  .put("treeNodeCheckIds", JSON.toJSONString(new HashSet<>(10)));
            }
          }
        }
      });
    }
  }

  /**
   * Returns the checked node ids from the tree as longs, without the root; an absent tree or tree
   * state yields an empty set.
   */
  private Set<Long> getCheckedGroupIds() {
    Set<Long> checkedGroupIds = new HashSet<>(16);
    TreeView treeView = (TreeView) this.getControl(TREEVIEW_USERLICENSEGROUP);
    if(null != treeView && null != treeView.getTreeState()) {
      List<String> idList = treeView.getTreeState().getCheckedNodeIds();
      for (String id : idList) {
        if (ROOT_NODE_ID.equals(id)) {
          continue;
        }
        checkedGroupIds.add(Long.parseLong(id));
      }
    }
    return checkedGroupIds;
  }

  private void refreshCheckedState() {
    boolean legalEnabled = UserLicenseGroupUtil.isEnableLegalPersonAssign();
    // Legal-person mode rebuilds the whole tree; global mode only refreshes the labels of the
    // checked groups.
    if (legalEnabled) {
      refreshTreeNodes();
      refreshBillList();
    } else {
      TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW_USERLICENSEGROUP);
      Set<Long> gids = getCheckedGroupIds();
      if(CollectionUtils.isEmpty(gids)) {
        String groupIdsFromCache = getPageCache().get("treeNodeCheckIds");
        gids = JSON.parseObject(groupIdsFromCache, new TypeReference<Set<Long>>() {});
      }
      // With no checked or cached groups, the tree is reset to a fresh root and the list
      // refreshed.
      if (CollectionUtils.isEmpty(gids)) {
        TreeNode rootNode = getTreeModel().createRootNode();
        treeModel.setRoot(rootNode);
        treeModel.setCurrentNodeId(rootNode.getId());
        treeModel.refreshNode(rootNode.getId());
        treeView.updateNode(rootNode);
        // 刷新 listview
        refreshBillList();
        return;
      }
      Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("lic_group",
          new QFilter[] {new QFilter("id", "in", gids)});
      for (Long gid : gids) {
        TreeNode node;
        // Each checked group gets a node named from the loaded group, falling back to the license
        // cache when it is missing; getLicenseNum adds the counts to the node before it is updated
        // and re-checked.
        if (null == groupMap || groupMap.isEmpty()) {
          node = new TreeNode(ROOT_NODE_ID, gid.toString(),
              LicenseCache.getGroupByID(gid).getString("name"));
        } else {
          DynamicObject group = groupMap.get(gid);
          node = new TreeNode(ROOT_NODE_ID, gid.toString(),
              null == group ? LicenseCache.getGroupByID(gid).getString("name")
                  : group.getLocaleString("name").getLocaleValue());
        }
        node = UserLicenseGroupUtil.getLicenseNum(node);
        treeView.updateNode(node);
        treeView.checkNode(node);
      }
      // 刷新 listview
      refreshBillList();
    }
  }

  /**
   * Deletes the given assignments under the same per-account lock as assignUsers, removes the
   * groups from cached user group sets and bitmap relations, recounts legal-company usage, adjusts
   * license counts, then logs and refreshes.
   */
  private void deleteUserLicenses(List<Long> assignmentIds){
    long currUserId = RequestContext.get().getCurrUserId();
    List<LicenseAssignLog> logs = new ArrayList<>(assignmentIds.size() + 1);
    String isPubTenant = LicenseServiceHelper.getPubTenantType();
    // A blank tenant type is logged as a delete-type entry and treated as private cloud.
    if (StringUtils.isBlank(isPubTenant)) {
      String errorMsg = ResManager.loadKDString("未获取到环境部署方式，按默认方式删除，如果发现左树已分配数据异常，请同步许可","UserLicenseGroupListPlugin_34","bos-license-formplugin");
      LicenseAssignLog assignLog =
          new LicenseAssignLog(TimeServiceHelper.now(), currUserId, 2, errorMsg, false);
      assignLog.setOperate(1);
      logs.add(assignLog);
    }
    boolean openLegalPerson = UserLicenseGroupUtil.isEnableLegalPersonAssign();
    boolean isHighMode = LicenseUtil.isHighAvailabilityMode();
    Map<Long, Set<Long>> orgGroupIds = new HashMap<>(16);

    TXHandle tx = TX.required();
    try {
      DLock dLock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId());
      try {
        dLock.lock();
        DynamicObject[] dycUserLicenseGroup =
            BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "user, group, org",
            new QFilter[] {new QFilter("id", "in", assignmentIds)});
        boolean isPublicCloudUser = Boolean.parseBoolean(isPubTenant);
        //每个分组删除的数量
        Map<Long, Integer> assignedDeleteCountByGroup = new HashMap<>(assignmentIds.size());
        Set<Long> canRecalDyc = new HashSet<>();
        Map<String, String> loginUserGroupIds = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups());
        // 分组id -> 被删除用户的位图索引
        Map<Long, List<Integer>> indexUserGroupIds = new HashMap<>(dycUserLicenseGroup.length);
        Map<Long, Set<Long>> indexGroupUserIds = new HashMap<>(16);
        Map<Long, Integer> userIdIndex = new HashMap<>(dycUserLicenseGroup.length);
        // Rows without user or group are skipped; each remaining row adds to the per-group delete
        // count, e.g. three rows in group 7 give 7→3.
        for (DynamicObject userLicenseGroupDyc : dycUserLicenseGroup) {
          Long orgId = userLicenseGroupDyc.getLong("org_id");
          DynamicObject userDyc = userLicenseGroupDyc.getDynamicObject("user");
          DynamicObject groupDyc = userLicenseGroupDyc.getDynamicObject("group");
          if(null == userDyc || null == groupDyc) {
            continue;
          }
          String userId = userDyc.getPkValue().toString();
          long groupId = Long.parseLong(groupDyc.getPkValue().toString());
          // Only rows with a nonzero company id feed the legal-company recount.
          if(openLegalPerson && orgId != 0L){
            orgGroupIds.computeIfAbsent(orgId, k -> new HashSet<>()).add(groupId);
          }
          if(isHighMode){
            indexGroupUserIds.computeIfAbsent(groupId,k -> new HashSet<>()).add(Long.parseLong(userId));
            // High-availability mode collects users per group; the index 0 placeholder is replaced
            // below by the stored bitmap index.
            userIdIndex.put(Long.parseLong(userId), 0);
          }
          Integer assignedNum = assignedDeleteCountByGroup.get(groupId);
          if(assignedNum != null){
            assignedNum ++;
            assignedDeleteCountByGroup.put(groupId,assignedNum);
          }else {
            assignedDeleteCountByGroup.put(groupId,1);
          }
          canRecalDyc.add(Long.valueOf(userId));
          // 更新缓存,需要删除该分组
          String groupIdString = loginUserGroupIds.get(userId);
          if(!StringUtils.isBlank(groupIdString)) {
            Set<String> userGroups = SerializationUtils.fromJsonString(groupIdString, Set.class);
            if (userGroups != null) {
              userGroups.remove(String.valueOf(groupId));
              loginUserGroupIds.put(userId, SerializationUtils.toJsonString(userGroups));
            }
          }
          LicenseAssignLog assignLog =
              new LicenseAssignLog(TimeServiceHelper.now(), currUserId, (Long) userDyc.getPkValue(), "",
                  2, 1, (Long) groupDyc.getPkValue(), true);
          logs.add(assignLog);
        }

        // 正常删除
        DeleteServiceHelper.delete(LIC_USERLICENSEGROUP, new QFilter[]{new QFilter("id", "in", assignmentIds)});
        if (isHighMode) {
          DynamicObjectCollection index = QueryServiceHelper.query("lic_userbitmapindex",
              "id, bitmapindex", new QFilter[] {new QFilter("id", "in", userIdIndex.keySet())});
          if (index != null && !index.isEmpty()) {
            for (Iterator<DynamicObject> iterator = index.iterator(); iterator.hasNext();) {
              DynamicObject dyc = iterator.next();
              userIdIndex.put(dyc.getLong("id"), dyc.getInt("bitmapindex"));
            }
          }
          // Builds group id to the bitmap indexes of the removed users and hands it to the
          // relation engine to clear those bits.
          for (Map.Entry<Long, Set<Long>> groupUsers : indexGroupUserIds.entrySet()) {
            Long groupId = groupUsers.getKey();
            Set<Long> userIds = groupUsers.getValue();
            List<Integer> indexs = new ArrayList<>(userIds.size());
            for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext();) {
              Long userId = iterator.next();
              indexs.add(userIdIndex.get(userId));
            }
            indexUserGroupIds.put(groupId, indexs);
          }
          LicenseUserRelEngine.removeLicUserGroup(indexUserGroupIds);
        }
        // 同步缓存，删除用户关系
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(),
            loginUserGroupIds);

        if(openLegalPerson && !orgGroupIds.isEmpty()){
          // 记录 sql 批量参数
          List<Object[]> args = new ArrayList<>(16);
          for (Map.Entry<Long, Set<Long>> entry : orgGroupIds.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> groupIds = entry.getValue();
            for (Long groupId : groupIds){
              // Each company and group pair appears twice in the arguments because the update uses
              // it in both the subquery and the outer filter.
              args.add(Arrays.asList(orgId,groupId,orgId,groupId).toArray());
            }
          }
          // 需要同步更新法人公司已使用的数量
          String updateLegalUsed = "UPDATE t_lic_legalassign  SET fusednum = (SELECT COUNT(1)"
              + " FROM t_lic_userlicensegroup WHERE forgid = ? AND fgroupid = ? AND "
              + "fsyncstatus = '1')"
              + "  WHERE forgid = ? AND fgroupid = ?";
          DB.executeBatch(DBRoute.base, updateLegalUsed, args);
        }
        log.info("UserLicenseGroupListPlugin:批量删除成功,userid:"+canRecalDyc);
        // Public cloud, high-availability mode and amount control adjust stored counts directly;
        // otherwise the removed users are passed to the license service.
        if (isPublicCloudUser || isHighMode || LicenseCache.isCtrlAmount()) {
          updateLicenseDetailCounts(assignedDeleteCountByGroup);
        }else{
          LicenseServiceHelper.addUsers2LicGroupDif(canRecalDyc);
        }
      } finally {
        // The lock is closed in its own finally so it is released before the transaction closes,
        // even when the delete fails.
        dLock.close();
      }
    } catch (Exception e) {
      // A failure shows a delete-failed message, rolls back and rethrows, so the logs and success
      // message below are not written.
      tx.markRollback();
      this.getView().showErrorNotification(ResManager.loadKDString("删除失败。","UserLicenseGroupListPlugin_25","bos-license-formplugin"));
      throw e;
    } finally {
      tx.close();
    }
    ILicenseService service = ServiceFactory.getService(ILicenseService.class);
    service.addAssignLogs(logs);
    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","UserLicenseGroupListPlugin_26","bos-license-formplugin"),
        TIP_DURATION);

    refreshCheckedState();
  }

  /**
   * Loads every license and, for each detail whose group lost rows, adds the deleted count to
   * remaining capped at total and subtracts it from assigned floored at 0; e.g. remaining 9, total
   * 10, 3 deleted gives remaining 10 and assigned 1 becomes 0.
   */
  private void updateLicenseDetailCounts(Map<Long,Integer> userGroupChangeNums){
    //删除成功 更新各个分组对应的剩余席位数
    if(userGroupChangeNums.isEmpty()) {
      return;
    }
    DynamicObject[] objs =
        BusinessDataServiceHelper.load("lic_license", LICENSE_FIELDS, new QFilter[0]);
    for (DynamicObject obj : objs) {
      DynamicObjectCollection licenseDetails = obj.getDynamicObjectCollection("lic_licensedetail");
      for (DynamicObject licenseDetailDyc : licenseDetails) {
        DynamicObject groupDyc = (DynamicObject) licenseDetailDyc.getDynamicObject("group");
        if(groupDyc == null){
          continue;
        }
        Long groupId = Long.parseLong(groupDyc.getPkValue().toString());
        Integer changeNum = userGroupChangeNums.get(groupId);
        if(null == changeNum) {
          continue;
        }
        int num  = licenseDetailDyc.getInt("remaincount");
        int totalNum = licenseDetailDyc.getInt("totalcount");
        //不能超过最大值
        licenseDetailDyc.set("remaincount", Math.min(num + changeNum, totalNum));
        //不能小于最小值
        licenseDetailDyc.set("assignedcount", Math.max(licenseDetailDyc.getInt("assignedcount") - changeNum, 0));
      }
    }
    SaveServiceHelper.save(objs);
  }

  /**
   * build AppLogInfo
   */
  private AppLogInfo buildAppLogInfo(String opDescription, String opName) {
    // Builds an application log entry for this entity with the given description and operation
    // name.
    AppLogInfo logInfo = new AppLogInfo();
    logInfo.setBizAppID("83bfebc8000037ac");
    logInfo.setBizObjID(LIC_USERLICENSEGROUP);
    logInfo.setOpDescription(opDescription);
    logInfo.setOpName(opName);
    return logInfo;
  }

  /**
   * 显示单据列表
   */
  private void showBillList(String billFormId, Map<String, Object> customParams, CloseCallBack closeCallBack, ShowType showType) {
    ListShowParameter showParameter = new ListShowParameter();
    showParameter.getOpenStyle().setShowType(showType);
    showParameter.setBillFormId(billFormId);
    // The page id is this page's id plus the form id, so each kind of list opened from here has a
    // stable id.
    showParameter.setPageId(this.getView().getPageId() + billFormId);

    if (customParams != null) {
      showParameter.setCustomParams(customParams);
    }

    if (closeCallBack != null) {
      showParameter.setCloseCallBack(closeCallBack);
    }

    this.getView().showForm(showParameter);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Update-license and snapshot buttons show only in high-availability mode and the
    // register-user button only outside it; export is visible only to top administrators.
    this.getView().setVisible(false, "iscontainlower", "flexpanel_treebtn", UPDATE_LICENSE);
    boolean highMode = LicenseUtil.isHighAvailabilityMode();
    this.getView().setVisible(!highMode, OP_REGUSER);
    this.getView().setVisible(highMode,UPDATE_LICENSE, OP_LIC_SNAPSHOT);

    long currUserId = RequestContext.get().getCurrUserId();
    Set<Long> superAdmins = getTopAdminIds();
    this.getView().setVisible(superAdmins.contains(currUserId), OP_EXPORT);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // Without legal-person assignment the company combo, report button and company column are
    // hidden; otherwise the combo is filled and the tree built from it.
    boolean openLegalPerson = UserLicenseGroupUtil.isEnableLegalPersonAssign();
    if (!openLegalPerson) {
      this.getView().setVisible(false, LEGAL_PERSON, LICENSE_REPORT, "org.name");
    } else {
      // Only warns when company allocations exceed purchased seats; loading continues.
      boolean checkFlag = UserLicenseGroupUtil.checkLegalPersonAssignData();
      if (!checkFlag) {
        this.getView().showMessage(ResManager.loadKDString(
            "存在各法人公司许可分配总和>购买许可数的情况，请在“许可分配明细”页面重新分配各法人公司许可的数量。",
            "UserLicenseGroupListPlugin_48", "bos-license-formplugin"));
      }
      Long currUserId = RequestContext.get().getCurrUserId();
      List<Long> ownerOrgs =
          PermissionServiceHelper.getAdminChargeOrgs(currUserId);
      // Offers only corporate organisations that the current user administers, loaded in name
      // order.
      List<Map<String, Object>> corpOrgs = OrgUnitServiceHelper.getCorporateOrg(false);
      List<Long> legalPersons = new ArrayList<>(corpOrgs.size());
      for (Map<String, Object> corpOrg : corpOrgs) {
        Long corpOrgId = (Long) corpOrg.get("id");
        if (ownerOrgs.contains(corpOrgId)) {
          legalPersons.add(corpOrgId);
        }
      }
      ComboEdit cb = (ComboEdit) this.getControl(LEGAL_PERSON);
      DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "name,id",
          new QFilter[]{new QFilter("id", "in", legalPersons)}, "name asc");
      List<ComboItem> items = new ArrayList<>(legalPersons.size());
      Set<Long> superAdmins = getTopAdminIds();
      // Top administrators also get an "all" entry with value "0", which becomes their default;
      // other users default to the first company, or nothing when none is offered.
      if (superAdmins.contains(currUserId)) {
        ComboItem itemAll = new ComboItem();
        itemAll.setId("0");
        itemAll.setValue("0");
        itemAll.setCaption(new LocaleString(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38", "bos-license-formplugin")));
        items.add(itemAll);
      }

      for (DynamicObject org : orgs) {
        String ownerOrgId = org.getString("id");
        String ownerOrgNm = org.getString("name");
        ComboItem item = new ComboItem();
        item.setId(ownerOrgId);
        item.setValue(ownerOrgId);
        item.setCaption(new LocaleString(ownerOrgNm));
        items.add(item);
      }
      cb.setComboItems(items);
      if (superAdmins.contains(currUserId)) {
        this.getModel().setValue(LEGAL_PERSON, "0");
      } else {
        if (!items.isEmpty()) {
          this.getModel().setValue(LEGAL_PERSON, items.get(0).getId());
        }
      }
      this.getView().updateView(LEGAL_PERSON);
      this.refreshGroupTree();
    }
  }

  /**
   * Collects the user ids of all top administrators into a set for membership checks.
   */
  private Set<Long> getTopAdminIds() {
    PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
    List<AdminInfo> admins = permissionService.getTopAdminInfo();
    Set<Long> ids = new HashSet<>(4);
    for(AdminInfo info : admins){
      ids.add(info.getUserid());
    }
    return ids;
  }

  /**
   * Rebuilds the legal-person tree: remembers checked groups, clears all nodes, adds the root,
   * fills children for the selected company and re-checks remembered groups that still exist.
   */
  private void refreshGroupTree() {
    TreeView tv = (TreeView) getView().getControl(TREEVIEW_USERLICENSEGROUP);
    Set<Long> groupIds = getCheckedGroupIds();
    if(CollectionUtils.isEmpty(groupIds)) {
      String groupIdsFromCache = getPageCache().get("treeNodeCheckIds");
      groupIds = JSON.parseObject(groupIdsFromCache, new TypeReference<Set<Long>>() {});
    }
    // When no groups were checked or cached this counts as the first entry and nothing is
    // re-checked.
    boolean firstInto = CollectionUtils.isEmpty(groupIds);
    // 根据法人公司能使用的许可分组重建左树
    tv.deleteAllNodes();
    TreeNode root = new TreeNode();
    root.setParentid("");
    root.setId(ROOT_NODE_ID);
    root.setText(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38", "bos-license-formplugin"));

    root.setExpend(false);
    tv.addNode(root);
    tv.expand(ROOT_NODE_ID);
    String selectedLegalPerson = (String) this.getModel().getValue(LEGAL_PERSON);

    List<TreeNode> licenseGroups = new ArrayList<>(8);
    List<TreeNode> needDisplayCheckNodes = new ArrayList<>(8);
    /**
     * 根据“法人公司”的不同，下拉选项的逻辑如下：
     * 1. 选择”全部“：显示所有购买分组；
     * 2. 未选择法人公司：不显示左侧树的分组节点，并且提示：当前用户无“法人公司”的管辖权限；
     * 3. 选择”具体的某一个法人公司“：只显示该法人公司具有的许可分组列表。
     */
    final Map<String, Date> expirationDateMap =
        DB.query(DBRoute.base,
            "select fgroupid groupid,fbegindate begindate from t_lic_licensedetail",
            new ResultSetHandler<Map<String, Date>>() {
              @Override
              public Map<String, Date> handle(ResultSet rs) throws Exception {
                Map<String, Date> map = new HashMap<>(64);
                while (rs.next()) {
                  map.put(
                      rs.getString("groupid"),
                      toUtilDate(rs.getDate("begindate")));
                }
                return map;
              }
            });
    Date today = TimeServiceHelper.now();

    // "All" shows every purchased group with counts from getLicenseNum and clears the "groupids"
    // cache entry, so setFilter adds no company restriction.
    if ("0".equals(selectedLegalPerson)) {
      Map<String, String> availableGroups = LicenseGroupUtil.getHasBoughtRegLicGroup();
      for (Map.Entry<String, String> group : availableGroups.entrySet()) {
        String key = group.getKey();
        TreeNode newTreeNode = new TreeNode(ROOT_NODE_ID, key, group.getValue());
        newTreeNode = UserLicenseGroupUtil.getLicenseNum(newTreeNode);
        if (today.before(expirationDateMap.get(key))) {
          //未到开始日期，置灰
          newTreeNode.setColor("#cccccc");
        }
        if (null != newTreeNode) {
          licenseGroups.add(newTreeNode);
          if (!firstInto && groupIds.contains(Long.parseLong(newTreeNode.getId()))) {
            needDisplayCheckNodes.add(newTreeNode);
          }
        }
      }
      Collator instance = Collator.getInstance(Locale.CHINESE);
      // Sorts node texts by Chinese collation, e.g. placing a pinyin-earlier name first; equal
      // texts compare as 0.
      licenseGroups.sort(new Comparator<TreeNode>() {
        @Override
        public int compare(final TreeNode tn1, final TreeNode tn2) {
          String s1 = tn1.getText();
          String s2 = tn2.getText();
          List<String> list = Arrays.asList(s1, s2);
          Collections.sort(list, instance);
          if (list.get(0).equals(s1)) {
            return -1;
          } else if (list.get(0).equals(s2)) {
            return 1;
          }
          return 0;
        }
      });
      root.addChildren(licenseGroups);
      this.getView().getPageCache().put("groupids", "");
    } else if (StringUtils.isEmpty(selectedLegalPerson)) {
      this.getView().showTipNotification(ResManager.loadKDString("当前用户无“法人公司”的管辖权限。",
          "UserLicenseGroupListPlugin_40", "bos-license-formplugin"));
      this.getView().getPageCache().put("groupids", "");
      BillList billList = (BillList) this.getView().getControl(BILL_LIST_KEY);
      billList.clearData();
      billList.refresh();
      return;
    } else {
      //法人公司已分配的许可分组，以及对应的分配人数
      long corpOrgId = Long.parseLong(selectedLegalPerson);
      String localeId = RequestContext.get().getLang().name();
      StringBuilder st = new StringBuilder();
      st.append("SELECT g.FID ID, gl.fNAME NAME, la.fassignednum ASSIGNEDNUM,")
          .append("la.fusednum USEDNUM FROM T_LIC_GROUP g ")
          .append("INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = ? ) ")
          .append("INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid ")
          .append("INNER JOIN T_LIC_LEGALASSIGN la on la.fgroupid = g.fid ")
          .append("  WHERE g.FTYPE = '1' AND ld.ftotalCount > 0 AND la.forgid = ? ");
      Object[] params = new Object[] {localeId, corpOrgId};

      // 法人公司可用的许可分组
      Set<Long> kvGroupIds = new HashSet<>(16);
      DB.query(DBRoute.base, st.toString(), params, new ResultSetHandler<Boolean>() {

        @Override
        public Boolean handle(ResultSet rs) throws Exception {
          while (rs.next()) {
            String id = rs.getString("ID");
            kvGroupIds.add(Long.valueOf(id));
            String groupName = rs.getString("NAME");
            int num = rs.getInt("ASSIGNEDNUM");
            int used = rs.getInt("USEDNUM");
            // Node text shows used over assigned seats for the company, e.g. "Finance(3/10)",
            // which is the suffix later cut off at the '('.
            String nodeText = groupName + "(" + used + "/" + num + ")";
            TreeNode newTreeNode = new TreeNode(ROOT_NODE_ID, id, nodeText, false);
            if (today.before(expirationDateMap.get(id))) {
              //未到开始日期，置灰
              newTreeNode.setColor("#cccccc");
            }
            licenseGroups.add(newTreeNode);
          }
          return true;
        }
      });

      for (TreeNode selectNode : licenseGroups) {
        String groupId = selectNode.getId();
        if (!firstInto && !ROOT_NODE_ID.equals(groupId) && groupIds.contains(Long.parseLong(selectNode.getId()))) {
          needDisplayCheckNodes.add(selectNode);
        }
      }

      // The cache entry either marks that the company has no groups, which setFilter turns into an
      // always-false filter, or holds the JSON id set used to restrict the list to this company.
      if (kvGroupIds.isEmpty()) {
        this.getView().getPageCache().put("groupids", "nothaveanygroup");
      } else {
        this.getView().getPageCache().put("groupids", SerializationUtils.toJsonString(kvGroupIds));
      }
      Collator instance = Collator.getInstance(Locale.CHINESE);
      licenseGroups.sort(new Comparator<TreeNode>() {
        @Override
        public int compare(final TreeNode tn1, final TreeNode tn2) {
          String s1 = tn1.getText();
          String s2 = tn2.getText();
          List<String> list = Arrays.asList(s1, s2);
          Collections.sort(list, instance);
          if (list.get(0).equals(s1)) {
            return -1;
          } else if (list.get(0).equals(s2)) {
            return 1;
          }
          return 0;
        }
      });
      root.addChildren(licenseGroups);
    }

    if (!CollectionUtils.isEmpty(needDisplayCheckNodes)) {
      tv.checkNodes(needDisplayCheckNodes);
    }

  }

  /**
   * 设置过滤器
   */
  @Override
  public void setFilter(SetFilterEvent e) {
    // Adds the group restriction from checked or cached groups, adds the legal-person restriction,
    // then rebuilds every filter so that organisation fields map onto the user's department
    // fields.
    List<QFilter> qFilters = e.getQFilters();

    log.info("列表过滤 qFilters" + qFilters.toString());
    Set<Long> groupIds = getCheckedGroupIds();
    if(CollectionUtils.isEmpty(groupIds)) {
      String groupIdsFromCache = getPageCache().get("treeNodeCheckIds");
      groupIds = JSON.parseObject(groupIdsFromCache, new TypeReference<Set<Long>>() {});
    }
    if(!CollectionUtils.isEmpty(groupIds)) {
      qFilters.add(new QFilter("group", "in", groupIds));
    }
    boolean openLegalPerson = UserLicenseGroupUtil.isEnableLegalPersonAssign();
    if (openLegalPerson) {
      String availableId = this.getView().getPageCache().get("groupids");
      if (StringUtils.isEmpty(availableId)) {
        String corpOrgId = (String) this.getModel().getValue(LEGAL_PERSON);
        // 未选择法人公司
        if (StringUtils.isEmpty(corpOrgId)) {
          qFilters.add(new QFilter("group.id", "in", new ArrayList<Long>(1)));
        }
      } else if ("nothaveanygroup".equals(availableId)) {
        // The condition 1 = 2 matches no row, so a company without groups shows an empty list.
        e.getQFilters().add(new QFilter("1", "=", 2));
        return;
      } else {
        @SuppressWarnings("unchecked")
        Set<Long> groupIdSet = (Set<Long>) SerializationUtils
            .fromJsonString(availableId, HashSet.class);
        if (!groupIdSet.isEmpty()) {
          String corpOrgId = (String) this.getModel().getValue(LEGAL_PERSON);
          Long orgId = Long.valueOf(corpOrgId);
          qFilters.add(new QFilter("group.id", "in", groupIdSet).and("org.id", "=", orgId));
        }
      }
    }

    if (qFilters == null || qFilters.isEmpty()) {
      return;
    }

    // Nested filters are flattened: "or" nests are joined to the filter added before them, every
    // other nest becomes a separate top-level filter.
    List<QFilter> transFilters = new ArrayList<>(2);
    for (QFilter filter : qFilters) {
      if (null == filter) {
        continue;
      }
      appendFilter(transFilters, filter, "and");
      List<QFilter.QFilterNest> subFilters = filter.getNests(true);
      for (QFilter.QFilterNest nest : subFilters) {
        appendFilter(transFilters, nest.getFilter(), nest.getOp());
      }
    }
    log.info("列表过滤transFilters " + transFilters.toString());
    e.getQFilters().clear();
    e.getQFilters().addAll(transFilters);
  }

  private void appendFilter(List<QFilter> transFilters, QFilter filter, String op) {
    if (null == filter) {
      return;
    }
    String pName = filter.getProperty();
    String cp = filter.getCP();
    QFilter newFilter = new QFilter(pName, cp, filter.getValue());
    // Only the two organisation pseudo-fields are rewritten; every other filter is copied with the
    // same property, operator and value.
    if (pName.equals("mainorg") || pName.equals("mainorgfullname")) {
      String realPname = mapFilterField(pName);

      // An empty value becomes an empty-or-not-exists check; "is not null" keeps that test on the
      // mapped field.
      if (filter.getValue() instanceof QEmptyValue) {

        newFilter = QFilter.emptyOrNotExists(realPname);
        log.info(realPname + ":" + newFilter.toString());
      } else if (cp.equalsIgnoreCase("is not null")) {
        newFilter = new QFilter(realPname, "is not null", "");
      } else if (cp.equalsIgnoreCase("not like") || cp.equalsIgnoreCase("!=")) {
        newFilter = new QFilter(realPname, cp, filter.getValue());
        newFilter.and(new QFilter("user.entryentity.ispartjob", "=", false));
        newFilter.or(new QFilter(realPname, "is null", ""));
      } else {
        newFilter = new QFilter(realPname, "ftlike".equals(cp) ? "like" : cp, filter.getValue());
        newFilter.and(new QFilter("user.entryentity.ispartjob", "=", false));
      }
    }

    if ("or".equalsIgnoreCase(op)) {
      // An "or" nest is ORed onto the last filter added, so it must never be the first filter
      // processed.
      transFilters.get(transFilters.size() - 1).or(newFilter);
    } else {
      transFilters.add(newFilter);
    }
  }

  /**
   * Maps the list's organisation pseudo-fields to user position paths; other names pass through
   * unchanged.
   */
  private String mapFilterField(String field) {
    String realField = field;
    switch (field) {
      case "mainorg":
        realField = "user.entryentity.dpt.name";
        break;
      case "mainorgfullname":
        realField = "user.entryentity.orgstructure.fullname";
        break;
    }
    return realField;
  }

  /**
   * @Description 法人公司改变时，重建左树的节点信息
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    // Changing the legal-person combo rebuilds the tree for the new company and refreshes the
    // whole view.
    if (name.equals(LEGAL_PERSON)) {
      this.refreshGroupTree();
      this.getView().updateView();
    }
  }

  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    super.beforeCreateListColumns(args);
    // 开启法人公司时显示法人公司列，否则移除
    if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
      return;
    }
    for (Iterator<IListColumn> columns = args.getListColumns().iterator(); columns.hasNext();) {
      String fieldKey = columns.next().getListFieldKey();
      if ("org.name".equals(fieldKey)) {
        columns.remove();
      }
    }
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    // Installs the page's own data provider for the assignment list.
    args.setListDataProvider(new UserLicenseGroupListDataProvider());
  }

  /**
   * @Description 将 java.sql.Date 转为 java.util.Date
   * @param date java.sql.Date 类型
   * @return java Date 类型
   */
  private Date toUtilDate(final java.sql.Date date) {
    // Copies the date's instant through a Calendar to get a plain java.util.Date.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    return calendar.getTime();
  }

  /**
   * 分配状态列字段点击事件，单据类型的连接，
   * @param args 连接事件参数，可以找到当前的行、字段等信息
   */
  public void billListHyperLinkClick(final HyperLinkClickArgs args) {
    // 取消系统默认动作，否则会按照元数据指定的实体和主键打开相应的单据
    args.setCancel(true);
    // Finds the latest sync task that logged this user and opens its detail list showing only this
    // user's entries.
    BillListHyperLinkClickEvent billListHyperLinkClickEvent =
        (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

    // 获取当前超链接点击行，ListSelectedRow类型
    final ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();

    if (currentRow == null) {
      return;
    }
    DynamicObject assignment =
        BusinessDataServiceHelper.loadSingle(
            ((Long) currentRow.getPrimaryKeyValue()).longValue(), LIC_USERLICENSEGROUP);
    String status = assignment.getString("syncstatus");
    // 仅同步状态为 3 的记录查找同步日志
    if (!"3".equals(status)) {
      return;
    }
    DynamicObject user = assignment.getDynamicObject("user");
    String phone = user.getString("phone");
    String email = user.getString("email");
    String username = user.getString("name");
    //选择最新的一次日志展示
    Long logId = 0L;
    List<Long> detailLogIds = new LinkedList<>();

    // The task is searched by phone, then email, then name, each step only if the previous found
    // nothing; the newest task by operation time wins and its detail rows for that same key are
    // collected.
    if (StringUtils.isNotEmpty(phone)) {
      logId = DB.query(DBRoute.base,
          "select lsdl.ftaskid taskid "
              + "from t_lic_licsyncdetaillog lsdl "
              + "join t_lic_licsynclog lsl "
              + "on lsdl.ftaskid = lsl.fid "
              + " where lsdl.fphone = ? order by foptime desc",
          new Object[] {phone},
          rs -> rs.next() ? rs.getLong("taskid") : 0L);
      if (logId != 0) {
        detailLogIds = DB.query(DBRoute.base,
            "select fid id from t_lic_licsyncdetaillog where fphone = ? and ftaskid = ?",
            new Object[] {phone, logId},
            rs -> {
              List<Long> ids = new LinkedList<>();
              while (rs.next()) {
                ids.add(rs.getLong("id"));
              }
              return ids;
            });
      }
    }

    if (logId == 0L && StringUtils.isNotEmpty(email)) {
      logId = DB.query(DBRoute.base,
          "select lsdl.ftaskid taskid "
              + "from t_lic_licsyncdetaillog lsdl "
              + "join t_lic_licsynclog lsl "
              + "on lsdl.ftaskid = lsl.fid "
              + " where lsdl.femail = ? order by foptime desc",
          new Object[] {email},
          rs -> rs.next() ? rs.getLong("taskid") : 0L);
      if (logId != 0) {
        detailLogIds = DB.query(DBRoute.base,
            "select fid id from t_lic_licsyncdetaillog where femail = ? and ftaskid = ?",
            new Object[] {email, logId},
            rs -> {
              List<Long> ids = new LinkedList<>();
              while (rs.next()) {
                ids.add(rs.getLong("id"));
              }
              return ids;
            });
      }
    }

    if (logId == 0L && StringUtils.isNotEmpty(username)) {
      logId = DB.query(DBRoute.base,
          "select lsdl.ftaskid taskid "
              + "from t_lic_licsyncdetaillog lsdl "
              + "join t_lic_licsynclog lsl "
              + "on lsdl.ftaskid = lsl.fid "
              + " where lsdl.fusername = ? order by foptime desc",
          new Object[] {username},
          rs -> rs.next() ? rs.getLong("taskid") : 0L);
      if (logId != 0L) {
        detailLogIds = DB.query(DBRoute.base,
            "select fid id from t_lic_licsyncdetaillog where fusername = ? and ftaskid = ?",
            new Object[] {username, logId},
            rs -> {
              List<Long> ids = new LinkedList<>();
              while (rs.next()) {
                ids.add(rs.getLong("id"));
              }
              return ids;
            });
      }
    }

    // If no task matched any of the three keys an error tip is shown and nothing opens.
    if (logId == 0L) {
      this.getView().showErrorNotification(
          ResManager.loadKDString("没有查找到该用户的相关异常日志。", "UserLicenseGroupListPlugin_47", "bos-license-formplugin"));
      return;
    }

    DynamicObject syncLog =
        BusinessDataServiceHelper.loadSingle(
            logId, LIC_SYNC_LOG);


    DynamicObject operatorUser = syncLog.getDynamicObject("operator");
    String operator = "";
    // The operator name comes from the log's user; without one, a stored user id of -1 is shown as
    // "guest", otherwise it stays empty.
    if (operatorUser != null) {
      operator = operatorUser.getString("name");
    } else {
      int userId = DB.query(DBRoute.base,
          "select fuserid from t_lic_licsynclog where fid = ?",
          new Object[] {logId}, (rs) -> rs.next() ? rs.getInt("fuserid") : null);
      if (userId == -1) {
        operator = "guest";
      }
    }
    Date opDate = syncLog.getDate("operatedate");
    // The page id includes the task id, so each task's single-user view opens once and later
    // clicks switch to its tab.
    String pageId = this.getView().getPageId() + "_" +
        LIC_SYNC_DETAIL_LIST + "_" + logId + "onlyShowSingleUser";

    if (this.getView().getView(pageId) != null) {
      // 已经显示，直接切换
      final IFormView parent = this.getView().getParentView();
      if (parent != null) {
        Tab submaintab = parent.getControl("_submaintab_");
        if (submaintab != null) {
          submaintab.activeTab(pageId);
          this.getView().sendFormAction(this.getView().getParentView());
          return;
        }
      }
    }
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId(LIC_SYNC_DETAIL_LIST);
    formShowParameter.setPageId(pageId);
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    formShowParameter.setCustomParam("taskid", logId);
    formShowParameter.setCustomParam("operator", operator);
    // The operation date is passed as text in year-month-day hour:minute:second form, together
    // with the task id, operator and detail log ids as JSON.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    formShowParameter.setCustomParam("opdate", simpleDateFormat.format(opDate));
    formShowParameter.setCustomParam("singleUserDetailLogIds", SerializationUtils.toJsonString(detailLogIds));
    this.getView().showForm(formShowParameter);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate) args.getSource();
    // The import operation is cancelled for users who are not administrators.
    if ("importdata".equals(source.getOperateKey())) {
      if(!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())){
        this.getView().showErrorNotification("非管理员，无引入用户许可权限。");
        args.setCancel(true);
      }
    }
  }

}
