package com.lanritec.platform.executor.jobscheduler.operations;

import com.lanritec.platform.executor.jobscheduler.JobSchedulerMonitor;

/**
 * This interface defines various operations a user can perform on jobs
 */
public interface JobSchedulerOperationService extends JobSchedulerMonitor {
    String VERSION = "$Id:$";

    /**
     * Enables the job with the specified name.
     *
     * @param jobName name of the job
     */
    void enableJob(final String jobName);

    /**
     * Disables the job with the specified name.
     *
     * @param jobName name of the job
     */
    void disableJob(final String jobName);
}
