/*
 * Holds one detail line of a sync run as a mutable bean; a new line has every string null and
 * success false until its setters are called.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/**
 * One line of a license sync log. logType: "1" upload registered users, "2" download license,
 * "3" update license. user, phone, email and reason name the user a line is about.
 */
public class LicenseSyncDetailLog implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string, so callers set "1", "2" or "3"; SynUserToCloud uses "1" for its
     * failed-download line.
     */
    private String logType;
    private String operation;
    private String description;
    /**
     * A primitive boolean, so a line on which setSuccess is never called counts as failed.
     */
    private boolean success;
    /**
     * SynUserToCloud's failed-download line leaves user, phone, email and reason null, filling
     * only logType, operation, description and success false.
     */
    private String user;
    private String phone;
    private String email;
    private String reason;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
