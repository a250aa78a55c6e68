package com.lanritec.platform.metrics;

import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;
import java.util.function.Supplier;

/**
 * Timers measure the duration of an operation.
 */
public class Timer extends AbstractMetric<Timer.TimerConfiguration> {

    private static final String VERSION = "$Id:$";

    private final Ticker ticker;
    private final Histogram duration;
    private final RateMeter throughput;

    protected Timer(Builder builder) {
        super(new TimerConfiguration(builder));
        ticker = builder.ticker;

        // Recorded values are differences of ticker reads, which Guava defines in nanoseconds.
        duration = Histogram.builder().name("duration").unit(Quantity.Time.NANOSECONDS).create();
        // Shares the timer's ticker, so a custom ticker drives both duration and throughput.
        throughput = RateMeter.builder().name("throughput").ticker(ticker).create();
    }

    /**
     * Obtain a builder for timers.
     *
     * @return new instance of {@link Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Run the supplier with one event and record how long it took to run. Runs provided supplier even metric is disabled.
     *
     * @param runnable The supplier to execute
     * @param <T>      The result type of the supplier
     *
     * @return timing with elapsed nanos and the supplier's result
     */
    public <T> Timing<T> time(Supplier<T> runnable) {
        return time(1, runnable);
    }

    /**
     * Run the supplier and record how long it took to run and how many elements were processed. Runs provided supplier even
     * metric is disabled.
     *
     * @param records  total records processed
     * @param runnable The supplier to execute
     * @param <T>      The result type of the supplier
     *
     * @return timing with elapsed nanos and the supplier's result
     */
    public <T> Timing<T> time(int records, Supplier<T> runnable) {
        if (enabled()) {
            // Throughput is marked before the supplier runs, so the records count even if it
            // throws; duration is then not recorded.
            throughput.mark(records);
            long startTime = ticker.read();
            T result = runnable.get();
            long elapsedNanos = ticker.read() - startTime;
            duration.update(elapsedNanos, records);
            return new Timing<>(elapsedNanos, records, result);
        } else {
            // When disabled the supplier still runs, nothing is recorded and elapsed time is
            // reported as 0.
            return new Timing<>(0, records, runnable.get());
        }
    }

    /**
     * Run the runnable with one event and record how long it took to run. Runs provided runnable even metric is disabled.
     *
     * @param runnable The runnable to execute
     *
     * @return elapsed nanos
     */
    public long time(Runnable runnable) {
        return time(1, runnable);
    }

    /**
     * Run the runnable and record how long it took to run and how many elements were processed. Runs provided runnable even
     * metric is disabled.
     *
     * @param records  total records processed
     * @param runnable The runnable to execute
     *
     * @return elapsed nanos
     */
    public long time(int records, Runnable runnable) {
        if (enabled()) {
            // Marked before running, as in the supplier variant.
            throughput.mark(records);
            long startTime = ticker.read();
            runnable.run();
            long elapsedNanos = ticker.read() - startTime;
            duration.update(elapsedNanos, records);
            return elapsedNanos;
        } else {
            runnable.run();
            return 0;
        }
    }

    /**
     * Update the timer with duration in nanoseconds
     *
     * @param duration in nanoseconds
     * @param records  total records processed
     */
    public void update(long duration, int records) {
        // Does nothing while the timer is disabled.
        if (enabled()) {
            throughput.mark(records);
            this.duration.update(duration, records);
        }
    }

    @Override
    public Snapshot snapshot() {
        return new Snapshot(this);
    }

    /**
     * Immutable snapshot of {@link Timer} at a given instant.
     */
    public static class Snapshot extends MetricSnapshot {

        private final Histogram.Snapshot duration;
        private final RateMeter.Snapshot throughput;

        protected Snapshot(Timer timer) {
            super(timer.configuration().name());

            duration = timer.duration.snapshot();
            throughput = timer.throughput.snapshot();
        }

        /**
         * @return {@link Histogram.Snapshot} of the duration measurements.
         */
        public Histogram.Snapshot duration() {
            return duration;
        }

        /**
         * @return {@link RateMeter.Snapshot} of the throughput measurements.
         */
        public RateMeter.Snapshot throughput() {
            return throughput;
        }

        @Override
        public List<Measurement> measurements() {
            return ImmutableList.of(Measurement.measurement(duration), Measurement.measurement(throughput));
        }
    }

    /**
     * Metric configuration.
     */
    public static class TimerConfiguration extends MetricConfiguration {

        private TimerConfiguration(MetricBuilder builder) {
            super(builder);
        }
    }

    /**
     * Metric builder.
     */
    public static class Builder extends MetricBuilder<Timer, Builder> {

        /**
         * Defaults to the system nanosecond ticker unless a custom one is set.
         */
        private Ticker ticker = Ticker.systemTicker();

        private Builder() {
        }

        /**
         * Set custom ticker used for measuring time
         *
         * @param ticker to be used for timing and throughput
         *
         * @return this builder
         */
        public Builder ticker(Ticker ticker) {
            // The ticker is read once when the timer is created, so later builder changes do not
            // affect existing timers.
            this.ticker = ticker;
            return this;
        }

        @Override
        public Timer create() {
            return new Timer(this);
        }
    }
}
