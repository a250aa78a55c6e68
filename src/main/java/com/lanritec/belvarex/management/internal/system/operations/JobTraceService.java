/*
 * Starts a trace for a job on one or more nodes and waits for one of them to report the requestor
 * that runs it. For each node it validates the ids, schedules tracing, and starts an ad-hoc run
 * through the operation service when the next scheduled run is unknown or more than a minute away.
 * It then re-reads the nodes' runtime details every 100 ms until some node reports a batch
 * requestor id, and returns that requestor, node and job on a new page. Tracing on the other nodes
 * is reset. Polling fails once no node is still marked for trace-now, or after one minute.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.Calendar;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.simple.JSONObject;

/**
 * Service class for tracing a job on any node.
 */
@SuppressWarnings("squid:S1166")
public class JobTraceService {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(JobSchedulerManagementAPI.class);
  /**
   * One minute in milliseconds (60000). It caps how long polling waits, and it is also the
   * threshold for deciding whether to start an ad-hoc run.
   */
  private static final long MAX_WAIT_TIME_FOR_TRACE_NOW = TimeUnit.MINUTES.toMillis(1);
  /**
   * Sleep between polls, in milliseconds; with the one-minute cap a trace polls at most about 600
   * times.
   */
  private static final long FREQUENCY_OF_POOLING = 100L;
  private static final String TRACER_FAIL_MESSAGE = "Unable to trace the job. Job info could not be found.";

  private final JobSchedulerManagementOperationService operationService;
  private final JobTraceOpertations jobOperationsUtils;
  private final JobRuntimeDetailsProvider jobRuntimeDetailsProvider;
  /**
   * The inner class uses the outer instance's providers and API supplier, so it keeps no state of
   * its own.
   */
  private final TraceJobOnAnyNodeService traceJobOnAnyNodeService = new TraceJobOnAnyNodeService();
  private final Supplier<PublicAPI> apiSupplier;

  public JobTraceService(JobSchedulerManagementOperationService operationService,
                         JobTraceOpertations jobOperationsUtils,
                         JobRuntimeDetailsProvider jobRuntimeDetailsProvider) {
    // The default supplier fetches the PublicAPI from the calling thread's ThreadContainer each
    // time a result page is built, so tracing must run on a thread that has one.
    this(operationService, jobOperationsUtils, jobRuntimeDetailsProvider, () -> ThreadContainer.get().getPublicAPI());
  }

  @VisibleForTesting
  JobTraceService(JobSchedulerManagementOperationService operationService,
                  JobTraceOpertations jobOperationsUtils,
                  JobRuntimeDetailsProvider jobRuntimeDetailsProvider,
                  Supplier<PublicAPI> apiSupplier) {
    this.operationService = operationService;
    this.jobOperationsUtils = jobOperationsUtils;
    this.jobRuntimeDetailsProvider = jobRuntimeDetailsProvider;
    this.apiSupplier = apiSupplier;
  }


  /**
   * Single-node form: it returns only the requestor id, or null when no page comes back; failures
   * still surface as SystemOperationsException.
   */
  public String traceJobNow(String jobId, String nodeId) {
    return Optional.ofNullable(traceJobNow(jobId, Sets.newHashSet(nodeId)))
            .map(page -> page.getString("requestorID"))
            .orElse(null);
  }

  public ClipboardPage traceJobNow(String jobId, Set<String> nodesIds) {
    // Nodes are handled one at a time, so a blank node id met partway through throws after the
    // earlier nodes have already been scheduled and possibly run.
    nodesIds.forEach(node -> {
      validateJobIdAndNodeIdNotNull(jobId, node);
      scheduleTracingForJob(jobId, node);
      traceJobIfRequired(jobId, node);
    });
    // Polling happens once, for all nodes together, after every node has been prepared.
    return traceJobOnAnyNodeService.getJobRequestorIDThroughPolling(jobId, nodesIds);
  }



  private void validateJobIdAndNodeIdNotNull(String jobId, String nodeId) {
    if (StringUtils.isBlank(jobId) || StringUtils.isBlank(nodeId)) {
      throw new SystemOperationsException(
        "Job name and node Id are required to trace the job!");
    }
  }

