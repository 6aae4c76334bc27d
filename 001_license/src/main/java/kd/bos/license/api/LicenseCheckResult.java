/*
 * Holds a license check verdict with its message and the group ids it concerns; a new instance
 * denies by default, with an empty message and an empty set.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The answer of a license check: granted or not, a message, and the groups checked. */
public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean hasLicense = Boolean.FALSE;
    private String msg = "";
    private Set<Long> groupIDs = new HashSet<>();

    public LicenseCheckResult() {
    }

    /**
     * Leaves groupIDs as the empty set, which callers can fill through getGroupIDs(), since it
     * returns the live set, or replace with setGroupIDs.
     */
    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Set<Long> getGroupIDs() {
        return groupIDs;
    }

    public void setGroupIDs(Set<Long> groupIDs) {
        this.groupIDs = groupIDs;
    }
}
