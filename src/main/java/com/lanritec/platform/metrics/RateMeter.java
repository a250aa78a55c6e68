/*
 * Measures event rates by forwarding marks to a Dropwizard Meter and dropping them while the
 * configuration is disabled. The builder defaults to Dropwizard's default clock and a per-second
 * unit. ticker() replaces the clock with one driven by a Guava Ticker.
 */
package com.lanritec.platform.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Meter;
import com.google.common.base.Ticker;
import com.lanritec.platform.metrics.dropwizard.MeterSnapshot;
import com.lanritec.platform.metrics.dropwizard.TickerClock;
import com.lanritec.platform.metrics.snapshot.Quantity;

/**
 * A class used to measure the number of events by time.
 * 
 *
 */
public class RateMeter extends AbstractMetric<MetricConfiguration> {
  private static final String VERSION = "$Id:$";

  private final Meter meter;

  private RateMeter(Builder builder) {
    super(new MetricConfiguration(builder));
    // The clock is fixed when the meter is built, so later ticker() calls on the builder do not
    // affect meters already created.
    meter = new Meter(builder.clock);
  }

  public static Builder builder() {
    return new Builder();
  }

  public void mark() {
    mark(1);
  }

  public void mark(long n) {
    // Marks made while disabled are dropped, so after the metric is enabled again the rates
    // reflect only later marks.
    if (enabled()) {
      meter.mark(n);
    }
  }

  @Override
  public Snapshot snapshot() {
    return new Snapshot(this);
  }

  public static final class Snapshot extends MeterSnapshot {
    Snapshot(RateMeter meter) {
      // Hands the live Meter to MeterSnapshot rather than copying any values from it.
      super(meter.configuration().name(), meter.meter);
    }
  }

  public static final class Builder
      extends MetricBuilder<RateMeter, Builder> {

    private Clock clock;

    private Builder() {
      clock = Clock.defaultClock();
      unit = Quantity.Rate.PER_SECOND;
    }

    public Builder ticker(Ticker ticker) {
      clock = new TickerClock(ticker);
      return this;
    }

    @Override
    public RateMeter create() {
      return new RateMeter(this);
    }
  }
}
