/*
 * Runs the license module end to end in one process. It starts the licence servers, opens a
 * request context as ADMIN, seeds users, an administrator, an app and two groups, and applies
 * generated license data. It then prints cache facts, seat counts and user checks, uploads
 * registered users and prints the resulting log rows. Next it drives the user-license-group list
 * form to assign CAROL to G1. Finally it re-applies the same license and follows BOB's row link to
 * its sync detail lines.
 */
package kd.bos.license.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.formplugin.UserLicenseGroupListPlugin;
import kd.bos.list.plugin.FormHost;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.LicenceServerStandIn;

/**
 * Plays the host: boots the host stand-in, seeds host users, applies a license through the
 * project's own code and prints what the project computes from it.
 */
public class LicenseExample {

    /**
     * These ids tie the seeded rows together. ALICE's phone 13800000001 is the number inside the
     * regUsers text passed to license().
     */
    public static final long ADMIN = 2001L, ALICE = 2002L, BOB = 2003L, CAROL = 2004L;
    public static final long G1 = 5001L, G2 = 5002L;

    public static void main(String[] args) throws Exception {
        System.out.println("licence servers (stand-in, always refuse): " + LicenceServerStandIn.start());
        // The context comes before any save, so operator fields such as the sync log's operator
        // read ADMIN.
        RequestContext.create("tenant1", "account1", ADMIN);
        seedHost();
        // G1 gets 10 seats and G2 gets 5, both ending in 2099.
        String license = license(10, 5, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001");
        apply(license);
        // Fetched after apply(), whose cache reload the facts printed below rely on.
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);

        System.out.println("groups: " + LicenseCache.getGroupByID(G1).getString("name") + ", "
                + LicenseCache.getGroupByID(G2).getString("name"));
        System.out.println("licensed modules: " + LicenseCache.getLicenseModules());
        System.out.println("G1 begins " + LicenseCache.getBeginDateByGroup(G1) + ", expires " + LicenseCache.getExpireDateByGroup(G1));
        System.out.println("alice's groups: " + LicenseCache.getUserLicenseGroups(ALICE));
        System.out.println("amount controlled: " + LicenseCache.isCtrlAmount());
        System.out.println("G1 total " + LicenseServiceHelper.getTotalNumber(G1) + ", remaining " + LicenseServiceHelper.getRemainNumber(G1));

        System.out.println("assign bob and carol to G2 (pending the cloud sync): " + service.addUserListByGroupId(G2, Arrays.asList(BOB, CAROL)));
        System.out.println("check alice in G2: " + result(LicenseServiceHelper.checkUserInGroup(ALICE, G2)));
        System.out.println("check bob in G2: " + result(LicenseServiceHelper.checkUserInGroup(BOB, G2)));
        System.out.println("check admin in G2: " + result(LicenseServiceHelper.checkUserInGroup(ADMIN, G2)));

        // The upload writes lic_licensesynclog, its detail rows and assign logs, which the next
        // three lines print.
        Map<String, Object> sync = new UpdateLicGroupUser().synUserToCloud();
        System.out.println("upload registered users: " + sync);
        System.out.println("sync log (lic_licensesynclog): " + rows("lic_licensesynclog", "operator,success,description"));
        System.out.println("its details (lic_licensesyncdetaillog): " + rows("lic_licensesyncdetaillog", "taskid,logtype,success,description"));
        System.out.println("assign log (lic_assignlog): " + rows("lic_assignlog", "user,group,operate,success,description"));

        FormHost list = FormHost.open(new UserLicenseGroupListPlugin(), "lic_userlicensegroup", "83bfebc8000037ac",
                "user.name", "group.name", "syncstatus");
        System.out.println("list tree: " + list.treeTexts() + ", rows: " + list.listRows().size());
        // The G1 tree node must be checked before btnaddnew, so that the user chosen in the
        // closing bos_usertreelistf7 selection (CAROL) is assigned to G1.
        list.checkTreeNodes(String.valueOf(G1));
        list.click("btnaddnew");
        list.closeForm("bos_usertreelistf7", ListSelectedRowCollection.of(CAROL));
        System.out.println("after assigning carol to G1 in the list: " + list.treeTexts() + ", messages: "
                + list.getView().getNotices());
        // Same data as before. BOB was only assigned locally above, and his G2 row status is
        // printed to show the effect.
        apply(license);
        DynamicObject bobRow = QueryServiceHelper.queryOne("lic_userlicensegroup", "id, syncstatus",
                new QFilter[] {new QFilter("user", "=", BOB), new QFilter("group", "=", G2)});
        System.out.println("license data without bob arrives again; bob's G2 row: " + bobRow.getString("syncstatus"));
        list.clickHyperLink(bobRow.get("id"));
        List<FormShowParameter> shown = list.getView().getShownForms();
        // The link's form is the last one shown, so it is taken from the end of the list.
        FormShowParameter details = shown.get(shown.size() - 1);
        System.out.println("bob's row link opens " + details.getFormId() + " of task " + details.getCustomParam("taskid")
                + " with detail ids " + details.getCustomParam("singleUserDetailLogIds") + "; bob's detail lines: "
                + rows("lic_licensesyncdetaillog", "id,taskid,username,reason").stream().filter(r -> r.contains("|bob|"))
                        .collect(Collectors.toList()));
        // The JVM is ended explicitly rather than waiting on the licence servers started at the
        // top.
        System.exit(0);
    }

