/*
 * Keeps a concurrent map whose values are evicted in bulk, least recently accessed first, once the
 * count of hard entries passes size thresholds. Values are expected to be SequencedEntry objects.
 * Put, get and replace touch a value to refresh its access time, and each insert sends the new
 * count through needsPruning. Pruning runs only under a tryLock, so at most one thread prunes at a
 * time: countingSortRemove groups entries into one-second age bands to find a cut-off time, and
 * entryRemovalPolicy drops entries at or before it. Under the evict-to-soft policy, a removed
 * entry stays in the main map as a soft-reference placeholder that is promoted back to a hard
 * value on access, while a second map holds only hard values.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.AbstractContainerFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.MRUSettings;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.PegaMRUCacheReportDTO;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The keySet, values and entrySet views come straight from the internal map, so under the
 * evict-to-soft policy they can include soft-reference placeholders.
 */
public class ConcurrentMostRecentlyUsedMap<K, V> implements ConcurrentMap<K, V>, Map<K, V> {

  private final static String VERSION = ModuleVersion.register("$Id: ConcurrentMostRecentlyUsedMap.java 188700 2016-04-21 11:03:52Z jdoe $");
 
  /**
   * Static registry of live instances, read by getReport, getReportCSV and getReportDTOs; every
   * access synchronizes on the set. An instance stays here until unRegisterForReporting removes
   * it.
   */
  private static final Set oRegisteredInstances = new HashSet(30);

  private static final int TEN_MINUTE_MILLIS = 10 * 60 * 1000;
  private static final int AGE_MILLIS_DEFAULT = TEN_MINUTE_MILLIS;
  private static final int SIZE_LIMIT_DEFAULT = 9000;
  private static final int MESSAGE_LEVEL_DEFAULT = 0;
  private static final boolean DEBUG_SETTING_DEFAULT = true;
  private static final boolean GENERATE_ALERTS_DEFAULT = false;
  /**
   * Fraction of the excess over target that one drain call removes.
   */
  private static final float DRAIN_PERCENTAGE = .2f;
  private boolean mForegroundPruning = false;
  /**
   * Holds every key; under the evict-to-soft policy its values can be hard entries or
   * KeyedSoftReference placeholders.
   */
  private ConcurrentHashMap mMap;
  /**
   * The same object as mMap unless the evict-to-soft policy is on; in that case it is a separate
   * map that holds only hard values, and it is what pruning iterates.
   */
  private ConcurrentHashMap mHardRefMap;
  /**
   * Count of hard entries only; soft placeholders are counted in mSoftRefEntrySize, so after a
   * prune mSize is recomputed as mMap.size() minus that count.
   */
  private AtomicInteger mSize = new AtomicInteger(0);
  private AtomicLong mMaintenanceTime = new AtomicLong(0);
  private AtomicLong mMaintenanceCount = new AtomicLong(0);
  /**
   * Cut-off time chosen by the last counting sort; starts at 0, so the first age check in
   * eldestIsCandidateForPruning passes.
   */
  private AtomicLong mEldestAfterPrune = new AtomicLong(0);
  /**
   * Taken only with tryLock, so a thread that finds pruning already running skips it instead of
   * waiting.
   */
  private ReentrantLock mLock = new ReentrantLock();
  private volatile int mSizeLimit = SIZE_LIMIT_DEFAULT;
  /**
   * With the default limit of 9000, these start max at 10800 and target at 7200; every constructor
   * later overwrites them.
   */
  private volatile int mSizeMax = new Float(mSizeLimit * 1.2f).intValue();
  private volatile int mSizeTarget = new Float(mSizeLimit * .8f).intValue();
  private volatile int mLimitPruneEvents = 0;
  private volatile int mLimitPruned = 0;
  private volatile int mMaxPruneEvents = 0;
  private volatile int mMaxPruned = 0;
  private volatile int mDrainPruneEvents = 0;
  private volatile int mDrainPruned = 0;
  private volatile int mAgeMillis = AGE_MILLIS_DEFAULT;
  /**
   * The value most recently put, fetched or replaced, returned by getFirst.
   */
  private volatile V mFirst = null;
  private volatile String mKey;
  private int mMessageLevel = MESSAGE_LEVEL_DEFAULT;

  private boolean mDebugging = DEBUG_SETTING_DEFAULT;
  private boolean mGenerateAlerts = GENERATE_ALERTS_DEFAULT;

  private Comparator mEntryTimeComparator = new SequencedEntryComparator();

  LogHelper oLog = new LogHelper(ConcurrentMostRecentlyUsedMap.class);
  /**
   * outputSettings always logs through this class logger, even when a constructor supplies a
   * different oLog.
   */
  LogHelper oLogThisClass = new LogHelper(ConcurrentMostRecentlyUsedMap.class);
  
  /**
   * Read by initMap, so it must be set before initMap runs; the six-argument constructor sets it
   * before commonInit for this reason.
   */
  private boolean mEvictToSoftPolicy = false;

  /**
   * Counters for the soft policy: creation counts hard-to-soft evictions, access counts
   * soft-to-hard promotions, and GCed counts references taken from the reference queue.
   */
  private AtomicInteger mSoftRefEntrySize = new AtomicInteger(0);
  private AtomicLong mSoftRefEntryAccessCount = new AtomicLong(0);
  private AtomicLong mSoftRefEntryCreationCount = new AtomicLong(0);
  private AtomicLong mSoftRefGCedCount = new AtomicLong(0);
  private ReferenceQueue mReferenceQueue;


  public ConcurrentMostRecentlyUsedMap() {
    // setSizesFromMax(10800) gives limit 10800 × 0.93 = 10044 and target 10044 × 0.8 = 8035.
    setSizesFromMax(mSizeMax);
    init();
  }

  public ConcurrentMostRecentlyUsedMap(String aKey) {
    setSizesFromMax(mSizeMax);
    mKey = aKey;
    init();
  }


