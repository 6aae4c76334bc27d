package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One license assignment or release, published to MQ by ILicenseService.addAssignLogs.
 * licenseSource: 0 automatic, 2 manual (list form), 3 license sync, 4 API. operate: 0 assign, 1 release.
 */
public class LicenseAssignLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date time;
    private Long operatorId;
    private Long userId;
    private String description;
    private int licenseSource;
    private int operate;
    private Long groupId;
    private boolean success;

    public LicenseAssignLog(Date time, Long operatorId, Long userId, String description, int licenseSource,
            int operate, Long groupId, boolean success) {
        this.time = time;
        this.operatorId = operatorId;
        this.userId = userId;
        this.description = description;
        this.licenseSource = licenseSource;
        this.operate = operate;
        this.groupId = groupId;
        this.success = success;
    }

    /** A log line not tied to one user or group (for example an error of the whole operation). */
    public LicenseAssignLog(Date time, Long operatorId, int licenseSource, String description, boolean success) {
        this(time, operatorId, null, description, licenseSource, 0, null, success);
    }

    public Date getTime() {
        return time;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getDescription() {
        return description;
    }

    public int getLicenseSource() {
        return licenseSource;
    }

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isSuccess() {
        return success;
    }
}
