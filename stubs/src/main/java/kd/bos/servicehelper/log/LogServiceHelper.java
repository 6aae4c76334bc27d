// Stand-in for the host platform: the operation log service (the stand-in keeps no operation log).
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo log) {
    }
}
