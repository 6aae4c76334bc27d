// Stand-in for the host platform: cached information about an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final LocaleString name;

    public AppInfo(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** The app's home form number; the stand-in's apps have none. */
    public String getHomeNum() {
        return null;
    }
}
