/*
 * Flushes the single case metrics on an interval taken from the metrics manager's own setting
 * rather than from a fixed constant. The interval is read through a memoizing supplier that is
 * built once in the constructor. shouldExecute compares the tracker's clock with the last
 * execution plus that interval, so getInterval and shouldExecute both see the same cached value.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * A task for flushing the single case metrics.
 */
public class SingleCaseMetricsFlushTask extends PulseTask.BasicPulseTask {

    public static final String NAME = "SingleCaseMetricsFlush";

    private final PulseTask.ExecutionTracker executionTracker;
    private final SingleCaseMetricsManager singleCaseMetricsManager;
    private final Supplier<Integer> singleCaseFlushIntervalSupplier;

    /**
     * Construct the task.
     *
     * @param parameters the parameters from the global pulse
     * @param singleCaseMetricsManager the manager for the single case metrics
     */
    @Inject
    public SingleCaseMetricsFlushTask(
            TaskParameters parameters,
            SingleCaseMetricsManager singleCaseMetricsManager) {
        super(NAME, parameters.getExecutionTracker());

        this.executionTracker = parameters.getExecutionTracker();
        this.singleCaseMetricsManager = singleCaseMetricsManager;
        this.singleCaseFlushIntervalSupplier = getSingleCaseMetricsFlushIntervalSupplier(singleCaseMetricsManager);
    }

    @Override
    public void execute(PublicAPI tools) {
        singleCaseMetricsManager.flush();
    }

    @Override
    public Duration getInterval() {
        // The supplier's count of seconds becomes the interval unchanged; for example, 120 gives a
        // two-minute Duration.
        long singleCaseFlushIntervalSeconds = TimeUnit.SECONDS.toSeconds(singleCaseFlushIntervalSupplier.get());
        return Duration.ofSeconds(singleCaseFlushIntervalSeconds);
    }

    @Override
    public boolean shouldExecute() {
        // The check is strictly after: with lastExecuted at t and a 60-second interval, a check at
        // exactly t+60s returns false and one at t+61s returns true.
        return executionTracker.now().isAfter(executionTracker.lastExecuted().plus(getInterval()));
    }

    /**
     * A changed setting in the manager takes effect on the first read after the cached value
     * expires.
     */
    private Supplier<Integer> getSingleCaseMetricsFlushIntervalSupplier(SingleCaseMetricsManager singleCaseMetricsManager) {
        // The configured interval is cached for five minutes.
        return Suppliers.memoizeWithExpiration(
                singleCaseMetricsManager::getSingleCaseFlushMetricsIntervalInSeconds,
                300L,
                TimeUnit.SECONDS);
    }
}
