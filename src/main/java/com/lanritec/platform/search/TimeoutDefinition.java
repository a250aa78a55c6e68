package com.lanritec.platform.search;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * Contains the definition of elasticsearch timeouts.
 */
public interface TimeoutDefinition {

  /**
   * Name of the engine setting this timeout applies to.
   */
  String getSettingName();

  TemporalUnit getSettingTimeUnit();

  /**
   * Used when no other timeout value is configured.
   */
  Duration getDefaultTimeout();

}
