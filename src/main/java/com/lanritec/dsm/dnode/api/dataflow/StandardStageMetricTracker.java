/*
 * Times record processing, pulses and flushes on one shared stopwatch by starting it in each
 * before hook and stopping it in the matching after hook. Because it is never reset between
 * intervals, time builds up until getAdjustedTime drains it. Guava's Stopwatch throws
 * IllegalStateException if start is called while it is running or stop is called while it is
 * stopped, so the before and after calls must stay paired and must not nest.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Ticker;

public class StandardStageMetricTracker extends MetricTracker.SimpleMetricTracker {

    StandardStageMetricTracker() {
        super();
    }

    StandardStageMetricTracker(Ticker ticker) {
        super(ticker);
    }

    @Override
    public void beforeRecordProcessing() {
        getStopwatch().start();
    }

    @Override
    public void afterRecordProcessing() {
        getStopwatch().stop();
    }

    @Override
    public void beforePulse() {
        getStopwatch().start();
    }

    @Override
    public void afterPulse() {
        getStopwatch().stop();
    }

    @Override
    public void beforeFlush() {
        getStopwatch().start();
    }

    @Override
    public void afterFlush() {
        getStopwatch().stop();
    }

    @Override
    public long getAdjustedTime() {
        // While a timed section is still open it reports 0 and keeps the running total. Otherwise
        // it returns and clears the sum; for example, a 3 ms record plus a 2 ms flush yields
        // 5000000.
        if (getStopwatch().isRunning()) {
            return 0;
        }

        return getElapsedTimeAndReset();
    }
}
