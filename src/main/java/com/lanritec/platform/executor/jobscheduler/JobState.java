package com.lanritec.platform.executor.jobscheduler;

/**
 * The state an operator set for a job scheduler, overriding the one of its rule: enabled or
 * disabled, with the purpose given for it.
 */
public interface JobState {

    /**
     * @return true when the job scheduler is enabled
     */
    boolean getJobStatus();

    /**
     * @return why the state was set
     */
    String getPurpose();
}
