// Stand-in for the host platform: the operation log service (entries kept in memory).
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addLog(AppLogInfo log) {
        LOGS.add(log);
    }

    /** A copy of the entries added so far. */
    public static synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
