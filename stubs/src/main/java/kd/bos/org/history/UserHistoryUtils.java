// Stand-in for the host platform: the user history service (the stand-in keeps no history).
package kd.bos.org.history;

import java.util.List;

public class UserHistoryUtils {
    public static void saveUserHistory(List<Long> userIds) {
    }
}
