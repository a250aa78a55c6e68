package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.platform.remoteexecution.internal.RequestManager;

import java.util.concurrent.DelayQueue;
import java.util.function.Supplier;

/**
 * The acknowledgement timeout of a job sent to one member: when it expires and the member has not
 * acknowledged the job, the job is sent again (and this task waits again), until the retries
 * allowed are used up and the job fails for that member.
 */
public class RetryTask extends TimeoutTask {

    private final RequestManager requestManager;
    private final AcknowledgeRetryController controller;
    private final DelayQueue<TimeoutTask> delayQueue;

    public RetryTask(String executionID, long ackTimeout, Supplier<Long> getCurrentTime, RequestManager requestManager,
            AcknowledgeRetryController controller, DelayQueue<TimeoutTask> delayQueue) {
        super(executionID, ackTimeout, getCurrentTime);
        this.requestManager = requestManager;
        this.controller = controller;
        this.delayQueue = delayQueue;
    }

    @Override
    public void run() {
        String executionID = getExecutionID();
        if (requestManager.isAckReceivedForJob(executionID)) {
            return;
        }
        JobState jobState = requestManager.getJobStatus(executionID);
        if (jobState != null && controller.retryJob(jobState, executionID)) {
            // the job was sent again: wait for its acknowledgement once more
            setDelay();
            delayQueue.add(this);
        }
    }
}