  public ConcurrentMostRecentlyUsedMap(LogHelper aLog) {
    setSizesFromMax(mSizeMax);
    oLog = aLog;
    init();
  }

  public ConcurrentMostRecentlyUsedMap(int aSizeMax) {
    setSizesFromMax(aSizeMax);
    init();
  }

  public ConcurrentMostRecentlyUsedMap(int aSizeMax, LogHelper aLog) {
    setSizesFromMax(aSizeMax);
    oLog = aLog;
    init();
  }

  public ConcurrentMostRecentlyUsedMap(String aKey, int aSizeMax, LogHelper aLog) {
    setSizesFromMax(aSizeMax);
    mKey = aKey;
    oLog = aLog;
    init();
  }

  /**
   * Used by the constructors that do not go through commonInit; the debug flag comes from the log,
   * and the instance is registered for reporting.
   */
  protected void init() {
    initMap();
    mDebugging = oLog.isDebugEnabled();
    outputSettings();
    registerForReporting(this);
    if (oLog != null && oLog.isDebugEnabled()) {
      oLog.debug("init, CMRUMap key: " + mKey + ", object:" + toString());
      stackTrace();
    }
  }

  /**
   * Prints the current call stack to standard error, which shows where an instance was created
   * when debug logging is on.
   */
  public void stackTrace() {
    Throwable t = new Throwable();
    t.printStackTrace();
  }

  protected void initMap() {
    mMap = new ConcurrentHashMap();
    // Sharing one map when the soft policy is off means pruning iterates mMap itself and never
    // meets a soft placeholder.
    mHardRefMap = mEvictToSoftPolicy? new ConcurrentHashMap() : mMap;
    mReferenceQueue = new ReferenceQueue();
  }

  /**
   * A map whose key equals this one string is never added to the registry, so it never appears in
   * any report.
   */
  private static void registerForReporting(ConcurrentMostRecentlyUsedMap aMap) {
    // the declarative fragments map is not reported
    if ("declaratives/fragments".equals(aMap.getKey())) {
      return;
    }
    synchronized (oRegisteredInstances) {
      oRegisteredInstances.add(aMap);
    }
  }

  public static boolean unRegisterForReporting(ConcurrentMostRecentlyUsedMap aMap) {
    boolean result = false;
    synchronized (oRegisteredInstances) {
      result = oRegisteredInstances.remove(aMap);
    }
    return result;
  }

  /**
   * mSizeTarget keeps the given value, but the max and limit are derived from at least 500: target
   * 1000 gives max 5000 and limit 4650, and target 100 gives max 2500 and limit 2325.
   */
  public void setSizesFromTarget(int aSizeTarget) {
    mSizeTarget = aSizeTarget;
    if (aSizeTarget < 500) {
      aSizeTarget = 500;
    }
    mSizeMax = new Float(aSizeTarget * MAX_TO_TARGET_RATIO).intValue();
    mSizeLimit = new Float(mSizeMax * LIMIT_TO_MAX_RATIO).intValue();
    outputSettings();

  }

  /**
   * The three values are stored as given, with no check of their order.
   */
  public void setSizes(int aSizeTarget, int aSizeLimit, int aSizeMax) {
    mSizeTarget = aSizeTarget;
    mSizeMax = aSizeMax;
    mSizeLimit = aSizeLimit;
    outputSettings();
  }

  /**
   * Limit 9000 gives max 10800 and target 7200; outputSettings is not called here.
   */
  public void setSizesFromLimit(int aSizeLimit) {
    mSizeLimit = aSizeLimit;
    mSizeMax = new Float(mSizeLimit * 1.2f).intValue();
    mSizeTarget = new Float(mSizeLimit * .8f).intValue();
  }

  /**
   * Max 2000 gives limit 1860 and target 1488.
   */
  public void setSizesFromMax(int aSizeMax) {
    mSizeMax = aSizeMax;
    mSizeLimit = new Float(mSizeMax * LIMIT_TO_MAX_RATIO).intValue();
    mSizeTarget = new Float(mSizeLimit * TARGET_TO_LIMIT_RATIO).intValue();
  }

  public void setForegroundPruning(boolean aForegroundPruning) {
    mForegroundPruning = aForegroundPruning;
  }

  public ConcurrentMostRecentlyUsedMap(String aConfigKey, LogHelper aLog, int aSize, int aMinPruningAge) {
    commonInit(aConfigKey, aLog, aSize, aMinPruningAge);
  }

  public ConcurrentMostRecentlyUsedMap(String aConfigKey, LogHelper aLog) {
    commonInit(aConfigKey, aLog, -1, -1);
  }

  public ConcurrentMostRecentlyUsedMap(String aConfigKey, LogHelper aLog, int aSize) {
    commonInit(aConfigKey, aLog, aSize, -1);
  }
  
  /**
   * Creates the map with the option to raise alerts when the maximum capacity is exceeded.
   */
  public ConcurrentMostRecentlyUsedMap(String aConfigKey, LogHelper aLog, int aSize, int aMinPruningAge,
		    boolean generateAlerts) {
		  commonInit(aConfigKey, aLog, aSize, aMinPruningAge);
		  // Set after commonInit, so this argument overrides the alert setting loaded from
		  // configuration.
		  mGenerateAlerts = generateAlerts;

		}
  
  public ConcurrentMostRecentlyUsedMap(String aConfigKey, LogHelper aLog, int aSize, int aMinPruningAge,
		    boolean generateAlerts, boolean aIsEvictToSoftPolicy) {
		  // Must come before commonInit, because initialize calls initMap, which decides from this
		  // flag whether the hard-reference map is separate.
		  mEvictToSoftPolicy = aIsEvictToSoftPolicy;
		  commonInit(aConfigKey, aLog, aSize, aMinPruningAge);
		  mGenerateAlerts = generateAlerts;
		}

