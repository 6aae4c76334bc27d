package kd.bos.license.bean;

import java.util.HashSet;
import java.util.Set;

/** The license groups that control one app + form: from the current and from the latest config. */
public class LicenseGroupCtrl {
    private final Set<Long> curVersionGroups = new HashSet<>();
    private final Set<Long> latestVersionGroups = new HashSet<>();

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }
}
