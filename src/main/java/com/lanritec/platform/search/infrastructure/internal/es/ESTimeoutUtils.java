package com.lanritec.platform.search.infrastructure.internal.es;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Duration;

import org.elasticsearch.common.unit.TimeValue;

/** An internal convenience class for ES connector&#46; The class adapts timeout to the representation expected by ES&#46; */
public final class ESTimeoutUtils
{

  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  /**
   * A zero or negative timeout maps to null rather than a TimeValue; for example, 1.5 seconds
   * becomes 1500 ms.
   */
  public static TimeValue asTimeValue(Duration timeout) {
    // Duration.toMillis truncates sub-millisecond parts, so a timeout under 1 ms also yields null.
    long millis = timeout.toMillis();
    if ( millis <= 0)
      return null;

    return TimeValue.timeValueMillis(millis);
  }


  private ESTimeoutUtils() {
    super();
    // prevent instantiation
  }
}
