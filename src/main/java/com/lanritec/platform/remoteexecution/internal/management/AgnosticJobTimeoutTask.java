/*
 * Runs when a job's timeout expires and ends the job if RequestManager still reports a status for
 * it. It then puts a final response into the job's response queue that has no payload and a
 * TimeoutException as its cause. ResponseBucketImpl.get treats that cause as the end of the job,
 * so anyone still waiting on the queue is released.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.RequestManager;
import com.lanritec.platform.remoteexecution.internal.RequestMessage;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * The timeout of a job sent to every applicable member: when it expires and the job is still
 * running, the job is ended and those waiting on its responses get a final response that fails
 * with a timeout.
 */
public class AgnosticJobTimeoutTask<R extends Serializable> extends TimeoutTask {

    private final RequestMessage request;
    private final BlockingQueue<ResponseMessage<R>> responseQueue;
    private final RequestManager requestManager;

    public AgnosticJobTimeoutTask(String executionID, long jobTimeout, Supplier<Long> getCurrentTime, RequestMessage request,
            BlockingQueue<ResponseMessage<R>> responseQueue, RequestManager requestManager) {
        super(executionID, jobTimeout, getCurrentTime);
        this.request = request;
        this.responseQueue = responseQueue;
        this.requestManager = requestManager;
    }

    @Override
    public void run() {
        String executionID = getExecutionID();
        // A null status means the job is no longer tracked, so nothing is marked complete and no
        // failure response is queued.
        if (requestManager.getJobStatus(executionID) == null) {
            // the job completed in time
            return;
        }
        requestManager.jobComplete(executionID);
        // The response body is null, so a reader gets null from getResponse along with the
        // TimeoutException cause; the message is typed FINAL_RESPONSE.
        responseQueue.offer(new ResponseMessage<R>(null, request.getRequestingNode(), request.getUniqueJobID(),
                new TimeoutException("Remote job " + executionID + " did not complete in time"), ResponseMessage.ResponseType.FINAL_RESPONSE,
                false));
    }
}
