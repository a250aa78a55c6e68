/*
 * Sleeps for the given interval, taking null or a negative value as zero, and returns true unless
 * the sleep is interrupted.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The predicate of a {@link com.lanritec.belvarex.pub.PollForUpdate} that lets polling go on with
 * no time limit: each apply waits one interval (the unit, in milliseconds) and answers true. An
 * interrupt ends the polling.
 */
class TimeInterval implements Predicate<Long> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public boolean apply(Long aIntervalMillis) {
    try {
      Thread.sleep(aIntervalMillis == null ? 0L : Math.max(0L, aIntervalMillis.longValue()));
    } catch (InterruptedException e) {
      // Sets the interrupt flag again after the catch cleared it, so the caller's thread still
      // sees the interrupt once polling stops.
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }
}
