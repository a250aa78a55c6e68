package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ILockInformation;

public interface LockCache
{ // the generic lock cache interface with two implementations
  // 1) the default implementation backed by a concurrent map, with hit and miss counts
  // 2) an empty implementation used when caching is disabled
  public final static String VERSION = ModuleVersion.register("$Id: LockCache.java 123216 2015-02-05 08:03:28Z jsmith $");

  /**
   * A true result does not mean the lock is active; the entry may be expired or removed right
   * after this test.
   */
  public boolean       hasLock(String key,String aTenantId); // test if a lock exists for key (internal)
  /**
   * Returns null when no active lock is cached; an expired entry found on the way is removed, so a
   * later hasLock can return false.
   */
  public ILockInformation        getOrRemoveIfExpired(String key,String aTenantId); // active lock for key, expired entries are removed
  public boolean       isEnabled(); // test if the cache is in use
  public long          hits(); // number of lookups that found an active lock in cache
  public long          misses();  // number of lookups that found no active lock in cache
  public void          put(ILockInformation info,String aTenantId);    // register a new lock in the cache
  public void          remove(String key, String aTenantId);
  /**
   * Returns how many entries matched the condition; an entry that is concurrently replaced may
   * still be counted.
   */
  public int           removeAll(Condition condition);  // Clean out cache
  public void clear();                                  // Clean out cache

  /**
   * Predicate used by removeAll; returning true marks the entry for removal.
   */
  public interface Condition
  {
    public boolean evaluate(ILockInformation info);      // cleanup condition
  }
}