  private void traceJobIfRequired(String jobId, String nodeId) {
    if(isAdhocRunRequired(jobId, nodeId)) {
      JSONObject result = operationService.traceJobNow(jobId, nodeId);
      verifyResultForError(result);
    }
  }

  private void verifyResultForError(JSONObject result) {
    // Only a result value equal to "Failed" counts as an error; the exception carries the
    // operation's error_message.
    if(result.get("result").equals("Failed")) {
      throw new SystemOperationsException((String) result.get("error_message"));
    }
  }

  /**
   * The gap to the next scheduled run is compared with one minute: a run 90 s away gives 90000 >
   * 60000, so an ad-hoc run starts; a run 30 s away gives false, so polling waits for the
   * scheduled run. With no next run known, an ad-hoc run always starts.
   */
  boolean isAdhocRunRequired(String jobId, String nodeId) {
    JobRunTime runtimeInfo = jobRuntimeDetailsProvider.getJobRunTimeOfANode(jobId, nodeId);
    Calendar nextRunStart = runtimeInfo.getNextRunStart();
    boolean scheduleAdhocRun = true;
    if (nextRunStart != null) {
      scheduleAdhocRun = ((nextRunStart.getTimeInMillis() - System.currentTimeMillis()) > MAX_WAIT_TIME_FOR_TRACE_NOW);
    }
    return scheduleAdhocRun;
  }

  void scheduleTracingForJob(String jobId, String nodeId) {
    // A false return from the operations helper becomes an exception naming the job and node.
    if (!jobOperationsUtils.scheduleTracingForJob(jobId, nodeId)) {
      throw new SystemOperationsException(
        String.format("Unable to schedule tracing for the job [%s] executed on node [%s]", jobId, nodeId));
    }
  }

  /**
   * Applies the multi-node polling rules to a single node's runtime. A null runtime fails at once
   * with the generic message.
   */
  void checkIfPollingCanBeContinued(JobRunTime jobRunTimeInfo, String nodeId, long maxWaitTime, long elapsedTime) {
    if (jobRunTimeInfo == null) {
      throw new SystemOperationsException(TRACER_FAIL_MESSAGE);
    }
    traceJobOnAnyNodeService.checkIfPollingCanBeContinued(ImmutableMap.of(nodeId, jobRunTimeInfo), maxWaitTime, elapsedTime);
  }

  void checkIfPollingCanBeContinued(JobRunTime jobRunTimeInfo, String nodeId, long elapsedTime) {
    checkIfPollingCanBeContinued(jobRunTimeInfo, nodeId, MAX_WAIT_TIME_FOR_TRACE_NOW, elapsedTime);
  }

  /**
   * Same polling as the set form, for one node, returning the requestor id directly.
   */
  String getJobRequestorIDThroughPolling(String jobId, String nodeId) {
    return traceJobOnAnyNodeService
            .getJobRequestorIDThroughPolling(jobId, Sets.newHashSet(nodeId))
            .getString("requestorID");
  }

  private class TraceJobOnAnyNodeService {

