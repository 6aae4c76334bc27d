// Stand-in for the host platform: the key of an application parameter set (the stand-in keys by app id only).
package kd.bos.entity.param;

public class AppParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }

    public void setOrgId(Long orgId) {
    }

    public void setActBookId(Long actBookId) {
    }
}
