/*
 * Adds a second tier to a hard-reference most-recently-used map. Entries the parent evicts are
 * kept as soft references in a separate concurrent map, so the garbage collector may reclaim them
 * while a later get can still bring them back. Evict feeds the soft tier, and get moves a live
 * soft value back into the hard map through put. doAdditionalMaintenance drains the reference
 * queue of collected entries, then trims the soft tier once it reaches the configured cap. A
 * hand-maintained atomic counter tracks the soft tier's size, and three more counters feed the
 * reporting columns.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentMostRecentlyUsedMapWithSoftReference<K, V> extends ConcurrentMostRecentlyUsedMapWithHardReference<K, V>
{
    public static final String COPYRIGHT = "Copyright (c) 2012  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: ConcurrentMostRecentlyUsedMapWithSoftReference.java 0 2019-10-10 14:59:41Z - $");

  /**
   * Maps each evicted key to a KeyedSoftReference registered with mReferenceQueue; it is raw, so
   * every read casts the stored object.
   */
  private ConcurrentHashMap mSoftRefMap = new ConcurrentHashMap();
  /**
   * Kept in step with mSoftRefMap by hand: it rises only when evict adds a new key and falls on
   * every removal path. Pruning start positions come from this counter, while the cap check reads
   * the map's own size.
   */
  private AtomicInteger mSoftRefEntrySize;
  /**
   * Counts soft entries promoted back into the hard map by get; reported as SoftToHardCount.
   */
  private AtomicLong mSoftRefEntryAccessCount;
  /**
   * Counts soft references created by evict, including ones that replace an existing key; reported
   * as HardToSoftCount.
   */
  private AtomicLong mSoftRefEntryCreationCount;
  /**
   * Counts references taken off the queue after the collector cleared them; reported as
   * SoftRefGCedCount.
   */
  private AtomicLong mSoftRefGCedCount;
  /**
   * The collector enqueues each KeyedSoftReference here once its referent is cleared, so
   * clearReferenceQueue can drop the matching key.
   */
  private ReferenceQueue mReferenceQueue;
  /**
   * Taken only with tryLock, so at most one thread prunes at a time and other threads skip pruning
   * instead of waiting.
   */
  private ReentrantLock mPruningLock;
  /**
   * One generator is shared by every instance and picks the third of the key set where pruning
   * starts.
   */
  private static Random mRandomGen = new Random();
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference()
  {
    // Delegates with no key, size -1 and no log; the main constructor swaps the null log for a
    // LogHelper named after this class.
    this(null, -1, null);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aKey) {
    this(aKey, -1, null);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(LogHelper aLog) {
    this(null, -1, aLog);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(int aSizeMax) {
    this(null, aSizeMax, null);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(int aSizeMax, LogHelper aLog) {
    this(null, aSizeMax, aLog);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aKey, int aSizeMax, LogHelper aLog) {
    // A null log is replaced before the parent sees it, so the parent always gets a LogHelper.
    super(aKey, aSizeMax, aLog == null ?  new LogHelper(ConcurrentMostRecentlyUsedMapWithSoftReference.class) : aLog);
    this.mSoftRefEntrySize = new AtomicInteger(0);
    this.mSoftRefEntryAccessCount = new AtomicLong(0L);
    this.mSoftRefEntryCreationCount = new AtomicLong(0L);
    this.mSoftRefGCedCount = new AtomicLong(0L);
    this.mReferenceQueue = new ReferenceQueue();
    this.mPruningLock = new ReentrantLock();
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aKey, LogHelper aLog)
  {
    this(aKey, aLog, -1);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeLimit) {
    this(aConfigKey, aLog, aSizeLimit, -1);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeLimit, int aMinPruningAge) {
    this(aConfigKey, aLog, aSizeLimit, aMinPruningAge, false);
  }
  
  public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeLimit, int aMinPruningAge, boolean generateAlerts) {
    // This second constructor family applies the same null-log substitution and sets up the same
    // counters, queue and lock as the key/size family.
    super(aConfigKey, aLog == null ?  new LogHelper(ConcurrentMostRecentlyUsedMapWithSoftReference.class) : aLog, aSizeLimit, aMinPruningAge, generateAlerts);
    this.mSoftRefEntrySize = new AtomicInteger(0);
    this.mSoftRefEntryAccessCount = new AtomicLong(0L);
    this.mSoftRefEntryCreationCount = new AtomicLong(0L);
    this.mSoftRefGCedCount = new AtomicLong(0L);
    

    this.mReferenceQueue = new ReferenceQueue();
    this.mPruningLock = new ReentrantLock();
  }
  
  public V get(Object key)
  {
    // The hard map is checked first, and only a miss there falls through to the soft tier, which
    // may promote the value.
    V value = super.get(key);
    return value == null ? getValueFromSoftMap(key) : value;
  }
  
  /**
   * A live soft value is removed from the soft map and re-put into the hard map. updateAccess
   * still runs when nothing is found, and it then receives null.
   */
  private V getValueFromSoftMap(Object key)
  {
    Object softVal = this.mSoftRefMap.get(key);
    V value = null;
    if (softVal != null) {
      value = (V) ((SoftReference)softVal).get();
      updateMapsForValue(key, value);
    }
    updateAccess(value);
    return value;
  }
  
  private void updateMapsForValue(Object key, V value) {
    if (value != null) {
      // The counter drop and the promotion count happen only for the thread whose remove actually
      // succeeded, so two readers promoting the same key count it once.
      if (this.mSoftRefMap.remove(key) != null) {
        this.mSoftRefEntrySize.decrementAndGet();
        this.mSoftRefEntryAccessCount.incrementAndGet();
      }
      
      // put runs whether or not this thread's removal succeeded, so concurrent readers may both
      // reinsert the value into the hard map.
      put(key, value);
    }
  }
  
  private void pruneSoftReferencesIfRequired()
  {
    // The cap is tested before tryLock to avoid touching the lock, then tested again under the
    // lock because another thread may have pruned in between.
    if ((shouldStartPruning()) && (this.mPruningLock.tryLock()))
      try {
        if (!shouldStartPruning()) {
          return;
        }
        long startTime = System.currentTimeMillis();
        
        // Starting at a random third of the key set instead of at its head spreads removals over
        // different keys from one pruning run to the next.
        int pruningStartIdx = getRandomPositionToStartRemoval();
        int actuallyRemoved = removeSoftReferencesRandomly(pruningStartIdx);
        
        long enTimed = System.currentTimeMillis();
        
        if (this.mDebugging) {
          this.oLog.debug("time to ConcurrentMRUSoftRefMap Drain\t" + startTime + "\tdifference\t" + (enTimed - startTime) + "\tremoved\t" + actuallyRemoved);
        }
      } finally {
        this.mPruningLock.unlock();
      }
  }
  
  /**
   * Skips the first pruningStartIdx keys in iteration order, then removes keys until
   * getSoftRefPrunningInOneGo of them are gone or the keys run out. Example: with 90 keys, a start
   * of 60 and a batch of 20, keys 60 to 79 are removed; a start past the end removes nothing.
   */
  private int removeSoftReferencesRandomly(int pruningStartIdx) {
    int idx = 0;int itemsRemoved = 0;
    Iterator<String> itr = this.mSoftRefMap.keySet().iterator();
    while (itr.hasNext()) {
      itr.next();
      if (idx++ < pruningStartIdx) {
        continue;
      }
      itr.remove();
      this.mSoftRefEntrySize.decrementAndGet();
      itemsRemoved++;
      if (itemsRemoved >= this.mPruningBoundaries.getSoftRefPrunningInOneGo()) {
        break;
      }
    }
    return itemsRemoved;
  }
  
  int getRandomPositionToStartRemoval() {
    int bucketIndex = mRandomGen.nextInt(3);
    // Integer division comes before the multiply: with 100 soft entries, 100 / 3 = 33, so the
    // start is 0, 33 or 66.
    return this.mSoftRefEntrySize.get() / 3 * bucketIndex;
  }
  
  private boolean shouldStartPruning() {
    return this.mSoftRefMap.size() >= this.mPruningBoundaries.getSoftRefCap();
  }
  
  /**
   * Reads both tiers without promoting the value or calling updateAccess, so a peek leaves the
   * tiers and the access data unchanged. The instanceof test also yields null when the key is
   * absent.
   */
  public V peek(Object key)
  {
    V value = super.get(key);
    if (value == null) {
      Object softRef = this.mSoftRefMap.get(key);
      if ((softRef instanceof SoftReference)) {
        value = (V) ((SoftReference)softRef).get();
      }
    }
    return value;
  }
  
  public void clear()
  {
    super.clear();
    this.mSoftRefMap.clear();
    // Only the size counter is reset here; the creation, access and collected counters keep their
    // totals.
    this.mSoftRefEntrySize.set(0);
  }
  
  public void resetWithNewParams(int aNewSizeLimit, int aNewAgeMillis)
  {
    // The soft tier and its counter are emptied before the parent applies the new size and age
    // limits.
    this.mSoftRefMap.clear();
    this.mSoftRefEntrySize.set(0);
    super.resetWithNewParams(aNewSizeLimit, aNewAgeMillis);
  }
  

  protected void doAdditionalMaintenance()
  {
    // The queue is drained first, so references the collector has already cleared are removed
    // before the cap is measured for pruning.
    clearReferenceQueue();
    pruneSoftReferencesIfRequired();
  }
  
  /**
   * Polls without blocking until the queue is empty, and each reference removes its key, lowers
   * the size counter and raises the collected count. Any Throwable is logged and ends the drain,
   * leaving the rest of the queue for the next call.
   */
  private void clearReferenceQueue() {
    try {
      KeyedSoftReference<SequencedEntry> softRef = (KeyedSoftReference)this.mReferenceQueue.poll();
      while (softRef != null) {
        this.mSoftRefMap.remove(softRef.getKey());
        this.mSoftRefEntrySize.decrementAndGet();
        this.mSoftRefGCedCount.incrementAndGet();
        softRef = (KeyedSoftReference)this.mReferenceQueue.poll();
      }
    }
    catch (Throwable t) {
      this.oLog.infoForced("Exception " + t.getMessage());
    }
  }
  
  /**
   * A soft reference is stored only when the parent actually evicted and the counter is below the
   * soft cap. Above the cap the entry is dropped, yet evict still returns true. Replacing an
   * existing key leaves the size counter alone but still counts a creation.
   */
  protected boolean evict(Object key, SequencedEntry value)
  {
    if (super.evict(key, value))
    {
      if (this.mSoftRefEntrySize.get() < this.mPruningBoundaries.getSoftRefCap()) {
        if (this.mSoftRefMap.put(key, new KeyedSoftReference(key, value, this.mReferenceQueue)) == null) {
          this.mSoftRefEntrySize.incrementAndGet();
        }
        this.mSoftRefEntryCreationCount.incrementAndGet();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Returns a new HashSet built from both tiers, so removing from it does not change the map. Soft
   * keys whose referent was collected but not yet drained still appear.
   */
  public Set<K> keySet()
  {
    Set<K> keySet = new HashSet();
    keySet.addAll(super.keySet());
    keySet.addAll(this.mSoftRefMap.keySet());
    return keySet;
  }
  
  /**
   * Builds a snapshot list; soft values already cleared by the collector are skipped, and a key
   * held in both tiers contributes two values.
   */
  public Collection<V> values()
  {
    List<V> valueList = new ArrayList();
    valueList.addAll(super.values());
    for (Object softRef : this.mSoftRefMap.values()) {
      V value = (V) ((SoftReference)softRef).get();
      if (value != null) {
        valueList.add(value);
      }
    }
    return valueList;
  }
  
  /**
   * Soft entries are wrapped in fresh SimpleEntry objects holding the dereferenced value, so
   * setValue on them does not reach the map; cleared references are skipped.
   */
  public Set<Map.Entry<K, V>> entrySet()
  {
    Set<Map.Entry<K, V>> entrySet = new HashSet();
    entrySet.addAll(super.entrySet());
    for (Object o : this.mSoftRefMap.entrySet()) {
      Map.Entry softEntry = (Map.Entry) o;
      V value = (V) ((SoftReference)softEntry.getValue()).get();
      if (value != null) {
        entrySet.add(new AbstractMap.SimpleEntry<K, V>((K) softEntry.getKey(), value));
      }
    }
    return entrySet;
  }
  
  /**
   * A soft key counts even after the collector cleared its referent, so containsKey can be true
   * while get returns null.
   */
  public boolean containsKey(Object key) {
    return (super.containsKey(key)) || (this.mSoftRefMap.containsKey(key));
  }
  
  public boolean containsValue(Object value) {
    return (super.containsValue(value)) || (this.mSoftRefMap.containsValue(value));
  }
  
  /**
   * Adds the hand-kept counter, not the soft map's own size.
   */
  public int getInternalMapSize() {
    return super.getInternalMapSize() + getSoftRefEntrySize();
  }
  
  /**
   * Appends the three soft-tier counters after the parent's columns, keeping header and value
   * lists aligned by index.
   */
  protected void populateColumnsForReporting(List aHeader, List aValues)
  {
    super.populateColumnsForReporting(aHeader, aValues);
    aHeader.add("HardToSoftCount");
    aValues.add(Long.valueOf(this.mSoftRefEntryCreationCount.get()));
    aHeader.add("SoftToHardCount");
    aValues.add(Long.valueOf(this.mSoftRefEntryAccessCount.get()));
    aHeader.add("SoftRefGCedCount");
    aValues.add(Long.valueOf(this.mSoftRefGCedCount.get()));
  }
  
  public int getSoftRefEntrySize() {
    return this.mSoftRefEntrySize.get();
  }
}
