package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Meter;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.AbstractMetric;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.dropwizard.TickerClock;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;

/**
 * Throughput meter backed by a Dropwizard Meter, with rates in events per second. Example: 120
 * marks over the first 60 seconds give a meanRate of 2.0.
 */
public class QPRateMeter extends AbstractMetric<MetricConfiguration> {
  private static final String VERSION = "$Id:$";

  private final Meter meter;

  private QPRateMeter(Builder builder)
  {
    super(new MetricConfiguration(builder));

    // The meter takes the builder's clock here, and elapsed time for every rate is measured from
    // this moment.
    meter = new Meter(builder.clock);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public void mark()
  {
    mark(1);
  }

  public void mark(long n)
  {
    // While the metric is disabled, marks are dropped and nothing is added to the count.
    if (enabled()) {
      meter.mark(n);
    }
  }

  @Override
  public Snapshot snapshot()
  {
    return new Snapshot(configuration().name(), meter);
  }

  /**
   * An immutable snapshot of a QPRateMeter at a given point in time.
   */
  public static final class Snapshot extends MetricSnapshot
  {
    private final double meanRate;
    private final double oneMinuteRate;
    private final double fiveMinuteRate;
    private final double fifteenMinuteRate;

    protected Snapshot(String name, Meter meter) {
      super(name);

      // The four rates are read one after another, so a mark arriving in between can show in some
      // of them and not in others.
      this.meanRate = meter.getMeanRate();
      this.oneMinuteRate = meter.getOneMinuteRate();
      this.fiveMinuteRate = meter.getFiveMinuteRate();
      this.fifteenMinuteRate = meter.getFifteenMinuteRate();
    }

    /**
     * Returns the number of events which have been marked per second
     * @return the number of events which have been marked per second
     */
    public double meanRate()
    {
      return meanRate;
    }

    /**
     * Returns the one-minute exponentially-weighted moving average rate at which events have
     * occurred since the meter was created.
     *
     * This rate has the same exponential decay factor as the one-minute load average in the {@code top} Unix
     * command.
     * @return the one-minute exponentially-weighted moving average rate at which events have occurred since the meter was created
     */
    public double oneMinuteRate()
    {
      return oneMinuteRate;
    }

    /**
     * Returns the five-minute exponentially-weighted moving average rate at which events have
     * occurred since the meter was created.
     *
     * This rate has the same exponential decay factor as the five-minute load average in the {@code top} Unix
     * command.
     * @return the five-minute exponentially-weighted moving average rate at which events have occurred since the meter was created
     */
    public double fiveMinuteRate()
    {
      return fiveMinuteRate;
    }

    /**
     * Returns the fifteen-minute exponentially-weighted moving average rate at which events have
     * occurred since the meter was created.
     *
     * This rate has the same exponential decay factor as the fifteen-minute load average in the {@code top} Unix
     * command.
     * @return the fifteen-minute exponentially-weighted moving average rate at which events have occurred since the meter was created
     */
    public double fifteenMinuteRate()
    {
      return fifteenMinuteRate;
    }

    @Override
    public List<Measurement> measurements()
    {
      return ImmutableList.<Measurement>builder()
              .add(Measurement.measurement("unit", Quantity.Rate.PER_SECOND.name()))
              .add(Measurement.measurement("meanRate", meanRate))
              .add(Measurement.measurement("oneMinuteRate", oneMinuteRate))
              .add(Measurement.measurement("fiveMinuteRate", fiveMinuteRate))
              .add(Measurement.measurement("fifteenMinuteRate", fifteenMinuteRate))
              .build();
    }
  }

  /**
   * {@linkplain MetricBuilder} for {@linkplain QPRateMeter}.
   */
  public static final class Builder extends MetricBuilder<QPRateMeter, Builder>
  {
    private Clock clock = Clock.defaultClock();

    private Builder()
    {
    }

    /**
     * Sets the clock in nanoseconds
     *
     * @param ticker a ticker to help in time based operation
     * @return {@code this}.
     */
    public Builder ticker(Ticker ticker)
    {
      // The clock reaches the Meter only when create runs, so set the ticker before create. A
      // controllable ticker lets tests decide elapsed time.
      clock = new TickerClock(ticker);
      return this;
    }

    @Override
    public QPRateMeter create()
    {
      return new QPRateMeter(this);
    }
  }
}
