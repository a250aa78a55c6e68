package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.MRUSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

/**
 * Hash map that also threads every entry onto a doubly linked recency list, head
 * mMostCurrentEntry, tail mLeastCurrentEntry, and evicts from the tail by age and size.
 */
public class MostRecentlyUsedMap extends AbstractHashedMap
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedMap.java 0 2019-10-10 14:59:41Z - $");

  private static final long serialVersionUID = 2272131928825330785L;
  protected LogHelper oLog;
  /**
   * 600000 ms is 10 minutes; used when no settings object can be loaded.
   */
  private static final long DEFAULT_TIME_PRUNE_THRESHOLD = 600000; // 10 minutes in millisec
  private static final int DEFAULT_PRUNING = 10;
  protected long mPrunedCount;
  protected int mStartingCapacity = 0;
  protected int mTargetCapacity = 0;
  protected int mLimitCapacity = 0;
  protected int mMaxCapacity = 0;
  protected long mLastAccess = System.currentTimeMillis();
  protected MRUHashEntry mMostCurrentEntry;
  protected MRUHashEntry mLeastCurrentEntry;
  private String mKey = "Unknown";
  protected boolean mGenerateAlerts;
  protected int mDrainMinAge;
  protected long mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD; //default - configurable
  protected int mDrainTargetSize;
  private int mNumAlerts = 0;
  /**
   * Static, so one counter is shared by every instance; drainPrune calls on any map advance it.
   */
  protected static int mDrainPruneCounter = 0; // how many calls to drain have we had...this is re-initialized every time it reaches the threshold of 50.
  // Operational settings keys
  public static final String PRUNED_COUNT  = "PrunedCount";
  public static final String STARTING_CAPACITY  = "StartingCapacity";
  public static final String TARGET_CAPACITY   = "TargetCapacity";
  public static final String LIMIT_CAPACITY   = "LimitCapacity";
  public static final String LAST_ACCESS_TIME  = "LastAccessTime";
  public static final String GENERATE_ALERTS  = "GenerateAlerts";
  public static final String DRAIN_MIN_AGE= "DrainMinimumAge";
  public static final String TIME_PRUNE_THRESHOLD  = "TimePruneThreshold";
  public static final String DRAIN_TARGET_SIZE  = "DrainTargetSize";
  public static final String DRAIN_PRUNE_COUNTER  = "DrainPruneCounter";
  public static final String CACHE_SIZE = "CacheSize";
  public static final String CACHE_CONTENT = "CacheContent";
  
  public MostRecentlyUsedMap(String aMRUType, int aCapacity,
                             int aMinPruningAge,
                             LogHelper aLoggingContext,
                             boolean aGenerateAlerts)
  {
    // The hash table is sized from the requested capacity before the configured limit is known.
    super(aCapacity);
    oLog = aLoggingContext;
    int nCapacity = aCapacity;
    MRUSettings mruConfig = null;

    mKey = aMRUType;
    
    try {
      // Settings are loaded by name at run time; any failure, including an error, is logged and
      // leaves mruConfig null.
      mruConfig = (MRUSettings) Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance();
    } catch (Throwable thr) {
      oLog.fatal(aMRUType+": Unable to establish MRU settings (possible classpath problem?)",thr);
    }
    try {
      if (mruConfig == null) {
        oLog.fatal("Using hard-coded defaults");
        nCapacity = 9000; // some large number
        mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD; //default - configurable
        mGenerateAlerts = false;
        // The fallback 9000 is carried into the capacity fields below.
      } else {
      
      mruConfig.setSettingsBase(aMRUType, nCapacity, aMinPruningAge, -1,
          null, aGenerateAlerts);
      nCapacity = mruConfig.getInstanceCountLimit();
      mTimePruneThreshold = mruConfig.getMinimumPurgeAge();
      // Drain pruning waits twice as long as normal pruning, e.g. a 600000 ms purge age gives a
      // 1200000 ms drain age.
      mDrainMinAge = 2 * mruConfig.getMinimumPurgeAge();
      mGenerateAlerts = mruConfig.isGeneratingAlerts();
      }
    } finally {
      if (oLog.isDebugEnabled()) {
        oLog.infoForced("MRU Initialization for "+aMRUType);
        oLog.infoForced("mLimitCapacity : "+nCapacity);
        oLog.infoForced("mMRUAgeMillis : "+mTimePruneThreshold);
      }
    }
    mStartingCapacity = nCapacity;    
    mLimitCapacity = nCapacity;
    // With a limit of 1000: target 600, max 1250, drain target 200.
    mTargetCapacity = (int)(mLimitCapacity * .60f);
    mMaxCapacity = (int)(mLimitCapacity * 1.25f);
    mMostCurrentEntry = null;
    mLeastCurrentEntry = null;
    mDrainTargetSize = (int)(mLimitCapacity * .20f);
  }

  public MostRecentlyUsedMap(String aMRUType, int aCapacity,
      int aMinPruningAge, int aDrainTargetSize,int aminDrainPruneAge, LogHelper aLoggingContext)
  {
    super(aCapacity);
    oLog = aLoggingContext;
    int nCapacity = aCapacity;
    MRUSettings mruConfig = null;

    mKey = aMRUType;
    
    try {
      mruConfig = (MRUSettings) Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance();
    } catch (Throwable thr) {
      OutOfMemoryReporter.reportIfOutOfMemory(thr);
      oLog.fatal(aMRUType+": Unable to establish MRU settings (possible classpath problem?)",thr);
    }
    try {
      if (mruConfig == null) {
        oLog.fatal("Using hard-coded defaults");
        nCapacity = 9000; // some large number
        mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD; //default - configurable
        mGenerateAlerts = false;
        // As in the other constructor, the fallback capacity is carried into the fields below; drain settings stay 0.
      } else {
      
      mruConfig.setSettingsBase(aMRUType, nCapacity, aMinPruningAge, aDrainTargetSize, aminDrainPruneAge, -1,
          null, null);
      nCapacity = mruConfig.getInstanceCountLimit();
      // Drain target and drain age come from settings here instead of being derived from the
      // limit.
      mDrainTargetSize =  mruConfig.getMDrainTargetSize();
      mDrainMinAge = mruConfig.getMDrainPruneAge();
      mTimePruneThreshold = mruConfig.getMinimumPurgeAge();
      mGenerateAlerts = mruConfig.isGeneratingAlerts();
      }
    } finally {
      if (oLog.isDebugEnabled()) {
        oLog.infoForced("MRU Initialization for "+aMRUType);
        oLog.infoForced("mLimitCapacity : "+nCapacity);
        oLog.infoForced("mMRUAgeMillis : "+mTimePruneThreshold);
      }
    }
    mStartingCapacity = nCapacity;    
    mLimitCapacity = nCapacity;
    mTargetCapacity = (int)(mLimitCapacity * .60f);
    mMaxCapacity = (int)(mLimitCapacity * 1.25f);
    mMostCurrentEntry = null;
    mLeastCurrentEntry = null;
  }
  
  public MRUHashEntry getMMostCurrentEntry()
  {
    return mMostCurrentEntry;
  }

  public int getStartingCapacity(){
    return mStartingCapacity;
  }
  
  /**
   * Removes all of the mappings from this map.
   * The map will be empty after this call returns.
   */
  public void clear() {
    mLeastCurrentEntry = null;
    mMostCurrentEntry = null;
    super.clear();
  }

  /**
   * Get the entry MRU for this key.
   * @param key  the key to retrieve
   * @return the value, null if no match
   */
  protected Object getMRUEntry(Object key) {
    key = convertKey(key);
    int hashCode = hash(key);
    // Walks only the hash chain; does not touch the recency list or timestamps.
    MRUHashEntry entry = (MRUHashEntry)data[hashIndex(hashCode, data.length)];
    while (entry != null) {
      if (entry.hashCode == hashCode) {
        if (isEqualKey(key, entry.key)) {
          return entry;
        }
      }
      entry = (MRUHashEntry)entry.next;
    }
    return null;
  }

  public Object get(Object key) {
    // A hit moves the entry to the head of the list and refreshes its timestamp
    MRUHashEntry entry = (MRUHashEntry)getMRUEntry(key);
    if (entry != null) {
      updateMRU(entry);
      entry.touchEntry();
      // Every lookup, hit or miss, ticks the shared drain counter.
      drainPrune();
      return entry.getValue();
    } else {
      drainPrune();
      return null;
    }
  }

  public long getPrunedCount() {
    return mPrunedCount;
  }

  /** Compute the sequence length of the chain, to assert the map's size
   * matches the final pairing.
   */
  public long internal_size() {
    long l = 0; // how long is the actual current list?
    for (MRUHashEntry e = mMostCurrentEntry;
          e != null;
          e = e.mNext)
      l++;
    // A mismatch between the list length and size() is logged and reported as -1.
    if (l != size()) {
      oLog.error("MRU computed an internal size of "+l+" which does not match the map's size "+size());
      l = -1;
    }
    return l;
  }

  /** Debug function for reporting problems */
  void warnings(MRUHashEntry entry) {
    oLog.warn("pruneEntries(): Hit null pointer size("+size()+")");
    if (mMostCurrentEntry != null) {
      if (mMostCurrentEntry.mNext != null) {
        int k = 0;
        entry = mMostCurrentEntry;
        while ((entry = entry.mNext) != null) { k++; }
        oLog.warn("pruneEntries(): found "+k+" entries - map expected size("+size()+").");
      } else {
        if (mMostCurrentEntry == mLeastCurrentEntry) {
          oLog.warn("pruneEntries(): found one entry - first and last are the same.");
        } else {
          oLog.warn("pruneEntries(): found one entry - mMostCurrentEntry and mLeastCurrentEntry mismatch");
        }
      }
    } else { // mMostCurrentEntry == null
      if (mMostCurrentEntry == mLeastCurrentEntry) {
        oLog.warn("pruneEntries(): found empty list");
      } else {
        oLog.warn("pruneEntries(): found empty list - mMostCurrentEntry and mLeastCurrentEntry mismatch");
      }
    }
  }

  public Object remove(Object key) {
    return removeEntry(key);
  }
  
  protected Object removeEntry(Object key) {
    MRUHashEntry mhe = (MRUHashEntry) getMRUEntry(key);
    if (mhe == null) return null;

    // Unlinks from the recency list first; the hash removal below needs the same key.
    if (mhe == mLeastCurrentEntry && mhe == mMostCurrentEntry) {
      // only entry in the list
      mLeastCurrentEntry = null;
      mMostCurrentEntry = null;
    } else if (mhe == mLeastCurrentEntry) {
      mLeastCurrentEntry = mhe.mPrev;
      if (mLeastCurrentEntry != null)
      {
        mLeastCurrentEntry.mNext = null;
      }
    } else if (mhe == mMostCurrentEntry) {
      mMostCurrentEntry = mhe.mNext;
      if (mMostCurrentEntry != null)
      {
        mMostCurrentEntry.mPrev = null;
      }
    } else {
      // Middle entry: both neighbours exist because it is neither head nor tail.
      mhe.mNext.mPrev = mhe.mPrev;
      mhe.mPrev.mNext = mhe.mNext;
    }

    return super.remove(key);
  }

  /**
   * Prune up to count entries, starting with the least current one. Entries younger than
   * pruneThresholdAge are skipped unless the map has reached its maximum capacity.
   * Return a count of the number we removed.
   */
  protected int pruneEntries(final int count, long currentTime,long pruneThresholdAge)
  {
    int cutoff;
    // At or above max capacity, age is ignored and the whole list may be considered.
    boolean ignoreAging = size() >= mMaxCapacity;
    int thisEntry = 0;
    cutoff = count;
    if (ignoreAging) {
      cutoff = size();
    }
    MRUHashEntry entry = mLeastCurrentEntry;
    // Victims are collected first and removed afterwards so the walk along mPrev never crosses a
    // removed entry.
    MRUHashEntry[] mArray = new MRUHashEntry[count];
    while ((count > thisEntry) && (entry != null) && (cutoff > 0)) {
      // An entry is eligible once it has been idle longer than pruneThresholdAge.
      if (ignoreAging || (entry.mLastAccessTime + pruneThresholdAge < currentTime)) {
        mArray[thisEntry++] = entry;
      } else {
        // Each young entry skipped uses up one unit of cutoff, so at most count young entries are
        // passed over before giving up.
        --cutoff; 
      }
      entry = entry.mPrev;
    }
    // Fewer victims than asked for with cutoff left means the walk ran off the list.
    if ((count > thisEntry) && (cutoff > 0) && oLog.isWarnEnabled()) {
      warnings(entry);
    }
    int pruned = 0;
    while (0 < thisEntry--)
    {
      Object r = removeEntry(mArray[thisEntry].key);
      if (null != r) { ++pruned; }
    }
    mPrunedCount += pruned;
    return pruned;
  }

  protected void considerPruning()
  {
    boolean aggressive = false;
    int nStartingSize = size();
    long lCurrentTime = System.currentTimeMillis();
    long threshhold = mTimePruneThreshold;
    int count = 1;
    int reduction;
    int target;

    // Below target nothing is pruned. Target to limit: one entry at the full age. Limit to max:
    // roughly half the excess over 90% of target, at a quarter age. Max and above: down to target
    // regardless of age.
    if (nStartingSize >= mTargetCapacity) {
      if (nStartingSize >= mLimitCapacity) {
        if (nStartingSize >= mMaxCapacity) {
          // we are out of hard space, and so need to march on through to the evil "IgnoreAging mode"
          aggressive = true;
          count = nStartingSize - mTargetCapacity;
        } else {
          target = (int) (mTargetCapacity * .90f);
          // E.g. target 600, size 1100: target 540, count (560+2)/2 = 281.
          count = ((nStartingSize - target) + 2) / 2;
        }
        threshhold /= 4;
      }
      reduction = pruneEntries(count,lCurrentTime,threshhold);
      int nEndingSize = size();
      if ( aggressive && mGenerateAlerts && oLog.isAlertEnabled()) {
        StringBuilder msg = StringBuilderFactory.acquire(1024);
        msg.append(mKey)
            .append(": Attempted to agressively reduce MRU from: ").append(nStartingSize)
            .append(" by ").append(count).append(" to ").append(mTargetCapacity)
            .append("; actually removed ").append(reduction).append(" entries leaving ~")
            .append(nEndingSize).append(".");
        oLog.alert("PEGA0016", StringBuilderFactory.exchangeForString(msg), nStartingSize, nEndingSize, null, null);
      }
      if (aggressive)
      {
        mNumAlerts++;
      }
    }
    mLastAccess = lCurrentTime;
  }

  /**
   * Puts a key-value mapping into this map.
   *
   * @param key  the key to add
   * @param value  the value to add
   * @return the value previously mapped to this key, or the newly created entry if none
   */
  public Object put(Object key, Object value)
  {
    // Consider pruning whenever we perform a directly driven activity
    // This is supplementary to the prune that we do in startPruning
    considerPruning();
    
    key = convertKey(key);
    int hashCode = hash(key);
    // Capacity is checked before the index is taken, since a resize changes data.length.
    checkCapacity();

    int index = hashIndex(hashCode, data.length);
    MRUHashEntry entry = (MRUHashEntry)data[index];

    while (entry != null) {
      if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) {
        Object oldValue = entry.getValue();
        updateEntry(entry, value);
        // Replacing a value counts as a use, but its timestamp is not refreshed.
        updateMRU(entry);
        return oldValue;
      }
      entry = (MRUHashEntry)entry.next;
    }

    // size is raised here because addMapping below does not do it.
    size++;
    addMapping(index, hashCode, key, value);  // adds at head of hash chain
    // addMapping puts the new entry at the head of its bucket, so data[index] is that entry.
    entry = (MRUHashEntry)data[index];
    entry.mNext = mMostCurrentEntry;
    entry.mPrev = null;
    if (null != mMostCurrentEntry) {
      mMostCurrentEntry.mPrev = entry;
    } else if (null == mLeastCurrentEntry) {
      // got very first entry
      mLeastCurrentEntry = entry;
    }
    mMostCurrentEntry = entry;
    mMostCurrentEntry.touchEntry(); 
    // Returns the new entry itself rather than null when the key was absent.
    return mMostCurrentEntry;
  }

  /** Every time this is called, increment DrainPruneCounter, and if it hits 50 (or exceeds it) then
   *  if the current size is greater than our drain target, prune one entry.
   */
  public boolean drainPrune() {
  	mDrainPruneCounter++;
  	// The unsynchronized check keeps the lock off most calls; the recheck inside stops two threads
  	// that both saw 50 from both draining.
  	if (mDrainPruneCounter >= 50) {  // NOTE: synchronization OUTSIDE the next if.
  		synchronized(this) {
  			if (mDrainPruneCounter >= 50) {
	  			mDrainPruneCounter = 0;
	  			return startPruning();
  			} else {
  				return false;
  			}
  		}
  	}
  	return false;
  }
  
  /** Prune one entry if the current size is greater than our drain target.
   */
  protected boolean startPruning() {
    // At most one entry is pruned per drain, and only above the drain target size.
    if (size() <= mDrainTargetSize) return false;
    MRUHashEntry entry = mLeastCurrentEntry;
    if (entry != null) {
      long now = System.currentTimeMillis();
      pruneEntries(1,now,mDrainMinAge);
      return true;
    } else
    	return false; // we have a serious integrity issue if we reach this...
  }
  
  private void updateMRU(MostRecentlyUsedMap.MRUHashEntry entry)
  {
    mLastAccess = System.currentTimeMillis();
    if (entry != mMostCurrentEntry)
    {
      if (entry == mLeastCurrentEntry)
      {
        mLeastCurrentEntry = entry.mPrev;
      }
      // preconditions: entry is not new, existing most-least pointers valid, not the first entry
      if (null != entry.mNext)
      {
        entry.mNext.mPrev = entry.mPrev;
      }
      entry.mPrev.mNext = entry.mNext;
      entry.mNext = mMostCurrentEntry;
      entry.mPrev = null;
      if (null != mMostCurrentEntry)
      {
        mMostCurrentEntry.mPrev = entry;
        // Covers the case where the entry was the tail and the only other entry; the old head
        // becomes the tail.
        if (null == mLeastCurrentEntry)
          mLeastCurrentEntry = mMostCurrentEntry;
      }
      else if (null == mLeastCurrentEntry)
      {
        mLeastCurrentEntry = entry;
      }
      mMostCurrentEntry = entry;
    }
  }
  
  /**
   * Adds a new key-value mapping into this map.
   * @param hashIndex  the index of the hashed entry
   * @param hashCode  the entry hash code
   * @param key  the key to add
   * @param value  the value to add
   */
  protected void addMapping(int hashIndex, int hashCode, Object key, Object value) {
    modCount++;
    // The new entry's hash-chain next is the old bucket head.
    HashEntry entry = createEntry(data[hashIndex], hashCode, key, value);
    addEntry(entry, hashIndex);
  }

  /**
   * Creates an entry to store the key-value data.
   * @param next  the next entry in the linked list
   * @param hashCode  the hash code of the key to add
   * @param key  the key to add
   * @param value  the value to add
   * @return the newly created entry
   */
  protected HashEntry createEntry(HashEntry next, int hashCode, Object key, Object value) {
    return new MRUHashEntry(next, hashCode, key, value);
  }

  /**
   * Updates an existing key-value mapping to change the value.
   * @param entry  the entry to update
   * @param newValue  the new value to store
   */
  protected void updateEntry(HashEntry entry, Object newValue) {
    super.updateEntry(entry, newValue);
  }

  /**
   * Kills an entry ready for the garbage collector.
   * @param entry  the entry to destroy	
   */
  protected void destroyEntry(MRUHashEntry entry) {
    super.destroyEntry(entry);
    // Clears recency links so a dead entry keeps no neighbours reachable.
    entry.mNext = null;
    entry.mPrev = null;
  }

  /**
   * MapEntry implementation for Maps.
   */
  public class MRUHashEntry extends HashEntry {
    protected MRUHashEntry mNext = null;
    protected MRUHashEntry mPrev = null;
    protected long mLastAccessTime;
    protected MRUHashEntry(HashEntry next, int hashCode, Object key, Object value) {
      super(next, hashCode, key, value);
    }
    public MRUHashEntry getMNext(){
      return mNext;
    }
    public MRUHashEntry getMPrev(){
      return mPrev;
    }
    public long getAccessedTime(){
      return mLastAccessTime;
    }
    public void touchEntry() {
      mLastAccessTime = System.currentTimeMillis();
    }
  }
  public String toMRUString(boolean forward) {
    StringBuilder b;
    MRUHashEntry entry;

    if (null == mMostCurrentEntry) {
      // A null head with a non-zero size means the list and the map disagree.
      if (0 != size()) {
        return "<broken>";
      } else {
        return "<empty>";
      }
    }
    b = new StringBuilder(1024);
    b.append(forward?">>> ":"<<< ");
    b.append(" {");
    entry = forward?mMostCurrentEntry:mLeastCurrentEntry;
    while (null != entry)
    {
      b.append(entry.getKey()).append("=").append(entry.getValue());
      entry = forward?entry.mNext:entry.mPrev;
      if (null != entry) { b.append(", "); }
    }
    b.append("}");
   return b.toString();
  }

  // Reset the MRU based on the new drain prune age
  public synchronized void resetWithNewParams( int aminDrainPruneAge ) {
    mDrainMinAge = aminDrainPruneAge;
    // Resets the counter shared by all instances, not just this one.
    setDrainPruneCounter(0); // Setting the counter to 0 so that we immediately recalc based on new params
  }
  
  public void setPurgeAge(int aTimePruneThreshold){
      mTimePruneThreshold = aTimePruneThreshold;
  }

  /**
   *  For inspection of the current drainPruneCounter which determines whether to do 
   *  a 'tick' based drain.
   *  NOTE: this routine is not synchronized; the counter only governs an amount
   *  of work, not real data.
   *  @return drainPruneCounter for this MRU.
   */
  public static int getDrainPruneCounter() {
  	return mDrainPruneCounter;
  }
  
  /**
   *  Sets the drainPruneCounter to a selected value. 
   *  NOTE: this routine is not synchronized; the counter only governs an amount
   *  of work, not real data.
   */
  public static void setDrainPruneCounter(int drainPruneCounter) {
  	mDrainPruneCounter = drainPruneCounter;
  }

  public int getNumAlerts() {
    return mNumAlerts;
  }
};
