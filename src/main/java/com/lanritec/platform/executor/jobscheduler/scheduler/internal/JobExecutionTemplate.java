package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

/**
 * Provides the skeletal implementation of the JobRunTime interface.
 *
 *
 */
public abstract class JobExecutionTemplate implements JobRunTime {

    /**
     * To avoid {@code InvalidClassException}
     */
    private static final long serialVersionUID = -5891043456521355465L;

    /**
     * Flags this class to be registered
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Log helper instance to be use for logging in all scheduler classes
     */
    public static final LogHelper JOBSCHEDULER_LIFECYCLE_LOGGER = new LogHelper("JobScheduler");


    /**
     * This method defines the template to execute job.
     * The template contains
     * <ul>
     * <li> Substeps which can be overrided by subclasses.</li>
     * <li> Variant steps which needs customization for decorator.</li>
     * <li> Common steps which should be executed by all the variants. These steps are implemented in this method. </li>
     * </ul>
     *
     */
    @Override
    public void run() {
        // Cancellation is checked here and again in shouldExecute, so a job cancelled after this
        // check but before execute still skips execute.
        if (!isCancelled()) {
            executeJob(this);
        } else {
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job[%s] skipped run as it is cancelled.", getJobId());
        }
    }

    /**
     * afterExecute runs whether execute succeeded, threw or was skipped, because the Throwable is
     * caught and not rethrown.
     */
    public void executeJob(JobRunTime job) {
        // beforeExecute is outside the try, so an exception from it skips afterExecute and reaches
        // the caller.
        beforeExecute();
        try
        {
            if (shouldExecute()) {
                execute();
            }
        } catch (Throwable ex) {
            JOBSCHEDULER_LIFECYCLE_LOGGER.error("Exception in executing Job[" + getJobId() + "]", ex);
            handleException(ex);

        }
        afterExecute(job);
    }

    /**
     * Perform work before executing the job.
     */
    abstract void beforeExecute();

    /**
     * This method defines condition if job should be executed or not.
     *
     * @return if the job {@code execute()} method needs to be invoke.
     */
    abstract boolean shouldExecute();

    /**
     * Handles the exception. It should flag the error if job is running in erroneous state.
     *
     * @param ex exception thrown during job execution
     */
    abstract void handleException(Throwable ex);

    /**
     * Executes the actual job.
     */
    abstract void execute();

    /**
     * Perform cleanup work after executing the job.
     *
     * @param job
     */
    abstract void afterExecute(JobRunTime job);

    /**
     * Resets the run state of the job.
     */
    abstract void reset();

    /**
     * Sets the status of the job prior to asking the Scheduler Service to schedule it. Marks it as SCHEDULED.
     *
     * @return true, if the status was successfully changed to SCHEDULED, else false.
     */
    abstract boolean markJobStatusScheduled();

    /**
     * Null fields are left out of toString output; subclasses add their fields to this helper.
     */
    protected MoreObjects.ToStringHelper createStringHelper() {
        return MoreObjects.toStringHelper(this).omitNullValues();
    }

}
