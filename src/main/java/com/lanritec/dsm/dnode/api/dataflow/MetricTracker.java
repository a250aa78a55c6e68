/*
 * Hooks a processing stage calls around each record, each completion, each pulse and each flush,
 * plus getAdjustedTime for reading a time figure. SimpleMetricTracker gives no-op hooks and a zero
 * time, and lets subclasses record time on a Guava Stopwatch built unstarted from an injectable
 * Ticker.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

public interface MetricTracker {

    void onInit();

    void beforeRecordProcessing();

    void afterRecordProcessing();

    void beforeOnCompleted();

    void afterOnCompleted();

    void beforePulse();

    void afterPulse();

    void beforeFlush();

    void afterFlush();

    /**
     * SimpleMetricTracker returns 0 here; StandardStageMetricTracker returns the accumulated
     * nanoseconds.
     */
    long getAdjustedTime();

    class SimpleMetricTracker implements MetricTracker {

        private final Stopwatch stopwatch;

        /**
         * Package-private so a controllable Ticker can be supplied; the public constructor uses
         * the system clock.
         */
        SimpleMetricTracker(Ticker ticker) {
            stopwatch = Stopwatch.createUnstarted(ticker);
        }

        public SimpleMetricTracker() {
            this(Ticker.systemTicker());
        }

        @Override
        public void onInit() {
          // Override me
        }

        @Override
        public void beforeRecordProcessing() {
          // Override me
        }

        @Override
        public void afterRecordProcessing() {
          // Override me
        }

        @Override
        public void beforeOnCompleted() {
          // Override me
        }

        @Override
        public void afterOnCompleted() {
          // Override me
        }

        @Override
        public void beforePulse() {
          // Override me
        }

        @Override
        public void afterPulse() {
          // Override me
        }

        @Override
        public void beforeFlush() {
          // Override me
        }

        @Override
        public void afterFlush() {
          // Override me
        }

        @Override
        public long getAdjustedTime() {
            return 0;
        }

        protected Stopwatch getStopwatch() {
            return stopwatch;
        }

        /**
         * Reads the accumulated nanoseconds and then resets the stopwatch to zero and stopped.
         * Each call therefore reports only the time gathered since the previous call; for example,
         * 4 ms measured gives 4000000, and an immediate second call gives 0.
         */
        protected long getElapsedTimeAndReset() {
            long elapsedNanos = getStopwatch().elapsed(TimeUnit.NANOSECONDS);
            getStopwatch().reset();
            return elapsedNanos;
        }
    }
}
