/*
 * Times only the source's own work, using the stopwatch inherited from SimpleMetricTracker:
 * lifecycle events start and stop it, so only the stretches between records count. Reading the
 * time hands back what has been gathered and lets a running stretch go on.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Ticker;

/**
 * Times the primary source: the time it takes to produce its records, that is the time from the
 * start, and from the end of each record's processing, to the next record or the completion. What
 * the following stages do with a record is theirs, not the source's.
 */
public class PrimarySourceStageMetricTracker extends MetricTracker.SimpleMetricTracker {

    PrimarySourceStageMetricTracker() {
        super();
    }

    PrimarySourceStageMetricTracker(Ticker ticker) {
        super(ticker);
    }

    @Override
    public void onInit() {
        startIfStopped();
    }

    @Override
    public void beforeRecordProcessing() {
        stopIfRunning();
    }

    @Override
    public void afterRecordProcessing() {
        startIfStopped();
    }

    @Override
    public void beforeOnCompleted() {
        stopIfRunning();
    }

    /**
     * Both helpers check the state first, so repeated or out-of-order events never start a running
     * stopwatch or stop a stopped one.
     */
    void startIfStopped() {
        if (!getStopwatch().isRunning()) {
            getStopwatch().start();
        }
    }

    void stopIfRunning() {
        if (getStopwatch().isRunning()) {
            getStopwatch().stop();
        }
    }

    /**
     * The time gathered so far; a running interval is taken up to now and goes on.
     */
    @Override
    public long getAdjustedTime() {
        // Example: started at 0 ms, stopped at 5 for a record, restarted at 8 and read at 10. The
        // stop closes the stretch from 8 to 10, so the reading covers 7 ms, and the stopwatch
        // starts again because it was running.
        boolean running = getStopwatch().isRunning();
        stopIfRunning();
        long elapsed = getElapsedTimeAndReset();
        if (running) {
            getStopwatch().start();
        }
        return elapsed;
    }
}
