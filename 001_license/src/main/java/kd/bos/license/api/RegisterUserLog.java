/*
 * Holds one registered-user log entry as an immutable value: every field is final and set once by
 * the constructor, with no null checks, and only getters follow.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/** One entry of the registered-user operation log (entity lic_reguserlog). */
public class RegisterUserLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String optName;
    private final String opDescription;
    private final Date opTime;
    private final Long userID;

    /**
     * Arguments are stored as given; opTime keeps the caller's Date object, not a copy.
     */
    public RegisterUserLog(String optName, String opDescription, Date opTime, Long userID) {
        this.optName = optName;
        this.opDescription = opDescription;
        this.opTime = opTime;
        this.userID = userID;
    }

    public String getOptName() {
        return optName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public Date getOpTime() {
        return opTime;
    }

    public Long getUserID() {
        return userID;
    }
}
