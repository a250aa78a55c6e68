/*
 * Immutable result holder that only the metrics package can build, since the constructor is
 * package-private; it pairs a value of type T with the elapsed time and the record count of the
 * run that produced it.
 */
package com.lanritec.platform.metrics;

/**
 * Outcome of a run timed by {@link Timer}: the elapsed nanoseconds (0 when the timer is
 * disabled), the number of records the run processed and the run's result.
 */
public final class Timing<T> {

    private final long elapsedNanos;
    private final int records;
    private final T result;

    Timing(long elapsedNanos, int records, T result) {
        this.elapsedNanos = elapsedNanos;
        this.records = records;
        this.result = result;
    }

    public long elapsedNanos() {
        return elapsedNanos;
    }

    public int records() {
        return records;
    }

    public T result() {
        return result;
    }
}
