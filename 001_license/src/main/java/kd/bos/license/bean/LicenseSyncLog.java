package kd.bos.license.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One license sync run (upload, download, update) with its detail lines; published to MQ. */
public class LicenseSyncLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<LicenseSyncDetailLog> logs = new ArrayList<>();
    private boolean success;
    private String description;

    /** The detail lines; never null, callers add to it. */
    public List<LicenseSyncDetailLog> getLogs() {
        return logs;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