  /**
   * A null log is replaced by a class logger. initialize loads the configured limit and age, and
   * the max and target then follow from the limit as 1.2 and 0.8 times it.
   */
  private void commonInit(String aKey, LogHelper aLog, int aSize, int aMinPruningAge) {

    oLog = aLog;
    if (oLog == null) {
      oLog = new LogHelper(ConcurrentMostRecentlyUsedMap.class);
    }
    mDebugging = oLog.isDebugEnabled();
    initialize(aKey, aSize, aMinPruningAge);
    mSizeMax = new Float(mSizeLimit * 1.2f).intValue();
    mSizeTarget = new Float(mSizeLimit * .8f).intValue();
    outputSettings();
  }

  private void outputSettings() {
    if (oLogThisClass.isDebugEnabled()) {
      oLogThisClass.debug("key\t" + mKey + "\tmax\t" + mSizeMax + "\tlimit\t" + mSizeLimit + "\ttarget\t" + mSizeTarget + "\tageMillis\t" + mAgeMillis + "\tforeground pruning\t"
          + mForegroundPruning + "\tgenerate alerts\t" + mGenerateAlerts);
    }
  }

  /**
   * aActualLength is the count seen by the caller after its insert. Pruning goes ahead if the
   * count is unchanged or still needs pruning, so a concurrent prune that already shrank the map
   * is not repeated.
   */
  private void doMaintenance(int aActualLength) {
    if (mLock.tryLock()) {
      try {
        long start = System.currentTimeMillis();
        int actualLength = mSize.get();
        if ((aActualLength == actualLength) || needsPruning(actualLength)) {
          int actuallyRemoved = 0;
          boolean maxNotPrune = true;
          // Above max, the map is cut back to the limit with no age filter, because the boundary
          // is the current time. Otherwise it is cut back to the target, and only entries older
          // than mAgeMillis can go.
          if (actualLength > mSizeMax) {
            actuallyRemoved = countingSortRemove(actualLength - mSizeLimit, false);
            mMaxPruned += actuallyRemoved;
            mMaxPruneEvents++;
            // The alert message reports either how many entries were removed or that no entry
            // could be dropped.
            if (mGenerateAlerts && oLog.isAlertEnabled()) {
            	String msg = null;
            	if(actuallyRemoved>0){
            		msg = StringUtils.concat(0, mKey, ": Successfully reduced Concurrent MRU Map by ", Integer.toString(actuallyRemoved),
            				" down to: ", Integer.toString(actualLength - actuallyRemoved), ".");
            	}else{
            		msg = StringUtils.concat(0, mKey, ": The attempt to prune entries from concurrent MRU Map of size ", Integer.toString(actualLength),
                    "is unsuccessful as there are no eligible candidates");
            	}
            	
              oLog.alert("PEGA0017", msg,
                        mSizeLimit, mSizeLimit, null, null);
            }
          } else {
            int toRemove = actualLength - mSizeTarget;
            actuallyRemoved = countingSortRemove(toRemove, true);
            mLimitPruned += actuallyRemoved;
            mLimitPruneEvents++;
            maxNotPrune = false;
          }
          long end = System.currentTimeMillis();
          mMaintenanceTime.addAndGet(end - start);
          mMaintenanceCount.incrementAndGet();
          if (mDebugging) {
            oLog.debug("Key:\t" + mKey + "\ttime to doMaintenance\t" + start + "\tdelta\t" + (end - start) + "\tmaintenance count\t" + mMaintenanceCount + "\tremoved\t" + actuallyRemoved + "\t"
                + (maxNotPrune ? "max" : "prune"));
          }
        }
      } catch (Throwable throwable) {
        // Any failure is logged and rethrown as PRRuntimeError; the finally block still releases
        // the lock.
        oLog.infoForced("Exception " + throwable.getMessage());
        throwable.fillInStackTrace();
        throw new PRRuntimeError("doMaintain error" + throwable);
      } finally {
        mLock.unlock();
      }
    }

  }

  // one second per age band
  public static int MILLIS_PER_BAND = 1000;
  /**
   * Highest band index: 16384 one-second bands cover about 4.5 hours, and older entries all land
   * in the last band.
   */
  private static int MAX_INDEX = 16383;

  public static final String CACHE_SIZE = "CacheSize";
  public static final String TARGET_CAPACITY = "TargetCapacity";
  public static final String LIMIT_CAPACITY = "LimitCapacity";
  public static final String MAX_CAPACITY = "MaxCapacity";
  public static final String PRUNE_MIN_AGE = "PruneMinimumAge";
  public static final String GENERATE_ALERTS = "GenerateAlerts";
  public static final String DRAIN_PRUNE_COUNTER = "DrainPruneCounter";
  public static final String DRAIN_PRUNE_COUNT = "DrainPruneCount";
  public static final String LIMIT_PRUNE_COUNTER = "LimitPruneCounter";
  public static final String LIMIT_PRUNE_COUNT = "LimitPruneCount";
  public static final String MAX_PRUNE_COUNTER = "MaxPruneCounter";
  public static final String MAX_PRUNE_COUNT = "MaxPruneCount";
  public static final String PRUNE_MAINTENANCE_TIME = "PruneMaintenanceTime";

