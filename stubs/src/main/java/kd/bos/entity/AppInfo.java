// Stand-in for the host platform: cached information about an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final LocaleString name;
    private final String homeNum;

    public AppInfo(String id, LocaleString name, String homeNum) {
        this.id = id;
        this.name = name;
        this.homeNum = homeNum;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** The number of the app's home form. */
    public String getHomeNum() {
        return homeNum;
    }
}
