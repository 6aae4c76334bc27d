package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;
import kd.bos.license.service.util.LicenseServiceUtil;

/**
 * Deployment switches of the license module, read from the license app parameters.
 */
public class LicenseUtil {

    private LicenseUtil() {
    }

    /** High-availability mode (license updates are first tried on the _trial tables); default off. */
    public static boolean isHighAvailabilityMode() {
        return LicenseServiceUtil.getBooleanParam("highavailabilitymode");
    }

    /**
     * The user property that identifies a person across accounts: "fieldNum" is the bos_user
     * property (phone, email or username), "field" its column. Parameter "uniquecharacteristic";
     * default phone.
     */
    public static Map<String, String> getUniqueCharacteristic() {
        Object value = LicenseServiceUtil.getParam("uniquecharacteristic");
        String fieldNum = value == null ? "" : value.toString().trim().toLowerCase();
        if (!"email".equals(fieldNum) && !"username".equals(fieldNum)) {
            fieldNum = "phone";
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("fieldNum", fieldNum);
        result.put("field", "f" + fieldNum);
        return result;
    }
}