  /**
   * Finds the time cut-off that frees about toRemove entries. Example with age 600000 ms, where
   * the boundary is now minus 600 s: three entries in band 5 and four in band 2, with toRemove 5.
   * The walk down from 5 adds 3, then 0 and 0, then 4 at band 2 to reach 7, giving a cut-off of
   * now minus 602 s. All seven qualify, but entryRemovalPolicy stops after five.
   */
  private int countingSortRemove(int toRemove, boolean beAgeSensitive) {
    int actuallyRemoved = 0;
    int counts[] = IntArrayFactory.acquire(MAX_INDEX + 1);
    // Zeroed before counting so that earlier contents of the acquired array cannot skew the bands.
    Arrays.fill(counts, 0);
    long boundaryTimeMillis = System.currentTimeMillis();
    if (beAgeSensitive) {
      boundaryTimeMillis -= mAgeMillis;
    }
    Iterator<Map.Entry<String,Object>> iter = mHardRefMap.entrySet().iterator();
    int largestIndexSeen = 0;
    while (iter.hasNext()) {
      Map.Entry<String,Object> mapEntry = iter.next();
      if (mapEntry != null) {
        Object sequencedEntry = mapEntry.getValue();
        if (sequencedEntry != null) {
          long touchTime = ((SequencedEntry) sequencedEntry).getAccessedTime();
          // Band index is how many whole seconds the access time lies before the boundary. Entries
          // newer than the boundary clamp to band 0; entries older than the last band clamp to
          // MAX_INDEX.
          long delta = (boundaryTimeMillis - touchTime) / MILLIS_PER_BAND;
          if (delta < 0) {
            delta = 0;
          } else if (delta > MAX_INDEX) {
            delta = MAX_INDEX;
          }
          counts[(int) delta]++;
          if (largestIndexSeen < delta) {
            largestIndexSeen = (int) delta;
          }
        }
      }
    }

    int index = largestIndexSeen;
    int countSoFar = 0;
    // Adds band counts from the oldest band downward until they reach toRemove. The pre-decrement
    // test stops the loop before band 0 is added.
    do {
      countSoFar += counts[index];
    } while ((countSoFar < toRemove) && (--index > 0));
    if (index < 0) {
      index = 0;
    }
    // Entries accessed at or before this time are eligible, which is the start of the chosen band,
    // counted back from the boundary.
    long timeBoundary = boundaryTimeMillis - index * MILLIS_PER_BAND;
    mEldestAfterPrune.set(timeBoundary);
    actuallyRemoved = entryRemovalPolicy(mHardRefMap, mMap, toRemove, timeBoundary);
    IntArrayFactory.release(counts);
    // The count is recomputed from the map because concurrent puts and removes may have run during
    // the prune.
    mSize.set(mMap.size() - mSoftRefEntrySize.get()); //set mSize again
    return actuallyRemoved;
  }

