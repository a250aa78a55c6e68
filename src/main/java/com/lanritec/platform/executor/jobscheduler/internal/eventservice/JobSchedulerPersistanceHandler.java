/*
 * Turns each job scheduler event into a Log-JobScheduler clipboard page and writes it to the
 * database. process reads the job's runtime info and prepareJobSchedulerPage fills the page with
 * the job name, start and end times, elapsed seconds, next run time, status and any failure
 * details. save then runs a TaskProcessor task that stamps the node ID captured at construction
 * and saves the page. Any exception from building or saving reaches the caller as a
 * JobSchedulerEventProcessingException naming the job.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.internal.util.TaskProcessor;
import com.lanritec.platform.executor.internal.util.TaskWithThread;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventProcessingException;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Event listener to persist the job execution information
 *
 */
public class JobSchedulerPersistanceHandler implements JobSchedulerEventListener {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Written to pxCreateOperator on every log page.
     */
    private static final String CREATE_OPERATOR = "SYSTEM";

    /**
     * Provides the node and database access used for saving
     */
    private PRSessionProviderForModules sessionProvider;

    /**
     * The nodeId
     */
    private String nodeId;

    /**
     * The node ID is read once here and reused for every saved page; a null provider fails here
     * with a NullPointerException.
     */
    public JobSchedulerPersistanceHandler(PRSessionProviderForModules sessionProvider) {
        this.sessionProvider = sessionProvider;
        this.nodeId = sessionProvider.getNodeContainer().getNodeUniqueID();
    }

    @Override
    public void process(JobSchedulerEvent event) throws JobSchedulerEventProcessingException {
        final JobRunTime job = event.getJobRuntimeInfo();

        // Building and saving share one try, so a failure in either, checked or unchecked, is
        // rethrown with the original exception as its cause.
        try {
            final ClipboardPage jobschesulerLog = prepareJobSchedulerPage(job);
            save(jobschesulerLog);
        } catch (final Exception e) {
            throw new JobSchedulerEventProcessingException("Error occured while saving " + job.getJobId(), e);
        }
    }

    /**
     * Saves the jobscheduling information
     *
     * @param jobschesulerLog
     */
    @VisibleForTesting
    protected void save(ClipboardPage jobschesulerLog) {
        // The write runs as a TaskProcessor task, which supplies the IPRThread whose database
        // performs the save; the node ID fields are set in the same task just before the write,
        // and null satisfies the Void result type.
        new TaskProcessor(sessionProvider).execute(new TaskWithThread<Void>() {
            @Override
            public Void process(final IPRThread thread) throws DatabaseException {
                updateNodeId(thread, jobschesulerLog);
                thread.getDatabase().save(jobschesulerLog, false, false);

                return null;
            }
        });
    }

    private void updateNodeId(PRThread thread, final ClipboardPage jobschesulerLog) {
        // The same node ID goes into both the creating-system and node fields.
        jobschesulerLog.putString("pxCreateSystemID", nodeId);
        jobschesulerLog.putString("pxNodeId", nodeId);
    }

    private ClipboardPage prepareJobSchedulerPage(JobRunTime job) {
        final ClipboardPage jobschesulerLog = prepareClipboardPage();
        jobschesulerLog.putString("pxObjClass", "Log-JobScheduler");
        jobschesulerLog.putString("pxJobName", job.getJobId());

        // Each time is copied only when the job reports one, so a job with no recorded run gets no
        // start or end time; Calendar values are stored as Date.
        Optional<Date> startTime = Optional.ofNullable(job.getLastRunStart()).map(Calendar::getTime);
        startTime.ifPresent(t -> jobschesulerLog.getProperty("pxStartTime").setValue(t));

        Optional<Date> endTime = Optional.ofNullable(job.getLastRunEnd()).map(Calendar::getTime);
        endTime.ifPresent(t -> jobschesulerLog.getProperty("pxEndTime").setValue(t));

        // Elapsed time is whole seconds by integer division, for example a start of 10:00:00.000
        // and an end of 10:01:30.500 give 90500 ms / 1000 = 90, stored as the string "90".
        if (startTime.isPresent() && endTime.isPresent()) {
            Date startDate = startTime.get();
            Date endDate = endTime.get();
            // elapsed time in seconds
            final long elapsed = (endDate.getTime() - startDate.getTime()) / 1000L;
            jobschesulerLog.putString("pxExecutionTime", String.valueOf(elapsed));
        }

        final Calendar nextRunStart = job.getNextRunStart();
        if (nextRunStart != null) {
            jobschesulerLog.getProperty("pxNextRunTime").setValue(nextRunStart.getTime());
        }

        // The creation time is the moment the page is built, not when the job ran.
        jobschesulerLog.getProperty("pxCreateDateTime").setValue(new Date());
        // getStatus() must not return null here; a NullPointerException would be wrapped by
        // process.
        jobschesulerLog.putString("pxJobStatus", job.getStatus().getLabel());
        jobschesulerLog.putString("pxCreateOperator", CREATE_OPERATOR);

        // Failure fields are filled only when the last run threw: the full stack trace plus the
        // root-cause message.
        final Throwable lastRunException = job.getLastRunException();
        if (lastRunException != null) {
            jobschesulerLog.putString("pxException", StackTrace.getStackTrace(lastRunException));
            jobschesulerLog.putString("pxExceptionMessage", getErrorMessage(lastRunException));
        }
        return jobschesulerLog;
    }

    /**
     * Returns the root cause message of the exception
     *
     * @param lastRunException
     * @return
     */
    private String getErrorMessage(Throwable lastRunException) {
        // getRootCause returns null when the exception has no cause, so the exception's own
        // message is used instead; getMessage gives the short class name and message, such as
        // "IOException: disk full".
        Throwable rootCause = ExceptionUtils.getRootCause(lastRunException);
        return rootCause != null ? ExceptionUtils.getMessage(rootCause) : ExceptionUtils.getMessage(lastRunException);
    }

    /**
     * Protected so tests can substitute the page that ClipboardPageFactory would otherwise supply.
     */
    @VisibleForTesting
    protected ClipboardPage prepareClipboardPage() {
        return ClipboardPageFactory.acquire();
    }

}
