package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides mutual exclusion per key. Keys are compared by equals and hashCode through the map, and
 * each entry is removed when its last holder unlocks.
 */
public class KeybasedLock
{
  private static final String VERSION = ModuleVersion.register("$Id: KeybasedLock.java 109212 2014-10-16 13:00:41Z SamRivers $");

	private static final LogHelper	oLog	= new LogHelper(KeybasedLock.class);

  private final ConcurrentMap<Object, RequestToken> mKeyLocks;

  /**
   * Create a KeybasedLock from which you can lock and unlock Objects (keys) for processing
   */
  public KeybasedLock()
  {
    mKeyLocks = new ConcurrentHashMap<Object, RequestToken>();
  }

  /**
   * This method will provide a per instance lock based on the key.  This means that all threads
   * that attempt to acquire a lock with the same key object will block until that lock is 
   * released by that key
   * @param aName The object key for the lock
   */
  public void lock(Object aName)
  {
    // A true result means the token found was retired; the loop yields and tries again until a
    // live or new token is in the map.
    while (this.putIntoMapIfAbsent(aName).lock())
      Thread.yield();
  }

  /**
   * This unlocks the lock for the given key object.
   * @param aName The key to the acquired lock that should be released
   * @throws IllegalStateException - If the lock is lost already for the given key.  This should not occur.
   */
  public void unlock(Object aName)
  {
    // A key that is not locked gives a null token here and a NullPointerException on unlock.
    RequestToken token = mKeyLocks.get(aName);

    // Remove token from map
    if (token.unlock() && (mKeyLocks.remove(aName) == null))
      throw new IllegalStateException("name of locked resource (" + aName + ") lost before unlock's remove!");
  }

  private RequestToken putIntoMapIfAbsent(Object aName)
  {
    RequestToken token0 = new RequestToken();
    RequestToken token = mKeyLocks.putIfAbsent(aName, token0);
    if (token == null)
    {
      token = token0;
    }
    return token;
  }

  private class RequestToken
  {
    /**
     * The offsets are large enough that a retired count, roughly -1e10 plus the number of late
     * arrivals, is clearly negative and separate from real queue lengths. For example, with 3
     * pending: 3 + ZOMBIE, then + REANIMATE gives 2.
     */
    private static final long ZOMBIE = -10000000000l;
    private static final long DEAD = ZOMBIE + 1;
    private static final long REANIMATE = 9999999999l;

    private final ReentrantLock mLock;
    private final AtomicLong mPending;

    protected RequestToken()
    {
      mLock = new ReentrantLock();
      mPending = new AtomicLong(0);
    }

    /**
     * 
     * @return Whether to retry 
     */
    protected boolean lock()
    {
      // A negative count means the token is retired or mid-unlock, so the caller must retry rather
      // than queue on it.
      if (mPending.get() < 0)
        return true;

      long queue;
      if ((queue = mPending.incrementAndGet()) < 0)
      {
        // The token was retired by its last holder and is waiting to be removed from the map,
        // so the caller has to retry with a new token. A retired token's count stays near
        // ZOMBIE; a negative count far from it means the counter is corrupt.
        if (queue <= -4999999999l)
        {
          mPending.decrementAndGet();
          return true;
        }
        else
        {
          throw new IllegalStateException("queue of pending requests against the RequestToken should not be this negative! value(" + queue + ")");
        }
      }

      mLock.lock();
      return false;
    }

    protected boolean unlock()
    {
      boolean dead = false;
      
      // force mPending negative so other threads wait for map removal
      if (mPending.addAndGet(ZOMBIE) == DEAD)
      {
        // We are the last thread
        dead = true;
      }
      else
      {
        /**
         * Other threads are pending on this token. Adding REANIMATE restores the
         * previous count minus this thread's own request, so mPending is no longer
         * negative and the pending threads can proceed with this token.
         */
        mPending.addAndGet(REANIMATE);
      }

      // The lock is released only after the count has been settled, so a new arrival either queues
      // on this token or sees it retired.
      mLock.unlock();
      return dead;
    }
  }

}