    ClipboardPage getJobRequestorIDThroughPolling(String jobId, Set<String> nodesIds) {
      // The timer starts after the first read. If no node is marked for trace-now at that point,
      // the loop is skipped and the search below throws the generic failure.
      Map<String, JobRunTime> jobRunTimes = getJobInfoFromNodes(jobId, nodesIds);
      Stopwatch timer = Stopwatch.createStarted();
      try {
        // Loops while some node is still marked and none has a requestor id yet. Each pass sleeps,
        // re-reads all nodes, and then checks whether polling may go on.
        while (!jobRunTimes.isEmpty() && jobRunTimes.values().stream().allMatch(job -> job.getBatchRequestorIdForTracing() == null)) {
          Thread.sleep(FREQUENCY_OF_POOLING);
          jobRunTimes = getJobInfoFromNodes(jobId, nodesIds);
          checkIfPollingCanBeContinued(jobRunTimes, timer.elapsed(TimeUnit.MILLISECONDS));
        }
      } catch (InterruptedException e) {
        // An interrupted sleep ends the trace with the generic message, keeping the interruption
        // as the cause.
        throw new SystemOperationsException(TRACER_FAIL_MESSAGE, e);
      }
      // When several nodes report a requestor, the first one in the hash map's iteration order
      // wins, so the chosen node is not fixed.
      Map.Entry<String, JobRunTime> resolvedEntry = jobRunTimes.entrySet().stream()
              .filter(entry -> entry.getValue().getBatchRequestorIdForTracing() != null)
              .findFirst()
              .orElseThrow(() -> new SystemOperationsException(TRACER_FAIL_MESSAGE));
      String resolvedJobRequestor = resolvedEntry.getValue().getBatchRequestorIdForTracing();
      String resolvedJobNode = resolvedEntry.getKey();
      // The resolved node is removed first, so only the other nodes have their tracing reset.
      jobRunTimes.remove(resolvedJobNode);
      resetTracingForRemainingJobs(jobRunTimes);
      return createPageWithTraceInfo(resolvedJobRequestor, resolvedJobNode, jobId);
    }

    /**
     * The checks run in this order: no node is left in the map, no node is still marked for
     * trace-now, then time is up. A map from getJobInfoFromNodes holds only marked nodes, so the
     * second check only fires for maps built elsewhere, such as the single-node wrapper. On
     * timeout, tracing is reset on every node in the map before the exception is thrown.
     */
    void checkIfPollingCanBeContinued(Map<String, JobRunTime> jobRunTimes, long maxWaitTime, long elapsedTime) {
      if (jobRunTimes.isEmpty()) {
        throw new SystemOperationsException(TRACER_FAIL_MESSAGE);
      }
      if (jobRunTimes.values().stream().noneMatch(JobRunTime::isTraceNow)) {
        throw new SystemOperationsException("Failed to trace the job on any node, because the scheduled tracer " +
                "information was reset. Tracer might have been started during job execution.");
      }
      if (elapsedTime >= maxWaitTime) {
        resetTracingForRemainingJobs(jobRunTimes);
        throw new SystemOperationsException("Tracer run timed out.");
      }
    }

    void checkIfPollingCanBeContinued(Map<String, JobRunTime> jobRunTimes, long elapsedTime) {
      checkIfPollingCanBeContinued(jobRunTimes, MAX_WAIT_TIME_FOR_TRACE_NOW, elapsedTime);
    }

    private void resetTracingForRemainingJobs(Map<String, JobRunTime> jobRunTimes) {
      jobRunTimes.forEach((node, jobRunTime) -> {
        jobOperationsUtils.resetTracingForJob(jobRunTime.getJobId(), node);
        oLog.debug("Failed to trace job [%s] on node [%s], because the job requestor could not be found within %s seconds",
                jobRunTime.getJobId(), node, TimeUnit.MILLISECONDS.toSeconds(MAX_WAIT_TIME_FOR_TRACE_NOW));
      });
    }

    /**
     * Nodes with no runtime, or not marked for trace-now, are left out, so the map can be smaller
     * than the node set, or empty.
     */
    private Map<String, JobRunTime> getJobInfoFromNodes(String jobId, Set<String> nodesIds) {
      Map<String, JobRunTime> jobRunTimes = Maps.newHashMapWithExpectedSize(nodesIds.size());
      nodesIds.forEach(node -> {
        JobRunTime job = jobRuntimeDetailsProvider.getJobRunTimeOfANode(jobId, node);
        if (job != null && job.isTraceNow()) {
          jobRunTimes.put(node, job);
        }
      });
      return jobRunTimes;
    }

    private ClipboardPage createPageWithTraceInfo(String requestorID, String nodeID, String jobID) {
      // The returned page holds the requestor, node and job ids; the single-node callers read only
      // requestorID.
      ClipboardPage page = apiSupplier.get().createPage("Data-SystemOperations-JobManagement-JobInfo", "page");
      page.putString("requestorID", requestorID);
      page.putString("nodeID", nodeID);
      page.putString("jobID", jobID);
      return page;
    }
  }
}
