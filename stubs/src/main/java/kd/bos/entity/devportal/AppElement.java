// Stand-in for the host platform: the design element of an application.
package kd.bos.entity.devportal;

public class AppElement {
    private final String allUserApp;

    public AppElement(String allUserApp) {
        this.allUserApp = allUserApp;
    }

    /** "1" when the app is open to all users. */
    public String getAllUserApp() {
        return allUserApp;
    }
}
