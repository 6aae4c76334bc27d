// Stand-in for the host platform: an administrator entry.
package kd.bos.permission.model;

public class AdminInfo {
    private final Long userid;

    public AdminInfo(Long userid) {
        this.userid = userid;
    }

    public Long getUserid() {
        return userid;
    }
}
