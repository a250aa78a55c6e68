/*
 * Declares the two alerts the job scheduler raises: one when a job's run fails, and one when a job
 * cannot be registered.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

public interface JobSchedulerAlertLogger {

    void logJobExecutionFailureAlert(JobScheduleConfig config, Throwable runException, PRThread thread);

    void logRegistrationFailureAlert(String jobName, Throwable runException);

}
