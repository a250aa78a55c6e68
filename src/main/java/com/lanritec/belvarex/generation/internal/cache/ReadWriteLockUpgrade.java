/*
 * acquireWriteLock and releaseWriteLock must run on the same thread, in that order and once each.
 * The returned object carries this thread's read-hold count from the first call to the second.
 */
package com.lanritec.belvarex.generation.internal.cache;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Takes the write lock of a cache for a thread that may already hold its read lock. A
 * ReentrantReadWriteLock cannot be upgraded in place, so the read holds are given up first and
 * taken again, before the write lock is let go, when the write is over.
 */
public final class ReadWriteLockUpgrade
{
  private final ReentrantReadWriteLock mLock;
  private final int mReadHolds;

  private ReadWriteLockUpgrade(ReentrantReadWriteLock aLock, int aReadHolds)
  {
    mLock = aLock;
    mReadHolds = aReadHolds;
  }

  public static ReadWriteLockUpgrade acquireWriteLock(ReentrantReadWriteLock aLock)
  {
    // Only the current thread's read holds are counted and released. With none, the write lock is
    // simply taken and nothing is restored later.
    int readHolds = aLock.getReadHoldCount();
    for (int i = 0; i < readHolds; i++)
    {
      aLock.readLock().unlock();
    }
    // Between the last read unlock and this lock another writer may run. Anything read under the
    // read lock must therefore be checked again once the write lock is held.
    aLock.writeLock().lock();
    return new ReadWriteLockUpgrade(aLock, readHolds);
  }

  /**
   * Lets the write lock go, the thread holding again the read locks it held before.
   */
  public void releaseWriteLock()
  {
    for (int i = 0; i < mReadHolds; i++)
    {
      // The read holds are taken back while the write lock is still held, which the lock allows,
      // so no writer can get in before they are restored.
      mLock.readLock().lock();
    }
    mLock.writeLock().unlock();
  }
}
