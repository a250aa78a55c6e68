package com.lanritec.platform.executor.jobscheduler.operations;

import com.lanritec.belvarex.pub.context.PRThread;

/**
 * This interface defines the job trace operations
 */
public interface JobTraceOpertations {
    String VERSION = "$Id:$";

    /**
     * Enables tracing for the given job.
     *
     * @param jobName  the name of the job
     * @param astorKey Pega Rule AStor key
     * @return indicates whether tracing was enabled or not
     */
    boolean scheduleTracingForJob(final String jobName, final String astorKey);

    /**
     * Disables tracing for the given job.
     *
     * @param jobName  the name of the job
     * @param astorKey Pega Rule AStor key
     */
    void resetTracingForJob(final String jobName,final String astorKey);

    /**
     * Returns whether the job run should proceed.
     *
     * @param prThread the PR thread
     * @param jobKey   job identifier
     * @param jobName  the name of the job
     * @return true if the job should proceed
     */
    boolean shouldProceedJobRun(PRThread prThread, final String jobKey, final String jobName);

}
