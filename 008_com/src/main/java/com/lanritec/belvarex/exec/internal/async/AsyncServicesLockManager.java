package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;

/**
 * Manager for all channel locks per node.  It is a singleton, which means that all users
 * on the same JVM will use the same locks.  Use the
 * {@link AsyncServicesLockManager#getInstance()} method to retrieve the singleton instance.
 *
 *
 */
class AsyncServicesLockManager
{

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * One lock per channel key. Threads working on different channels do not block each other.
   */
  private KeybasedLock mChannelLock;

  private static final AsyncServicesLockManager mInstance = new AsyncServicesLockManager();

  private AsyncServicesLockManager()
  {
    super();
    mChannelLock = new KeybasedLock();
  }

  /**
   * Get the Singleton instance.
   */
  public static final AsyncServicesLockManager getInstance()
  {
    return mInstance;
  }

  /**
   * Get a lock for the given channel
   */
  public void lock(String aKey)
  {
    // Callers must pair every lock with an unlock on the same key, even on exceptions.
    mChannelLock.lock(aKey);
  }

  /**
   * Release a lock for the given channel
   */
  public void unlock(String aKey)
  {
    mChannelLock.unlock(aKey);
  }

}
