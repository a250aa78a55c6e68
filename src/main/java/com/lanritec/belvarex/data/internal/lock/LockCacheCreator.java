/*
 * Picks the lock cache implementation from one flag: the map-backed LockCacheImpl when caching is
 * enabled, otherwise EmptyLockCacheImpl's default instance.
 */
package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.data.internal.access.EmptyLockCacheImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

public class LockCacheCreator
{
  private final static String VERSION = ModuleVersion.register("$Id: LockCacheCreator.java 11505 2011-06-14 19:11:12Z mjones $");

  public static LockCache createFromEnabledFlag(boolean isEnabled)
  {
    if (isEnabled)
    {
      return LockCacheImpl.createDefault();
    }
    return EmptyLockCacheImpl.createDefault();
  }
}
