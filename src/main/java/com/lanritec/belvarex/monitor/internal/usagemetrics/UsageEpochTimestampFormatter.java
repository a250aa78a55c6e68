/*
 * Converts epoch milliseconds to the usage timestamp text, as a Function that can be passed
 * wherever a Long-to-String mapping is expected.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.function.Function;

/**
 * Formats the epoch milliseconds of a usage event as the usage data's timestamp
 * ({@link UsageConstants#TIMESTAMP_FORMATTER}, in UTC, so that the usage of nodes in different
 * time zones lines up).
 */
class UsageEpochTimestampFormatter implements Function<Long, String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public String apply(Long aEpochMillis)
  {
    // Fixing the zone to UTC makes the result independent of the node's default zone. A null Long
    // fails when it is unboxed.
    return UsageConstants.TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(aEpochMillis).atZone(ZoneOffset.UTC));
  }
}
