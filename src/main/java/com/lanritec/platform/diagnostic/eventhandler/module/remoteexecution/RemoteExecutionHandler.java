package com.lanritec.platform.diagnostic.eventhandler.module.remoteexecution;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.remoteexecution.AcknowledgmentEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionRequestReceiveEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionRequestSendEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseFailureEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseReceiveEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseSendEvent;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RemoteExecutionHandler aggregates remote execution events into per-job statistics in a local data structure.
 * Once the configured event retention duration has passed, the collected statistics are logged and cleared.
 */

// TODO: defensive checks against data races
public class RemoteExecutionHandler implements EventHandler<RemoteExecutionEvent> {
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper("RemoteExecutionDiagnosticLogger");
    private final HashMap<Class, PayloadHandler> payloadHandlers;
    // Properties
    private ConcurrentHashMap<String, JobStatistic> jobStatistics = new ConcurrentHashMap<String, JobStatistic>();
    private AtomicLong durationStart;
    private AtomicLong eventRetentionDuration;
    // Injected Dependencies
    private DiagnosticConfiguration config;

    @Inject
    public RemoteExecutionHandler(DiagnosticConfiguration configuration) {

        this.config = configuration;
        this.durationStart = new AtomicLong(System.currentTimeMillis());
        // Read once at construction; later changes come only through setEventRetentionDuration.
        this.eventRetentionDuration = new AtomicLong(config.getEventRetentionDuration().getTime(TimeUnit.MILLISECONDS));
        this.payloadHandlers = new HashMap<Class, PayloadHandler>();
        payloadHandlers.put(RemoteExecutionRequestSendEvent.class, new RemoteExecutionRequestSendEventPayloadHandler());
        payloadHandlers.put(RemoteExecutionRequestReceiveEvent.class, new RemoteExecutionRequestReceiveEventPayloadHandler());
        payloadHandlers.put(RemoteExecutionResponseSendEvent.class, new RemoteExecutionResponseSendEventPayloadHandler());
        payloadHandlers.put(RemoteExecutionResponseReceiveEvent.class, new RemoteExecutionResponseReceiveEventPayloadHandler());
        payloadHandlers.put(RemoteExecutionResponseFailureEvent.class, new RemoteExecutionResponseFailureEventPayloadHandler());
        payloadHandlers.put(AcknowledgmentEvent.class, new GenericEventHandler());
        // Lookup is by exact runtime class, so subclasses not registered here are ignored
        // silently.
        payloadHandlers.put(RemoteExecutionEvent.class, new GenericEventHandler());
    }

    @Override
    public void onMessage(RemoteExecutionEvent event) {

        // We check first to see if the configured retention duration has passed, and if it has we switch our duration and generate statistics
        if ((System.currentTimeMillis() - durationStart.get()) >= getEventRetentionDuration()) {
            publishAndClearStatistics();
        }

        printIfEnabled(event, oLog);

        // Each event type has a registered handler that knows how to process the specific payload for said event.
        PayloadHandler aHandler = payloadHandlers.get(event.getClass());
        if (aHandler != null) {
            // The payload is cast without a check, so an event whose payload is not a
            // RemoteExecutionPayload throws ClassCastException here.
            aHandler.handleEvent((RemoteExecutionPayload) event.getPayLoad());
        }
    }

    void printIfEnabled(RemoteExecutionEvent event, LogHelper logger) {
        if (logger.isTraceEnabled()) {
            logger.trace(event.asJson());
        } else if (logger.isDebugEnabled()) {
            logger.debug(event.getMessage());
        }

    }

    /**
     * Returns the statistic for the job and task pair, creating either one on first sight; runs
     * are counted only when the task is new.
     */
    private ExecutionStatistic getOrCreateJobExecution(final RemoteExecutionPayload payload) {
        String jobName = payload.getJobName();
        String taskID = payload.getTaskId();

        // Because multiple statistics can be generated from a payload against the same Job/TaskID pair, we must defend against
        // over-writing either the Job or the TaskID key. The underlying data structures guard against this, but we should still
        // prevent it from happening to preserve an accurate data-set
        jobStatistics.putIfAbsent(jobName, new JobStatistic(jobName));
        JobStatistic job = jobStatistics.get(jobName);
        if (job.addExecutionIfAbsent(taskID, payload)) {
            job.addRun();
        }
        return job.getExecutionStats(taskID);
    }

