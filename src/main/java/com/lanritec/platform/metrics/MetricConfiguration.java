/*
 * Freezes a builder's name, tags, unit and pal provider. It also keeps a mutable enabled flag
 * derived from the configured level and a current level. Metrics check enabled() before recording,
 * and updateCurrentLevel recomputes that flag. EMPTY has a blank name, no tags, level INFO, a
 * constant unit and a no-op pal provider.
 */
package com.lanritec.platform.metrics;

import com.google.common.base.MoreObjects;
import com.lanritec.platform.metrics.pal.PalProvider;
import com.lanritec.platform.metrics.snapshot.Quantity;

public class MetricConfiguration {
  private static final String VERSION = "$Id:$";

  public static final MetricConfiguration EMPTY = new MetricConfiguration();

  private final String name;
  private final Tags tags;
  private final Quantity.Unit unit;
  private final LevelConfiguration level;
  private final PalProvider pal;

  public MetricConfiguration(MetricBuilder builder) {
    // A null name becomes "" and a null pal provider becomes no-op, while tags and unit are taken
    // from the builder as given.
    name = builder.name == null ? "" : builder.name;
    tags = builder.tags;
    level = new LevelConfiguration(builder.level);
    unit = builder.unit;
    pal = builder.palProvider == null ? PalProvider.noOp() : builder.palProvider;
  }

  private MetricConfiguration() {
    name = "";
    tags = Tags.noTags();
    level = new LevelConfiguration(Level.INFO);
    unit = Quantity.Unit.constant();
    pal = PalProvider.noOp();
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

  public PalProvider pal() {
    return pal;
  }

  boolean enabled() {
    return level.enabled;
  }

  void updateCurrentLevel(Level level) {
    this.level.updateCurrentLevel(level);
  }

  /**
   * Returns the configured level, not the current one; AbstractMetrics hands this level to new
   * children.
   */
  Level level() {
    return level.configuredLevel;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("tags", tags)
        .add("level", level)
        .toString();
  }

  private static class LevelConfiguration {
    private final Level configuredLevel;

    private boolean enabled;

    private LevelConfiguration(Level level) {
      // An unset level means INFO, and the flag starts out as if the current level were INFO.
      this.configuredLevel = level == null ? Level.INFO : level;
      updateCurrentLevel(Level.INFO);
    }

    void updateCurrentLevel(Level currentLevel) {
      // The enum order is OFF, INFO, DEBUG. With configured INFO and current INFO, 1 >= 1 gives
      // enabled. With configured DEBUG and current INFO, 1 >= 2 gives disabled until the current
      // level becomes DEBUG. A configured OFF is never enabled, and a current OFF with configured
      // INFO gives 0 >= 1, disabled.
      enabled =
          configuredLevel != Level.OFF && currentLevel.ordinal() >= configuredLevel.ordinal();
    }

    @Override
    public String toString() {
      return configuredLevel.toString();
    }
  }

}
