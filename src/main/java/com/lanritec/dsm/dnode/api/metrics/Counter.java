/*
 * Long-valued metric backed by an AtomicLong, so concurrent increments need no locking. Jackson
 * writes it through the @JsonValue getter as a bare number and rebuilds it through the
 * @JsonCreator constructor. merge and diff build new counters and never change either operand, so
 * snapshots can be combined or subtracted. Equality and hash use the value read at call time, so
 * the hash changes as the counter counts.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe count metric. It is written to JSON as its plain number and read back from one.
 * merge and diff give a new counter holding the sum or the difference of the two counts; a null
 * argument gives a copy.
 */
public class Counter extends JsonSerializableMetric<Counter> {

    private final AtomicLong value;

    public Counter() {
        this(0);
    }

    @JsonCreator
    public Counter(long initialValue) {
        this.value = new AtomicLong(initialValue);
    }

    @JsonValue
    public long get() {
        return value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }

    public long incrementAndGet() {
        return value.incrementAndGet();
    }

    public long decrementAndGet() {
        return value.decrementAndGet();
    }

    public long addAndGet(long delta) {
        return value.addAndGet(delta);
    }

    public void reset() {
        value.set(0);
    }

    @Override
    public Counter merge(Counter other) {
        // A null other counts as an empty counter, so the result equals this counter's current
        // value.
        if (other == null) {
            return copy();
        }
        return new Counter(get() + other.get());
    }

    @Override
    public Counter diff(Counter other) {
        if (other == null) {
            return copy();
        }
        // Example: 10 diff 4 gives 6; 4 diff 10 gives -6, since negative counts are not clamped.
        return new Counter(get() - other.get());
    }

    @Override
    public Counter copy() {
        return new Counter(get());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return get() == ((Counter) o).get();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(get());
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
