// Stand-in for the host platform: the metadata of an application.
package kd.bos.metadata.devportal;

import kd.bos.entity.devportal.AppElement;

public class AppMetadata {
    private final String isv;
    private final AppElement appElement;

    public AppMetadata(String isv, AppElement appElement) {
        this.isv = isv;
        this.appElement = appElement;
    }

    public String getIsv() {
        return isv;
    }

    public AppElement getAppElement() {
        return appElement;
    }
}
