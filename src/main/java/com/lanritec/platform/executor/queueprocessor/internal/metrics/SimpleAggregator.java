/*
 * Aggregates a stream of long values into count, sum, minimum, maximum and truncated average using
 * lock-free atomics. It then freezes them into an immutable Snapshot, whose measurements list is
 * what gets reported. Callers build an instance through Builder, feed it with update, and call
 * snapshot whenever they need a reading. The Snapshot copies the live values once and never
 * changes afterwards.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.AbstractMetric;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

/**
 * Metric that keeps the count, sum, average, minimum and maximum of the recorded values.
 */
public class SimpleAggregator extends AbstractMetric<MetricConfiguration> {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

    private final AtomicLong counter = new AtomicLong();
    private final AtomicLong sum = new AtomicLong();
    private final AtomicLong min = new AtomicLong();
    /**
     * Starts at 0, as do the other counters, so before any update min, max and avg all read 0.
     */
    private final LongAccumulator max = new LongAccumulator(Long::max, 0);
    private final boolean includeSumInMeasurements;

    /**
     * The builder supplies the configuration that Snapshot later reads for the name and unit, and
     * also whether the sum is reported.
     */
    protected SimpleAggregator(SimpleAggregator.Builder builder) {
        super(new MetricConfiguration(builder));
        this.includeSumInMeasurements = builder.includeSumInMeasurements;
    }

    public static SimpleAggregator.Builder builder() {
        return new SimpleAggregator.Builder();
    }

    public void update(long value) {
        // Values passed while the metric is disabled are dropped entirely and never affect any
        // aggregate.
        if (enabled()) {
            // The minimum is updated before the counter is incremented, so the very first value
            // sees count 0 and replaces the initial 0. For example, updates 5 then 3 give min 5,
            // then min(5, 3) = 3.
            min.updateAndGet((currentMinimum) ->
                    count() == 0 ? value : Math.min(currentMinimum, value));
            max.accumulate(value);
            counter.incrementAndGet();
            sum.addAndGet(value);
        }
    }

    public long count() {
        return counter.get();
    }

    public long sum() {
        return sum.get();
    }

    public long avg() {
        long count = count();

        // Guards the division for an aggregator that has seen no values.
        if (count == 0) {
            return 0;
        }

        // Integer division truncates toward zero, so a sum of 7 over a count of 2 gives 3.
        return sum() / count;
    }

    public long min() {
        return min.get();
    }

    public long max() {
        return max.get();
    }

    @Override
    public Snapshot snapshot() {
        return new Snapshot(this);
    }

    public static class Snapshot extends MetricSnapshot {

        private final boolean includeSumInMeasurements;
        private final Quantity.Unit unit;
        private final long count;
        private final long sum;
        private final long avg;
        private final long min;
        private final long max;

        protected Snapshot(SimpleAggregator simpleAggregator) {
            super(simpleAggregator.configuration().name());
            this.includeSumInMeasurements = simpleAggregator.includeSumInMeasurements;
            this.unit = simpleAggregator.configuration().unit();
            this.count = simpleAggregator.count();
            this.sum = simpleAggregator.sum();
            this.avg = simpleAggregator.avg();
            this.min = simpleAggregator.min();
            this.max = simpleAggregator.max();
        }

        public long count() {
            return count;
        }

        public long sum() {
            return sum;
        }

        public long avg() {
            return avg;
        }

        public long min() {
            return min;
        }

        public long max() {
            return max;
        }

        @Override
        public List<Measurement> measurements() {

            ImmutableList.Builder<Measurement> builder = ImmutableList.<Measurement>builder()
                    .add(Measurement.measurement("count", count))
                    .add(Measurement.measurement("avg", avg))
                    .add(Measurement.measurement("min", min))
                    .add(Measurement.measurement("max", max));

            // The unit and then the sum are appended only when they apply, after the four fixed
            // entries count, avg, min and max.
            if (!unit.name().isEmpty()) {
                builder.add(Measurement.measurement("unit", unit.name()));
            }

            if (includeSumInMeasurements) {
                builder.add(Measurement.measurement("sum", sum));
            }

            return builder.build();
        }
    }

    public static class Builder extends MetricBuilder<SimpleAggregator, Builder> {
        /**
         * Defaults to reporting the sum, and excludeSumInMeasurements is the only way to turn it
         * off.
         */
        private boolean includeSumInMeasurements = true;

        public Builder excludeSumInMeasurements() {
            this.includeSumInMeasurements = false;
            return this;
        }

        @Override
        public SimpleAggregator create() {

            return new SimpleAggregator(this);
        }
    }
}
