/*
 * Drives UserLicenseGroupListPlugin through FormHost on the lic_userlicensegroup list after
 * TestHost.bootLicensed(). Helpers switch the current user, grant permission items, seed orgs,
 * positions and failed sync logs, and read back assignment rows and assign logs. Each test acts as
 * the UI would: ticking tree nodes, clicking buttons and closing pickers or confirms. It then
 * checks tree texts, list rows, notices, confirms, shown forms and page-cache values. Changing
 * user needs a fresh open(), because each form keeps the state it was opened with.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.TestHost.ADMIN;
import static kd.bos.license.TestHost.ALICE;
import static kd.bos.license.TestHost.BOB;
import static kd.bos.license.TestHost.CAROL;
import static kd.bos.license.TestHost.G1;
import static kd.bos.license.TestHost.G2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboItem;
import kd.bos.license.TestHost;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserLicenseGroupListPluginTest {
    /**
     * Action id of the user picker's close callback; closeForm with it simulates the user picking
     * rows.
     */
    private static final String PICKER = "bos_usertreelistf7";
    /**
     * The ids run opposite to the names: Alpha Co has the larger id and number O2. The combo order
     * checked later therefore follows neither ascending id nor number.
     */
    private static final long ORG_B = 7001L, ORG_A = 7002L;
    /**
     * Replaced on every open(), so view() always refers to the most recently opened form.
     */
    private FormHost host;

    @BeforeEach
    void boot() throws Exception {
        TestHost.bootLicensed();
    }

    /**
     * Requests four columns; outside legal-person mode the test expects org.name to be dropped.
     */
    private FormHost open() {
        host = FormHost.open(new UserLicenseGroupListPlugin(), "lic_userlicensegroup", TestHost.LICENSE_APP,
                "user.name", "group.name", "org.name", "syncstatus");
        return host;
    }

    private FormView view() {
        return host.getView();
    }

    /**
     * Same tenant and account, and thus the same database, but a different current user.
     */
    private static void as(long userId) {
        RequestContext c = RequestContext.get();
        RequestContext.create(c.getTenantId(), c.getAccountId(), userId);
    }

    /**
     * Saves a permission row for the user on this entity; the permission item strings are passed
     * as they are.
     */
    private static void grant(long userId, String permItem) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", userId);
        perm.set("entitynum", "lic_userlicensegroup");
        perm.set("permitem", permItem);
        SaveServiceHelper.save(new DynamicObject[] {perm});
    }

    private static List<Long> usersOf(long groupId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("lic_userlicensegroup", "user",
                new QFilter[] {new QFilter("group", "=", groupId)})) {
            ids.add(row.getLong("user"));
        }
        return ids;
    }

    private static long rowOf(long userId, long groupId) {
        return QueryServiceHelper.queryOne("lic_userlicensegroup", "id", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("group", "=", groupId)}).getLong("id");
    }

    /**
     * Gives null when no form was shown; tests use that to prove a refusal opened nothing.
     */
    private FormShowParameter lastShown() {
        List<FormShowParameter> shown = view().getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The newest lic_assignlog row as user:group:operate:success:description. */
    private static String lastAssignLog() {
        // Rows come in id order, so the last one is the newest.
        List<DynamicObject> rows = TestHost.assignLogRows(0);
        DynamicObject log = rows.get(rows.size() - 1);
        return log.getLong("user") + ":" + log.getLong("group") + ":" + log.getInt("operate") + ":" + log.getBoolean("success")
                + ":" + log.getString("description");
    }

    /**
     * Mirrors the UI: tick the group node, click add, then close the picker with the chosen user
     * ids. The save happens in the plugin's close callback.
     */
    private void assign(long groupId, Object... userIds) {
        host.checkTreeNodes(String.valueOf(groupId));
        host.click("btnaddnew");
        host.closeForm(PICKER, ListSelectedRowCollection.of(userIds));
    }

    private static DynamicObject newObject(String entity, Object... pairs) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs alternate property name and value; an odd count would index past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            o.set((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    /**
     * Adds two companies and allots the given number of G1 seats, none used, to ORG_B only.
     */
    private static void seedOrgs(int g1Assigned) {
        save(newObject("bos_org", "id", ORG_B, "number", "O1", "name", "Beta Co"),
                newObject("bos_org", "id", ORG_A, "number", "O2", "name", "Alpha Co"),
                newObject("lic_legalassign", "group", G1, "org", ORG_B, "assignednum", g1Assigned, "usednum", 0));
    }

    @Test
    void browseShowsGroupCountsAndTickedGroupsFilterTheList() {
        open();
        // Node text is name(used/total) and nodes are sorted by text; alice is already in both
        // groups, hence 1 used.
        assertEquals(List.of("Finance(1/10)", "Supply chain(1/5)"), host.treeTexts());
        assertEquals(2, host.listRows().size());
        assertEquals(List.of("user.name", "group.name", "syncstatus"), host.getColumns());
        // Without the legal-person parameter the company combo is hidden. Normal mode shows the
        // registered-user upload instead of the license update.
        assertEquals(Boolean.FALSE, view().isVisible("legalperson"));
        assertEquals(Boolean.TRUE, view().isVisible("btnreguser"));
        assertEquals(Boolean.FALSE, view().isVisible("updatelicense"));
        assertEquals(Boolean.TRUE, view().isVisible("exportuserlicense"));

        host.checkTreeNodes(String.valueOf(G2));
        assertEquals(1, host.listRows().size());
        assertEquals(G2, host.listRows().get(0).getDynamicObject("group").getPkValue());
        // The ticked node ids are cached as a bracketed list.
        assertEquals("[5002]", view().getPageCacheValues().get("treeNodeCheckIds"));

        // A search clears the ticks and resets the cached ids to "[]", so all rows show again.
        host.search(Map.of("fastfilter", "alice"));
        assertTrue(host.getTreeView().getCheckedIds().isEmpty());
        assertEquals("[]", view().getPageCacheValues().get("treeNodeCheckIds"));
        assertEquals(2, host.listRows().size());
    }

    /** Adds a position to the user: department, its org structure's full name, part-time or not. */
    private static void position(long userId, long dptId, String fullName, boolean partJob) {
        // The org structure row is saved first so the user's new position entry can refer to it.
        DynamicObject structure = newObject("bos_org_structure", "org", dptId, "fullname", fullName);
        save(structure);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("dpt", dptId);
        entry.set("orgstructure", structure);
        entry.set("ispartjob", partJob);
        entries.add(entry);
        save(user);
    }

    private List<String> listedUsers() {
        return host.listRows().stream().map(r -> r.getDynamicObject("user").getString("name")).sorted()
                .collect(Collectors.toList());
    }

    // Filtered by main organisation (in G1, whose node the assignment checked): a full-time
    // position counts, a part-time one does not
    @Test
    void browseByMainOrganisation() {
        save(newObject("bos_org", "id", ORG_A, "number", "O2", "name", "Sales"),
                newObject("bos_org", "id", ORG_B, "number", "O1", "name", "Support"));
        // Bob holds Sales full time; Carol holds Sales part time and Support full time.
        position(BOB, ORG_A, "Co/Sales", false);
        position(CAROL, ORG_A, "Co/Sales", true);
        position(CAROL, ORG_B, "Co/Support", false);
        open();
        assign(G1, BOB, CAROL);
        host.search(Map.of(), new QFilter("mainorg", "=", "Sales"));
        // Only full-time positions count as the main org, so Carol's part-time Sales post does not
        // match.
        assertEquals(List.of("bob"), listedUsers());
        host.search(Map.of(), new QFilter("mainorgfullname", "ftlike", "Co/Support"));
        assertEquals(List.of("carol"), listedUsers());
        host.search(Map.of(), new QFilter("mainorg", "!=", "Sales"));
        // The "not equal" filter also keeps alice, who has no position.
        assertEquals(List.of("alice", "carol"), listedUsers());
    }

    // Legal-person mode
    @Test
    void browseByLegalPersonShowsTheComboAndTheCompanysGroups() {
        TestHost.param("enablelegalpersonassign", "true");
        seedOrgs(4);
        open();
        List<String> items = host.getCombo("legalperson").getComboItems().stream()
                .map(i -> i.getId() + ":" + i.getCaption().getLocaleValue()).collect(Collectors.toList());
        // A fixed entry "0" comes first and is selected by default, followed by the companies.
        assertEquals(List.of("0:全部", "7002:Alpha Co", "7001:Beta Co"), items);
        assertEquals("0", view().getModel().getValue("legalperson"));
        assertEquals(List.of("Finance(1/10)", "Supply chain(1/5)"), host.treeTexts());
        assertTrue(host.getColumns().contains("org.name"));

        host.changeValue("legalperson", String.valueOf(ORG_B));
        // Picking ORG_B narrows the tree to that company's groups. It takes the company's
        // allotment (4) as the total, and no row carries that org yet, so 0 are used.
        assertEquals(List.of("Finance(0/4)"), host.treeTexts());
        assertEquals("[5001]", view().getPageCacheValues().get("groupids"));
        assertEquals(0, host.listRows().size());

        host.changeValue("legalperson", String.valueOf(ORG_A));
        assertEquals(List.of(), host.treeTexts());
        // A company without allotments leaves the tree empty, and the cache holds this marker
        // instead of an id list.
        assertEquals("nothaveanygroup", view().getPageCacheValues().get("groupids"));
    }

    @Test
    void legalPersonRules() {
        TestHost.param("enablelegalpersonassign", "true");
        // Allotting 11 seats against the 10 bought triggers the warning when the list opens.
        seedOrgs(11);
        open();
        assertTrue(view().getMessages().get(0).startsWith("存在各法人公司许可分配总和>购买许可数的情况"));
        host.checkTreeNodes(String.valueOf(G1));
        host.click("btnaddnew");
        // With the "0" entry selected, adding is refused until a company is chosen.
        assertEquals(List.of("请选择法人公司。"), view().getNotices("tip"));

        host.changeValue("legalperson", String.valueOf(ORG_B));
        assign(G1, BOB);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(rowOf(BOB, G1), "lic_userlicensegroup");
        // The new row carries the selected company, and the node's total becomes that company's
        // 11.
        assertEquals(ORG_B, row.getLong("org_id"));
        assertEquals(List.of("Finance(1/11)"), host.treeTexts());
        assertEquals(1, host.listRows().size());
        host.selectRows(row.getPkValue());
        host.click("btndelete");
        host.confirm("deleteUserLic", true);
        // Removing the row gives the seat back to the company allotment.
        assertEquals(0, QueryServiceHelper.queryOne("lic_legalassign", "usednum", null).getInt("usednum"));

        // With this admin row Carol sees both companies but not the "0" entry, and the first
        // company is preselected.
        save(newObject("perm_admin", "user", CAROL, "level", "2"));
        as(CAROL);
        open();
        List<String> ids = host.getCombo("legalperson").getComboItems().stream().map(ComboItem::getId)
                .collect(Collectors.toList());
        assertEquals(List.of("7002", "7001"), ids);
        assertEquals("7002", view().getModel().getValue("legalperson"));

        // A user without company rights gets a notice and an empty list.
        as(BOB);
        open();
        assertEquals(List.of("当前用户无“法人公司”的管辖权限。"), view().getNotices("tip"));
        assertEquals(0, host.listRows().size());
    }

    @Test
    void assignOpensThePickerAndItsCloseCallbackSavesTheAssignment() {
        open();
        host.checkTreeNodes(String.valueOf(G1));
        host.click("btnaddnew");
        ListShowParameter picker = (ListShowParameter) lastShown();
        assertEquals("bos_user", picker.getBillFormId());
        assertEquals(PICKER, picker.getCloseCallBack().getActionId());
        assertTrue(picker.isMustInput());
        // The picker's filters include one on id whose value is ADMIN.
        assertTrue(picker.getListFilterParameter().getQFilters().stream()
                .anyMatch(f -> "id".equals(f.getProperty()) && Long.valueOf(ADMIN).equals(f.getValue())));

        host.closeForm(PICKER, ListSelectedRowCollection.of(BOB));
        assertEquals(List.of(ALICE, BOB), usersOf(G1).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("保存成功。"), view().getNotices("success"));
        assertEquals(List.of("Finance(2/10)", "Supply chain(1/5)"), host.treeTexts());
        // 10 seats minus alice and bob leaves 8.
        assertEquals(8, LicenseServiceHelper.getRemainNumber(G1));
        // Format user:group:operate:success:description; an add logs operate 0 with an empty
        // description on success.
        assertEquals(BOB + ":" + G1 + ":0:true:", lastAssignLog());
    }

    @Test
    void assignIsRefusedWithoutPermissionGroupOrSeats() throws Exception {
        open();
        // With no group ticked, adding stops with a tip.
        host.click("btnaddnew");
        assertEquals(List.of("请选择许可分组。"), view().getNotices("tip"));

        as(BOB);
        open();
        host.checkTreeNodes(String.valueOf(G1));
        host.click("btnaddnew");
        // Notices accumulate: after the grant, the second click adds the non-administrator refusal
        // to the first error.
        assertEquals(List.of("没有操作权限。"), view().getNotices("error"));
        grant(BOB, "47156aff000000ac");
        host.click("btnaddnew");
        assertEquals(List.of("没有操作权限。", "非管理员，无分配用户许可权限。"), view().getNotices("error"));
        assertNull(lastShown());

        as(ADMIN);
        // Cutting the second group to 1 seat, which alice already holds, refuses the add before
        // the picker opens.
        TestHost.apply(TestHost.license(10, 1, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        open();
        host.checkTreeNodes(String.valueOf(G2));
        host.click("btnaddnew");
        assertEquals(List.of("已经超过Supply chain的最大许可数量。"), view().getNotices("tip"));
        assertNull(lastShown());
    }

    @Test
    void assignRules() throws Exception {
        // The second group now has 2 seats, one of them free.
        TestHost.apply(TestHost.license(10, 2, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        open();
        assign(G1, ALICE);
        assertEquals(List.of(ALICE), usersOf(G1));
        // Assigning alice again saves nothing and logs a failure with a description.
        assertEquals(ALICE + ":" + G1 + ":0:false:该用户已经存在。", lastAssignLog());

        // Two users for one free seat: neither is saved, so the selection is not partly applied.
        assign(G2, BOB, CAROL);
        assertEquals(List.of(ALICE), usersOf(G2));
        assertEquals("已经超过Supply chain的最大许可数量。", view().getNotices("tip").get(0));

        // The click shows one picker; closing it with nothing selected opens nothing more and
        // saves nothing.
        int shown = view().getShownForms().size();
        host.click("btnaddnew");
        host.closeForm(PICKER, new ListSelectedRowCollection());
        assertEquals(shown + 1, view().getShownForms().size());
        assertEquals(List.of(ALICE), usersOf(G2));
    }

    @Test
    void assignAndRemoveInHighModeKeepTheUserCacheAndBitmap() {
        // High-availability mode filters the picker on phone. The assignment then updates the
        // user's cached groups, the bitmap index and the remaining count at once.
        TestHost.param("highavailabilitymode", "true");
        open();
        int remain = LicenseServiceHelper.getRemainNumber(G1);
        host.checkTreeNodes(String.valueOf(G1));
        host.click("btnaddnew");
        assertTrue(((ListShowParameter) lastShown()).getListFilterParameter().getQFilters().stream()
                .anyMatch(f -> "phone".equals(f.getProperty())));
        host.closeForm(PICKER, ListSelectedRowCollection.of(BOB));
        long row = rowOf(BOB, G1);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(row, "lic_userlicensegroup").getString("syncstatus"));
        assertEquals(Set.of(String.valueOf(G1)), LicenseCache.getUserLicenseGroups(BOB));
        assertEquals("13800000002", QueryServiceHelper.queryOne("lic_userbitmapindex", "phone",
                new QFilter[] {new QFilter("id", "=", BOB)}).getString("phone"));
        assertEquals(remain - 1, LicenseServiceHelper.getRemainNumber(G1));

        host.selectRows(row);
        host.click("btndelete");
        host.confirm("deleteUserLic", true);
        assertTrue(LicenseCache.getUserLicenseGroups(BOB).isEmpty());
        assertEquals(remain, LicenseServiceHelper.getRemainNumber(G1));
    }

    @Test
    void removeAsksThenDeletesTheRowsAndReleasesTheSeats() {
        open();
        assign(G1, BOB);
        long row = rowOf(BOB, G1);
        host.selectRows(row);
        host.click("btndelete");
        // Deleting asks first; nothing is removed until the confirm callback answers.
        FormView.Confirm confirm = view().getConfirms().get(0);
        assertEquals("删除后用户将无法使用相关功能，确认删除？", confirm.text());
        assertEquals(MessageBoxOptions.OKCancel, confirm.options());
        assertEquals("deleteUserLic", confirm.callBackId());

        host.confirm("deleteUserLic", true);
        assertEquals(List.of(ALICE), usersOf(G1));
        // After bob's removal, 10 seats minus alice leave 9.
        assertEquals(9, LicenseServiceHelper.getRemainNumber(G1));
        assertEquals(List.of("Finance(1/10)"), host.treeTexts().subList(0, 1));
        assertEquals(List.of("保存成功。", "删除成功。"), view().getNotices("success"));
        // A removal logs operate 1.
        assertTrue(lastAssignLog().startsWith(BOB + ":" + G1 + ":1:true"), lastAssignLog());
    }

    @Test
    void removeIsRefusedWithoutSelectionOrPermissionAndOnCancel() {
        open();
        assign(G1, BOB);
        // Without a selected row, delete stops with a tip; a cancelled confirm keeps the row.
        host.click("btndelete");
        assertEquals(List.of("请选择要删除的用户。"), view().getNotices("tip"));

        host.selectRows(rowOf(BOB, G1));
        host.click("btndelete");
        host.confirm("deleteUserLic", false);
        assertTrue(usersOf(G1).contains(BOB));

        as(BOB);
        open();
        host.selectRows(rowOf(BOB, G1));
        host.click("btndelete");
        assertEquals(List.of("没有操作权限。"), view().getNotices("error"));
        // Even with the permission item, a non-administrator is refused and no confirm is shown.
        grant(BOB, "4715e1f1000000ac");
        host.click("btndelete");
        assertEquals(List.of("没有操作权限。", "非管理员，无删除用户许可权限。"), view().getNotices("error"));
        assertTrue(view().getConfirms().isEmpty());
        assertTrue(usersOf(G1).contains(BOB));
    }

    // Normal mode: the sync runs on a pool thread behind the progress form
    @Test
    void uploadRegisteredUsersShowsProgressAndRecordsTheRefusal() {
        open();
        // Counts taken before the click: the sync runs on another thread, so the test waits up to
        // 20 s for the list to refresh.
        int refreshes = host.getBillList().getRefreshCount(), tasks = TestHost.syncTaskRows().size();
        host.click("btnreguser");
        FormShowParameter progress = lastShown();
        assertEquals("lic_syncprogress", progress.getFormId());
        assertEquals(ShowType.Modal, progress.getOpenStyle().getShowType());
        assertEquals("refreshCallBack", progress.getCloseCallBack().getActionId());
        assertTrue(FormHost.waitFor(() -> host.getBillList().getRefreshCount() > refreshes, 20000));
        // The first sync-log row written after the click is this run's task.
        DynamicObject task = TestHost.syncTaskRows().get(tasks);
        // The run is logged as failed under the administrator, because the server refused a page.
        assertEquals(ADMIN + ":false", task.getLong("operator") + ":" + task.getBoolean("success"));
        assertTrue(QueryServiceHelper.query("lic_licensesyncdetaillog", "description",
                new QFilter[] {new QFilter("taskid", "=", task.getLong("id"))}).stream()
                .anyMatch(d -> d.getString("description").contains("refused")));

        assertTrue(LicenseServiceHelper.getUploadRegUserProgress().getDownloadMsg().contains("refused"));
        List<String> logs = QueryServiceHelper.query("lic_reguserlog", "opdescription", null).stream()
                .map(r -> r.getString("opdescription")).collect(Collectors.toList());
        assertTrue(logs.contains("开始同步注册用户"));
        assertTrue(logs.stream().anyMatch(s -> s.contains("refused")));
        // A failed upload posts no success notice.
        assertTrue(view().getNotices("success").isEmpty());

        int before = host.getBillList().getRefreshCount();
        // Closing the progress form through its callback refreshes the list again.
        host.closeForm("refreshCallBack", null);
        assertTrue(host.getBillList().getRefreshCount() > before);
    }

    // High-availability mode: the update is awaited and its failure confirmed
    @Test
    void updateLicenseInHighModeShowsTheFailure() {
        TestHost.param("highavailabilitymode", "true");
        open();
        // High-availability mode swaps the upload button for license update and snapshot.
        assertEquals(Boolean.FALSE, view().isVisible("btnreguser"));
        assertEquals(Boolean.TRUE, view().isVisible("updatelicense"));
        assertEquals(Boolean.TRUE, view().isVisible("licsnapshot"));
        // The update is awaited in place; its failure shows as an OK-only confirm, and no progress
        // form opens.
        host.click("updatelicense");
        FormView.Confirm confirm = view().getConfirms().get(0);
        assertEquals("同步许可发生异常，详情请查看许可同步日志。", confirm.text());
        assertEquals(MessageBoxOptions.OK, confirm.options());
        assertNull(lastShown());

        as(BOB);
        open();
        host.click("updatelicense");
        assertEquals(List.of("非管理员，无更新许可权限。"), view().getNotices("error"));
        assertTrue(view().getConfirms().isEmpty());
    }

    @Test
    void logsAndReportsOpenInNewTabs() {
        open();
        String pageId = view().getPageId();
        // Each log list opens in a new main tab whose page id is the list's page id followed by
        // the form id.
        for (String[] click : new String[][] {{"btnreguserlog", "lic_licensesynclog"},
            {"btnlicassignlog", "lic_assignlog"}, {"licsnapshot", "lic_snapshot"}}) {
            host.click(click[0]);
            ListShowParameter list = (ListShowParameter) lastShown();
            assertEquals(click[1], list.getBillFormId());
            assertEquals(pageId + click[1], list.getPageId());
            assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        }
        host.click("licensereport");
        FormShowParameter report = lastShown();
        assertEquals("lic_licensereport", report.getFormId());
        assertEquals("licensereport-" + pageId, report.getPageId());
        assertTrue(report.isHasRight());

        // The four forms are three log lists and one report, so the second report click reuses the
        // open tab: it activates it and sends actions to the main view.
        host.click("licensereport");
        assertEquals(4, view().getShownForms().size());
        Tab tab = host.getMainView().getControl(FormHost.MAIN_TAB);
        assertEquals("licensereport-" + pageId, tab.getActiveTabId());
        assertEquals(List.of(host.getMainView().getPageId()), view().getSentFormActions());
    }

    /**
     * Writes a failed sync task, one failed detail row (logtype "2", reason "refused") and a G1
     * assignment with syncstatus "3", and returns the task id.
     */
    private long seedFailedSync(long userId, String phone, String email, String username, Object operator) {
        DynamicObject task = newObject("lic_licensesynclog", "operator", operator, "operatedate", new Date(),
                "description", "sync", "success", false);
        save(task);
        DynamicObject detail = newObject("lic_licensesyncdetaillog", "taskid", task.getPkValue(), "logtype", "2",
                "phone", phone, "email", email, "username", username, "success", false, "reason", "refused");
        DynamicObject row = newObject("lic_userlicensegroup", "user", userId, "group", G1, "syncstatus", "3");
        save(detail, row);
        return (Long) task.getPkValue();
    }

    // Bob waits in G1 when license data without him arrives, so his row fails
    @Test
    void rowLinkOpensTheUsersSyncFailureDetails() throws Exception {
        open();
        assign(G1, BOB);
        // License data listing only alice arrives while bob waits in G1, leaving his row failed.
        TestHost.apply(TestHost.license(10, 5, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        assertTrue(host.clickHyperLink(rowOf(BOB, G1)));
        List<DynamicObject> tasks = TestHost.syncTaskRows();
        long task = tasks.get(tasks.size() - 1).getLong("id");
        // The expected ids are the newest task's detail rows that match bob's phone, in id order.
        List<Long> ids = QueryServiceHelper.query("lic_licensesyncdetaillog", "id", new QFilter[] {
            new QFilter("taskid", "=", task), new QFilter("phone", "=", "13800000002")}, "id").stream()
            .map(r -> r.getLong("id")).collect(Collectors.toList());
        assertFalse(ids.isEmpty());
        FormShowParameter details = lastShown();
        assertEquals("lic_licensesyncdetaillist", details.getFormId());
        // The page id joins the list page id, the form id, the task id and the single-user suffix;
        // opdate uses yyyy-MM-dd HH:mm:ss.
        assertEquals(view().getPageId() + "_lic_licensesyncdetaillist_" + task + "onlyShowSingleUser", details.getPageId());
        assertEquals(task, details.getCustomParam("taskid"));
        assertEquals("admin", details.getCustomParam("operator"));
        assertTrue(((String) details.getCustomParam("opdate")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(ids.toString(), details.getCustomParam("singleUserDetailLogIds"));
    }

    @Test
    void rowLinkRules() {
        open();
        // A row without a failure opens nothing and posts no notice.
        assertTrue(host.clickHyperLink(rowOf(ALICE, G1)));
        assertNull(lastShown());
        assertTrue(view().getNotices().isEmpty());

        // Carol's detail row has another phone and no email, so no log is found and an error is
        // shown.
        seedFailedSync(CAROL, "other", null, null, ADMIN);
        host.clickHyperLink(rowOf(CAROL, G1));
        assertEquals(List.of("没有查找到该用户的相关异常日志。"), view().getNotices("error"));

        DynamicObject dave = BusinessDataServiceHelper.loadSingle(TestHost.DAVE, "bos_user");
        dave.set("email", "dave@example.com");
        save(dave);
        // Dave's detail matches by email although the phone differs.
        long task = seedFailedSync(TestHost.DAVE, "13900000000", "dave@example.com", null, null);
        // Setting the task's user id to -1 directly makes the operator appear as "guest".
        DB.execute(DBRoute.base, "update t_lic_licsynclog set fuserid = -1 where fid = " + task);
        host.clickHyperLink(rowOf(TestHost.DAVE, G1));
        assertEquals(task, lastShown().getCustomParam("taskid"));
        assertEquals("guest", lastShown().getCustomParam("operator"));

        // Clicking again opens no new form and activates the existing tab.
        int shown = view().getShownForms().size();
        host.clickHyperLink(rowOf(TestHost.DAVE, G1));
        assertEquals(shown, view().getShownForms().size());
        Tab tab = host.getMainView().getControl(FormHost.MAIN_TAB);
        assertEquals(lastShown().getPageId(), tab.getActiveTabId());
    }

    @Test
    void exportWritesTheFileAndSendsADownload(@TempDir Path dir) throws Exception {
        // The old value is restored in finally, so other tests keep the default download folder.
        String old = System.getProperty("license.download.dir");
        System.setProperty("license.download.dir", dir.toString());
        try {
            open();
            host.click("exportuserlicense");
            FormView.Action action = view().getActions().get(0);
            assertEquals("download", action.name());
            String url = (String) action.param();
            // The plugin appends "&a=t" to the URL from ExportAllUserHelper.
            assertTrue(url.startsWith("/download.do?id=") && url.endsWith("&a=t"), url);
            List<File> files;
            // The walk recurses because the file sits in a UUID subfolder.
            try (var walk = Files.walk(dir)) {
                files = walk.map(Path::toFile).filter(File::isFile).collect(Collectors.toList());
            }
            assertEquals(1, files.size());
            // The generated file name ends in four digits.
            assertTrue(files.get(0).getName().matches("引出列表_用户许可分组_\\d{4}\\.xlsx"));
            assertTrue(files.get(0).length() > 0);
        } finally {
            if (old == null) {
                System.clearProperty("license.download.dir");
            } else {
                System.setProperty("license.download.dir", old);
            }
        }
        // For a non-administrator the export button is hidden.
        as(BOB);
        open();
        assertEquals(Boolean.FALSE, view().isVisible("exportuserlicense"));
    }

    @Test
    void clearCacheDropsTheCachedGroups() {
        open();
        assertEquals("Finance", LicenseCache.getGroupByID(G1).getString("name"));
        // The direct SQL update skips the cache, so the old name is still served until clearcache
        // is clicked.
        DB.execute(DBRoute.base, "update t_lic_group_l set fname = 'Renamed' where fid = " + G1);
        assertEquals("Finance", LicenseCache.getGroupByID(G1).getString("name"));
        host.click("clearcache");
        assertEquals("Renamed", LicenseCache.getGroupByID(G1).getString("name"));
        assertTrue(view().getNotices().isEmpty());
    }

    @Test
    void refreshReloadsTreeAndListKeepingTheTicks() {
        open();
        host.checkTreeNodes(String.valueOf(G2));
        // The service adds bob behind the view's back; the tree keeps its old count until the
        // refresh.
        TestHost.service().addUserListByGroupId(G2, List.of(BOB));
        assertEquals("Supply chain(1/5)", host.treeTexts().get(1));
        host.click("btnfresh");
        assertEquals(List.of("Finance(1/10)", "Supply chain(2/5)"), host.treeTexts());
        // The refresh keeps the tick, so the list shows the ticked group's two rows.
        assertEquals(List.of(String.valueOf(G2)), host.getTreeView().getCheckedIds());
        assertEquals(2, host.listRows().size());
    }

    @Test
    void importIsRefusedForNonAdministrators() {
        open();
        // doOperation returns whether the operation proceeds: import works for the administrator,
        // while for bob refresh proceeds and import is refused.
        assertTrue(host.doOperation("importdata"));
        as(BOB);
        open();
        assertTrue(host.doOperation("refresh"));
        assertFalse(host.doOperation("importdata"));
        assertEquals(List.of("非管理员，无引入用户许可权限。"), view().getNotices("error"));
    }
}
