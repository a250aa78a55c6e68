/*
 * Measures one interval in milliseconds from a Guava Ticker and can be merged with other timers as
 * a metric. The sentinels Long.MAX_VALUE for startTime and Long.MIN_VALUE for endTime mark "not
 * started" and "not stopped", and started(), stopped(), getElapsedTime and merge all branch on
 * them. Times are read from the ticker's own origin, so values are only comparable between timers
 * using the same kind of ticker.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

public class Timer extends JsonSerializableMetric<Timer> {

    /**
     * Excluded from JSON, so a deserialized timer gets whatever ticker its constructor supplies
     * rather than a stored one.
     */
    @JsonIgnore
    private final Ticker ticker;

    /**
     * Long.MAX_VALUE means not started and Long.MIN_VALUE means not stopped; the constructors
     * default to these sentinels when no value is given.
     */
    private long startTime;
    private long endTime;

    public Timer(final Ticker ticker, final long startTime, final long endTime) {
        this.ticker = ticker;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Timer(final Ticker ticker, final long startTime) {
        this(ticker, startTime, Long.MIN_VALUE);
    }

    public Timer() {
        this(Ticker.systemTicker());
    }

    public Timer(final Ticker ticker) {
        this(ticker, Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public Timer(final Timer other) {
        this(other.ticker, other.startTime, other.endTime);
    }

    /**
     * May be called once; a second call fails the state check, and calling it on a copied or
     * merged started timer fails too.
     */
    public long start() {
        Preconditions.checkState(!started(), "Timer has been already started");

        startTime = getCurrentTime();
        return startTime;
    }

    public boolean started() {
        return startTime != Long.MAX_VALUE;
    }

    /**
     * Not guarded against repeated calls, so each call moves endTime to the current reading.
     */
    public long stop() {
        Preconditions.checkState(started(), "Timer has not been started");

        endTime = getCurrentTime();
        return endTime;
    }

    public boolean stopped() {
        return endTime != Long.MIN_VALUE;
    }

    /**
     * Clears only the end, so the timer counts as running again from its original startTime and
     * getElapsedTime resumes growing from that start.
     */
    public void resetStopped() {
        endTime = Long.MIN_VALUE;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Ticker readings are nanoseconds; conversion truncates to whole milliseconds.
     */
    private long getCurrentTime() {
        return TimeUnit.MILLISECONDS.convert(ticker.read(), TimeUnit.NANOSECONDS);
    }

    @JsonIgnore
    public long getElapsedTime() {
        // Running gives now minus start, never started gives 0, otherwise end minus start; e.g.
        // started at 1000 and stopped at 4500 gives 3500.
        final long duration;
        if (started() && !stopped()) {
            duration = getCurrentTime() - startTime;
        } else if (!started()) {
            duration = 0;
        } else {
            duration = endTime - startTime;
        }

        return duration;
    }

    /**
     * Extrapolates linearly from progress so far, e.g. 30000 ms elapsed at 25% gives 30000 * 75 /
     * 25 = 90000 ms; 0% returns Long.MAX_VALUE instead of dividing by zero.
     */
    public long getRemainingTime(final int percentCompleted) {
        Preconditions.checkState(started(), "Timer has not been started");

        if (percentCompleted == 0) {
            return Long.MAX_VALUE;
        } else {
            return (getElapsedTime() * (100 - percentCompleted)) / percentCompleted;
        }
    }

    @Override
    public Timer merge(final Timer otherTimer) {
        if (otherTimer == null) {
            return copy();
        } else {
            if (!started()) {
                return new Timer(otherTimer);
            } else if (!otherTimer.started()) {
                return new Timer(this);
            }
            long newStartTime = Math.min(startTime, otherTimer.startTime);
            long newEndTime = Math.max(endTime, otherTimer.endTime);
            if (!stopped() || !otherTimer.stopped()) {
                newEndTime = Long.MIN_VALUE;
            }
            return new Timer(ticker, newStartTime, newEndTime);
        }
    }

    @Override
    public Timer diff(final Timer otherTimer) {
        return copy();
    }

    @Override
    public Timer copy() {
        return new Timer(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), startTime, endTime);
    }

    /**
     * Compares only start and end times; the ticker takes no part in equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Timer) {
            Timer that = (Timer) object;
            return Objects.equal(this.startTime, that.startTime)
                    && Objects.equal(this.endTime, that.endTime);
        }
        return false;
    }

}
