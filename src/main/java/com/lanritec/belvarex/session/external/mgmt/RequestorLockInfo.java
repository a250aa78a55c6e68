/*
 * Two int counters that other code sets and reads. Nothing here checks them, so negative or
 * outdated values pass through unchanged.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The requestor's lock counts (shared page locks, read locks of the current thread) recorded when
 * a thread takes over the requestor, kept on the thread's requestor lock stack so that switching
 * back releases exactly the locks taken since.
 */
public class RequestorLockInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: RequestorLockInfo.java $");

  /**
   * Both counts are 0 until their setters run.
   */
  private int mSharedPageLockCount;

  private int mReadLockCount;

  public int getmSharedPageLockCount()
  {
    return mSharedPageLockCount;
  }

  public void setmSharedPageLockCount(int aSharedPageLockCount)
  {
    mSharedPageLockCount = aSharedPageLockCount;
  }

  public int getmReadLockCount()
  {
    return mReadLockCount;
  }

  public void setmReadLockCount(int aReadLockCount)
  {
    mReadLockCount = aReadLockCount;
  }

  @Override
  public String toString()
  {
    return "RequestorLockInfo[sharedPageLocks=" + mSharedPageLockCount + ", readLocks=" + mReadLockCount + "]";
  }
}
