package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ILockInformation;

import java.util.Date;

/**
 * Interface for obtaining time information for locks.
 * </p>
 * Locks have expiration dates associated with them.
 */

public interface LockTimer
{
  /**
   * Times are taken from the timer's own source, so callers should compare against now() rather
   * than the system clock.
   */
  final static String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Current date according to the backing time source.
   *
   * @return Current date according to LockTimer backing implementation.
   */
  Date now();

  /**
   * Determines if the lock is active or not, according to the LockTimer backing implementation.
   */
  boolean isLockActive(ILockInformation lock);

  /**
   * Convenience method to create a lock expiration date, according to the LockTimer backing implementation.
   */
  Date calculateExpirationDate(Date customTimeoutPct);

  /**
   * Returns the lock expiration interval in milliseconds, used as lock timeout per lock.
   *
   * @return lock expiration interval in milliseconds.
   */
  int getLockExpirationIntervalInMillis();

  /**
   * Returns the lock expiration interval in minutes, used as lock timeout per lock.
   *
   * @return lock expiration interval in minutes.
   */
  int getLockExpirationIntervalInMin();
}
