/*
 * Shifts the time read from an injected clock by a stored offset, so that after adjustTo(t) the
 * instant() method reports t plus the time elapsed since. The offset is shared between adjustTo
 * writers and instant readers. withZone builds a new wrapper whose offset starts at zero instead
 * of carrying the current one.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import javax.inject.Inject;

public class AdjustingClock extends Clock {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper log = new LogHelper(AdjustingClock.class);

  private final Clock clock;

  /**
   * How many milliseconds the underlying clock is ahead of the reference; volatile so a value set
   * by adjustTo on one thread is seen by later instant() calls on any thread.
   */
  private volatile long delta;

  @Inject
  public AdjustingClock(Clock clock) {
    this.clock = clock;
    this.delta = 0;
  }

  @Override
  public ZoneId getZone() {
    return clock.getZone();
  }

  @Override
  public Clock withZone(ZoneId zone) {
    return new AdjustingClock(clock.withZone(zone));
  }

  @Override
  public Instant instant() {
    // Example: adjustTo ran when the base clock read 10,000 and the reference was 9,000, so delta
    // is 1,000; a later base reading of 10,500 yields 9,500.
    long dbMillis = clock.millis() - delta;
    return Instant.ofEpochMilli(dbMillis);
  }

  public void adjustTo(Instant instant) {
    // Positive when the base clock is ahead of the given instant, negative when it is behind.
    delta = clock.millis() - instant.toEpochMilli();
    if (delta != 0) {
      log.info("Adjusting clock by: %s ms", delta);
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clock", clock)
        .add("delta", delta)
        .toString();
  }
}
