package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Represents runtime of the job, provides all runtime related information.
 */
public interface JobRunTime extends Runnable, Serializable
{
    /**
     * Runtime state of a job; being Runnable, the scheduler runs it directly, and being
     * Serializable, it can be stored or sent as a value.
     */
    public final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Provides the ID of the Job this runtime is for.
     */
    String getJobId();

    /**
     * Date and time of the last run start.
     */
    Calendar getLastRunStart();

    /**
     * Date and time of the last run end.
     */
    Calendar getLastRunEnd();

    /**
     * Date and time of the currently start time, this field will be null in NEW state.
     */
    Calendar getCurrentRunStart();

    /**
     * Get last run exeception, if any.
     */
    Throwable getLastRunException();

    /**
     * Gets current status of the job.
     */
    JobStatus getStatus();

    /**
     * Does best effort to cancel the job, if the job is in erroneous state.
     */
    void cancel();

    /**
     * @return true if the state is in CANCELLED else return false.
     */
    boolean isCancelled();

    /**
     * @return true if the state is FAILED or CANCELLED.
     */
    boolean isInErroneousState();

    /**
     * Time and date of the next run, this field will be null in NEW and CANCELLED state
     */
    Calendar getNextRunStart();

    /**
     * These methods deal with RuleSet.getRequestorIdForTracing and should return corresponding values from it.
     */

    String getBatchRequestorIdForTracing();

    /**
     * Tracing values come from the same source as getBatchRequestorIdForTracing.
     */
    boolean isTraceNow();

    /**
     * Whether a run is in progress right now, independent of the last recorded status.
     */
    boolean isJobRunning();

}
