/*
 * Keeps property references in a bounded string-keyed cache and keeps two running totals of what
 * has been stored. putObject reads the cache size and any prior value for the key, writes the new
 * entry, then passes both readings to computeMetrics. computeMetrics adds to an atomic entry count
 * and an atomic memory estimate. Neither total is ever reduced here, not even by pruneObject.
 * Lookups, hit and miss counts, key checks and pruning pass straight through to the cache held in
 * mCache.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.IBaseCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractPropertyReferencePool<K, V extends SequencedEntry> implements IPropertyReferencePool<K, V>
{
   private static final String VERSION = ModuleVersion.register("$Id: $");

   /**
    * Atomic so that concurrent puts can add to the totals without a lock; each stored put adds at
    * least 1 to this count.
    */
   private final AtomicInteger cumulativeReferenceCount = new AtomicInteger(0);
   private final AtomicLong cumulativeMemorySize = new AtomicLong(0);

   /**
    * Every method dereferences this field, so it must be assigned before the pool is used.
    */
   protected IBaseCache<String, PropertyReferenceImpl> mCache;

   public AbstractPropertyReferencePool()
   {
      super();
   }

   /**
    * True only while the cache holds fewer entries than its limit; once the cache is full,
    * second-class puts are ignored.
    */
   public boolean keepingSecondClassCitizens()
   {
      return mCache.size() < mCache.getLimit();
   }



   public void putObject(String aKey, V aObject, boolean aIsSecondClassObject)
   {
      // A null key is ignored, and a second-class object is stored only while there is room;
      // first-class objects are written whenever the key is non-null.
      if (aKey != null && (!aIsSecondClassObject || keepingSecondClassCitizens()))
      {
         // Size and prior value are read before the write so that computeMetrics can tell a new
         // key from a replacement.
         int oldSize = mCache.size();
         V oldValue = (V) mCache.getObject(aKey);
         mCache.putObject(aKey, (PropertyReferenceImpl)aObject);
         computeMetrics(aObject, oldSize, oldValue);
      }
   }

   public void putObject(String aKey, SequencedEntry aObject)
   {
      putObject(aKey, (V) aObject, false);
   }

   public long fetchCumulativeMemorySize()
   {
      return cumulativeMemorySize.get();
   }

   public int fetchCumulativeReferenceCount()
   {
      return cumulativeReferenceCount.get();
   }

   public int estimateSize(Object obj)
   {
      int size = 0;
      if (obj != null)
      {
         PropertyReferenceImpl propRef = (PropertyReferenceImpl) obj;
         size += propRef.estimateSize();
      }
      // The hash map entry overhead is added even for null, so a missing object still costs one
      // entry.
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
      return size;
   }

   public void computeMetrics(V aObject, int oldSize, V oldValue)
   {
      int newSize = mCache.size();
      // A new key adds the growth, which is 1; a replacement, where the size does not grow, still
      // counts as 1.
      cumulativeReferenceCount.addAndGet(newSize>oldSize?newSize-oldSize:1);
      // Both estimates include the same entry overhead, so it cancels out: a new 120-byte entry
      // gives 120, and replacing a 200-byte entry with a 150-byte one gives -50, which the next
      // line clamps to 0.
      int currentMemory = estimateSize((PropertyReferenceImpl)aObject) - estimateSize((PropertyReferenceImpl)oldValue);
      cumulativeMemorySize.addAndGet(Math.max(currentMemory, 0));
   }

   @Override
   public Collection<PropertyReferenceImpl> getValues(){
       return mCache.getValues();
   }

   @Override
   public PropertyReferenceImpl getObject(String aReference)
   {
      return (PropertyReferenceImpl) mCache.getObject(aReference);
   }

   @Override
   public int getSize()
   {
      return mCache.size();
   }

   public long getHitCount()
   {
      return mCache.getHitCount();
   }

   public long getMissCount()
   {
      return mCache.getMissCount();
   }

   public boolean containsKey(Object aReference)
   {
      return ((IBaseCache) mCache).containsKey(aReference);
   }

   public boolean pruneObject(Object aReference)
   {
      return mCache.pruneObject((String)aReference);
   }

   public Set<String> dump()
   {
      // The keys are copied into a new set, so later cache changes don't alter the returned set.
      return new HashSet<String>(mCache.getKeys());
   }

   @Override
   public int estimateSize(Object[] aValues)
   {
      int size = 0;
      // A null array gives 0, and a null element adds only the entry overhead.
      if (aValues != null)
      {
         for (Object obj : aValues)
         {
            size += this.estimateSize(obj);
         }
      }
      return size;
   }


}
