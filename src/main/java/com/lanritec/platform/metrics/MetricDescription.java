/*
 * Copies a metric configuration's name, tags and unit once, at construction, into an immutable
 * value, so later reads never go back to the configuration.
 */
package com.lanritec.platform.metrics;

import com.lanritec.platform.metrics.snapshot.Quantity;

/**
 * What a metric is, without its values: its name, tags and unit, taken from its configuration.
 */
public final class MetricDescription {

  private final String name;
  private final Tags tags;
  private final Quantity.Unit unit;

  public MetricDescription(MetricConfiguration configuration) {
    this.name = configuration.name();
    this.tags = configuration.tags();
    this.unit = configuration.unit();
  }

  public String name() {
    return name;
  }

  public Tags tags() {
    return tags;
  }

  public Quantity.Unit unit() {
    return unit;
  }

  @Override
  public String toString() {
    // A null unit adds nothing; any other unit appends its name in square brackets after the tags.
    return name + tags + (unit == null ? "" : " [" + unit.name() + "]");
  }
}
