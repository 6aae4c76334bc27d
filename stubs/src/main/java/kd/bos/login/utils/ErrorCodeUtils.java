// Stand-in for the host platform: login error message pieces.
package kd.bos.login.utils;

public class ErrorCodeUtils {
    public static String getDBIntralError() {
        return "Database internal error";
    }

    public static String getSlipSignerror() {
        return ": ";
    }
}
