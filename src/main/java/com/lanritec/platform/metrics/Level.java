package com.lanritec.platform.metrics;

/**
 * Declaration order matters; enablement compares ordinals, so OFF < INFO < DEBUG.
 */
public enum Level {
  /**
   * Disables the monitoring.
   */
  OFF,
  /**
   * The monitoring is enabled only at the level {@code INFO} and above.
   */
  INFO,

  /**
   * The monitoring is enabled at all levels.
   */
  DEBUG
}
