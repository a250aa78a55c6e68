package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.AcknowledgeRetryController;
import com.lanritec.platform.remoteexecution.internal.management.AgnosticAckTimeoutTask;
import com.lanritec.platform.remoteexecution.internal.management.AgnosticJobTimeoutTask;
import com.lanritec.platform.remoteexecution.internal.management.JobState;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;
import com.lanritec.platform.remoteexecution.internal.management.RetryTask;
import com.lanritec.platform.remoteexecution.internal.management.TimeoutTask;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Keeps per-execution job state and schedules the acknowledgement and job timeouts on the shared
 * delay queue.
 */
public class RequestManager {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ThreadPoolExecutor timeoutPool;
  private final LogHelper oLog = new LogHelper("RemoteExecution");
  private final Long ackTimeout;
  private final Long jobTimeout;
  DelayQueue<TimeoutTask> delayQueue;
  ConcurrentHashMap<String, JobState> jobStates;
  Diagnostic diagnostic;
  AcknowledgeRetryController controller;

  @Inject
  public RequestManager(REConfiguration config, Diagnostic diagnostic, AcknowledgeRetryController controller, AcknowledgeQueue acknowledgeQueue) {
    // Uses the same sizing as ExecutionManager: configured capacity, load factor 0.4, concurrency
    // level 64.
    jobStates = new ConcurrentHashMap<>(config.getMaxNumberOfRequests(),0.4f, 64);
    delayQueue = acknowledgeQueue.getAckTimeoutQueue();
    // Both timeouts are converted to milliseconds, matching the System::currentTimeMillis clocks
    // given to the timeout tasks.
    this.ackTimeout = config.getAcknowledgementTimeout().getTime(TimeUnit.MILLISECONDS);
    this.jobTimeout = config.getJobTimeout().getTime(TimeUnit.MILLISECONDS);
    // Rejected timeout tasks are only logged, not retried.
    timeoutPool = config.getResiliencyThreadPool((task, threadPool) ->
      oLog.error("Task rejected from remote execution management thread pool. Consider increasing the remoteexecution/management/threads/max setting.")
    );

    this.diagnostic = diagnostic;
    this.controller = controller;
  }

  /**
   * When a response is received the job state is updated.
   * @param response the received response
   */
  void responseReceived(ResponseMessage response) {
    // Responses for unknown or completed executions are ignored.
    JobState stateOfJob = jobStates.get(response.getExecutionID());
    if (stateOfJob != null) {
      // update records
      stateOfJob.onReplyReceived(response.getExecutingNode());

      if (response.isAck()) {
        stateOfJob.setAckReceived();
      }
    }
  }

  /**
   * When a job is sent the states of the job are initialised
   * @param message the request that was sent
   * @param member the member the request was sent to
   * @param executionID the ID the job state is registered under
   */
  void jobSent(RequestMessage message, UUID member, String executionID) {
    // we should register the job and also setup an ACK timeout for it
    JobState state = new JobState(member,message,message.applicableNodesProvided());
    jobStates.put(executionID, state);
    // A targeted send gets a RetryTask, which can resend through the controller when no ack
    // arrives within ackTimeout.
    delayQueue.add(new RetryTask(executionID, ackTimeout, System::currentTimeMillis, this, controller, delayQueue));
  }

  /**
   * When a job is sent the states of the job are initialised
   * @param request the request that was sent
   * @param responseQueue the queue the responses are delivered to
   * @param executionID the ID the job state is registered under
   */
  <P extends Serializable, R extends Serializable>JobState jobSent(RequestMessage<P, R> request, BlockingQueue<ResponseMessage<R>> responseQueue, String executionID) {
    // State of record
    JobState state = new JobState(null,request,request.applicableNodesProvided());
    // A broadcast has no member, so the state is created with null. It gets a separate ack timeout
    // and job timeout.
    jobStates.put(executionID, state);

    // Set the timeout for the ACK and the job to complete
    delayQueue.add(new AgnosticAckTimeoutTask(executionID, ackTimeout, System::currentTimeMillis, state));
    delayQueue.add(new AgnosticJobTimeoutTask(executionID, jobTimeout, System::currentTimeMillis, request, responseQueue, this));
    return state;
  }


  public JobState getJobStatus(String executionID) {

    return jobStates.get(executionID);
  }

  /**
   * An unknown execution ID counts as acknowledged, so a job that has completed or was never
   * registered does not trigger timeout handling.
   */
  public boolean isAckReceivedForJob(String executionID) {
    JobState theJob =  jobStates.get(executionID);
    if (theJob != null) {
      return theJob.isAckReceived();
    }
    return true;
  }

  public void tearDown() {
    // Interrupts running timeout tasks before the retry controller is torn down.
    timeoutPool.shutdownNow();
    controller.tearDown();
  }

  /**
   * Removing the state makes later responses for this execution be ignored.
   */
  public void jobComplete(String executionID) {
    jobStates.remove(executionID);
  }
}
