/*
 * Keeps active locks in a concurrent map keyed by lock handle plus tenant id. put files each lock
 * under the handle it reports. getOrRemoveIfExpired drops expired entries lazily and counts every
 * call as exactly one hit or one miss. removeAll and clear sweep the map. Thread safety rests on
 * ConcurrentHashMap and atomic counters rather than synchronized blocks.
 */
package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ILockInformation;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class LockCacheImpl implements LockCache
{
  private final static String VERSION = ModuleVersion.register("$Id: LockCacheImpl.java 123216 2015-02-05 08:03:28Z jsmith $");
  private static final LogHelper oLog = new LogHelper(LockCacheImpl.class);

  /**
   * LockKey equality covers both handle and tenant, so a lock put under one tenant is not found by
   * a lookup with another tenant.
   */
  private ConcurrentHashMap<LockKey, ILockInformation> cache;

  public static LockCache createDefault()
  {
    return new LockCacheImpl();
  }

  private LockCacheImpl()
  {
    this.cache = new ConcurrentHashMap<LockKey, ILockInformation>();
  }

  /**
   * Atomic because lookups from many threads update them; they only grow, and clear does not reset
   * them.
   */
  AtomicLong hits = new AtomicLong(0);
  AtomicLong misses = new AtomicLong(0);

  public ILockInformation getOrRemoveIfExpired(String key, String aTenantId)
  {
    ILockInformation lockInfo = null;
    LockKey lck = new LockKey(key,aTenantId);
    // Each pass re-reads the current entry. The loop ends with null when the key is absent,
    // including when a replacing entry has since been removed by someone else.
    while ((lockInfo = cache.get(lck)) != null)
    {
      if (lockInfo.isActive())
      {
        if (oLog.isDebugEnabled())
          oLog.debug("HIT   : " + lockInfo);
        // Only an active entry counts as a hit; a lookup that first meets an expired entry and
        // then finds a fresh replacement yields one hit and no miss.
        hits.incrementAndGet();
        return lockInfo;
      }
      else 
      {// the expired entry is only removed if it was not replaced in the meantime;
        // if it was replaced, look it up again
        if (!cache.remove(lck,lockInfo))
        {
          if (oLog.isDebugEnabled())
            oLog.debug("RETRY : " + lockInfo);
        }
        else
        {
          if (oLog.isDebugEnabled())
            oLog.debug("EXPIRE: " + lockInfo);
          // After removing the expired entry the lookup stops instead of re-reading, and falls
          // through to be counted as a miss.
          break;
        }
      }
    }
    if (oLog.isDebugEnabled())
      oLog.debug("MISS   : " + key);
    misses.incrementAndGet();
    return null;
  }

  public boolean hasLock(String key, String aTenantId)
  {
    return cache.containsKey(new LockKey(key,aTenantId)); // when using this APIs think carefully about the implications of locks being removed
                                         // after passing this test... it might be better to use getOrRemoveIfExpired 
  }

  public long hits()
  {
    return hits.get();
  }

  public long misses()
  {
    return misses.get();
  }

  public boolean isEnabled()
  {
    return true;
  }

  public void put(ILockInformation info, String aTenantId)
  {
    // The key is built from the lock's own handle, so remove and getOrRemoveIfExpired must be
    // given that same handle and tenant to reach the entry.
    cache.put(new LockKey(info.getLockHandle(),aTenantId), info);
  }

  public void remove(String key, String aTenantId)
  {
    cache.remove(new LockKey(key,aTenantId));
  }

  public int removeAll(Condition condition)
  {
    int numRemoved = 0;
    Map.Entry<LockKey, ILockInformation> entry;
    // A ConcurrentHashMap iterator is weakly consistent, so removing during the walk throws no
    // ConcurrentModificationException, and entries added meanwhile may or may not be evaluated.
    for (Iterator<Map.Entry<LockKey, ILockInformation>> iterator = cache.entrySet().iterator(); iterator.hasNext();)
    {
      entry = iterator.next();
      if (condition.evaluate(entry.getValue()))
      {
        numRemoved++;
        cache.remove(entry.getKey());
      }
    }
    return numRemoved;
  }

  public void clear(){
	  cache.clear();
  }

}
