/*
 * Measures time accumulated across repeated start and stop runs, read from a Guava Ticker, and
 * counts how many runs were started. Only elapsedNanos and timesCalled feed the JSON creator.
 * Running state, start tick and ticker are left out, so a deserialized stopwatch is stopped and
 * reads the system ticker. merge and diff return new stopped stopwatches with summed or subtracted
 * totals, and count a running run up to the moment of the call.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Ticker;

import java.util.Objects;

public class Stopwatch extends JsonSerializableMetric<Stopwatch> {
    @JsonIgnore
    private final Ticker ticker;
    @JsonIgnore
    private boolean isRunning;
    @JsonIgnore
    private long elapsedNanos;
    @JsonIgnore
    private long startTick;

    private final Counter timesCalled;

    public Stopwatch(Ticker ticker) {
        this.ticker = ticker;
        this.timesCalled = new Counter();
    }

    public Stopwatch() {
        this(Ticker.systemTicker());
    }

    public Stopwatch(Stopwatch stopwatch) {
        // The ticker is shared but the call counter is copied, so the copy and the source count
        // calls independently.
        this.ticker = stopwatch.ticker;
        this.isRunning = stopwatch.isRunning;
        this.elapsedNanos = stopwatch.elapsedNanos;
        this.startTick = stopwatch.startTick;
        this.timesCalled = stopwatch.timesCalled.copy();
    }

    @JsonCreator
    public Stopwatch(@JsonProperty("elapsedNanos") long elapsedNanos,
                     @JsonProperty("timesCalled") long timesCalled) {
        // A deserialized stopwatch is stopped, has start tick 0 and reads the system ticker.
        this(Ticker.systemTicker(), false, elapsedNanos, 0, timesCalled);
    }

    public Stopwatch(Ticker ticker, boolean isRunning, long elapsedNanos, long startTick, long timesCalled) {
        this.ticker = ticker;
        this.isRunning = isRunning;
        this.elapsedNanos = elapsedNanos;
        this.startTick = startTick;
        this.timesCalled = new Counter(timesCalled);
    }

    public Stopwatch startIfNotRunning() {
        if (isRunning) {
            return this;
        }

        return start();
    }

    public Stopwatch start() {
        if (isRunning) {
            // Restarting a running stopwatch undoes its earlier count and drops the time since the
            // previous start. For example, start at 100, start again at 150 and stop at 200 give
            // 50 ns and 1 call.
            timesCalled.decrementAndGet();
        }
        isRunning = true;
        timesCalled.incrementAndGet();
        startTick = readTime();

        return this;
    }

    public Stopwatch cancel() {
        // Drops the current run without adding its time, and removes it from the call count.
        if (isRunning) {
            timesCalled.decrementAndGet();
        }
        isRunning = false;

        return this;
    }

    public Stopwatch stop() {
        long tick = readTime();

        if (!isRunning) {
            return this;
        }

        isRunning = false;
        // Example: started at tick 1000 and stopped at 1600 adds 600 ns.
        elapsedNanos += tick - startTick;

        return this;
    }

    public Stopwatch reset() {
        // startTick is left as is; that is harmless because isRunning is false and start
        // overwrites it.
        elapsedNanos = 0;
        isRunning = false;
        timesCalled.reset();
        return this;
    }

    @JsonProperty
    public long getElapsedNanos() {
        // While running, the current run is added up to now. For example, 500 ns stored, started
        // at 1000 and read at 1300 gives 800.
        return isRunning ? readTime() - startTick + elapsedNanos : elapsedNanos;
    }

    @JsonIgnore
    public boolean isRunning() {
        return isRunning;
    }

    public long getTimesCalled() {
        return timesCalled.get();
    }

    private long readTime() {
        return ticker.read();
    }

    public Stopwatch merge(Stopwatch otherStopwatch) {
        if (otherStopwatch == null) {
            return copy();
        }

        // Uses getElapsedNanos, so time from a run still in progress is included, and the result
        // is a stopped stopwatch with start tick 0.
        long newElapsedNanos = getElapsedNanos() + otherStopwatch.getElapsedNanos();
        long newTimesCalled = timesCalled.get() + otherStopwatch.timesCalled.get();

        return new Stopwatch(ticker, false, newElapsedNanos, 0, newTimesCalled);
    }

    public Stopwatch diff(Stopwatch otherStopwatch) {
        if (otherStopwatch == null) {
            return copy();
        }

        // Goes negative if the other stopwatch holds more time or more calls.
        long newElapsedNanos = getElapsedNanos() - otherStopwatch.getElapsedNanos();
        long newTimesCalled = timesCalled.get() - otherStopwatch.timesCalled.get();

        return new Stopwatch(ticker, false, newElapsedNanos, 0, newTimesCalled);
    }

    public Stopwatch copy() {
        return new Stopwatch(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("isRunning", isRunning)
                .add("elapsedNanos", elapsedNanos)
                .add("startTick", startTick)
                .add("timesCalled", timesCalled)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Stopwatch stopwatch = (Stopwatch) o;
        // Compares ticker and startTick as well, so stopwatches with the same totals but different
        // tickers are not equal; PerformanceMetrics.equals inherits this through its maps.
        return isRunning == stopwatch.isRunning &&
                elapsedNanos == stopwatch.elapsedNanos &&
                startTick == stopwatch.startTick &&
                ticker.equals(stopwatch.ticker) &&
                timesCalled.equals(stopwatch.timesCalled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ticker, isRunning, elapsedNanos, startTick, timesCalled);
    }
}
