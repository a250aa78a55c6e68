package com.lanritec.platform.metrics;

import com.codahale.metrics.UniformReservoir;
import com.lanritec.platform.metrics.dropwizard.HistogramSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

/**
 * Histogram (mean, min, max, various percentiles) of long values. <br/>
 * This class is thread safe.
 * 
 *
 */
public class Histogram extends AbstractMetric<Histogram.Configuration> {

    private static final String VERSION = "$Id:$";

    /**
     * Uniform reservoir sampling; the percentiles are estimates over a random sample of recorded
     * values.
     */
    private final com.codahale.metrics.Histogram histogram = new com.codahale.metrics.Histogram(new UniformReservoir());

    private Histogram(Builder builder) {
        super(new Configuration(builder));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Records {@code count} events whose values sum up to {@code value}, each as the average.
     * 
     * @param value   sum of the observed values
     * @param count   number of events
     */
    public void update(long value, int count) {
        // A zero or negative count records nothing and avoids division by zero.
        if ((enabled()) && (count > 0)) {
            // Integer division truncates: value 10 over count 3 records 3 three times, losing 1
            // from the total.
            final long avg = value / count;

            // Each event is recorded separately, so cost grows with count.
            for (int i = 0; i < count; i++) {
                doUpdate(avg);
            }
        }
    }

    /**
     * Mark a single event
     * 
     * @param value   value to be recorded in the histogram
     */
    public void update(long value) {
        if (enabled()) {
            doUpdate(value);
        }
    }

    private void doUpdate(long value) {
        histogram.update(value);
    }

    @Override
    public Snapshot snapshot() {
        return new Snapshot(configuration().name(), configuration().unit(), histogram);
    }

    public static final class Snapshot extends HistogramSnapshot {
        protected Snapshot(String name, Quantity.Unit unit, com.codahale.metrics.Histogram histogram) {
            super(name, unit, histogram);
        }
    }

    public static final class Builder extends MetricBuilder<Histogram, Builder> {

        private Builder() {
        }

        @Override
        public Histogram create() {
            return new Histogram(this);
        }
    }

    static final class Configuration extends MetricConfiguration {
        private Configuration(Builder builder) {
            super(builder);
        }

    }

}
