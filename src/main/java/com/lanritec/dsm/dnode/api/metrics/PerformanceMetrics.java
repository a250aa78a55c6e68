/*
 * Collects named counters and stopwatches in concurrent maps, creating each one on first lookup.
 * merge, diff and copy combine whole sets entry by entry through each metric's own operation, and
 * build new maps that share this instance's ticker. JSON output carries a @class type property,
 * and the ticker is never serialized, so deserialized instances use the system ticker. The nested
 * NonMeasuringMetrics hands out shared no-op metrics and returns itself from every combining call,
 * so code can measure without recording anything.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class PerformanceMetrics extends JsonSerializableMetric<PerformanceMetrics> {
    @JsonIgnore
    private final Ticker ticker;
    private final ConcurrentMap<String, Counter> counters;
    private final ConcurrentMap<String, Stopwatch> stopwatches;

    public PerformanceMetrics() {
        this(Ticker.systemTicker());
    }

    public PerformanceMetrics(Ticker ticker) {
        this.ticker = ticker;
        this.counters = new ConcurrentHashMap<>(4);
        this.stopwatches = new ConcurrentHashMap<>(4);
    }

    @JsonCreator
    public PerformanceMetrics(@JsonProperty("counters") ConcurrentMap<String, Counter> counters,
                              @JsonProperty("stopwatches") ConcurrentMap<String, Stopwatch> stopwatches) {
        this(Ticker.systemTicker(), counters, stopwatches);
    }

    public PerformanceMetrics(Ticker ticker, ConcurrentMap<String, Counter> counters, ConcurrentMap<String, Stopwatch> stopwatches) {
        this.ticker = ticker;
        this.counters = counters;
        this.stopwatches = stopwatches;
    }

    private <T extends Metric<T>> ConcurrentMap<String, T> mergeMap(ConcurrentMap<String, T> m1, ConcurrentMap<String, T> m2) {
        // Starts as a shallow copy of m1, so entries found only in m1 are the same objects, not
        // copies.
        ConcurrentMap<String, T> map = new ConcurrentHashMap<>(m1);
        for (Map.Entry<String, T> entry : m2.entrySet()) {
            T value = map.get(entry.getKey());
            if (value != null) {
                // The m2 entry merges the m1 entry. For stopwatches holding 5 ns over 1 call and 7
                // ns over 2 calls, the result holds 12 ns over 3 calls.
                map.put(entry.getKey(), entry.getValue().merge(value));
            } else {
                // Entries found only in m2 are copied, so later changes to them do not reach the
                // result.
                map.put(entry.getKey(), entry.getValue().copy());
            }
        }

        return map;
    }
    private <T extends Metric<T>> ConcurrentMap<String, T> diffMap(ConcurrentMap<String, T> m1, ConcurrentMap<String, T> m2) {
        // Only m1's keys appear; keys found only in m2 are dropped. Per key the result is m1 minus
        // m2, so 100 ns over 5 calls minus 40 ns over 2 gives 60 ns over 3.
        ConcurrentMap<String, T> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, T> entry : m1.entrySet()) {
            T value = m2.get(entry.getKey());
            if (value != null) {
                map.put(entry.getKey(), entry.getValue().diff(value));
            } else {
                map.put(entry.getKey(), entry.getValue().copy());
            }
        }

        return map;
    }

    private <T extends Metric<T>> ConcurrentMap<String, T> copyMetrics(ConcurrentMap<String, T> otherMetrics) {
        ConcurrentHashMap<String, T> result = new ConcurrentHashMap<>(otherMetrics.size());

        for (Map.Entry<String, T> entry : otherMetrics.entrySet()) {
            result.put(entry.getKey(), entry.getValue().copy());
        }

        return result;
    }

    public ImmutableMap<String, Long> getCounters() {
        // Takes a snapshot: each counter is read once when the copy is built, and later increments
        // do not show.
        return ImmutableMap.copyOf(Maps.transformValues(counters, Counter::get));
    }

    @JsonIgnore
    public ImmutableMap<String, Long> getStopwatches() {
        return ImmutableMap.copyOf(Maps.transformValues(stopwatches, Stopwatch::getElapsedNanos));
    }

    @JsonIgnore
    public ImmutableMap<String, Double> getStopwatchesInAvgPerCallMicros() {
        // Converts to microseconds per call, so 5,000,000 ns over 4 calls gives 1250.0. A
        // stopwatch with 0 calls divides a double by zero and yields NaN or Infinity.
        return ImmutableMap.copyOf(Maps.transformValues(stopwatches, stopwatch -> 0.001 * stopwatch.getElapsedNanos() / stopwatch.getTimesCalled()));
    }

    public Counter getCounter(String name) {
        // computeIfAbsent hands every caller of the same name one shared instance, even when they
        // call at the same time.
        return counters.computeIfAbsent(name, s -> new Counter());
    }

    public Stopwatch getStopwatch(String name) {
        // New stopwatches read this instance's ticker, which lets tests inject a fake clock.
        return stopwatches.computeIfAbsent(name, s -> new Stopwatch(ticker));
    }

    public PerformanceMetrics fromJson(String json) {
        // Delegates to the static base method and ignores this instance's state, so blank input
        // yields null.
        return fromJson(json, PerformanceMetrics.class);
    }

    public PerformanceMetrics merge(PerformanceMetrics other) {
        if (other == null) {
            // A null argument yields a copy, so the result is never this instance.
            return this.copy();
        }

        return new PerformanceMetrics(
                ticker,
                mergeMap(this.counters, other.counters),
                mergeMap(this.stopwatches, other.stopwatches)
        );
    }

    public PerformanceMetrics diff(PerformanceMetrics other) {
        if (other == null) {
            return this.copy();
        }

        return new PerformanceMetrics(
                ticker,
                diffMap(this.counters, other.counters),
                diffMap(this.stopwatches, other.stopwatches)
        );
    }

    public PerformanceMetrics copy() {
        return new PerformanceMetrics(
                ticker,
                copyMetrics(this.counters),
                copyMetrics(this.stopwatches)
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        PerformanceMetrics that = (PerformanceMetrics) o;
        // Equality compares only the two maps, not the ticker.
        return counters.equals(that.counters) &&
                stopwatches.equals(that.stopwatches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(counters, stopwatches);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("counters", counters)
                .add("stopwatches", stopwatches)
                .toString();
    }

    /**
     * Shared no-op variant: it records nothing, and it is returned unchanged from every combining
     * call, so results stay no-op.
     */
    public static class NonMeasuringMetrics extends PerformanceMetrics {
        public static final NonMeasuringMetrics INSTANCE = new NonMeasuringMetrics();
        private static final Stopwatch WATCH = new NonMeasuringStopwatch();
        private static final Counter COUNTER = new NonMeasuringCounter();

        @Override
        public Counter getCounter(String name) {
            return COUNTER;
        }

        @Override
        public Stopwatch getStopwatch(String name) {
            return WATCH;
        }

        @Override
        @JsonIgnore
        public ImmutableMap<String, Long> getCounters() {
            return ImmutableMap.of();
        }

        @Override
        @JsonIgnore
        public ImmutableMap<String, Long> getStopwatches() {
            return ImmutableMap.of();
        }

        @Override
        public PerformanceMetrics merge(PerformanceMetrics other) {
            // Returns this rather than a new instance, so no real metrics are ever produced from
            // it.
            return this;
        }

        @Override
        public PerformanceMetrics diff(PerformanceMetrics other) {
            return this;
        }

        @Override
        public PerformanceMetrics copy() {
            return this;
        }

        @Override
        public PerformanceMetrics fromJson(String json) {
            return this;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).toString();
        }

        public static class NonMeasuringStopwatch extends Stopwatch {
            /**
             * start does not touch the call counter, so getTimesCalled stays 0, and
             * getElapsedNanos is fixed at 0.
             */
            @Override
            public Stopwatch start() {
                return this;
            }

            @Override
            public Stopwatch stop() {
                return this;
            }

            @Override
            public Stopwatch reset() {
                return this;
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public Stopwatch merge(Stopwatch other) {
                return this;
            }

            @Override
            public Stopwatch diff(Stopwatch otherStopwatch) {
                return this;
            }

            @Override
            public Stopwatch copy() {
                return this;
            }

            @Override
            public long getElapsedNanos() {
                return 0;
            }
        }

        /**
         * Always reads 0, and reset does nothing, so every caller can share the single COUNTER
         * instance.
         */
        public static class NonMeasuringCounter extends Counter {

            @Override
            public long incrementAndGet() {
                return 0;
            }

            @Override
            public long get() {
                return 0;
            }

            @Override
            public void reset() {
            }

            @Override
            public Counter merge(Counter other) {
                return this;
            }

            @Override
            public Counter diff(Counter other) {
                return this;
            }

            @Override
            public Counter copy() {
                return this;
            }
        }
    }
}
