// Stand-in for the host platform: an application operation log entry (the stand-in keeps no operation log).
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    public void setOpName(String opName) {
    }

    public void setOpDescription(String opDescription) {
    }

    public void setUserID(Long userID) {
    }

    public void setOrgID(Long orgID) {
    }

    public void setOpTime(Date opTime) {
    }

    public void setBizAppID(String bizAppID) {
    }

    public void setBizObjID(String bizObjID) {
    }

    public void setClientType(String clientType) {
    }

    public void setClientIP(String clientIP) {
    }
}