    /** Applies license data as a download brings it, records its sync log and reloads the license caches. */
    public static void apply(String license) throws Exception {
        // The order matters. The data is written first, then its sync log, and the caches are
        // cleared before the reload so that no stale entries survive it.
        LicenseSyncLog log = new LicenseSyncLog();
        new UpdateLicGroupUser().updateDataInfo(Collections.singletonList(license), true, log);
        LicenseLogUtil.addLicSyncLog(log);
        LicenseCacheMrg.clearAllCache();
        LicenseCache.reLoadLicenseCache();
    }

    /** The rows of an entity as field values joined by "|". */
    static List<String> rows(String entity, String fields) {
        List<String> out = new ArrayList<>();
        // Rows come back ordered by id. Null field values print as "null".
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id")) {
            StringBuilder sb = new StringBuilder();
            for (String field : fields.split(",")) {
                sb.append(sb.length() == 0 ? "" : "|").append(row.get(field));
            }
            out.add(sb.toString());
        }
        return out;
    }

    static String result(kd.bos.license.api.LicenseCheckResult r) {
        // Prints "granted" or "refused", followed by the check's message.
        return (r.getHasLicense() ? "granted" : "refused") + " " + r.getMsg();
    }

    public static void seedHost() {
        // Each user() call saves at once. The admin, app and groups are built unsaved and saved
        // together in one batch.
        user(ADMIN, "admin", "13800000000");
        user(ALICE, "alice", "13800000001");
        user(BOB, "bob", "13800000002");
        user(CAROL, "carol", "13800000003");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("perm_admin");
        admin.set("user", ADMIN);
        admin.set("level", "1");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "GL01");
        app.set("number", "gl");
        app.set("name", "General ledger");
        app.set("type", "0");
        DynamicObject g1 = group(G1, "G1", "Finance"), g2 = group(G2, "G2", "Supply chain");
        SaveServiceHelper.save(new DynamicObject[] {admin, app, g1, g2});
    }

    public static DynamicObject user(long id, String name, String phone) {
        // Enabled user of user type "1" whose number, name and username all equal the given name.
        // It is saved before being returned.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", id);
        user.set("number", name);
        user.set("name", name);
        user.set("username", name);
        user.set("phone", phone);
        user.set("enable", "1");
        user.set("usertype", "1");
        user.set("gender", "1");
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    public static DynamicObject group(long id, String number, String name) {
        // Only builds the group; the caller has to save it.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("lic_group");
        group.set("id", id);
        group.set("number", number);
        group.set("name", name);
        group.set("type", "1");
        return group;
    }

    /** License data shaped as the management centre's data list: G1 (with app GL01) and G2. */
    public static String license(int g1Count, int g2Count, String endDate, String regUsers) {
        // Header and module begin dates are fixed at 2024-01-01, and the header expiry at 2099. G1
        // carries one sub-module, GL, and G2 carries none. Both modules share endDate, and
        // regUsers is inserted unescaped, so it must not contain a quote.
        return "{\"content\":{\"productInstanceID\":\"PI-0001\",\"productID\":\"P-0001\","
                + "\"productVersion\":\"4.0\",\"softwareName\":\"Example ERP\",\"softwareCode\":\"EXAMPLE\","
                + "\"productTag\":\"EXAMPLE-TAG\",\"tenantType\":\"private\",\"industry\":\"Standard\","
                + "\"userName\":\"example-customer\",\"trial\":false,\"createDate\":\"2024-01-01 00:00:00\","
                + "\"expireDate\":\"2099-12-31 00:00:00\",\"moduleDetails\":["
                + "{\"moduleName\":\"G1\",\"licenseNum\":" + g1Count + ",\"beginDate\":\"2024-01-01 00:00:00\",\"endDate\":\""
                + endDate + "\",\"subModules\":[{\"productId\":\"M-1\",\"name\":\"General ledger\",\"simpleCode\":\"GL\"}]},"
                + "{\"moduleName\":\"G2\",\"licenseNum\":" + g2Count + ",\"beginDate\":\"2024-01-01 00:00:00\",\"endDate\":\""
                + endDate + "\",\"subModules\":[]}],\"regUsers\":\"" + regUsers + "\"}}";
    }
}
