package com.lanritec.platform.executor.jobscheduler.internal.execution;

import com.lanritec.platform.executor.PostExecutionHandler;

/**
 * A post execution handler is meant to perform actions, which should happen only in the context of job scheduler execution is finished
 *
 */
public interface JSPostExecutionHandler extends PostExecutionHandler<JSExecutionContext> {

    /**
     * Called after the job scheduler run ends; the context is expected to be closed so its metrics
     * can be read.
     */
    @Override
    void afterExecution(JSExecutionContext context);
}
