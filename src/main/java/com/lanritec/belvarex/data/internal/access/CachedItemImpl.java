package com.lanritec.belvarex.data.internal.access;

import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicLong;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * CachedItemImpl encapsulates logic for maintaining a cache entry.
 */
public abstract class CachedItemImpl implements CachedItem
   {
   private static final String VERSION = ModuleVersion.register("$Id: CachedItemImpl.java 85565 2014-03-28 17:27:13Z DevUser $");

   /**
    * Overwritten by the constructor, so this initial value only matters before construction
    * completes.
    */
   CachedItem.Status mStatus   = CachedItem.Status.HitNotFound;
   AtomicLong   mCacheHit = new AtomicLong(0);

   final long   mAdded;
   /**
    * Volatile so a touch() from one thread is seen by readers of getAccessedTime() on other
    * threads without locking.
    */
   volatile long mAccessed;
   final String mKey;
   String       mAvailability;

   private static final LogHelper oLog = new LogHelper(CachedItemImpl.class);

   /**
    * @param aKey the key for this item - may be null
    * @param aStatus the initial cache status of this item
    */
   CachedItemImpl(String aKey, CachedItem.Status aStatus)
      {
      mStatus = aStatus;
      mCacheHit = new AtomicLong(0);
      mAdded = System.currentTimeMillis();
      // Starts equal to the creation time, so an item never hit or touched reports its add time as
      // last access.
      mAccessed = mAdded;
      mKey = aKey;
      // Empty rather than null, so getAvailability() never returns null for a freshly built item.
      mAvailability = "";
      }

   /**
    * increments the cache hit counter and updates the last accessed time
    */
   final void hit()
      {
      // Counter is atomic so concurrent hits are not lost; the access time update after it is a
      // plain volatile write.
      mCacheHit.incrementAndGet();
      touch();
      }

   public final String getKey()
      {
      return mKey;
      }

   /**
    * Updates the last accessed time of this item to the current time.
    */
   public void touch()
      {
      mAccessed = System.currentTimeMillis();
      }

   /**
    * this returns time in ms since Jan 1,1970
    */
   public long getAccessedTime()
      {
      return mAccessed;
      }

   // ----- Public Getters

   public final CachedItem.Status getStatus()
      {
      return mStatus;
      }

   public final String getAvailability()
      {
      return mAvailability;
      }

   // ----- Utilities

   /**
    * Test if this item is a cache miss.
    *
    */
   final boolean isCacheMiss()
      {
      return mStatus == Status.Miss;
      }

   /**
    * Test if this item is a cache hit.
    *
    */
   public boolean isCacheHit()
      {
      return mStatus == Status.Hit;
      }

   /**
    * Test if this item is a dirty cache entry.
    *
    */
   final boolean isDirtyEntry()
      {
      return mStatus == Status.HitDirty;
      }

   /**
    * Test if this item is a cached not-found entry.
    *
    */
   final boolean isCachedNotFound()
      {
      return mStatus == Status.HitNotFound;
      }

   /**
    * Test if this item is in probation.
    *
    */
   public boolean isCachedProbation()
      {
      return mStatus == Status.Probation;
      }

   /**
    * Estimates the memory size of this item's data.
    */
   int estimateDataSize()
      {
      int size = 0;
      // Flat allowance of five field slots for this item's own fields, plus the key's string cost
      // when a key is present.
      size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 5;
      // A null key adds nothing beyond the field allowance.
      if (mKey != null)
         {
         size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mKey, false, false);
         }
      return size;
      }

   }
