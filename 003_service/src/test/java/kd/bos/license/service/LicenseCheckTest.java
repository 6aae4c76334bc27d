/*
 * Checks the license service's permission queries by rendering each LicenseCheckResult through
 * show() as "granted " or "refused " followed by its message and comparing that text exactly. The
 * queries cover group membership, app and form checks, form-opening interception, multi-org and
 * runtime groups, module checks and user activation. setUp boots the standard license before each
 * test. Tests that need app and form metadata call controlled(), which saves those rows and then
 * applies a license extended by lic() and mod(). OWN_ISV is read by reflection from
 * LicenseServiceImpl, so the saved metadata carries the ISV that the service maps to 4.0.
 */
package kd.bos.license.service;

import static kd.bos.license.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LicenseCheckTest {

    /**
     * Ids of the two bizapp rows saved by controlled().
     */
    static final String BD = "/8HYXKDQ8721", DEV = "/DNOGZ05TVKI";
    /** The product's own ISV: the one the service requires version 4.0 of. */
    static final String OWN_ISV = ownIsv();
    /**
     * Expected refusal for G1, reused across tests.
     */
    static final String NO_FINANCE = "没有Finance许可，请联系管理员。";
    ILicenseService svc;

    @BeforeEach
    void setUp() throws Exception {
        bootLicensed();
        svc = service();
    }

    /** Adds module rows to the standard license data; end date of G1/G2 and the users given. */
    static String lic(String end, String users, String... modules) {
        // The modules are concatenated as given; each mod() string starts with a comma, so joining
        // them keeps the JSON array well formed.
        String extra = String.join("", modules);
        // Matches the closing of the last standard module and its array, so the extra modules are
        // appended at the end of moduleDetails.
        return license(10, 5, end, users).replace("\"subModules\":[]}]", "\"subModules\":[]}" + extra + "]");
    }

    static String mod(String number, int seats, String code) {
        // A non-empty code adds one sub-module; for "BD" that gives productId "M-BD" with name and
        // simpleCode "BD".
        String sub = code.isEmpty() ? "" : "{\"productId\":\"M-" + code + "\",\"name\":\"" + code + "\",\"simpleCode\":\"" + code + "\"}";
        return ",{\"moduleName\":\"" + number + "\",\"licenseNum\":" + seats
                + ",\"beginDate\":\"2024-01-01 00:00:00\",\"endDate\":\"2099-12-31 00:00:00\",\"subModules\":[" + sub + "]}";
    }

    @SuppressWarnings("unchecked")
    private static String ownIsv() {
        try {
            // setAccessible lets the test read the private static map; get(null) works because the
            // field is static.
            java.lang.reflect.Field f = LicenseServiceImpl.class.getDeclaredField("SCALE_FACTORS");
            f.setAccessible(true);
            // Picks the first entry whose factor is exactly 4.0F; get() throws if there is none,
            // failing class initialisation.
            return ((Map<String, Float>) f.get(null)).entrySet().stream().filter(e -> e.getValue() == 4.0F)
                    .findFirst().get().getKey();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv alternates field name and value; an odd length throws on the last index.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** Groups 13 CP_DEV, 39 PRO_FSS (app BD licensed) and 40 from the control table; alice in 13 and 39. */
    static void controlled() throws Exception {
        // F2 has no ISV and points at app GL01, which gets no bizapp row here. F3 is a base-model
        // form of app BD. Groups 13, 39 and 40 come from TestHost.group.
        SaveServiceHelper.save(new DynamicObject[] {
                row("bos_devportal_bizapp", "id", BD, "number", "bd", "name", "Base data", "isv", OWN_ISV, "type", "0"),
                row("bos_devportal_bizapp", "id", DEV, "number", "devp", "name", "Dev portal", "isv", OWN_ISV, "type", "0"),
                row("bos_formmeta", "id", "F1", "number", "bos_org", "isv", OWN_ISV, "bizappid", BD),
                row("bos_formmeta", "id", "F2", "number", "gl_custom", "bizappid", "GL01"),
                row("bos_formmeta", "id", "F3", "number", "bd_base", "isv", OWN_ISV, "bizappid", BD, "modeltype", "base"),
                group(13, "CP_DEV", "Dev"), group(39, "PRO_FSS", "Base"), group(40, "G40", "Org")});
        // ALICE's license entry adds CP_DEV and PRO_FSS; PRO_FSS carries sub-module BD, while
        // CP_DEV and G40 carry none.
        apply(lic("2099-12-31 00:00:00", "9001,,,,,G1|G2|CP_DEV|PRO_FSS,,13800000001",
                mod("CP_DEV", 3, ""), mod("PRO_FSS", 3, "BD"), mod("G40", 3, "")));
    }

    static void as(long user) {
        RequestContext c = RequestContext.get();
        // Creates a fresh request context with the same tenant and account but the given user, so
        // calls that read the current user see that user.
        RequestContext.create(c.getTenantId(), c.getAccountId(), user);
    }

    static String show(boolean ok, String msg) {
        return (ok ? "granted " : "refused ") + msg;
    }

    static String show(LicenseCheckResult r) {
        return show(r.getHasLicense(), r.getMsg());
    }

    @Test
    void checkUserInGroup() {
        // ALICE holds G1 through her license entry; BOB does not.
        assertEquals("granted ", show(LicenseServiceHelper.checkUserInGroup(ALICE, G1)));
        assertEquals("refused " + NO_FINANCE, show(LicenseServiceHelper.checkUserInGroup(BOB, G1)));
        // A null user id yields a refusal result rather than an exception.
        assertEquals("refused 用户ID为空。", show(svc.checkUserInGroup(null, G1)));
    }

    @Test
    void groupMustBeInEffectWithSeats() throws Exception {
        // G1 has zero seats and is refused, while G2 with five seats still grants.
        apply(license(0, 5, "2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        assertEquals("refused " + NO_FINANCE, show(svc.checkUserInGroup(ALICE, G1)));
        assertEquals("granted ", show(svc.checkUserInGroup(ALICE, G2)));
        // A past end date on G1 and G2 makes both refuse, and checkPerformGroup refuses G1 too.
        apply(license(10, 5, "2020-01-01 00:00:00", "9001,,,,,G1|G2,,13800000001"));
        assertEquals("refused 没有Supply chain许可，请联系管理员。", show(svc.checkUserInGroup(ALICE, G2)));
        assertEquals("refused " + NO_FINANCE, show(svc.checkPerformGroup("G1")));
    }

    @Test
    void featureGroupGrantsEveryUser() throws Exception {
        // Type "2" marks the group so that any user is granted.
        DynamicObject feature = group(41, "FEAT", "Feature");
        feature.set("type", "2");
        SaveServiceHelper.save(new DynamicObject[] {feature});
        apply(lic("2099-12-31 00:00:00", "9001,,,,,G1|G2,,13800000001", mod("FEAT", 2, "")));
        // BOB holds no row in group 41, yet the check passes.
        assertEquals("granted ", show(svc.checkUserInGroup(BOB, 41L)));
    }

    @Test
    void checkByAppAndBizObj() throws Exception {
        controlled();
        // ALICE passes through group 39, whose module carries sub-module BD; the result lists
        // exactly that group.
        LicenseCheckResult granted = svc.checkByAppAndBizObj(BD, "bos_org", ALICE);
        assertEquals("granted ", show(granted));
        assertEquals(Set.of(39L), granted.getGroupIDs());
        assertEquals("refused 没有Base中Base data应用许可，请联系管理员。", show(svc.checkByAppAndBizObj(BD, "bos_org", BOB)));
        // A null form fails with the generic refusal message.
        assertEquals("refused 验证不通过，请联系管理员", show(svc.checkByAppAndBizObj(BD, null, ALICE)));
    }

    @Test
    void controlTableRules() throws Exception {
        controlled();
        // group 13 is alice's, but the app is not among the licensed modules
        assertEquals("refused 没有Dev中Dev portal应用许可，请联系管理员。", show(svc.checkByAppAndBizObj(DEV, "bos_formmeta", ALICE)));
        // no control row: the form's own app passes, another app defers to it, an unknown form fails
        assertEquals("granted 该应用没有分组,验证通过", show(svc.checkByAppAndBizObj("GL01", "gl_custom", BOB)));
        assertEquals("granted 该应用没有分组,验证通过", show(svc.checkByAppAndBizObj(BD, "gl_custom", BOB)));
        assertEquals("refused 验证不通过，请联系管理员", show(svc.checkByAppAndBizObj("GL01", "no_form", BOB)));
        // The control groups come back joined by ";" in no guaranteed order, so they are compared
        // as a set.
        Set<String> ctrl = new HashSet<>(Arrays.asList(svc.checkAppInLicenseCtrl(BD).split(";")));
        assertEquals(Set.of("39", "40"), ctrl);
        // An app with no control groups returns null.
        assertNull(LicenseServiceHelper.checkAppInLicenseCtrl("GL01"));
    }

    @Test
    void checkLicenseRightByIds() throws Exception {
        controlled();
        // The form belongs to app BD and the product ISV, so group 39 decides: ALICE holds it and
        // BOB does not.
        assertEquals("granted ", show(svc.checkLicenseRight(ALICE, BD, "bos_org")));
        assertEquals("refused 没有Base中Base data应用许可，请联系管理员。", show(svc.checkLicenseRight(BOB, BD, "bos_org")));
        // a form of no listed maker: the development group 13 decides
        assertEquals("granted ", show(svc.checkLicenseRight(ALICE, "GL01", "gl_custom")));
        // BOB lacks group 13 and is refused with the Dev group message.
        assertEquals("refused 没有Dev许可，请联系管理员。", show(svc.checkLicenseRight(BOB, "GL01", "gl_custom")));
    }

    @Test
    void appOpenToAllUsersIsDecidedByGroup39() throws Exception {
        controlled();
        // version 3.0 checks a form of no listed maker by its app; bob holds group 39 alone
        apply(lic("2099-12-31 00:00:00", "9001,,,,,G1|G2|CP_DEV|PRO_FSS,,13800000001;9003,,,,,PRO_FSS,,13800000002",
                mod("CP_DEV", 3, ""), mod("PRO_FSS", 3, "BD"), mod("G40", 3, "")).replace("\"4.0\"", "\"3.0\""));
        assertEquals("refused 没有Dev许可，请联系管理员。", show(svc.checkLicenseRight(BOB, BD, "gl_custom")));
        // Marking BD as an all-user app flips the same check to granted.
        DB.execute(DBRoute.base, "update t_meta_bizapp set falluserapp = ? where fid = ?", new Object[] {"1", BD});
        assertEquals("granted ", show(svc.checkLicenseRight(BOB, BD, "gl_custom")));
    }

    @Test
    void appHomeFormPassesWithoutLicense() throws Exception {
        controlled();
        // With no home form set, gl_home is judged like any other GL01 form.
        assertEquals("refused 没有Dev许可，请联系管理员。", show(svc.checkLicenseRight(BOB, "GL01", "gl_home")));
        // Once gl_home is GL01's home form, BOB opens it without the Dev group.
        DB.execute(DBRoute.base, "update t_meta_bizapp set fhomenum = ? where fid = ?", new Object[] {"gl_home", "GL01"});
        assertEquals("granted ", show(svc.checkLicenseRight(BOB, "GL01", "gl_home")));
    }

    @Test
    void checkLicenseRightOnOpeningForm() throws Exception {
        controlled();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_org");
        Map<String, Object> ret = new HashMap<>();
        as(ALICE);
        // An empty result map means the form may open.
        svc.checkLicenseRight(p, ret);
        assertTrue(ret.isEmpty());
        // BOB is refused: the map gets cancel, a 403 code and the refusal message.
        as(BOB);
        svc.checkLicenseRight(p, ret);
        assertEquals(Boolean.TRUE, ret.get("cancel"));
        assertEquals(ErrorPageCode.ERROR_403, ret.get("errorCode"));
        assertEquals("没有Base中Base data应用许可，请联系管理员。", ret.get("cancelMessage"));
        ret.clear();
        // The map is cleared first so the empty check covers only bd_base and bos_listf7, both of
        // which add nothing.
        p.setFormId("bd_base");
        svc.checkLicenseRight(p, ret);
        p.setFormId("bos_listf7");
        svc.checkLicenseRight(p, ret);
        assertTrue(ret.isEmpty());
    }

    @Test
    void checkPerformGroupAndMultiOrg() throws Exception {
        // G1 is held under the standard license.
        assertEquals("granted ", show(svc.checkPerformGroup("G1")));
        assertEquals("refused 请购买NOPE许可分组", show(svc.checkGroup("NOPE")));
        // Before controlled() no PRO_FSS group is licensed, so the multi-org query asks for it.
        assertEquals("refused 请购买PRO_FSS许可分组", show(svc.checkMutiOrgQuery(BD, "bos_org", ALICE)));
        assertEquals("refused 没有开发服务云分组许可，请联系管理员。", show(svc.checkUserInBOSRunTimeGroup(ALICE)));
        // After this, PRO_FSS and CP_DEV are licensed and the metadata exists.
        controlled();
        // BOB passes the multi-org query even though only ALICE's entry lists PRO_FSS.
        assertEquals("granted ", show(svc.checkMutiOrgQuery(BD, "bos_org", BOB)));
        assertEquals("granted ", show(LicenseServiceHelper.checkUserInBOSRunTimeGroup(ALICE)));
        assertEquals("refused 没有开发服务云分组许可，请联系管理员。", show(svc.checkUserInBOSRunTimeGroup(BOB)));
    }

    @Test
    void checkLicenseModules() throws Exception {
        // GL01 has no bizapp row and passes, while ZZ01 is refused.
        assertEquals("granted ", show(svc.checkLicenseModules("GL01")));
        assertEquals("refused 无应用模块许可，请联系管理员。", show(svc.checkLicenseModules("ZZ01")));
        controlled();
        assertEquals("granted ", show(svc.checkLicenseModules(BD)));
        assertEquals("refused 无Dev portal应用模块许可，请联系管理员。", show(svc.checkLicenseModules(DEV)));
    }

    @Test
    void isUserActived() throws Exception {
        // Under the standard license ALICE is not active.
        assertFalse(svc.isUserActived(ALICE));
        // A license whose user string is MCTEMPORARYLICENSE makes ALICE active.
        apply(license(10, 5, "2099-12-31 00:00:00", "MCTEMPORARYLICENSE"));
        assertTrue(svc.isUserActived(ALICE));
        // A null id throws NullPointerException instead of returning false.
        assertThrows(NullPointerException.class, () -> svc.isUserActived(null));
    }
}
