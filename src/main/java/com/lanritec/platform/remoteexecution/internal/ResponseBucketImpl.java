/*
 * Hands out, one at a time, the responses that other nodes put into the job's queue, which it
 * takes from ResponseQueueCache under the request's unique job ID. Callers loop on
 * expectingResponses and then call get. expectingResponses keeps the next response in pending, so
 * the check and the get after it see the same message. Both methods are synchronized on the bucket
 * and share pending, taken and finished. finish ends the bucket for good in two cases: the
 * acknowledgement timeout has passed and taken has reached the expected count, or a response
 * carries a TimeoutException.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.JobState;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The replies to a request sent to every node. Which nodes will reply is known only once the
 * acknowledgement timeout has passed: the nodes that acknowledged or replied by then are the ones
 * whose responses are due. Until then, and while a due response has not arrived, asking whether
 * responses are expected blocks. A failure put in the queue (the job timed out) ends the bucket.
 * The response queue is removed from the cache once no more responses are expected.
 */
public class ResponseBucketImpl<R extends Serializable> implements ResponseBucket<R> {
    private static final String VERSION = ModuleVersion.register("$Id$");

    /** How long one wait on the queue lasts before the job state is looked at again. */
    private static final long POLL_MILLIS = 100L;

    private final ResponseQueueCache<R> queueCache;
    private final JobState stateOfJob;
    private final Diagnostic diagnostic;
    private final String executionID;
    /**
     * Null when the cache held no queue for this job ID; expectingResponses then finishes on its
     * first call and returns false.
     */
    private final BlockingQueue<ResponseMessage<R>> queue;

    /** A response taken from the queue while deciding whether responses are expected. */
    private ResponseMessage<R> pending;
    /**
     * Responses handed out by get, failure responses included; compared with
     * stateOfJob.getExpectedNumberOfResponses().
     */
    private int taken;
    /**
     * Set only by finish and never cleared, so once true every later expectingResponses returns
     * false unless a response is still pending.
     */
    private boolean finished;

    public ResponseBucketImpl(ResponseQueueCache<R> queueCache, JobState stateOfJob, Diagnostic diagnostic) {
        this.queueCache = queueCache;
        this.stateOfJob = stateOfJob;
        this.diagnostic = diagnostic;
        this.executionID = stateOfJob.getRequest().getUniqueJobID();
        this.queue = queueCache.getQueue(executionID);
    }

    @Override
    public synchronized boolean expectingResponses() throws InterruptedException {
        // Each pass blocks for at most POLL_MILLIS, so the acknowledgement-timeout check below is
        // repeated at least that often while no response arrives.
        while (true) {
            if (pending != null) {
                return true;
            }
            if (finished) {
                return false;
            }
            if (queue == null) {
                finish();
                return false;
            }
            // Example: three responses expected, three taken and the acknowledgement timeout
            // passed leads to one last non-blocking poll. If that poll finds nothing, the bucket
            // ends.
            if (stateOfJob.ackTimeoutHasPassed() && taken >= stateOfJob.getExpectedNumberOfResponses()) {
                // the queue may still hold a response that arrived just now
                pending = queue.poll();
                if (pending == null) {
                    finish();
                    return false;
                }
                return true;
            }
            // A timed-out poll leaves pending null and the loop checks the job state again.
            pending = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized R get() throws ExecutionException, InterruptedException {
        // May block inside expectingResponses; the monitor is reentrant, so calling it from this
        // synchronized method is allowed.
        if (!expectingResponses()) {
            throw new IllegalStateException("No more responses are expected for remote job " + executionID);
        }
        ResponseMessage<R> response = pending;
        pending = null;
        // Counted before the failure check, so a timeout response also raises taken.
        taken++;
        Exception failure = response.getCauseOfFailure();
        if (failure instanceof TimeoutException) {
            // put in the queue on this node when the job timed out: nothing more will come
            finish();
        }
        publish(response, failure);
        return response.getResponse();
    }

    /**
     * Called at most once from expectingResponses, because finished is checked first there; get
     * may call it after a timeout response as well.
     */
    private void finish() {
        finished = true;
        queueCache.removeQueue(executionID);
    }

    /**
     * The payload is filled and published only when the event is enabled; the response's executing
     * node is the source and the requesting node is the target.
     */
    private void publish(ResponseMessage<R> response, Exception failure) {
        Event<?> event = Events.REMOTEEXECUTION_RES_REC.getEvent(
                String.format("Received response message. [%s]", stateOfJob.getRequest().getJobClass()));
        if (event.isEnabled()) {
            RemoteExecutionPayload payload = (RemoteExecutionPayload) event.getPayLoad();
            payload.setSourceNodeId(response.getExecutingNode());
            payload.setTargetNodeId(stateOfJob.getRequest().getRequestingNode());
            payload.setTaskId(executionID);
            payload.setJobName(stateOfJob.getRequest().getJobClass());
            payload.setJobData(stateOfJob.getRequest().getJobData());
            payload.setException(failure);
            payload.setEventCreationTime(System.currentTimeMillis());
            diagnostic.publish(event);
        }
    }
}
