/*
 * Checks the facts ILicenseService derives from an applied license: product info, version and
 * mode, seat totals and remainders, bought groups and apps, group date ranges, expiry validation,
 * expiry notices and an entity row cap. Every test starts from bootLicensed(). Some tests then
 * re-apply altered license text with apply() or drop the license with boot(). Assertions after
 * such a call read the newly applied data, not the boot data, so the order of steps inside a test
 * matters.
 */
package kd.bos.license.service;

import static kd.bos.license.TestHost.*;
import static kd.bos.license.service.LicenseCheckTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LicenseFactsTest {

    /**
     * The registered-users field handed to license() and lic(). Reusing it keeps every applied
     * license the same except for the seat counts, version or dates a test changes.
     */
    static final String STD = "9001,,,,,G1|G2,,13800000001";
    ILicenseService svc;

    @BeforeEach
    void setUp() throws Exception {
        bootLicensed();
        svc = service();
    }

    /** The standard license whose header expires on the given day. */
    static String expiring(String day) {
        // Works by plain text replacement. It only takes effect while license() writes the header
        // as exactly "expireDate":"2099-12-31 00:00:00"; otherwise the license is applied
        // unchanged without any error. Module end dates use the key "endDate", so they stay at
        // 2099.
        return license(10, 5, "2099-12-31 00:00:00", STD).replace("\"expireDate\":\"2099-12-31 00:00:00\"",
                "\"expireDate\":\"" + day + " 00:00:00\"");
    }

    static String fmt(Date d) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Its
        // second precision lets the 23:59:59 end-of-day values below compare exactly.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    @Test
    void productFacts() {
        Map<String, String> info = svc.getProductInfo();
        assertEquals("4.0", info.get("productversion"));
        assertEquals("Example ERP", info.get("softwarename"));
        assertEquals("PI-0001", info.get("prodInstCode"));
        // The header carries "2099-12-31 00:00:00", but expdate comes back date-only, and
        // expdateDes is a fixed text rather than a date.
        assertEquals("2099-12-31", info.get("expdate"));
        assertEquals("不限", info.get("expdateDes"));
        assertEquals(1, svc.getProductInfos().size());
        assertEquals("4.0", LicenseServiceHelper.getProductVersion());
        assertEquals(3, svc.getModeType());
        assertTrue(svc.isCosmic());
        assertEquals("", svc.getLicenseType());
        assertFalse(svc.isTemporaryLicense());
        assertEquals("false", LicenseServiceHelper.getPubTenantType());
    }

    @Test
    void productVersionModeAndType() throws Exception {
        // Every quoted "4.0" becomes "1.5". With module PM_STD the service reports version "1.0"
        // and mode 1, while the product info keeps the raw "1.5".
        apply(lic("2099-12-31 00:00:00", STD, mod("PM_STD", 1, "")).replace("\"4.0\"", "\"1.5\""));
        assertEquals("1.0", svc.getProductVersion());
        assertEquals(1, svc.getModeType());
        assertFalse(svc.isCosmic());
        assertEquals("", svc.getLicenseType());
        assertEquals("1.5", svc.getProductInfos().get(0).get("productversion"));
        apply(license(10, 5, "2099-12-31 00:00:00", "MCTEMPORARYLICENSE"));
        assertTrue(svc.isTemporaryLicense());
        assertEquals("临时许可", svc.getLicenseType());
        // With no license applied, the version and mode fall back to 5.0 and 3.
        boot();
        assertEquals("5.0", svc.getProductVersion());
        assertEquals(3, svc.getModeType());
    }

    @Test
    void seatCounts() {
        // G1 and G2 totals are the 10 and 5 seats given to license(). Each remainder is one lower
        // because the boot data already holds one seat in each group. A group number as a string
        // ("5002") resolves like the id. An unknown id, or a null group, yields 0.
        assertEquals(10, LicenseServiceHelper.getTotalNumber(G1));
        assertEquals(5, svc.getTotalNumber("5002"));
        assertEquals(0, svc.getTotalNumber(999L));
        assertEquals(10, LicenseServiceHelper.getTotalNumberNoUpdateCache(G1));
        assertEquals(9, LicenseServiceHelper.getRemainNumber(G1));
        assertEquals(4, svc.getRemainNumber("5002"));
        assertEquals(0, svc.getRemainNumber(null));
        // After the license-detail cache is dropped, the no-update variant sees 0, while
        // getTotalNumber reloads the cache and returns 10 again.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4LicenseDetail());
        assertEquals(0, svc.getTotalNumberNoUpdateCache(G1));
        assertEquals(10, svc.getTotalNumber(G1));
    }

    @Test
    void remainInHighAvailabilityMode() {
        // In high availability mode the remainder equals the total, so the seat in use is not
        // subtracted.
        param("highavailabilitymode", "true");
        assertEquals(10, svc.getRemainNumber(G1));
    }

    @Test
    void boughtGroupsAndApps() throws Exception {
        // Maps group id to group name. Once G2 is re-licensed with 0 seats, it no longer counts as
        // bought, and its app SC01 drops out as well.
        assertEquals(Map.of(G1, "Finance", G2, "Supply chain"), svc.getHasBoughtLicGroup());
        assertEquals(Set.of("GL01"), svc.getLicenseModules());
        // Bought apps come from the lic_appgroup links of bought groups. WL01 reaches the
        // available apps only through lic_appwhitelist and never counts as bought.
        SaveServiceHelper.save(new DynamicObject[] {
                row("bos_devportal_bizapp", "id", "SC01", "number", "sc", "name", "Supply"),
                row("bos_devportal_bizapp", "id", "WL01", "number", "wl", "name", "Free"),
                row("lic_appgroup", "licgroup", G1, "bizapp", "GL01"), row("lic_appgroup", "licgroup", G2, "bizapp", "SC01")});
        assertEquals(Set.of("GL01", "SC01"), svc.getHasBoughtBizApp());
        assertEquals(Set.of("GL01", "SC01"), svc.getAvailableApps());
        SaveServiceHelper.save(new DynamicObject[] {row("lic_appwhitelist", "bizapp", "WL01")});
        assertEquals(Set.of("GL01", "SC01", "WL01"), svc.getAvailableApps());
        apply(license(10, 0, "2099-12-31 00:00:00", STD));
        assertEquals(Map.of(G1, "Finance"), svc.getHasBoughtLicGroup());
        assertEquals(Set.of("GL01"), svc.getHasBoughtBizApp());
        assertEquals(Set.of("GL01", "WL01"), svc.getAvailableApps());
    }

    @Test
    void groupDates() {
        // The group end date is stretched to 23:59:59 of its day, while the begin date stays at
        // midnight.
        assertEquals("2099-12-31 23:59:59", fmt(svc.getExpireDateByGroup(G1)));
        Map<String, Date> range = svc.getGroupTimeRange(G1);
        assertEquals("2024-01-01 00:00:00", fmt(range.get("beginDate")));
        assertEquals("2099-12-31 23:59:59", fmt(range.get("expireDate")));
        // Group id 0 still yields the 2024-01-01 begin date. Unknown id 999 gives an empty range
        // and a null expiry.
        assertEquals("2024-01-01 00:00:00", fmt(svc.getGroupTimeRange(0L).get("beginDate")));
        assertTrue(svc.getGroupTimeRange(999L).isEmpty());
        assertNull(svc.getExpireDateByGroup(999L));
    }

    @Test
    void validateLicDate() throws Exception {
        // No message while expiry is far away. Ten days left adds the under-30-days message. A
        // past date, or no license at all, reports expire true.
        assertEquals(Map.of("expire", false), svc.validateLicDate());
        apply(expiring(LocalDate.now().plusDays(10).toString()));
        assertEquals(Map.of("expire", false, "msg", "许可剩余时间已不足30天"), svc.validateLicDate());
        apply(expiring("2020-01-01"));
        assertEquals(Map.of("expire", true), svc.validateLicDate());
        boot();
        assertEquals(Map.of("expire", true), svc.validateLicDate());
    }

    @Test
    void licenseExpireNotice() throws Exception {
        // The admin gets one notice with a null message while the license is valid, and ALICE gets
        // none. Once the license has expired, even ALICE gets a notice with negative days.
        List<Map<String, Object>> notes = svc.getLicenseExpireNotice();
        assertEquals(1, notes.size());
        assertNull(notes.get(0).get("msg"));
        as(ALICE);
        assertTrue(svc.getLicenseExpireNotice().isEmpty());
        as(ADMIN);
        apply(expiring(LocalDate.now().plusDays(10).toString()));
        assertTrue(((String) svc.getLicenseExpireNotice().get(0).get("msg")).endsWith("许可还有10天到期，请及时续费。"));
        apply(expiring("2020-01-01"));
        as(ALICE);
        notes = svc.getLicenseExpireNotice();
        assertTrue((int) notes.get(0).get("days") < 0);
        assertTrue(((String) notes.get(0).get("msg")).contains("许可已到期"));
        boot();
        assertEquals("未购买许可，请先购买许可并进行同步。", svc.getLicenseExpireNotice().get(0).get("msg"));
    }

    @Test
    void checkEntityMaxData() {
        // Tops t_lic_reguserlog up to exactly 500 rows using H2's system_range. This assumes fewer
        // than 500 rows at the start. At 500 rows the check is false; one more row makes it true.
        int logged = DB.query(DBRoute.base, "select count(1) from t_lic_reguserlog", rs -> rs.next() ? rs.getInt(1) : 0);
        DB.execute(DBRoute.base, "insert into t_lic_reguserlog (fid) select x from system_range(1, ?)", new Object[] {500 - logged});
        assertFalse(svc.checkEntityMaxData("lic_reguserlog"));
        // The id 900001 stays clear of the 1-based ids inserted above.
        DB.execute(DBRoute.base, "insert into t_lic_reguserlog (fid) values (900001)");
        assertTrue(svc.checkEntityMaxData("lic_reguserlog"));
    }
}
