/*
 * Reports successful job scheduler runs to the platform monitor. afterExecution drops failed runs,
 * then builds a JobSchedulerExecMetrics from the context's configs, execution time, schedule and
 * recurrence times. It passes the metrics with the context's thread to PlatformEvents.INSTANCE.
 * Because it reads getExecTimeMs, the context must already be closed when this handler runs.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulerBasicInfo;
import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulerExecMetrics;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSPostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;

import java.util.Calendar;
import java.util.Optional;

/**
 * This handler is responsible for sending successful job scheduler execution info to the monitor.
 *
 */
public class JobSchedulerUsageMonitor implements JSPostExecutionHandler {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void afterExecution(JSExecutionContext context) {
        // Nothing is sent for runs that were not marked successful.
        if (!context.completedSuccessfully()) {
            return;
        }

        notifyEvent(context);
    }

    private void notifyEvent(JSExecutionContext context) {
        JobSchedulerExecMetrics metrics = createJobSchedulerExecMetrics(context);
        PlatformEvents.INSTANCE.notifyJobSchedulerMonitor(context.getThread(), metrics);
    }

    private JobSchedulerExecMetrics createJobSchedulerExecMetrics(JSExecutionContext context) {
        JobSchedulerBasicInfo jobSchedulerBasicInfo = new JobSchedulerBasicInfo(context.getJobSchedulerConfig().getName(), context.getJobSchedulerConfig().getRuleSet(),
                context.getJobSchedulerConfig().getRuleSetVersion());
        ActivityExecutionContext activityExecutionContext = context.getActivityExecutionConfig().getActivityExecutionContext();

        RecurrencePattern recurrencePattern = context.getJobSchedulerConfig().getRecurrence();
        // With no recurrence pattern, both the reference time and the current time are passed on
        // as null instead of failing.
        Calendar referenceTime = (Calendar) Optional.ofNullable(recurrencePattern).map(RecurrencePattern::getReferenceTime).orElse(null);
        Calendar currentTime = (Calendar) Optional.ofNullable(recurrencePattern).map(RecurrencePattern::getCurrentTime).orElse(null);

        // Uses the string form of the job schedule when one is present and falls back to the
        // schedule name otherwise. orElse evaluates the fallback in both cases.
        String schedule = (String) context.getJobSchedulerConfig().getJobSchedule().map(Object::toString)
                .orElse(context.getJobSchedulerConfig().getScheduleName());

        // The execution time comes from the context, so calling this before close() would throw
        // IllegalArgumentException.
        return JobSchedulerExecMetrics.builder(jobSchedulerBasicInfo).activityContext(activityExecutionContext).execTimeInMs(context.getExecTimeMs())
                .scheduleName(schedule).referenceTime(referenceTime).currentTime(currentTime).build();
    }
}
