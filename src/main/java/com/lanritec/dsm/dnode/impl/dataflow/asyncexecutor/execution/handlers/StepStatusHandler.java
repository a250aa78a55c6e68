/*
 * Resets the thread's step processing status before a message runs and updates its method status
 * afterwards. Both steps fetch the status from the config's API thread and do nothing when it is
 * null.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.handlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.QPExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.PreExecutionHandler;

public class StepStatusHandler implements PreExecutionHandler<QueueProcessorExecutionConfig>, PostExecutionHandler<QPExecutionContext> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void beforeExecution(QueueProcessorExecutionConfig config) {
        clearStepStatus(config);
    }

    @Override
    public void afterExecution(QPExecutionContext context) {
        updateMethodStatus(context);
    }

    private void clearStepStatus(QueueProcessorExecutionConfig config) {
        ProcessingStatus status = getProcessingStatus(config);
        if (status != null) {
            status.clear();
        }
    }

    private void updateMethodStatus(QPExecutionContext context) {
        ProcessingStatus status = getProcessingStatus(context.getConfig());
        if (status != null) {
            status.updateMethodStatus();
        }
    }

    private ProcessingStatus getProcessingStatus(QueueProcessorExecutionConfig config) {
        // The status is fetched again on each call rather than cached, so the pre and post steps
        // each read whatever the thread holds at that moment.
        return config.getAPI().getThread().getStepStatus();
    }
}