    public long getExecutionTimeForTask(final String jobName, final String taskID) {
        // Throws NullPointerException if the job is unknown, for example after statistics were
        // cleared.
        return jobStatistics.get(jobName).getExecutionStats(taskID).getExecutionTime();
    }

    public float getAverageExecutionTimeForJob(final String jobName) {
        JobStatistic jobStat = jobStatistics.get(jobName);
        ConcurrentMap<String, ExecutionStatistic> executions = jobStat.getExecutions();

        // Calculating the stats
        // average execution time in ms
        float sum = 0;
        int numberOfExecs = 0;
        for (ExecutionStatistic execStat : executions.values()) {
            // Tasks with zero execution time are left out of the count but add nothing to the sum,
            // so they do not lower the average; e.g. times 0, 100, 200 average 150.
            if (execStat.getExecutionTime() != 0)
                numberOfExecs++;
            sum += execStat.getExecutionTime();
        }

        // Returns 0 when no task has a non-zero time, which calculateStatisticsForJob reports as
        // insufficient data.
        return (numberOfExecs > 0) ? sum / numberOfExecs : 0;
    }

    public int getNumberOfExecutionsForJob(final String jobName) {
        return jobStatistics.get(jobName).getExecutions().size();
    }

    public int getNumberOfFailuresForJob(final String jobName) {
        return jobStatistics.get(jobName).getFailures();
    }

    public int getNumberRequestsSentByNode(final String nodeID) {
        int requests = 0;
        for (JobStatistic jobStat : jobStatistics.values()) {
            for (ExecutionStatistic execStat : jobStat.getExecutions().values()) {
                if (execStat.getSourceNode().equals(nodeID))
                    requests++;
            }
        }
        return requests;
    }

    public int getNumberRequestsProcessedByNode(final String nodeID) {
        int requests = 0;
        for (JobStatistic jobStat : jobStatistics.values()) {
            for (ExecutionStatistic execStat : jobStat.getExecutions().values()) {
                // Only processed executions count, so a request that never reached its target is
                // not attributed to that node.
                if (execStat.processed()) {
                    if (execStat.getTargetNode().equals(nodeID))
                        requests++;
                }
            }
        }
        return requests;
    }

    /*
     * This method maintains a priority queue for failing jobs, and is able to pull the MAX 5 ranked jobs.
     */
    public String getTopFailingJobs() {
        PriorityQueue<JobStatistic> failingJobs = new PriorityQueue<JobStatistic>(
                Comparator.comparingInt(JobStatistic::getFailures));
        for (JobStatistic stats : jobStatistics.values()) {
            if (stats.getFailures() != 0) {
                if (failingJobs.size() < 5) {
                    failingJobs.add(stats);
                } else if (stats.getFailures() > failingJobs.peek().getFailures()) {
                    failingJobs.poll();
                    failingJobs.add(stats);
                }
            }
        }

        StringBuilder topJobs = new StringBuilder();

        // Iteration order of a PriorityQueue is unspecified, so the listed names are not sorted by
        // failure count.
        failingJobs.forEach(job -> {
            topJobs.append(job.getJob());
            topJobs.append(" ");
        });

        return topJobs.toString();
    }

    private synchronized void publishAndClearStatistics() {
        // Rechecked under the lock so a thread that waited behind another publisher does not log
        // and clear again.
        if (System.currentTimeMillis() - durationStart.get() < getEventRetentionDuration()) {
            return;
        }

        oLog.info("Periodic Remote Execution Statistics:");
        oLog.info("The top failing jobs were: " + getTopFailingJobs());
        jobStatistics.keySet().forEach(job -> oLog.info(calculateStatisticsForJob(job)));
        // Events recorded between the logging above and this clear are lost without being
        // reported.
        jobStatistics.clear();
        // The new window starts after logging, so its length excludes the time spent publishing.
        this.durationStart.set(System.currentTimeMillis());
    }

