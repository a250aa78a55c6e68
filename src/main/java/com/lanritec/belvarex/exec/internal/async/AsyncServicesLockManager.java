package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;

/**
 * 
 * This Class manages locks for Async services (channel, activity, ADP)
 *
 */
class AsyncServicesLockManager
{
  public static final String    VERSION = ModuleVersion.register("$Id: AsyncServicesLockManager.java 0 2019-10-10 14:58:58Z - $");

  
  private KeybasedLock          mChannelLock = new KeybasedLock();
  
  private final static AsyncServicesLockManager mInstance = new AsyncServicesLockManager();
  
  /* Make Singleton (Private)
   * 
   */
  private AsyncServicesLockManager()
  {
    
  }
  
  /**
   * 
   * @return the singleton instance
   */
  public final static AsyncServicesLockManager getInstance()
  {
    return mInstance;
  }
  
  /**
   * 
   * @param aKey - key to lock
   */
  public void lock(String aKey)
  {
    mChannelLock.lock(aKey);
  }

  /**
   * 
   * @param aKey - key to unlock
   */
  public void unlock(String aKey)
  {
    mChannelLock.unlock(aKey);
  }
  
}
