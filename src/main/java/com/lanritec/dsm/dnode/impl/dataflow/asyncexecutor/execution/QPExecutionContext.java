/*
 * Records execution metrics for one queue processor message. Construction starts a stopwatch and
 * takes an initial PAL statistics snapshot. close stops the timer, stores the elapsed milliseconds
 * and, when both snapshots exist, stores stat values from the final snapshot. Time and PAL getters
 * refuse to answer until close has run, and the success flag is set by the executor.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Container class for QPExecution context.
 */
public class QPExecutionContext implements AutoCloseable {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final QueueProcessorExecutionConfig config;
    private final Stopwatch executionProfiler;
    /**
     * Null when the requestor's PAL is absent or is not an IPAL; in that case no PAL values are
     * ever stored.
     */
    private final LUStatistic initialSnapshot;
    private long execTimeMs;
    /**
     * Stays null unless both the initial and final snapshots were available.
     */
    private Map<String, Number> pals;
    /**
     * Remains false unless setCompletedSuccessfully is called, so any exception path counts as a
     * failure.
     */
    private boolean completedSuccessfully = false;

    public QPExecutionContext(QueueProcessorExecutionConfig config) {
        this.config = config;
        executionProfiler = Stopwatch.createStarted();
        initialSnapshot = takePALSnapshot();
    }

    public void setCompletedSuccessfully() {
        completedSuccessfully = true;
    }

    public boolean completedSuccessfully() {
        return completedSuccessfully;
    }

    public QueueProcessorExecutionConfig getConfig() {
        return config;
    }

    public Map<String, Number> getPALs() {
        assertTimerIsStopped();
        // Returns an immutable copy, or null when no PAL values were captured.
        return pals != null ? ImmutableMap.copyOf(pals) : null;
    }

    public long getExecTimeMs() {
        assertTimerIsStopped();
        return execTimeMs;
    }

    /**
     * Guards the metric getters: reading them before close throws IllegalStateException.
     */
    private void assertTimerIsStopped() {
        if (executionProfiler.isRunning()) {
            throw new IllegalStateException("QP metrics timer is still running!");
        }
    }

    @Override
    public void close() {
        // Stopping must come before calculating so the elapsed time is final. A second close would
        // call stop on an already stopped Guava Stopwatch, which throws IllegalStateException.
        stopTimer();
        calculateMetrics();
    }

    private void stopTimer() {
        executionProfiler.stop();
    }

    private void calculateMetrics() {
        execTimeMs = executionProfiler.elapsed(TimeUnit.MILLISECONDS);
        if (initialSnapshot != null) {
            LUStatistic finalSnapshot = takePALSnapshot();
            if (finalSnapshot != null) {
                initialSnapshot.takeDifference(finalSnapshot);
                // The stat values are taken from the final snapshot only after takeDifference has
                // been run against it.
                pals = finalSnapshot.getStatValues();
            }
        }
    }

    private LUStatistic takePALSnapshot() {
        // SafeCast turns a null PAL, or one that is not an IPAL, into an empty Optional, which
        // yields a null snapshot instead of an exception.
        return SafeCast.on(IPAL.class).cast(config.getAPI().getRequestor().getPAL()).map(IPAL::getLUStatistic).orElse(null);
    }

    @Override
    public String toString() {
        // omitNullValues drops the initial snapshot and pals from the output when they are null.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("config", config)
                .add("initial-snapshot", initialSnapshot)
                .add("exec-time-ms", execTimeMs)
                .add("pals", pals).toString();
    }
}
