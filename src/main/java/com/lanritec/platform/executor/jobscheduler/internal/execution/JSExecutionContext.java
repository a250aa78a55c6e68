/*
 * Tracks one job scheduler run. The constructor starts PAL collection through
 * JobSchedulerPALService and starts a Stopwatch. close() stops both, storing the elapsed
 * milliseconds and the map returned by stopPAL. Post-execution handlers then read the two configs,
 * the thread and the success flag. The metric getters work only after close(); while the stopwatch
 * is running they throw IllegalArgumentException, so the context must be closed before handlers
 * read metrics.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PegaExecutionContext;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerPALService;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Job Scheduler execution context
 *
 */
public class JSExecutionContext implements AutoCloseable, PegaExecutionContext {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JobScheduleConfig jobSchedulerConfig;
    private final ActivityExecutionConfig activityExecutionConfig;
    private final JobSchedulerPALService palService;
    private final Stopwatch executionProfiler;

    private final IPRThread thread;

    private Map<String, Number> pals;
    private long execTimeMs;
    private boolean completedSuccessfully = false;

    public JSExecutionContext(JobScheduleConfig jobSchedulerConfig, ActivityExecutionConfig activityExecutionConfig, JobSchedulerPALService palService, IPRThread thread) {
        this.jobSchedulerConfig = Objects.requireNonNull(jobSchedulerConfig);
        this.activityExecutionConfig = Objects.requireNonNull(activityExecutionConfig);
        this.palService = Objects.requireNonNull(palService);
        // PAL collection starts before the stopwatch, so the measured time does not include
        // startPAL itself.
        this.palService.startPAL();

        this.executionProfiler = Stopwatch.createStarted();
        this.thread = Objects.requireNonNull(thread);
    }

    public void setCompletedSuccessfully() {
        // A run can be marked successful only while it is still being timed. After close() this
        // throws IllegalArgumentException and the flag stays false.
        Preconditions.checkArgument(executionProfiler.isRunning(), "JS context completed to measure metrics!");
        completedSuccessfully = true;
    }

    public boolean completedSuccessfully() {
        return completedSuccessfully;
    }

    public JobScheduleConfig getJobSchedulerConfig() {
        return jobSchedulerConfig;
    }

    public ActivityExecutionConfig getActivityExecutionConfig() {
        return activityExecutionConfig;
    }

    public IPRThread getThread() {
        return thread;
    }
    
    public Map<String, Number> getPals() {
        assertTimerIsStopped();
        // Callers get an immutable map, so they cannot alter the stored PAL values.
        return ImmutableMap.copyOf(pals);
    }

    public long getExecTimeMs() {
        assertTimerIsStopped();
        return execTimeMs;
    }

    private void assertTimerIsStopped() {
        Preconditions.checkArgument(!executionProfiler.isRunning(), "JS metrics timer is still running!");
    }

    @Override
    public void close() {
        // Timing stops before PAL collection stops, so execTimeMs does not include stopPAL.
        // Guava's Stopwatch throws IllegalStateException when stopping a watch that is already
        // stopped, so a second close() call throws.
        execTimeMs = executionProfiler.stop().elapsed(TimeUnit.MILLISECONDS);
        pals = palService.stopPAL();
    }

    @Override
    public long getTimeElapsedInMilliseconds() {
        // Unlike getExecTimeMs, this works at any time: it reads the live time while the run is
        // timed and the frozen time after close().
        return executionProfiler.elapsed(TimeUnit.MILLISECONDS);
    }

    @Override
    public String getName() {
        // Builds a label in Guava's Name{key=value, ...} form, for example
        // JSExecutionContext{jsName=Cleanup, jsRuleset=RS, ...}. Null values are printed, not
        // omitted.
        return MoreObjects.toStringHelper(JSExecutionContext.class)
                    .add("jsName", jobSchedulerConfig.getName())
                    .add("jsRuleset", jobSchedulerConfig.getRuleSet())
                    .add("jsRulesetVersion", jobSchedulerConfig.getRuleSetVersion())
                    .add("activity", activityExecutionConfig.getActivityExecutionContext())
                    .toString();
    }

}
