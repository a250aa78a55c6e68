/*
 * Self-typed fluent base for metric builders. T is the concrete builder, so chained setters return
 * that type, and create() turns the collected name, tags, unit, pal provider and level into metric
 * M. The fields are package-private so that MetricConfiguration can read them directly.
 */
package com.lanritec.platform.metrics;

import com.lanritec.platform.metrics.pal.PalProvider;
import com.lanritec.platform.metrics.snapshot.Quantity;

public abstract class MetricBuilder<M, T extends MetricBuilder<M, T>> {

  private static final String VERSION = "$Id:$";

  String name = "";
  Tags tags = Tags.noTags();
  Quantity.Unit unit = Quantity.Unit.constant();
  PalProvider palProvider = PalProvider.noOp();
  /**
   * Null means no level was set; MetricConfiguration then falls back to INFO.
   */
  Level level;

  public T name(String name) {
    this.name = name;
    // This unchecked cast holds only when each subclass binds T to its own type.
    return (T) this;
  }

  public T tag(String tagName, String tagValue) {
    // Tags accumulate, because each call merges into the existing tags rather than replacing them.
    tags = tags.and(tagName, tagValue);
    return (T) this;
  }

  public T tags(Tags tags) {
    this.tags = this.tags.and(tags);
    return (T) this;
  }

  public T unit(Quantity.Unit unit) {
    this.unit = unit;
    return (T) this;
  }

  public T pal(PalProvider palProvider) {
    this.palProvider = palProvider;
    return (T) this;
  }

  public T level(Level level) {
    this.level = level;
    return (T) this;
  }

  /**
   * Sets the level only if none was set explicitly, so the level AbstractMetrics passes here acts
   * as a default and not an override.
   */
  T inheritLevel(Level level) {
    if (this.level == null) {
      this.level = level;
    }
    return (T) this;
  }

  public abstract M create();

}
