/*
 * Lists the lifecycle states of a data flow work object. Each state carries a display name, an
 * end-state flag and a running-state flag. A static map keyed by display name is built when the
 * class loads, and `fromName` uses it to turn stored status strings back into constants. Only
 * `COMPLETED_WITH_FAILURES` overrides `canBeResubmitted` to return true.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum WorkObjectStatus {

    UNKNOWN("Unknown", false, false),
    NEW ("New", false, false),
    INITIALIZING ("Initializing", false, true),
    IN_PROGRESS("In progress", false, true),
    @Deprecated
    PAUSING("Pausing", false, true),
    @Deprecated
    PAUSED("Paused", false, false),
    @Deprecated
    RESUMING("Resuming", false, true),
    STOPPING("Stopping", false, true),
    FINALIZING("Finalizing", false, true),

    // ending states
    STOPPED("Stopped", true, false),
    COMPLETED("Completed", true, false),
    /**
     * The one constant with a body; it is both an end state and resubmittable.
     */
    COMPLETED_WITH_FAILURES("Completed with failures", true, false) {
        @Override
        public boolean canBeResubmitted() {
            return true;
        }
    },
    /**
     * A run that is failing still counts as running and not yet ended, unlike `FAILED`.
     */
    FAILING("Failing", false, true),
    QUEUED("Queued", false, true),
    FAILED("Failed", true, false),

    ;

    /**
     * Keyed by display name, not by constant name, so "In progress" maps to `IN_PROGRESS` while
     * "IN_PROGRESS" finds nothing.
     */
    private static final Map<String, WorkObjectStatus> allStatuses = new HashMap<>();

    static {
        for (WorkObjectStatus status : values()) {
            allStatuses.put(status.statusName, status);
        }
    }

    private String statusName;
    private boolean isEndState;
    private boolean isRunningState;

    WorkObjectStatus(String statusName, boolean isEndState, boolean isRunningState) {
        this.statusName = statusName;
        this.isEndState = isEndState;
        this.isRunningState = isRunningState;
    }

    /**
     * Matching is exact and case-sensitive. A null or blank name returns `INITIALIZING`, and an
     * unmatched non-blank name throws `IllegalArgumentException`.
     */
    public static WorkObjectStatus fromName(String name) {
        if (StringUtils.isNotBlank(name)) {
            WorkObjectStatus obtained = allStatuses.get(name);
            if (obtained != null) {
                return obtained;
            } else {
                throw new IllegalArgumentException("No status with name " + name + " found");
            }
        } else {
            return INITIALIZING;
        }
    }

    public String statusName() {
        return statusName;
    }

    public boolean isEndState() {
        return isEndState;
    }

    public boolean isRunningState() {
        return isRunningState;
    }

    public boolean canBeResubmitted() {
        return false;
    }

    @Override
    public String toString() {
        // Returns the display name, so `IN_PROGRESS` prints as "In progress"; this matches what
        // `fromName` accepts, unlike `name()`.
        return statusName;
    }
}
