/*
 * Freezes the statistics of a Dropwizard histogram into a platform metric snapshot and lists them
 * as named measurements. The constructor reads one Dropwizard snapshot for the distribution
 * figures and the histogram itself for the count, and copies everything into final fields.
 * measurements() then turns those fields into a fixed list, so later updates to the histogram
 * never change an existing instance.
 */
package com.lanritec.platform.metrics.dropwizard;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;
import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;

/**
 * Maps metrics core histogram snapshot to platform counterpart.
 */
public class HistogramSnapshot extends MetricSnapshot {

    private static final String VERSION = "$Id:$";

    /**
     * Total number of recorded values, read from the histogram rather than from its sampled
     * snapshot, so it can exceed the number of values the percentiles were computed from.
     */
    private final long count;
    private final double p75;
    private final double p95;
    private final double p98;
    private final double p99;
    private final double p999;
    private final long max;
    private final long min;
    private final double mean;
    private final double median;
    private final double stdDev;
    private final Quantity.Unit unit;

    /**
     *
     * @param name of the histogram.
     * @param unit of the measurements.
     * @param histogram metrics core histogram to take the snapshot from.
     */
    protected HistogramSnapshot(String name, Quantity.Unit unit, Histogram histogram) {
        super(name);

        // Taken once so that the percentile, min, max, mean and stdDev figures all come from the
        // same sample; the count is read afterwards and may include updates made after this call.
        Snapshot snapshot = histogram.getSnapshot();
        count = histogram.getCount();
        p75 = snapshot.get75thPercentile();
        p95 = snapshot.get95thPercentile();
        p98 = snapshot.get98thPercentile();
        p99 = snapshot.get99thPercentile();
        p999 = snapshot.get999thPercentile();
        max = snapshot.getMax();
        min = snapshot.getMin();
        mean = snapshot.getMean();
        median = snapshot.getMedian();
        stdDev = snapshot.getStdDev();

        this.unit = unit;
    }

    public long count() {
        return count;
    }

    public long max() {
        return max;
    }

    public long min() {
        return min;
    }

    public double mean() {
        return mean;
    }

    public double median() {
        return median;
    }

    public double p75() {
        return p75;
    }

    public double p95() {
        return p95;
    }

    public double p98() {
        return p98;
    }

    public double p99() {
        return p99;
    }

    public double p999() {
        return p999;
    }

    public double stdDev() {
        return stdDev;
    }

    @Override
    public List<Measurement> measurements() {
        // The order is fixed: count first, then percentiles, extremes, median, mean and stdDev.
        // Only count is given no unit; every other entry carries the constructor's unit, so a
        // histogram of nanosecond durations reports p99 in nanoseconds too.
        return ImmutableList.<Measurement> builder().add(Measurement.measurement("count", count()))
                                                    .add(Measurement.measurement("p75", p75(), unit))
                                                    .add(Measurement.measurement("p95", p95(), unit))
                                                    .add(Measurement.measurement("p98", p98(), unit))
                                                    .add(Measurement.measurement("p99", p99(), unit))
                                                    .add(Measurement.measurement("p999", p999(), unit))
                                                    .add(Measurement.measurement("max", max(), unit))
                                                    .add(Measurement.measurement("min", min(), unit))
                                                    .add(Measurement.measurement("median", median(), unit))
                                                    .add(Measurement.measurement("mean", mean(), unit))
                                                    .add(Measurement.measurement("stdDev", stdDev(), unit))
                                                    .build();
    }
}
