/*
 * Marks a job's acknowledgement timeout as passed when it runs; TimeoutTask holds the execution
 * ID, the delay and the clock supplier.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import java.util.function.Supplier;

/**
 * The acknowledgement timeout of a job sent to every applicable member: when it expires, the
 * members that acknowledged by then are the ones whose responses the job waits for; later replies
 * are not counted.
 */
public class AgnosticAckTimeoutTask extends TimeoutTask {

    private final JobState jobState;

    public AgnosticAckTimeoutTask(String executionID, long ackTimeout, Supplier<Long> getCurrentTime, JobState jobState) {
        super(executionID, ackTimeout, getCurrentTime);
        this.jobState = jobState;
    }

    @Override
    public void run() {
        // After this, ResponseBucketImpl stops waiting once it has taken the expected number of
        // responses.
        jobState.ackTimeoutPassed();
    }
}