    public String calculateStatisticsForJob(final String jobName) {
        StringBuilder jobStats = new StringBuilder();
        JobStatistic jobStat = jobStatistics.get(jobName);
        float avgExec = getAverageExecutionTimeForJob(jobName);
        // Any average above zero is printed in milliseconds; zero means no task had a measured
        // time.
        String avgExecTime = (avgExec > 0.0)
                ? String.format("Average execution time was %fms.%n", avgExec)
                : String.format("Insufficient data on node to report average execution time%n");
        // These stats should be intuitive, but as a reminder:
        // executions are added for each new task seen in a request or response payload.
        // failures are incremented when a failure is checked.
        jobStats.append(String.format(
                "%s: %d runs succeeded out of %d runs total. %s",
                jobName,
                getNumberOfExecutionsForJob(jobName) - getNumberOfFailuresForJob(jobName),
                getNumberOfExecutionsForJob(jobName),
                avgExecTime));

        // When it is reported that this is a failed job, it means that some node received a response with an exception -
        // it doesn't mean that were able to see the cause of said failure on every node. That's the point of the aggregation.
        if (getNumberOfFailuresForJob(jobName) != 0) {
            jobStats.append(String.format("Failed Jobs:%n"));
            for (ExecutionStatistic execStat : jobStat.getExecutions().values()) {
                if (execStat.failed())
                    jobStats.append(String.format(
                            "\tTask %s failed. Cause: %s Source Node: %s. Destination Node: %s. Execution Data: %s.%n",
                            execStat.getTaskID(),
                            execStat.getException().getClass(),
                            execStat.getSourceNode(),
                            execStat.getTargetNode(),
                            execStat.getJobData()));
            }
        }
        return jobStats.toString();
    }

    void setEventRetentionDuration(long duration) {
        this.eventRetentionDuration.set(duration);
    }

    long getEventRetentionDuration() {
        return eventRetentionDuration.get();
    }

    private interface PayloadHandler {
        void handleEvent(RemoteExecutionPayload payload);
    }

    /*
     * Payload handlers for the individual event types. onMessage looks up the handler registered for the event's class
     * and passes it the event's payload, which it records in the job statistics.
     */
    class RemoteExecutionRequestSendEventPayloadHandler implements PayloadHandler {

        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
            ExecutionStatistic exec = getOrCreateJobExecution(payload);
            exec.requestSent(payload);
        }
    }

    class RemoteExecutionRequestReceiveEventPayloadHandler implements PayloadHandler {

        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
            ExecutionStatistic exec = getOrCreateJobExecution(payload);
            exec.requestReceived(payload);
        }
    }

    class RemoteExecutionResponseSendEventPayloadHandler implements PayloadHandler {

        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
            ExecutionStatistic exec = getOrCreateJobExecution(payload);
            exec.responseSent(payload);
        }
    }

    class RemoteExecutionResponseReceiveEventPayloadHandler implements PayloadHandler {

        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
            ExecutionStatistic exec = getOrCreateJobExecution(payload);
            exec.responseReceived(payload);
        }
    }

    class RemoteExecutionResponseFailureEventPayloadHandler implements PayloadHandler {

        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
            String jobName = payload.getJobName();
            // Creates the job and task entries if no send or receive event was seen for them
            // earlier in the same window.
            ExecutionStatistic exec = getOrCreateJobExecution(payload);
            JobStatistic job = jobStatistics.get(jobName);

            // The exception is overwritten on every failure event, while the failure count rises
            // only once per task.
            exec.setException(payload.getException());

            if (!exec.failed()) {
                job.addFailure();
                exec.setFailed();
            }
        }

    }

    // Acknowledgment and plain remote execution events record nothing in the statistics.
    class GenericEventHandler implements PayloadHandler {
        @Override
        public void handleEvent(RemoteExecutionPayload payload) {
        }
    }
}
