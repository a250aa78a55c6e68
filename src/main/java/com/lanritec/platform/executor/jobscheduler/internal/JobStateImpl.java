/*
 * Immutable holder of the purpose and enabled flag read from an override instance, handed out
 * through the JobState interface.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.executor.jobscheduler.JobState;

/**
 * A job scheduler's override state as read from its override instance.
 */
class JobStateImpl implements JobState {

    private final String purpose;
    private final boolean enabled;

    JobStateImpl(String purpose, boolean enabled) {
        this.purpose = purpose;
        this.enabled = enabled;
    }

    @Override
    public boolean getJobStatus() {
        return enabled;
    }

    @Override
    public String getPurpose() {
        return purpose;
    }

    @Override
    public String toString() {
        // Used in logs; a null purpose prints as null.
        return "JobState{enabled=" + enabled + ", purpose=" + purpose + '}';
    }
}
