package kd.bos.license.config;

/** The app/form -> license group control table: rows of the current and of the latest version. */
public class LicenseConfig {
    private final AppBizObjGroupCollection appBizObjGroupCol;
    private final AppBizObjGroupCollection lastestAppBizObjGroupCol;

    public LicenseConfig(AppBizObjGroupCollection appBizObjGroupCol, AppBizObjGroupCollection lastestAppBizObjGroupCol) {
        this.appBizObjGroupCol = appBizObjGroupCol;
        this.lastestAppBizObjGroupCol = lastestAppBizObjGroupCol;
    }

    public AppBizObjGroupCollection getAppBizObjGroupCol() {
        return appBizObjGroupCol;
    }

    public AppBizObjGroupCollection getLatestAppBizObjGroupCol() {
        return lastestAppBizObjGroupCol;
    }
}
