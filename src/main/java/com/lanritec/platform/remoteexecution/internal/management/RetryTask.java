/*
 * Runs when a job's acknowledgement timeout expires. If no acknowledgement has arrived, it asks
 * AcknowledgeRetryController to resend or fail the job; otherwise it marks the job complete in the
 * request manager.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.internal.RequestManager;

import java.util.concurrent.DelayQueue;
import java.util.function.Supplier;

public class RetryTask extends TimeoutTask {

    private static final String VERSION = ModuleVersion.register("$Id:$");


    private final RequestManager requestManager;
    private final AcknowledgeRetryController acknowledgeRetryController;
    private final DelayQueue<TimeoutTask> delayQueue;



    public RetryTask(String executionID, long timeout, Supplier<Long> getCurrentTime, RequestManager requestManager,
                     AcknowledgeRetryController acknowledgeRetryController, DelayQueue<TimeoutTask> delayQueue) {
        super(executionID, timeout, getCurrentTime);
        this.requestManager = requestManager;
        this.acknowledgeRetryController = acknowledgeRetryController;
        this.delayQueue = delayQueue;
    }

    @Override
    public void run() {
        if (!requestManager.isAckReceivedForJob(getExecutionID())) {
            boolean resent = acknowledgeRetryController.retryJob(requestManager.getJobStatus(this.getExecutionID()), this.getExecutionID());

            // A resent job is rescheduled by resetting the end time from now and re-queueing this
            // same task; once retries run out, the task is not re-queued.
            if (resent) {
                this.setDelay();
                delayQueue.add(this);
            }
        } else {
            requestManager.jobComplete(this.getExecutionID());
        }
    }

}
