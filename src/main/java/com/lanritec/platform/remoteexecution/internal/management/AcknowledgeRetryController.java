/*
 * Drives acknowledgement retries for remote jobs. A self-resubmitting loop on the retry executor
 * takes timeout tasks from the acknowledge queue and runs each one on the management pool.
 * retryJob decides for one job whether to resend its request to the recipient or give up and fail
 * the job through the execution manager, and either outcome publishes a diagnostic event. The loop
 * starts in the constructor, so the controller is active once injected, and tearDown stops both
 * pools.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.remoteexecution.internal.AcknowledgeQueue;
import com.lanritec.platform.remoteexecution.internal.ExecutionManager;
import com.lanritec.platform.remoteexecution.internal.IRemoteExecutionBroker;
import com.lanritec.platform.remoteexecution.internal.RequestMessage;
import com.lanritec.platform.remoteexecution.internal.RequestMessageImpl;
import com.lanritec.platform.remoteexecution.management.UnresponsiveNodeException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class AcknowledgeRetryController  {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    final private LogHelper oLog = new LogHelper("RemoteExecution");

    final AcknowledgeQueue acknowledgeQueue;
    final ThreadPoolExecutor timeoutPool;
    private final ExecutionManager executionManager;
    ExecutorService executor;
    private IRemoteExecutionBroker broker;
    private Diagnostic diagnostic;
    private REConfiguration config;
    /**
     * Checked by the loop before each take, and volatile so that a write from tearDown's thread is
     * seen by the loop's thread.
     */
    volatile boolean shutdown = false;


    @Inject
    public AcknowledgeRetryController(IRemoteExecutionBroker broker,
                                      ExecutionManager executionManager,
                                      AcknowledgeQueue acknowledgeQueue,
                                      Diagnostic diagnostic,
                                      REConfiguration config) {
        this.executionManager = executionManager;
        this.diagnostic = diagnostic;
        this.acknowledgeQueue = acknowledgeQueue;
        this.broker = broker;
        this.config = config;
        // The handler only logs, so a timeout task rejected when the pool's queue and its max
        // threads are full is never run.
        timeoutPool = config.getResiliencyThreadPool((task, threadPool) -> {
            oLog.error("Task rejected from remote execution management thread pool. Consider increasing the remoteexecution/management/threads/max setting.");
        });

        executor = config.getRetryManagmentService();
        // Starts the acknowledgement loop; the executor from config has a single thread, so only
        // one AckManagementTask takes from the queue at a time.
        executor.execute(new AckManagementTask());
    }

    public void tearDown() {
        timeoutPool.shutdownNow();
        // shutdownNow interrupts the loop while it is blocked in take, which ends the loop without
        // resubmitting it.
        executor.shutdownNow();
        shutdown = true;
    }

    /**
     *
     * @param jobState the state of the job awaiting acknowledgement
     * @param executionID the execution ID of the job
     * @return true if remote request was resent
     */
    public boolean retryJob(JobState jobState, String executionID) {
        RequestMessage request = jobState.getRequest();
        List<UUID> member = Collections.singletonList((jobState.getRecipient()));
        Event retryEvent = null;
        boolean resent = false;

        int maxRetries = jobState.getAllowedRetries();
        int retries = jobState.getAckRetryCount();

        // The count is checked before it is raised. With JobState's allowance of 2, counts 0 and 1
        // resend, and the third timeout, at count 2, fails the job.
        if (retries < maxRetries) {
            jobState.addRetry();
            // The copy keeps the original task and unique job ID but is addressed only to the
            // recipient; the requesting node string must parse as a UUID or fromString throws.
            RequestMessage retry = new RequestMessageImpl<>(request.getTask(),
                                          member,
                                          request.getUniqueJobID(),
                                          UUID.fromString(request.getRequestingNode()));
            broker.publishToTopic(retry);
            retryEvent = Events.REMOTEEXECUTION_ACK_RETRY.getEvent(String.format("Did not receive acknowledgment for remote job %s. Resending job",
                                                                                 executionID));
            resent = true;
        } else {
            executionManager.failJob(jobState.getRecipient().toString(), request.getUniqueJobID(), executionID, request.applicableNodesProvided());
            retryEvent = Events.REMOTEEXECUTION_FAILURE.getEvent(String.format("Remote node %s failed to acknowledge job", jobState.getRecipient()));
            // The failure event's payload is filled with the job ID, the job class and an
            // UnresponsiveNodeException naming the execution and the recipient.
            RemoteExecutionPayload payload = (RemoteExecutionPayload) retryEvent.getPayLoad();
            payload.setTaskId(request.getUniqueJobID());
            payload.setJobName(request.getJobClass());
            payload.setException(new UnresponsiveNodeException(executionID, jobState.getRecipient().toString()));
        }
        if (retryEvent != null) {
            diagnostic.publish(retryEvent);
        }
        return resent;
    }

    class AckManagementTask implements Runnable {

        @Override
        public void run() {

            if (!shutdown) {
                try {
                    // Blocks until the queue yields a task, hands it to the management pool, then
                    // resubmits this loop for the next take.
                    TimeoutTask task = acknowledgeQueue.getAckTimeoutQueue().take();
                    timeoutPool.execute(task);
                    executor.execute(new AckManagementTask());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and, because it does not resubmit, ends the
                    // loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
