package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.MRUSettings;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.PegaMRUCacheReportDTO;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentMostRecentlyUsedMapWithHardReference<K, V> implements ConcurrentMap<K, V>, Map<K, V> {

    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentMostRecentlyUsedMapWithHardReference.java 190063 2016-04-29 13:10:24Z JohnDoe $");
    private static final Set oRegisteredInstances = new HashSet(30);

    private static final int TEN_MINUTE_MILLIS = 10 * 60 * 1000;
    static final int AGE_MILLIS_DEFAULT = TEN_MINUTE_MILLIS;
    private static final int SIZE_LIMIT_DEFAULT = 9000;
    protected static final boolean GENERATE_ALERTS_DEFAULT = false;
    private static final MaintenanceStrategy MAINTENANCE_STRATEGY_DEFAULT = new DefaultLRUMaintenanceStrategy();

    private boolean mForegroundPruning = false;

    private ConcurrentHashMap mMap; // no-args constructor makes it 16/0.75/16
    private ReentrantLock mPruningLock = new ReentrantLock();
    private volatile int mAgeMillis = AGE_MILLIS_DEFAULT;
    private volatile V mFirst = null;
    private volatile String mKey;
    private int mMessageLevel;
    protected boolean mDebugging;
    private boolean mGenerateAlerts;

    LogHelper oLog = new LogHelper(ConcurrentMostRecentlyUsedMap.class);
    LogHelper oLogThisClass = new LogHelper(ConcurrentMostRecentlyUsedMapWithHardReference.class);

    private AtomicInteger mSize = new AtomicInteger(0);

    protected MRUCachePruningBoundaries mPruningBoundaries;

    private MRUMaintenanceData mMaintenanceData;

    /* Strategies for LRU pruning and draining */
    protected MaintenanceStrategy maintenanceStrategy;
    protected MaintenanceStrategy.ExitCondition maxExitCondition;
    protected MaintenanceStrategy.ExitCondition ageSensitiveExitCondition;
    protected MaintenanceStrategy.ExitCondition drainExitCondition;

    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String CACHE_SIZE = "CacheSize";
    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String TARGET_CAPACITY = "TargetCapacity";
    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String LIMIT_CAPACITY = "LimitCapacity";
    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String MAX_CAPACITY = "MaxCapacity";
    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String PRUNE_MIN_AGE = "PruneMinimumAge";
    /** Key for {@link com.lanritec.belvarex.pub.util.StringMap StringMap}. */
    public static final String GENERATE_ALERTS = "GenerateAlerts";

    /**
     * Create a ConcurrentMRUMap with a default size limit and age limit.
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference() {
        this(null, -1, null);
    }

    /**
     * Create a ConcurrentMRUMap with a default size limit and age limit, and a
     * key.
     *
     * @param aKey
     *            the key
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aKey) {
        this(aKey, -1, null);
    }

    /**
     * Create a ConcurrentMRUMap with a default size limit and age limit,
     * using the given logHelper if any.
     *
     * @param aLog
     *            the log helper
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(LogHelper aLog) {
        this(null, -1, aLog);
    }

    /**
     * Create a ConcurrentMRUMap with the given max size limit and default age
     * limit.
     *
     * @param aSizeMax
     *            the maximum size for this cache instance
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(int aSizeMax) {
        this(null, aSizeMax, null);
    }

    /**
     * Create a ConcurrentMRUMap with the given max size and default age
     * limit, using the given logHelper if any.
     *
     * @param aSizeMax
     *            the maximum size for this cache instance
     * @param aLog
     *            the logHelper
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(int aSizeMax, LogHelper aLog) {
        this(null, aSizeMax, aLog);
    }

    /**
     * Create a ConcurrentMRUMap with the given key and max size, using the
     * given logHelper if any.
     *
     * @param aKey
     *            the key for this pool
     * @param aSizeMax
     *            the size limit maximum
     * @param aLog
     *            the log helper
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aKey, int aSizeMax, LogHelper aLog) {
        initialize(aKey, aLog, -1, aSizeMax, -1, false);
    }

    /**
     * Create a ConcurrentMRUMap with the given key, using the given logHelper
     * if any.
     *
     * @param aKey
     *            the key for this pool
     * @param aLog
     *            the log helper
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aKey, LogHelper aLog) {
        this(aKey, aLog, -1);
    }

    /**
     * Create a ConcurrentMRUMap with the given size limit and key,
     * using the given logHelper if any.
     *
     * @param aConfigKey
     *            the key for this pool
     * @param aLog
     *            the log helper
     * @param aSizeLimit
     *            the size limit
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aConfigKey, LogHelper aLog, int aSizeLimit) {
        this(aConfigKey, aLog, aSizeLimit, -1);
    }

    /**
     * Create a ConcurrentMRUMap with the given key, limit, and age, using the
     * given logHelper if any.
     *
     * @param aConfigKey
     *            the key describing this pool
     * @param aLog
     *            the log helper
     * @param aSizeLimit
     *            the size limit
     * @param aMinPruningAge
     *            the minimum age of pruning
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aConfigKey, LogHelper aLog, int aSizeLimit, int aMinPruningAge) {
        this(aConfigKey, aLog, aSizeLimit, aMinPruningAge, GENERATE_ALERTS_DEFAULT);
    }

    /**
     * Create a ConcurrentMRUMap with the given key, limit, and age, using the
     * given logHelper if any.
     *
     * @param aConfigKey
     *            the key describing this pool
     * @param aLog
     *            the log helper
     * @param aSizeLimit
     *            the size limit
     * @param aMinPruningAge
     *            the minimum age of pruning
     * @param generateAlerts
     *            should pool generate alerts if conditions are met and alerts
     *            are enabled
     */
    public ConcurrentMostRecentlyUsedMapWithHardReference(String aConfigKey, LogHelper aLog, int aSizeLimit, int aMinPruningAge, boolean generateAlerts) {
        initialize(aConfigKey, aLog, aSizeLimit, -1, aMinPruningAge, generateAlerts);
        populateMRUSettingsFromDB(aConfigKey, aSizeLimit, aMinPruningAge, generateAlerts);
    }

    private void initialize(String aKey, LogHelper aLog, int aSizeLimit, int aSizeMax, int aMinPruningAge, boolean generateAlerts) {
        mMap = new ConcurrentHashMap(); // no-args constructor makes it 16/0.75/16
        mMaintenanceData = new MRUMaintenanceData();
        mGenerateAlerts = generateAlerts;
        mKey = aKey;
        oLog = aLog;
        mPruningBoundaries = new MRUCachePruningBoundaries();
        if (oLog == null) {
            oLog = new LogHelper(ConcurrentMostRecentlyUsedMapWithHardReference.class);
        }
        mDebugging = oLog.isDebugEnabled();
        // A negative pruning age falls back to the default of ten minutes.
        mAgeMillis = aMinPruningAge >= 0 ? aMinPruningAge : AGE_MILLIS_DEFAULT;
        setSizes(aSizeLimit, aSizeMax);
        outputSettings();

        registerForReporting(this);
    }

    /**
     * A positive limit wins. With no limit, a positive max is used; when both are missing or
     * non-positive, the default limit of 9000 applies.
     */
    private void setSizes(int aSizeLimit, int aSizeMax) {
        int limit = 0;
        if (aSizeLimit > 0) {
            limit = aSizeLimit;
        } else {
            if (aSizeMax <= 0) {
                limit = SIZE_LIMIT_DEFAULT;
            }
        }
        if (limit > 0) {
            mPruningBoundaries.setSizesFromLimit(limit);
        } else {
            mPruningBoundaries.setSizesFromMax(aSizeMax);
        }
    }

    private void populateMRUSettingsFromDB(String aKey, int aSizeLimit, int aMinPruningAge, boolean generateAlerts) {
        int limit = aSizeLimit;
        try {
            // Settings that come back are applied over the constructor arguments; when none come
            // back, the constructor's limit is applied again. Settings are logged either way.
            MRUSettings mruSettings = readMRUSettings(aKey, aSizeLimit, aMinPruningAge, generateAlerts);
            if (mruSettings != null) {
                limit = mruSettings.getInstanceCountLimit();
                mAgeMillis = mruSettings.getMinimumPurgeAge();
                mMessageLevel = mruSettings.getMessageLevel();
                mDebugging = mruSettings.isDebugging();
                mGenerateAlerts = mruSettings.isGeneratingAlerts();
            }
            setSizes(limit, -1);
        } finally {
            outputSettings();
        }
    }

    private MRUSettings readMRUSettings(String aKey, int aDefaultInstanceCount, int aDefaultPruningAge, boolean generateAlerts) {
        MRUSettings mruSettings = null;
        try {
            // The settings class is loaded by name. Any failure, out-of-memory included, is
            // reported and logged, and null is returned instead of thrown.
            mruSettings = (MRUSettings) (Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance());
            mruSettings.setSettingsBase(aKey, aDefaultInstanceCount, aDefaultPruningAge, -1, null, generateAlerts);
        } catch (Throwable thr) {
            OutOfMemoryReporter.reportIfOutOfMemory(thr);
            oLog.fatal(mKey + ": " + "Unable to establish MRU settings (possible classpath problem?)", thr);
        }
        return mruSettings;
    }

    private static void registerForReporting(ConcurrentMostRecentlyUsedMapWithHardReference aMap) {
        // Maps with this key are never registered, so they do not appear in reports.
        if ("declaratives/fragments".equals(aMap.getKey())) {
            return;
        }
        synchronized (oRegisteredInstances) {
          oRegisteredInstances.add(aMap);
        }
    }

    public static boolean unRegisterForReporting(ConcurrentMostRecentlyUsedMapWithHardReference aMap) {
        boolean result = false;
        synchronized (oRegisteredInstances) {
          result = oRegisteredInstances.remove(aMap);
        }
        return result;
    }

    public void setForegroundPruning(boolean aForegroundPruning) {
        mForegroundPruning = aForegroundPruning;
    }

    private void outputSettings() {
        if (oLogThisClass.isDebugEnabled()) {
            oLogThisClass.debug("key\t" + mKey + "\tmax\t" + mPruningBoundaries.getMax() + "\tlimit\t" + mPruningBoundaries.getLimit() + "\ttarget\t"
                    + mPruningBoundaries.getTarget() + "\tageMillis\t" + mAgeMillis + "\tforeground pruning\t" + mForegroundPruning + "\tgenerate alerts\t" + mGenerateAlerts);
        }
        if (mDebugging) {
            oLog.infoForced("MRU Initialization for " + mKey);
            oLog.infoForced("mMRUSizeLimit : " + mPruningBoundaries.getLimit());
            oLog.infoForced("mMRUAgeMillis : " + mAgeMillis);
            oLog.infoForced("mMessageLevel : " + mMessageLevel);
            oLog.infoForced("mDebugging    : " + mDebugging);
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug("init, CMRUMap key: " + mKey + ", object:" + toString(), new Exception());
        }
    }

    /**
     * Sets and validates the settings to use for target/limit/max. Limit and
     * max come from target.
     *
     * @param aSizeTarget
     *            -- target size, limit and max are derived from it
     */
    public void setSizesFromTarget(int aSizeTarget) {
        mPruningBoundaries.setSizesFromTarget(aSizeTarget);
        outputSettings();
    }

    /**
     * Sets and validates the settings to use for target/limit/max. Any values
     * not specified (i.e. &le;0, or &le; target or &lt; limit) are derived from
     * target or limit.
     *
     * @param aSizeTarget
     *            -- target size, used to derive unspecified limit or max
     * @param aSizeLimit
     *            -- soft limit, which can't be reached without async pruning;
     *            used to derive max if unspecified
     * @param aSizeMax
     *            -- maximum size, which will never be reached if async pruning
     *            works
     */
    public void setSizes(int aSizeTarget, int aSizeLimit, int aSizeMax) {
        mPruningBoundaries.setSizes(aSizeTarget, aSizeLimit, aSizeMax);
        outputSettings();
    }

    public void setSizesFromLimit(int aSizeLimit) {
        mPruningBoundaries.setSizesFromLimit(aSizeLimit);
    }

    public void setSizesFromMax(int aSizeMax) {
        mPruningBoundaries.setSizesFromMax(aSizeMax);
    }

    /**
     * Runs at most one maintenance pass at a time; a caller that fails to take the lock returns at
     * once instead of waiting, so a busy put never blocks on another thread's pruning. The pass
     * runs when the size seen now still equals the size the caller reported, or when the current
     * size needs pruning on its own.
     */
    private void doMaintenance(int length) {
        if(mPruningLock.tryLock()) {
            try {
                int currentLength = mSize.get();
                if( length == currentLength || needsPruning(currentLength)) {
                    MaintenanceStrategy.ExitCondition exitCondition = null;
                    MaintenanceStrategy.MaintenanceType type = null;
                    // Above max, the max exit condition and the MAX type are used; otherwise this
                    // is a limit prune driven by age. Example: with max 12000 and a size of 12001,
                    // the MAX path is taken.
                    if (currentLength > mPruningBoundaries.getMax()) {
                        exitCondition = getMaxExitCondition();
                        type = MaintenanceStrategy.MaintenanceType.MAX;
                    } else {
                        exitCondition = getAgeSensitiveExitCondition();
                        type = MaintenanceStrategy.MaintenanceType.LIMIT;
                    }
                    // Exit conditions cache values per run (MaxPruneExitCondition caches its prune
                    // count), so they must be reset before each pass or the last run's numbers
                    // would be reused.
                    if (null != exitCondition) {
                        exitCondition.reset();
                    }
                    MaintenanceEvent event = getMaintenanceStrategy().execute(this, type, exitCondition);
                    mMaintenanceData.updateMaintenanceStats(event);
                    throwAlertIfNeeded(type, event);
                    logEvent(event);
                }
            }catch(Throwable throwable){
                oLog.infoForced("Exception " + throwable.getMessage());
                throwable.fillInStackTrace();
                throw new PRRuntimeError("doMaintain error" + throwable);
            } finally {
                mPruningLock.unlock();
            }
        }
    }

    /**
     * Alerts are raised only for MAX passes, only when alerts were requested for this map, and
     * only when the log has alerting enabled. The message text depends on whether the pass removed
     * any entries.
     */
    private void throwAlertIfNeeded(MaintenanceStrategy.MaintenanceType type, MaintenanceEvent event) {
        if(type == MaintenanceStrategy.MaintenanceType.MAX && mGenerateAlerts) {
            if (oLog.isAlertEnabled()) {
                String msg = null;
                if(event.getNoOfEntriesRemoved() > 0) {
                    msg = StringUtils.concat(0, mKey, ": Successfully reduced Concurrent MRU Map by ", Integer.toString(event.getNoOfEntriesRemoved()) ," down to: ", Integer.toString(this.size()), ".");
                }else {
                    msg = StringUtils.concat(0, mKey, ": The attempt to prune entries from concurrent MRU Map of size ",Integer.toString(this.size()) ," is unsuccessful as there are no eligible candidates");
                }
                oLog.alert("PEGA0017", msg, getSizeLimit(), getSizeLimit(), null, null);
            }
        }

    }

    public MaintenanceStrategy getMaintenanceStrategy() {
        return null != maintenanceStrategy ? maintenanceStrategy : MAINTENANCE_STRATEGY_DEFAULT;
    }

    public void setMaintenanceStrategy(MaintenanceStrategy maintenanceStrategy) {
        this.maintenanceStrategy = maintenanceStrategy;
    }

    public MaintenanceStrategy.ExitCondition getMaxExitCondition() {
        return maxExitCondition;
    }

    public void setMaxExitCondition(MaintenanceStrategy.ExitCondition maxExitCondition) {
        this.maxExitCondition = maxExitCondition;
    }

    public MaintenanceStrategy.ExitCondition getAgeSensitiveExitCondition() {
        return ageSensitiveExitCondition;
    }

    public void setAgeSensitiveExitCondition(MaintenanceStrategy.ExitCondition ageSensitiveExitCondition) {
        this.ageSensitiveExitCondition = ageSensitiveExitCondition;
    }

    public MaintenanceStrategy.ExitCondition getDrainExitCondition() {
        return drainExitCondition;
    }

    public void setDrainExitCondition(MaintenanceStrategy.ExitCondition drainExitCondition) {
        this.drainExitCondition = drainExitCondition;
    }

    /**
     * Pruning exit condition that stops once the oldest remaining entry is
     * younger than the minimum age.
     */
    public static class MinAgeExitCondition extends AbstractMaintenanceStrategy.AbstractExitCondition {

        private final int minAge;

        public MinAgeExitCondition(int minAge) {
            this.minAge = minAge;
        }

        @Override
        public boolean exitNow(MaintenanceEvent event) {
            // Stops pruning once the oldest entry left is newer than start time minus minAge.
            // Example: a start of 1,000,000 ms with minAge 600,000 gives a cutoff of 400,000; an
            // oldest entry at 450,000 ends the pass.
            return event.getOldestEntryTime() > (event.getStartTime() - minAge);
        }

    }

    /**
     * Pruning exit condition that limits the number of entries removed. Subclasses can set the max number using different
     * criteria.
     */
    public abstract static class MaxPruneExitCondition extends AbstractMaintenanceStrategy.AbstractExitCondition {

        protected ConcurrentMostRecentlyUsedMapWithHardReference map;
        private int maxNoOfEntriesToPrune = -1;

        public MaxPruneExitCondition(ConcurrentMostRecentlyUsedMapWithHardReference map) {
            this.map = map;
        }

        @Override
        public boolean exitNow(MaintenanceEvent event) {
            // The pass stops once the removed count reaches the cap. A cap of zero or below ends
            // the pass before anything is removed.
            return event.getNoOfEntriesRemoved() >= getNoOfEntriesToPrune(event);
        }

        private int getNoOfEntriesToPrune(MaintenanceEvent event) {
            // The cap is computed once per pass and kept until reset(), so it does not move as
            // entries are removed during the pass. The value -1 marks it as not yet computed.
            if (this.maxNoOfEntriesToPrune < 0) { // we cache the result to ensure it doesn't change while pruning
                this.maxNoOfEntriesToPrune = getMaxNoOfEntriesToPrune(event);
            }
            return this.maxNoOfEntriesToPrune;
        }

        public abstract int getMaxNoOfEntriesToPrune(MaintenanceEvent event);

        @Override
        public void reset() {
            super.reset();
            this.maxNoOfEntriesToPrune = -1;
        }
    }

    private void logEvent(MaintenanceEvent event) {
        if (mDebugging) {
            oLog.debug("Key:\t" + mKey + "\ttime to doMaintenance\t" + event.getStartTime() + "\tdelta\t" + event.getTimeTaken() + "\tmaintenance count\t"
                    + mMaintenanceData.getMaintenanceCount() + "\tremoved\t" + event.getNoOfEntriesRemoved() + "\t" + event.getType());
        }
    }


    /* start of 'helper' methods used by <code>MaintenanceStrategy</code>'s in the <code>com.lanritec.belvarex.priv.collections.map</code> package */

    /**
     * Evict entry with given key and value from this map.
     *
     * @param key
     * @param value
     * @return whether the remove was accepted and successful.
     */
    protected boolean evict(Object key, SequencedEntry value) {
        // Eviction ignores the value passed in and removes whatever is stored under the key.
        return remove(key) != null;
    }

    /**
     * Returns the internal object with given key.
     *
     * @param key
     * @return the object value or null if none.
     */
    protected Object getInternal(Object key) {
        return mMap.get(key);
    }

    /* end of 'helper' methods used by <code>MaintenanceStrategy</code>'s */

    protected boolean doMaintenanceIfNecessary(final int aNewSize) {
        if (needsPruning(aNewSize)) {
            doMaintenance(aNewSize);
            return true;
        }
        return false;
    }

    private boolean needsPruning(final int size) {
        if (size > mPruningBoundaries.getMax()) {
            return true;
        }
        return shouldTryAgeSensitivePrunning(size);

    }

    /**
     * Age-based pruning happens in the foreground only when foreground pruning is enabled and the
     * size is above limit. Even then, the eldest entry recorded after the last prune must be older
     * than the minimum age.
     */
    private boolean shouldTryAgeSensitivePrunning(final int size) {
        if (size > mPruningBoundaries.getLimit() && mForegroundPruning) {
            if (eldestIsCandidateForPruning()) {
                return true;
            }
        }
        return false;
    }

    private boolean eldestIsCandidateForPruning() {
        // Compares the eldest time recorded after the last prune with now minus the minimum age.
        // Example: with mAgeMillis 600000 and now at 1,000,000, an eldest time of 300,000
        // qualifies.
        long agingThreshold = System.currentTimeMillis() - mAgeMillis;
        return mMaintenanceData.getEldestAfterPrune() < agingThreshold;
    }

    /**
     * If the current size of the map is bigger than the mPruningBoundaries.getTarget(), then
     * drain to target size
     */
    public void drain() {
        // Drains toward target only when the size is above target and the eldest entry is old
        // enough. Unlike doMaintenance, a failure here is logged and swallowed. The additional
        // maintenance below always runs and is timed, whether or not a drain took place.
        if (mSize.get() > mPruningBoundaries.getTarget()) {
            if (eldestIsCandidateForPruning()) {
                if(mPruningLock.tryLock()) {
                    try {
                        MaintenanceStrategy.ExitCondition exitCondition = getDrainExitCondition();
                        if (null != exitCondition) {
                            exitCondition.reset();
                        }
                        MaintenanceEvent event = getMaintenanceStrategy().execute(this, MaintenanceStrategy.MaintenanceType.DRAIN, exitCondition);
                        mMaintenanceData.updateMaintenanceStats(event);
                        logEvent(event);
                    }catch(Throwable throwable){
                        oLog.infoForced("Exception " + throwable.getMessage());
                    } finally {
                        mPruningLock.unlock();
                    }
                }
            }
        }
        long additionalMaintenanceStartTime = System.currentTimeMillis();
        doAdditionalMaintenance();
        long additionalMaintenanceEndTime = System.currentTimeMillis();
        mMaintenanceData.addMaintananceTime(additionalMaintenanceEndTime - additionalMaintenanceStartTime);
    }

    protected void doAdditionalMaintenance() {
    }

    /**
     * Touches the entry if it is a SequencedEntry.
     *
     * @param aSequencedEntry
     */
    public void doTouch(V  aSequencedEntry) {
        if (aSequencedEntry instanceof SequencedEntry) {
            ((SequencedEntry) aSequencedEntry).touch();
        }
    }

    // Map implementation

    public int size() {
        return (mSize.get());
    }

    public boolean isEmpty() {
        return (mSize.get() == 0);
    }

    @SuppressWarnings ("unchecked")
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @SuppressWarnings ("unchecked")
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    public int getAgeMillis() {
        return mAgeMillis;
    }

    public void setAgeMillis(int aAgeMillis) {
        this.mAgeMillis = aAgeMillis;
    }

    @SuppressWarnings ("unchecked")
    public V get(Object key) {
        V value = (V) mMap.get(key);
                if (value != null) {
                    updateAccess(value);
                }
        return value;
    }

    protected void updateAccess(V value) {
        if (value != null) {
            doTouch(value);
            mFirst = value;
            mMaintenanceData.incrementAndGetAccessCount();
        }
    }
    /**
     * Gets an entry WITHOUT impacting the access stats.
     *
     * @param key
     * @return the value, or null if no entry for that key
     */
    @SuppressWarnings ("unchecked")
    public V peek(Object key) {
        return (V) mMap.get(key);
    }

    @SuppressWarnings ("unchecked")
    public V put(Object key, Object value) {
        if (value == null) {
            return null;
        }
        // don't pool new entries after hitting some threshold.
        boolean shouldPool = continuePooling() || mMap.containsKey(key);
        // Maintenance still runs for a refused put, so an overfull map can shrink and start
        // accepting new keys again.
        if (!shouldPool) {
            doMaintenanceIfNecessary(size());
            return null;
        }
        // The value is marked as most recent and touched before it is inserted, so the
        // eldest-entry pruning never sees it untouched.
        mFirst = (V) value;
        doTouch((V) value);

        V oldValue = (V) mMap.put(key, value);

        // The counter grows only when no previous value existed, so a replaced key keeps the count
        // unchanged.
        if (hasSizeChanged(oldValue)) {
            incrementSize();
        }
        doMaintenanceIfNecessary(size());
        return oldValue;
    }

    protected boolean hasSizeChanged(V oldValue) {
        return null == oldValue;
    }

    protected boolean continuePooling() {
        return size() < (5 * getSizeLimit());
    }

    protected void incrementSize() {
        mSize.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    public V putIfAbsent(K aKey, V aValue) {
        if (aValue == null)
            return null;
        // don't pool new entries after hitting some threshold.
        boolean shouldPool = continuePooling();
        if (shouldPool) {
            V oldValue = (V) mMap.putIfAbsent(aKey, aValue);
            // The value is touched and marked first only when it was actually inserted, not when
            // an existing value won.
            if (hasSizeChanged(oldValue)) {
                this.mFirst = aValue;
                this.doTouch(aValue);
                this.incrementSize();
            }
            doMaintenanceIfNecessary(size());
            return oldValue;
        } else {
            doMaintenanceIfNecessary(size());
            return (V) mMap.get(aKey);
        }
    }

    protected void doDropEntry(V aValue) {
        // The value must be a SequencedEntry, or the cast throws. A veto returned by dropEntry is
        // only logged, never honored.
        SequencedEntry sentry = (SequencedEntry) aValue;
        if (!sentry.dropEntry()) {
            if (mDebugging) {
		oLog.debug("Ignoring veto from dropEntry of " + aValue);
            }
        }
    }

    @SuppressWarnings ("unchecked")
    public V remove(Object key) {
        V value = (V) mMap.remove(key);
                if (value != null) {
                    mSize.decrementAndGet();
                }
        return value;
    }

    public void putAll(Map t) {
        // The count is resynchronized from the backing map rather than incremented, because putAll
        // may overwrite existing keys.
        mMap.putAll(t);
        mSize.set(mMap.size());
    }

    public void clear() {
        // The count is zeroed before the map is cleared; puts that run concurrently can leave the
        // two briefly out of step.
        mSize.set(0);
        mMap.clear();
    }

    @SuppressWarnings ("unchecked")
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @SuppressWarnings ("unchecked")
     public Collection<V> values() {
        return mMap.values();
    }

    @SuppressWarnings ("unchecked")
    public Set<Map.Entry<K,V>> entrySet() {
        return mMap.entrySet();
    }

    /**
     *
     * @return entrySet
     */
    @SuppressWarnings ("unchecked")
    public Set<Map.Entry<K,V>> getEntrySetToPrune() {
        return mMap.entrySet();
    }

    /* NEW METHODS in ConcurrentMap */

    public boolean remove(Object key, Object value) {
        // The count drops only when the key-value pair was actually removed.
        if (mMap.remove(key, value)) {
            mSize.decrementAndGet();
            return true;
        }
        return false;
    }

    /**
     * Replacing never changes the count; the value is touched even when no mapping exists for the
     * key.
     */
    public V replace(K aKey, V aValue) {
        if (aValue != null) {
            doTouch(aValue);
            mFirst = aValue;
        }
        return (V) mMap.replace(aKey, aValue);
    }

    public boolean replace(K aKey, V oldValue, V newValue) {
        if (newValue != null) {
            doTouch(newValue);
            mFirst = newValue;
        }
        return mMap.replace(aKey, oldValue, newValue);
    }

    public int getSizeTarget() {
        return this.mPruningBoundaries.getTarget();
    }

    public int getSizeLimit() {
        return this.mPruningBoundaries.getLimit();
    }

    public int getSizeMax() {
        return this.mPruningBoundaries.getMax();
    }

    public int getLimitPruned() {
        return mMaintenanceData.getLimitPruned();
    }

    public int getMaxPruned() {
        return mMaintenanceData.getMaxPruned();
    }

    public int getDrainPruned() {
        return mMaintenanceData.getDrainPruned();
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

    public int getPrunedCount() {
        return mMaintenanceData.getPrunedCount();
    }

    /**
     * Copies references into an array passed in, limiting number of entries to
     * the array length. The array is assumed to define type.
     *
     * @param aValueArray
     *            -- array to hold values
     */
    public void toArray(V[] aValueArray) {
        int length = aValueArray.length;
        int index = 0;
        // A zero-length array returns at once. Otherwise at most length values are copied, in the
        // backing map's iteration order, and slots beyond the map's size are left as they were.
        if (length == 0) {
            return;
        }
        Set<Map.Entry<K, V>> entries = mMap.entrySet();
        for (Entry<K, V> entry : entries) {
            if (index >= length) {
                break;
            }
            aValueArray[index++] = entry.getValue();
        }
    }

    public void resetWithNewParams(int aNewSizeLimit, int aNewAgeMillis) {
        mAgeMillis = aNewAgeMillis;
        mPruningBoundaries.setSizesFromLimit(aNewSizeLimit);
        // Discards every entry as well as applying the new size limit and age.
        mSize.set(0);
        mMap.clear();
        if (oLog.isDebugEnabled()) {
            oLog.infoForced("MRU reset for " + mKey);
            oLog.infoForced("mMRUSizeLimit : " + mPruningBoundaries.getLimit());
            oLog.infoForced("mMRUAgeMillis : " + mAgeMillis);
            oLog.infoForced("mMessageLevel : " + mMessageLevel);
            oLog.infoForced("mDebugging    : " + mDebugging);
        }
    }

    public Object getFirst() {
        return mFirst;
    }

    void setEldestAfterPrune(long eldestAfterPrune) {
        mMaintenanceData.setEldestAfterPrune(eldestAfterPrune);
    }

    protected PegaMRUCacheReportDTO reportDTO() {
        PegaMRUCacheReportDTO report = new PegaMRUCacheReportDTO();
        report.setKey(mKey);
        report.setCacheType(getEntryTypeName());
        report.setCurrentSize(size());
        report.setTargetSize(getSizeTarget());
        report.setSizeLimit(getSizeLimit());
        report.setMaxSize(getSizeMax());

        // Ages are reported in whole minutes, rounded down; for example 600000 ms is reported as
        // 10.
        report.setAgeInMinutes(getAgeMillis() / 60000);
        report.setEntriesRemovedByDrainPrune(mMaintenanceData.getDrainPruned());
        report.setNumberOfDrainPrunesHappened(mMaintenanceData.getDrainPruneEvents());
        report.setEntriesRemovedByLimitPrune(mMaintenanceData.getLimitPruned());
        report.setNumberOfLimitPrunesHappened(mMaintenanceData.getLimitPruneEvents());
        report.setEntriesRemovedByMaxPrune(mMaintenanceData.getMaxPruned());
        report.setNumberOfMaxPrunesHappened(mMaintenanceData.getMaxPruneEvents());
        report.setMaintenanceTimeInSeconds(mMaintenanceData.getMaintenanceTime() / 1000);
        return report;
    }

    protected String report() {
        StringBuffer report = StringBufferFactory.acquire(1024);
        String entryTypeName = this.getEntryTypeName();
        report.append("\n\n");
        report.append(mKey);
        report.append(" MRU Report");
        report.append("  Entry class: " + entryTypeName);
        report.append("\n\n");

        List<String> aHeader = new ArrayList<String>();
        List aValues = new ArrayList();
        populateColumnsForReporting(aHeader, aValues);

        for (String heading : aHeader) {
            report.append(formatForReporting(heading));
        }
        report.append("\n");

        for (Object value : aValues) {
            report.append(formatForReporting(value));
        }
        report.append("\n");

        return StringBufferFactory.exchangeForString(report);
    }

    private String getEntryTypeName() {
        Object entry = null;
        String entryTypeName = "-";
        try {
            // An empty map throws NoSuchElementException, which leaves the name as "-". Otherwise
            // the simple class name of whichever value iterates first is used.
            entry = this.values().iterator().next();
            entryTypeName = entry.getClass().getName();
            int pos = entryTypeName.lastIndexOf('.');
            if (pos != -1) {
                entryTypeName = entryTypeName.substring(pos + 1, entryTypeName.length());
            }
        } catch (NoSuchElementException e) {
            // we have no entries.. Just set entry type name.
        }
        return entryTypeName;
    }

    private static String formatForReporting(Object data) {
        return String.format("%20s", data);
    }

    protected void populateColumnsForReporting(List<String> aHeader, List aValues) {
        aHeader.add("Current");
        aValues.add(size());
        aHeader.add("Target");
        aValues.add(getSizeTarget());
        aHeader.add("Limit");
        aValues.add(getSizeLimit());
        aHeader.add("Max");
        aValues.add(getSizeMax());

        aHeader.add("Age(m)");
        aValues.add(getAgeMillis() / 60000);
        mMaintenanceData.populateMaintenanceDataForReporting(aHeader, aValues);
    }

    /**
     * Gets a set of items&apos; current configuration settings, along with
     * summary information about the cache state.
     *
     * @return the cache summary
     */
    public StringMap getCacheSummary() {
        StringMap summaryData = new HashStringMap();
        summaryData.put(CACHE_SIZE, Integer.toString(size()));
        summaryData.put(TARGET_CAPACITY, Integer.toString(getSizeTarget()));
        summaryData.put(LIMIT_CAPACITY, Integer.toString(getSizeLimit()));
        summaryData.put(MAX_CAPACITY, Integer.toString(getSizeMax()));
        summaryData.put(GENERATE_ALERTS, Boolean.toString(mGenerateAlerts));
        summaryData.put(PRUNE_MIN_AGE, Integer.toString(getAgeMillis()));
        mMaintenanceData.addCacheMaintenanceSummary(summaryData);
        return summaryData;
    }

    public static String getReport() {

        StringBuffer report = StringBufferFactory.acquire(8192);

        synchronized (oRegisteredInstances) {
            Iterator<ConcurrentMostRecentlyUsedMapWithHardReference> itr = oRegisteredInstances.iterator();
            while (itr.hasNext()) {
                ConcurrentMostRecentlyUsedMapWithHardReference pool = itr.next();
                report.append(pool.report());
            }
        }
        return StringBufferFactory.exchangeForString(report);
    }

    public static List<PegaMRUCacheReportDTO> getReportDTOs() {
        List<PegaMRUCacheReportDTO> reports = new ArrayList<PegaMRUCacheReportDTO>();
        synchronized (oRegisteredInstances) {
            Iterator<ConcurrentMostRecentlyUsedMapWithHardReference> itr = oRegisteredInstances.iterator();
            while (itr.hasNext()) {
                ConcurrentMostRecentlyUsedMapWithHardReference pool = itr.next();
                reports.add(pool.reportDTO());
            }
        }
        return reports;
    }

    public int getSoftRefEntrySize() {
        return 0;
    }

    public int getInternalMapSize() {
        return this.mSize.get();
    }

    public int getHardReferenceSize() {
        return 0;
    }

    @SuppressWarnings ("unchecked")
    public Set getHardReferenceKeySet() {
        return this.mMap.keySet();
    }

    public static boolean isRegisteredForReporting(ConcurrentMostRecentlyUsedMapWithHardReference map) {
        return oRegisteredInstances.contains(map);
    }

    /**
     * Retrieves maintenance time, in ms.
     *
     * @return the maintenance time
     */
    public long getMaintenanceTime() {
        return mMaintenanceData.getMaintenanceTime();
    }

    /**
     * @return number of times maintenance task was done.
     */
    public long getMaintenanceCount() {
        return mMaintenanceData.getMaintenanceCount();
    }

    /**
     * @return the maintenanceData
     */
    MRUMaintenanceData getMaintenanceData() {
        return mMaintenanceData;
    }
}
