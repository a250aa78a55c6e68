/*
 * Reports a value computed on demand by a Supplier given to builder(); the gauge stores no value,
 * so each value() or snapshot() call runs the supplier again. A snapshot captures the supplied
 * value and the configured unit when it is created. A Number is passed through the unit's
 * quantify, and any other value is reported unchanged.
 */
package com.lanritec.platform.metrics;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.io.Serializable;
import java.util.List;
import java.util.function.Supplier;

/**
 * A class used to evaluate a value through a {@link Supplier}.
 * 
 *
 */
public class Gauge<T extends Serializable>
    extends AbstractMetric<MetricConfiguration> {
  private static final String VERSION = "$Id:$";

  private final Supplier<T> gaugeFunction;

  private Gauge(Builder<T> builder) {
    super(new MetricConfiguration(builder));
    this.gaugeFunction = builder.gaugeFunction;
  }

  public static <T extends Serializable> Builder<T> builder(Supplier<T> gaugeFunction) {
    return new Builder<>(gaugeFunction);
  }

  /**
   * Returns the value from the callback function set at construction of the
   * {@link Gauge}.
   *
   * @return the value of this gauge
   */
  public T value() {
    // Runs the supplier on the calling thread. Its exceptions propagate to the caller, and a null
    // result is returned as is.
    return gaugeFunction.get();
  }

  @Override
  public Snapshot<T> snapshot() {
    return new Snapshot<>(this);
  }

  public static final class Snapshot<T extends Serializable> extends MetricSnapshot {

    private final Quantity.Unit unit;
    private final T value;

    Snapshot(Gauge<T> metric) {
      super(metric.configuration().name());
      // The supplier is invoked once here, so measurements() keeps reporting the same value
      // however often it is called.
      value = metric.value();
      unit = metric.configuration().unit();
    }

    @Override
    public List<Measurement> measurements() {
      // Only a Number can be quantified; any other value, including null, takes the plain
      // measurement branch.
      if (value instanceof Number) {
        return ImmutableList.of(Measurement.measurement("value", unit.quantify((Number) value)));
      }
      return ImmutableList.of(Measurement.measurement("value", value));
    }
  }

  public static final class Builder<T extends Serializable>
      extends MetricBuilder<Gauge<T>, Builder<T>> {
    private final Supplier<T> gaugeFunction;

    private Builder(Supplier<T> gaugeFunction) {
      this.gaugeFunction = gaugeFunction;
      // Starts with a constant unit, which unit() on the builder can still replace before create.
      unit = Quantity.Unit.constant();
    }

    @Override
    public Gauge<T> create() {
      return new Gauge<>(this);
    }
  }
}
