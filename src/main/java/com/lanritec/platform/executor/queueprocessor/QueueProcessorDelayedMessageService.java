/*
 * Contract with two parameterless void operations, processMessages and defragSysDelayedQueue.
 */
package com.lanritec.platform.executor.queueprocessor;

public interface QueueProcessorDelayedMessageService {
    void processMessages();
    void defragSysDelayedQueue();
}
