package kd.bos.license.config;

/** One row of the control table: a form (business object) of an app is controlled by a license group. */
public class AppBizObjGroupInfo {
    private final String appID;
    private final String bizObjID;
    private final String groupID;

    public AppBizObjGroupInfo(String appID, String bizObjID, String groupID) {
        this.appID = appID;
        this.bizObjID = bizObjID;
        this.groupID = groupID;
    }

    public String getAppID() {
        return appID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public String getGroupID() {
        return groupID;
    }
}
