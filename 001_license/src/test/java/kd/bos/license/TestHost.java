package kd.bos.license;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.example.LicenseExample;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.LicenceServerStandIn;

/** Boots the host stand-in for one test: its own database and account, seeded host rows. */
public final class TestHost {

    public static final long ADMIN = LicenseExample.ADMIN, ALICE = LicenseExample.ALICE, BOB = LicenseExample.BOB,
            CAROL = LicenseExample.CAROL, DAVE = 2005L, G1 = LicenseExample.G1, G2 = LicenseExample.G2;
    public static final String LICENSE_APP = "83bfebc8000037ac";
    private static final AtomicInteger RUN = new AtomicInteger();

    private TestHost() {
    }

    /** A fresh database and account; the administrator is the current user. */
    public static void boot() {
        LicenceServerStandIn.start();
        int run = RUN.incrementAndGet();
        System.setProperty("license.db.url", "jdbc:h2:mem:test" + run + ";DB_CLOSE_DELAY=-1");
        RequestContext.create("tenant" + run, "account" + run, ADMIN);
        LicenseExample.seedHost();
        user(DAVE, "dave", "13800000004");
    }

    /** boot(), then applies the standard license: G1 10 seats, G2 5 seats, alice synced in both. */
    public static void bootLicensed() throws Exception {
        boot();
        apply(license(10, 5, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
    }

    public static DynamicObject user(long id, String name, String phone) {
        return LicenseExample.user(id, name, phone);
    }

    public static DynamicObject group(long id, String number, String name) {
        return LicenseExample.group(id, number, name);
    }

    /** License data shaped as the management centre's data list: G1 (with app GL01) and G2. */
    public static String license(int g1Count, int g2Count, String endDate, String regUsers) {
        return LicenseExample.license(g1Count, g2Count, endDate, regUsers);
    }

    /** Applies license data as a download would, records its sync log and drops and reloads the caches as the download does. */
    public static void apply(String license) throws Exception {
        LicenseExample.apply(license);
    }

    /** A license-app parameter row (switches such as the high-availability mode). */
    public static void param(String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparam");
        param.set("appid", LICENSE_APP);
        param.set("paramkey", key);
        param.set("paramvalue", value);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /** The lic_assignlog rows from the given one on, in the order written. */
    public static List<DynamicObject> assignLogRows(int from) {
        DynamicObjectCollection rows = QueryServiceHelper.query("lic_assignlog",
                "user,group,operate,success,description,operator,licensesource", null, "id");
        return rows.subList(from, rows.size());
    }

    /** The lic_licensesynclog rows in the order written. */
    public static List<DynamicObject> syncTaskRows() {
        return QueryServiceHelper.query("lic_licensesynclog", "id,operator,description,success", null, "id");
    }

    public static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }
}