  /**
   * Stops after aToRemove drops. The iterator of a ConcurrentHashMap tolerates the removals made
   * during the walk.
   */
  protected int entryRemovalPolicy(Map<K,V> aHardReferenceMap, Map<K,V> aMap, int aToRemove, long aTimeBoundary) {
    int removed = 0;
    Iterator<Map.Entry<K,V>> iter = aHardReferenceMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<K,V> mapEntry = iter.next();
      if (mapEntry == null) {
        continue;
      }
      Object entryObject = mapEntry.getValue();
      // Soft placeholders were already evicted once, so they are not evicted again.
      if (entryObject == null || entryObject  instanceof SoftReference) {
        continue;
      }
      SequencedEntry sequencedEntry = (SequencedEntry) entryObject;
      long touchTime = sequencedEntry.getAccessedTime();
      if (touchTime <= aTimeBoundary) {
        // dropEntry lets an entry refuse eviction; a refusing entry stays and does not count
        // toward aToRemove.
        if (sequencedEntry.dropEntry()) {
          // remove clears the key from both maps and lowers mSize. Under the soft policy the key
          // is then put back into mMap as a soft placeholder, which raises the soft count.
          remove(mapEntry.getKey());
          if (mEvictToSoftPolicy) {
            aMap.put(mapEntry.getKey(), (V) new KeyedSoftReference(mapEntry.getKey(), sequencedEntry, mReferenceQueue));
            mSoftRefEntrySize.incrementAndGet();
            mSoftRefEntryCreationCount.incrementAndGet();
          }
          removed++;
          if (removed >= aToRemove) {
            break;
          }
        }
      }
    }
    return removed;
  }

  /**
   * Above max it always prunes. Between limit and max it prunes only with foreground pruning on
   * and when the last cut-off is older than the age setting. At or below the limit it never prunes
   * here.
   */
  private boolean needsPruning(int size) {
    if (size > mSizeMax) {
      return true;
    } else if (size > mSizeLimit) {
      if (mForegroundPruning) {
        return eldestIsCandidateForPruning();
      }
    }
    return false;
  }

  /**
   * True when the last prune's cut-off lies further back than mAgeMillis before now, meaning older
   * entries may have built up since then.
   */
  private boolean eldestIsCandidateForPruning() {
    long agingThreshold = System.currentTimeMillis() - mAgeMillis;
    return mEldestAfterPrune.get() < agingThreshold;
  }

  /**
   * Gradual trim: size 9000 with target 7200 has an excess of 1800, so 20% gives 360 entries to
   * remove, and at least 1. Under the soft policy it also clears collected placeholders. Failures
   * are logged and not rethrown.
   */
  public void drain() {
    if (mSize.get() > mSizeTarget && eldestIsCandidateForPruning()) {
      if (mLock.tryLock()) {
        try {
          int actuallyRemoved = 0;
          long start = System.currentTimeMillis();
          int actualLength = mSize.get();
          int toRemove = Math.max(0, (actualLength - mSizeTarget));
          if (toRemove > 0) {
            toRemove = Math.max(1, new Float(toRemove * DRAIN_PERCENTAGE).intValue());
            actuallyRemoved = countingSortRemove(toRemove, true);
            mDrainPruned += actuallyRemoved;
            mDrainPruneEvents++;
          }
          if (mEvictToSoftPolicy) {
            removeUnwantedSoftRef(mReferenceQueue);
          }
          long end = System.currentTimeMillis();
          mMaintenanceTime.addAndGet(end - start);
          mMaintenanceCount.incrementAndGet();
          if (mDebugging) {
            oLog.debug("time to ConcurrentMRUMap Drain\t" + start + "\t" + "difference\t" + (end - start) + "\tmaintenance count\t" + mMaintenanceCount + "\tremoved\t" + actuallyRemoved);
          }
        } catch (Throwable throwable) {
          oLog.infoForced("Exception " + throwable.getMessage());
        } finally {
          mLock.unlock();
        }
      }
    }
  }

  /**
   * A polled reference is removed, and the soft count decremented, only while it is still the
   * key's placeholder; a value stored again under the key meanwhile stays.
   */
  void removeUnwantedSoftRef(ReferenceQueue refQueue) {
    KeyedSoftReference<SequencedEntry> softRef = (KeyedSoftReference<SequencedEntry>) refQueue.poll();
    while (softRef != null) {
      if (mMap.remove(softRef.getKey(), softRef)) {
        mSoftRefEntrySize.decrementAndGet();
      }
      // Every polled reference is counted as collected, whether or not its placeholder was still
      // in the map.
      mSoftRefGCedCount.incrementAndGet();
      softRef = (KeyedSoftReference<SequencedEntry>) refQueue.poll();
    }
  }

  /**
   * Values that are not SequencedEntry are stored without a touch, so they keep no access time.
   */
  public void doTouch(V aSequencedEntry) {
    if (aSequencedEntry instanceof SequencedEntry) {
      ((SequencedEntry) aSequencedEntry).touch();
    }
  }

  /**
   * Reports hard entries only; soft placeholders still present in mMap are not counted.
   */
  public int size() {
    return mSize.get();
  }

  public boolean isEmpty() {
    return (mSize.get() == 0);
  }
  
  /**
   * Also true for a key that holds only a soft placeholder.
   */
  public boolean containsKey(Object key) {
    return mMap.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return mMap.containsValue(value);

  }

  public int getAgeMillis() {
    return mAgeMillis;
  }

  public void setAgeMillis(int aAgeMillis) {
    mAgeMillis = aAgeMillis;
  }

  /**
   * A soft placeholder whose referent is still alive is promoted back to a hard value through put,
   * which fixes the counters and may trigger maintenance. A cleared placeholder is removed and the
   * call returns null.
   */
  public V get(Object key) {
    Object value = mMap.get(key);
    SoftReference softRef = null;
    if (value != null) {
      if (value instanceof SoftReference) {
        softRef = (SoftReference) value;
        value = softRef.get();
        if (value == null) {
          // The two-argument remove only deletes the placeholder if no other thread stored a new
          // value under the key meanwhile.
          if (mMap.remove(key, softRef)) {
            mSoftRefEntrySize.decrementAndGet();
          }
          return null;
        } else {
          put(key, value);
        }
      }
      doTouch((V) value);
      mFirst = (V) value;
    }
    return (V) value;
  }

  /**
   * Reads without touching, promoting or updating mFirst, so a peek does not change pruning order.
   */
  public V peek(Object key) {
    Object value = mMap.get(key);
    SoftReference softRef = null;
    if(value instanceof SoftReference){
    	softRef = (SoftReference) value;
    	return (V)softRef.get();
    }
    return (V) value;
  }


  /**
   * The value is touched before storing, so it enters with a current access time. mSize grows only
   * when the key was absent or held a soft placeholder; replacing a hard value leaves the count as
   * it was.
   */
  public V put(Object key, Object value) {
    if (value == null) {
      return null; //don't support null
    }
    mFirst = (V) value;
    doTouch((V) value);
    Object oldValue = mMap.put(key, value);
    
    if(mEvictToSoftPolicy) {
    mHardRefMap.put(key, value);
    }

    if ((oldValue == null) || (oldValue instanceof SoftReference)) {
      if(oldValue instanceof SoftReference) {
        mSoftRefEntrySize.decrementAndGet();
        mSoftRefEntryAccessCount.incrementAndGet();
      }
      int newSize = mSize.incrementAndGet();
      doMaintenanceIfNecessary(newSize);
    }
    return (V) oldValue;
  }

  public V putIfAbsent(Object key, Object value) {
    if (value == null) {
      return null; //don't support null
    }

    mFirst = (V) value;
    doTouch((V) value);
    V oldValue = (V) mMap.putIfAbsent(key, value);
    // A soft placeholder counts as absent. It is swapped atomically for the value, and if another
    // thread changed the key first, putIfAbsent is tried again. The loop ends with null when the
    // value was stored, or with the hard value already there.
    while (oldValue instanceof SoftReference) {
      if (mMap.replace(key, oldValue, value)) {
        mSoftRefEntrySize.decrementAndGet();
        mSoftRefEntryAccessCount.incrementAndGet();
        oldValue = null;
      } else {
        oldValue = (V) mMap.putIfAbsent(key, value);
      }
    }
    
    if(mEvictToSoftPolicy) {
    mHardRefMap.putIfAbsent(key, value);
    }

    if (oldValue == null) {
      int newSize = mSize.incrementAndGet();
      doMaintenanceIfNecessary(newSize);
    }
    return oldValue;
  }

  protected boolean doMaintenanceIfNecessary(int aNewSize) {
    if (needsPruning(aNewSize)) {
      doMaintenance(aNewSize);
      return true;
    }
    return false;
  }

  /**
   * The veto is only logged; the caller goes on regardless.
   */
  protected void doDropEntry(V aValue) {
    if (!((SequencedEntry) aValue).dropEntry()) {
      if (mDebugging) {
        oLog.debug("Ignoring veto from dropEntry of " + aValue);
      }
    }
  }

  /**
   * mSize is decremented for a removed hard value; a removed soft placeholder decrements the soft
   * count instead.
   */
  public V remove(Object key) {
    V value = (V) mMap.remove(key);
    if(mEvictToSoftPolicy) {
    mHardRefMap.remove(key);
    }
    if (value instanceof SoftReference) {
      mSoftRefEntrySize.decrementAndGet();
    } else if (value != null) {
      mSize.decrementAndGet();
    }
    return value;
  }

  /**
   * Values are stored without a touch and without pruning. The count is resynced at the end from
   * the map size minus soft placeholders.
   */
  public void putAll(Map t) {
    for (Object o : t.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      if (mMap.put(e.getKey(), e.getValue()) instanceof SoftReference) {
        mSoftRefEntrySize.decrementAndGet();
      }
    }
    if(mEvictToSoftPolicy) {
    mHardRefMap.putAll(t);
    }
    mSize.set(mMap.size() - mSoftRefEntrySize.get());//sync this again at the end
  }

  /**
   * With the soft policy off, mHardRefMap is mMap, so the single clear empties both.
   */
  public void clear() {
    mSize.set(0);
    mMap.clear();
    mSoftRefEntrySize.set(0);
    if(mEvictToSoftPolicy)
    mHardRefMap.clear();

  }

  public Set<K> keySet() {
    return mMap.keySet();
  }

  public Collection<V> values() {
    return mMap.values();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return mMap.entrySet();
  }

  /**
   * Under the soft policy, mSize drops only if the hard map also held that exact pair, so removing
   * a key's soft placeholder leaves mSize unchanged.
   */
  public boolean remove(Object key, Object value) {
    if(mMap.remove(key, value)) {
      if(!mEvictToSoftPolicy || mHardRefMap.remove(key, value)) {
        mSize.decrementAndGet();
      }
      return true;
    }
    return false;
  }

  /**
   * Only an existing key is replaced. When the old value was a soft placeholder, the new value
   * goes into the hard map, the promotion is counted and mSize grows, which may trigger
   * maintenance.
   */
  public V replace(Object key, Object value) {
    if (value != null) {
      doTouch((V) value);
      mFirst = (V) value;
    }
    if(mEvictToSoftPolicy)
    mHardRefMap.replace(key, value);
    V oldValue = (V) mMap.replace(key, value);
    if (oldValue instanceof SoftReference) {
      mHardRefMap.put(key, value);
      mSoftRefEntrySize.decrementAndGet();
      mSoftRefEntryAccessCount.incrementAndGet();
      doMaintenanceIfNecessary(mSize.incrementAndGet());
    }
    return oldValue;
  }

  /**
   * Swaps a value only when the current one matches oldValue, so mSize is not changed.
   */
  public boolean replace(Object key, Object oldValue, Object newValue) {
    if (newValue != null) {
      doTouch((V) newValue);
      mFirst = (V) newValue;
    }
    if(mEvictToSoftPolicy)
    mHardRefMap.replace(key, oldValue, newValue);
    return mMap.replace(key, oldValue, newValue);
  }

  public long getMaintenanceTime() {
    return mMaintenanceTime.get();
  }

  public long getMaintenanceCount() {
    return mMaintenanceCount.get();
  }

  public int getSizeTarget() {
    return mSizeTarget;
  }

  public int getSizeLimit() {
    return mSizeLimit;
  }

  public int getSizeMax() {
    return mSizeMax;
  }

  public int getLimitPruned() {
    return mLimitPruned;
  }

  public int getMaxPruned() {
    return mMaxPruned;
  }

  public int getDrainPruned() {
    return mDrainPruned;
  }

  public int getAgeSetting() {
    return mAgeMillis;
  }

  public String getKey() {
    return mKey;
  }


  public void setKey(String aKey) {
    mKey = aKey;
  }


  /**
   * Returns only the drain-pruned count; limit and max prunes are not included.
   */
  public int getPrunedCount() {
    return mDrainPruned;
  }

  /**
   * Copies up to the array's length of values from the internal map, soft placeholders included,
   * in iteration order; slots beyond the map's size are left as they were.
   */
  public void toArray(V[] aValueArray) {
    int length = aValueArray.length;
    if (length == 0) {
      return;
    }
    int index = 0;
    Iterator<Map.Entry<K,V>> iter = mMap.entrySet().iterator();
    while (iter.hasNext()) {
      if (index >= length) { //size could be changed, skip
        break;
      }

      Map.Entry<K,V> entry = iter.next();

      aValueArray[index] = entry.getValue();
      index++;
    }
  }

  /**
   * Clears the map and derives the sizes from the new limit.
   */
  public void resetWithNewParams(int aNewSizeLimit, int aNewAgeMillis) {
    mAgeMillis=aNewAgeMillis;
    mSizeLimit=aNewSizeLimit;
    mMap.clear();
    mHardRefMap.clear();
    mSize.set(0);
    mSoftRefEntrySize.set(0);
    // Limit 1000 gives max 1200 and target 800.
    mSizeMax = new Float(mSizeLimit * 1.2f).intValue();
    mSizeTarget = new Float(mSizeLimit * .8f).intValue();
    if (oLog.isDebugEnabled()) {
      oLog.infoForced("MRU reset for " + mKey);
      oLog.infoForced("mMRUSizeLimit : " + mSizeLimit );
      oLog.infoForced("mMRUAgeMillis : " + mAgeMillis);
      oLog.infoForced("mMessageLevel : " + mMessageLevel );
      oLog.infoForced("mDebugging    : " + mDebugging );
    }

    
  }

  public Object getFirst() {
    return mFirst;
  }

  /**
   * Loads a settings object by reflection. If it cannot be created, the error is logged and
   * hard-coded defaults are used. The finally block runs on both paths, including the early
   * return, so sizes are always derived from the limit and the maps always created.
   */
  public void initialize(String aKey, int aDefaultInstanceCount, int aDefaultPruningAge) {
      MRUSettings mruConfig = null;

      mKey = aKey;
      registerForReporting(this);

      if (oLog != null && oLog.isDebugEnabled()) {
          oLog.debug("init, CMRUMap key: " + mKey + ", object:" + toString());
          stackTrace();
      }

      try {
          mruConfig = (MRUSettings)Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance();
      } catch (Throwable thr) {
          OutOfMemoryReporter.reportIfOutOfMemory(thr);
          // Nothing can be done here except log loudly and move on.
          oLog.fatal(mKey + ": Unable to establish MRU settings (possible classpath problem?)", thr);
      }

      //Set some hardcoded defaults, in case the factory didn't load for some reason
      try {
          if (mruConfig == null) {
              // No config found so set the hard-coded defaults
              oLog.warnForced("Using hard-coded defaults");
              mSizeLimit = SIZE_LIMIT_DEFAULT;
              mAgeMillis = AGE_MILLIS_DEFAULT;
              mMessageLevel = MESSAGE_LEVEL_DEFAULT;
              mDebugging = DEBUG_SETTING_DEFAULT;
              mGenerateAlerts = GENERATE_ALERTS_DEFAULT;
              return;
          }

          // The passed counts and age serve as defaults for this key when the settings object
          // resolves its values.
          mruConfig.setSettingsBase(aKey, aDefaultInstanceCount, aDefaultPruningAge, -1, null, null);
          mSizeLimit = mruConfig.getInstanceCountLimit();
          mAgeMillis = mruConfig.getMinimumPurgeAge();
          mMessageLevel = mruConfig.getMessageLevel();
          mDebugging = mruConfig.isDebugging();
          mGenerateAlerts = mruConfig.isGeneratingAlerts();
          

      } finally {
          setSizesFromLimit(mSizeLimit);
          // Initialization for all instances is done here
          initMap();
          if (mDebugging) {
            oLog.infoForced("MRU Initialization for " + mKey);
            oLog.infoForced("mMRUSizeLimit : " + mSizeLimit );
            oLog.infoForced("mMRUAgeMillis : " + mAgeMillis);
            oLog.infoForced("mMessageLevel : " + mMessageLevel );
            oLog.infoForced("mDebugging    : " + mDebugging );
          }
      }
  }

  /**
   * Lets other code in the package set the cut-off used by eldestIsCandidateForPruning.
   */
  void setEldestAfterPrune(long eldestAfterPrune) {
    this.mEldestAfterPrune.set(eldestAfterPrune);
  }

  /**
   * One fixed-width row per map, each column 10 characters; age is shown in minutes and
   * maintenance time in seconds.
   */
  protected String report() {
    StringBuffer report = StringBufferFactory.acquire(1024);
    String entryTypeName = getEntryTypeName();

    report.append("\n\n");
    report.append(mKey);
    report.append(" MRU Report");
    report.append("  Entry class: " + entryTypeName);
    report.append("\n\n");

    // print header
    report
        .append("   Current    Target     Limit       Max    Age(m)   Drained   #Drains   Limited   #Limits     Maxed    #Maxes  Maint(s)     HardToSoftCount    SoftToHardCount   SoftRefGCedCount\n ");

    AbstractContainerFactory.format(report, size(), 10, "-");
    AbstractContainerFactory.format(report, getSizeTarget(), 10, "-");
    AbstractContainerFactory.format(report, getSizeLimit(), 10, "-");
    AbstractContainerFactory.format(report, getSizeMax(), 10, "-");
    AbstractContainerFactory.format(report, (getAgeMillis() / 60000), 10, "-");
    AbstractContainerFactory.format(report, this.mDrainPruned, 10, "-");
    AbstractContainerFactory.format(report, this.mDrainPruneEvents, 10, "-");
    AbstractContainerFactory.format(report, this.mLimitPruned, 10, "-");
    AbstractContainerFactory.format(report, this.mLimitPruneEvents, 10, "-");
    AbstractContainerFactory.format(report, this.mMaxPruned, 10, "-");
    AbstractContainerFactory.format(report, this.mMaxPruneEvents, 10, "-");
    AbstractContainerFactory.format(report, mMaintenanceTime.get() / 1000, 10, "-");
    AbstractContainerFactory.format(report, this.mSoftRefEntryCreationCount.get(), 10, "-");
    AbstractContainerFactory.format(report, this.mSoftRefEntryAccessCount.get(), 10, "-");
    AbstractContainerFactory.format(report, this.mSoftRefGCedCount.get(), 10, "-");
    
    
    report.append("\n");

    return StringBufferFactory.exchangeForString(report);
  }


  protected String reportCSV() {
	    StringBuffer reportCSV = StringBufferFactory.acquire(1024);
	    String entryTypeName = getEntryTypeName();

	    reportCSV.append("\n\n");
	    reportCSV.append(mKey);
	    reportCSV.append(" MRU Report");
	    reportCSV.append("  Entry class: " + entryTypeName);
	    reportCSV.append("\n\n");
	    reportCSV
	        .append("Current,Target,Limit,Max,Age(m),Drained,#Drains,Limited, #Limits,Maxed,#Maxes,Maint(s),HardToSoftCount,SoftToHardCount,SoftRefGCedCount\n ");
	  
	    AbstractContainerFactory.formatCSV(reportCSV, size(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, getSizeTarget(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, getSizeLimit(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, getSizeMax(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, (getAgeMillis() / 60000), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mDrainPruned, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mDrainPruneEvents, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mLimitPruned, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mLimitPruneEvents, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mMaxPruned, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mMaxPruneEvents, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, mMaintenanceTime.get() / 1000, 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mSoftRefEntryCreationCount.get(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mSoftRefEntryAccessCount.get(), 10, "-");
	    AbstractContainerFactory.formatCSV(reportCSV, this.mSoftRefGCedCount.get(), 10, "-");
	    
	    
	    reportCSV.append("\n");

	    return StringBufferFactory.exchangeForString(reportCSV);
	  }

  /**
   * Unlike the reports, the prune age and maintenance time here stay in milliseconds.
   */
  public StringMap getCacheSummary() {
    StringMap summaryData = new HashStringMap();
    summaryData.put(CACHE_SIZE, size() + "");
    summaryData.put(TARGET_CAPACITY, getSizeTarget() + "");
    summaryData.put(LIMIT_CAPACITY, getSizeLimit() + "");
    summaryData.put(MAX_CAPACITY, getSizeMax() + "");
    summaryData.put(GENERATE_ALERTS, mGenerateAlerts+"");
    summaryData.put(PRUNE_MIN_AGE, getAgeMillis() + "");
    summaryData.put(DRAIN_PRUNE_COUNTER, this.mDrainPruned + "");
    summaryData.put(DRAIN_PRUNE_COUNT, this.mDrainPruneEvents + "");
    summaryData.put(LIMIT_PRUNE_COUNTER, this.mLimitPruned + "");
    summaryData.put(LIMIT_PRUNE_COUNT, this.mLimitPruneEvents + "");
    summaryData.put(MAX_PRUNE_COUNTER, this.mMaxPruned + "");
    summaryData.put(MAX_PRUNE_COUNT, this.mMaxPruneEvents + "");
    summaryData.put(PRUNE_MAINTENANCE_TIME, mMaintenanceTime.get() + "");

    return summaryData;
  }


  /**
   * Holds the registry lock while building all reports, so registration waits until the report is
   * done.
   */
  public static String getReport() {
    StringBuffer report = StringBufferFactory.acquire(8192);

    synchronized (oRegisteredInstances) {
      Iterator<ConcurrentMostRecentlyUsedMap> itr = oRegisteredInstances.iterator();
      while (itr.hasNext()) {
        ConcurrentMostRecentlyUsedMap pool = itr.next();
        report.append(pool.report());
      }
    }
    return StringBufferFactory.exchangeForString(report);
  }

  public static String getReportCSV() {
	    StringBuffer report = StringBufferFactory.acquire(8192);

	    synchronized (oRegisteredInstances) {
	      Iterator<ConcurrentMostRecentlyUsedMap> itr = oRegisteredInstances.iterator();
	      while (itr.hasNext()) {
	        ConcurrentMostRecentlyUsedMap pool = itr.next();
	        report.append(pool.reportCSV());
	      }
	    }
	    return StringBufferFactory.exchangeForString(report);
	  }

  public int getSoftRefEntrySize(){
    return mSoftRefEntrySize.get();
  }

  public int getInternalMapSize(){
    return mMap.size();
  }

  public int getHardReferenceSize(){
    return mHardRefMap.size();
  }

  public Set getHardReferenceKeySet(){
    return mMap.keySet();
  }

  /**
   * Builds one DTO per registered map under the registry lock, with the same figures as report.
   */
  public static List<PegaMRUCacheReportDTO> getReportDTOs() {
	  List<PegaMRUCacheReportDTO> reports = new ArrayList<PegaMRUCacheReportDTO>();
		synchronized (oRegisteredInstances) {
			Iterator<ConcurrentMostRecentlyUsedMap> itr = oRegisteredInstances
					.iterator();

			while (itr.hasNext()) {
				ConcurrentMostRecentlyUsedMap pool = itr.next();
				reports.add(pool.reportDTO());
			}
		}

		return reports;
   }

	protected PegaMRUCacheReportDTO reportDTO() {
		PegaMRUCacheReportDTO report = new PegaMRUCacheReportDTO();
		report.setKey(mKey);
		report.setCacheType(getEntryTypeName());
		report.setCurrentSize(size());
		report.setTargetSize(getSizeTarget());
		report.setSizeLimit(getSizeLimit());
		report.setMaxSize(getSizeMax());
		report.setAgeInMinutes((getAgeMillis() / 60000));
		report.setEntriesRemovedByDrainPrune(this.mDrainPruned);
		report.setNumberOfDrainPrunesHappened(this.mDrainPruneEvents);
		report.setEntriesRemovedByLimitPrune(this.mLimitPruned);
		report.setNumberOfLimitPrunesHappened(this.mLimitPruneEvents);
		report.setEntriesRemovedByMaxPrune(this.mMaxPruned);
		report.setNumberOfMaxPrunesHappened(this.mMaxPruneEvents);
		report.setMaintenanceTimeInSeconds(mMaintenanceTime.get() / 1000);
		report.setHardToSoftCount(this.mSoftRefEntryCreationCount.get());
		report.setSoftToHardCount(this.mSoftRefEntryAccessCount.get());
		report.setSoftReferencedGCedCount(this.mSoftRefGCedCount.get());

		return report;
	}

  /**
   * Simple class name of the first value found, or "-" when the map is empty; under the soft
   * policy this can be the placeholder's class.
   */
  private String getEntryTypeName() {
    Object entry = null;
    String entryTypeName = "-";
    try {
      // grab the first entry
      entry = values().iterator().next();

      // figure out what kind of objects are in this cache
      entryTypeName = entry.getClass().getName();
      int pos = entryTypeName.lastIndexOf('.');
      if (pos != -1) {
        entryTypeName = entryTypeName.substring(pos + 1, entryTypeName.length());
      }

    } catch (NoSuchElementException e) {
      // empty cache
    }
    return entryTypeName;
  }
  
  	/**
  	 * Ratios used by setSizesFromTarget and setSizesFromMax: target 1000 gives max 5000, and max
  	 * 5000 gives limit 4650.
  	 */
  	private final static float MAX_TO_TARGET_RATIO = 5f;
	private final static float MAX_TO_LIMIT_RATIO = 1.2f;
	private final static int TARGET_MIN_SIZE = 500;
	private final static float LIMIT_TO_MAX_RATIO = .93f;
	private final static float TARGET_TO_LIMIT_RATIO = .8f;
}
