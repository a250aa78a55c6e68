/*
 * Contract for inspecting and controlling the data flow behind a named queue processor: reading
 * its QueueProcessorStatus, and resuming, stopping, resubmitting or clearing its messages. Each
 * control call returns a boolean and may throw QueueProcessorManagementOperationsException.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface QueueProcessorDataflowManagement
{
    QueueProcessorStatus getQueueProcessorStatus(PublicAPI api, String queueProcessorName);

    boolean resumeDataFlow(PublicAPI api, String queueProcessorName, String serviceInstanceId)
            throws QueueProcessorManagementOperationsException;

    boolean stopDataFlow(PublicAPI api, String queueProcessorName) throws QueueProcessorManagementOperationsException;

    boolean resubmitDataFlow(PublicAPI api, String queueProcessorName)
            throws QueueProcessorManagementOperationsException;

    boolean clearMessages(PublicAPI api, String queueProcessorName, String nodeId)
            throws QueueProcessorManagementOperationsException;
}
