package com.lanritec.platform.inmemory.cache;

import com.google.common.cache.AbstractCache;
import com.google.common.cache.CacheStats;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.management.BoundedCacheReport;
import com.lanritec.platform.inmemory.cache.eviction.strategy.PercentileEvictionStrategy;
import com.lanritec.platform.inmemory.cache.report.CacheReports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * A bounded cache, the bounding-size of which is decided by the user.
 *
 * Once the cache grows past its configured limit, entries are pruned by its eviction strategy; once it grows
 * past the extended limit, new entries are not added.
 *
 * This cache does not guarantee that the object will be present in the cache until the end of user interaction.
 * The caller will have to perform the null-checks and other checks that are necessary to guarantee this.
 *
 * getObject on this cache returns an object only if it is available in the cache, _at that instance_.
 * Else, the cache will return null. It is left to the caller to perform necessary steps, such as getting the object
 * from the back-end.
 *
 * @param <K> the type of key objects used by this cache.
 * @param <V> the type of values used by this cache.
 */
public class SimpleBoundedCache<K, V extends SequencedEntry> implements IBaseCache<K,V> {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Logs under the eviction strategy class, so debug output from this cache appears with that
     * logger's output.
     */
    private static final LogHelper oLog = new LogHelper(PercentileEvictionStrategy.class);

    private static final Supplier<AbstractCache.StatsCounter> DEFAULT_CACHE_STATS_COUNTER = AbstractCache.SimpleStatsCounter::new;

    /**
     * Count passed to the stats counter for a single hit or miss.
     */
    public static final int NUMBER_CONSTANT_ONE = 1;

    /**
     * Pruning starts once size() is above this value.
     */
    private final long configuredCacheSizeLimit;
    /**
     * New puts are refused once size() is above this value; three times the configured limit, so a
     * limit of 100 refuses puts above 300.
     */
    private final long extendedCacheSizeLimit;
    private ToIntFunction<Object[]> estimateSizeSupplier = values -> -1;

    private final ConcurrentHashMap<K, V> mCache;
    private final AbstractCache.StatsCounter mCacheStatsCounter;
    private final EvictionStrategy<K, V> evictionStrategy;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Tracked separately from the map. Every put increments it, including one that replaces an
     * existing key, so it can be greater than the number of entries in the map.
     */
    private AtomicInteger mCacheSize;

    public static final long MAX_TO_LIMIT_RATIO = 3;

    private static final CacheReports cacheReport = new CacheReports();
    private final String cacheName;



    /**
     * Creates a cache that
     * <ul>
     * <li> prunes entries with {@code newEvictionStrategy} once it holds more than {@code cacheSizeLimit} entries.
     * <li> does not accept new entries once it holds more than {@code MAX_TO_LIMIT_RATIO} times that limit.
     * </ul>
     *
     * @param cacheSizeLimit the configured size limit of the cache.
     * @param newEvictionStrategy the strategy used to prune entries.
     * @param cacheName the name of the cache.
     */
    public SimpleBoundedCache(long cacheSizeLimit, EvictionStrategy<K, V> newEvictionStrategy, String cacheName) {
        configuredCacheSizeLimit = cacheSizeLimit;
        // With a limit of 100 this is 300.
        extendedCacheSizeLimit = configuredCacheSizeLimit * MAX_TO_LIMIT_RATIO;
        mCache = new ConcurrentHashMap<>();
        mCacheStatsCounter = DEFAULT_CACHE_STATS_COUNTER.get();
        evictionStrategy = newEvictionStrategy;
        mCacheSize = new AtomicInteger(0);
        this.cacheName = cacheName;
        // Registers in the constructor, so the instance becomes reachable from the shared report
        // before construction ends.
        trackInstanceForReporting();
    }

    private synchronized void trackInstanceForReporting() {
        cacheReport.add(this);
    }

    public SimpleBoundedCache(int maximumCacheSize, String cacheName) {
        this(maximumCacheSize, new PercentileEvictionStrategy(), cacheName);
    }

    /**
     * Return the object for the specified key. If the key is not present in the cache,
     * this will return {@code null}.
     *
     * @param aKey the key whose associated value is to be returned
     *
     * @return Value associated with aKey or null, if not available in the cache.
     */
    @Override
    public V getObject(K aKey) {
        if (aKey == null) {
            return null; // Obviously not found
        }

        // Look in our cache
        V aValue =  mCache.get(aKey);

        if (aValue == null) {
            // Misses and hits are counted only for non-null keys, and a hit also touches the
            // entry.
            mCacheStatsCounter.recordMisses(NUMBER_CONSTANT_ONE);
        } else {
            mCacheStatsCounter.recordHits(NUMBER_CONSTANT_ONE);
            doTouch(aValue);
        }
        return aValue;
    }

    private void doTouch(V aValue) {
        aValue.touch();
    }

    /**
     * For the specified key, associate the aValue with the key in this cache. If the cache
     * previously contained a value associated with the aKey, the old value is replaced by
     * the specified value.
     *
     * If there is an attempt to put() against a full cache, then this method will return FALSE, indicating
     * that the value cannot be put into the cache; else, the method will return TRUE on success.
     *
     * @param aKey - the key with which the value is to be associated
     * @param aValue - the value to be associated with the key
     * @return TRUE if object is put into cache successfully; FALSE otherwise.
     */
    @Override
    public boolean putObject(K aKey, V aValue) {
        // Sanity checks
        if (size() > extendedCacheSizeLimit) {
            // Attempting to put to full cache is ignored
            doNecessaryMaintenance();
            // Above the extended limit the put is rejected even though maintenance has just run,
            // so one call never both prunes and inserts here.
            return false;
        }

        // Between the configured and extended limits, pruning runs first and the put still goes
        // ahead.
        if (size() > configuredCacheSizeLimit) {
            doNecessaryMaintenance();
        }

        // A null key is refused only after any maintenance has already run.
        if ( aKey != null ) {
            mCache.put(aKey, aValue);
            // Incremented even when an existing key is replaced, so the counted size can be higher
            // than the map's entry count.
            mCacheSize.incrementAndGet();
            doTouch(aValue);
            return true;
        }
        else { return false; }
    }

    private void doNecessaryMaintenance() {
        // Only one thread prunes at a time; other threads skip maintenance instead of waiting and
        // proceed with their put.
        if (lock.tryLock()) {
            try {
                if (oLog.isDebugEnabled()) {
                    StringBuilder debugLogString = new StringBuilder();
                    debugLogString.append("Thread ").append(Thread.currentThread().getName()).append(" entered cache maintenance").append(System.lineSeparator());
                    debugLogString.append("The size of cache at the start of maintenance is: ").append(size()).append(System.lineSeparator());
                    oLog.debug(debugLogString.toString());
                }

                int numberOfEntriesPruned = evictionStrategy.execute(this, mCacheStatsCounter);
                // The strategy reports how many entries it removed, and the counter is reduced by
                // that amount here; the strategy is expected to remove entries without changing
                // the counter.
                mCacheSize.addAndGet ( -numberOfEntriesPruned );

                if (oLog.isDebugEnabled()) {
                    oLog.debug("The cache size at the end of maintenance in thread " + Thread.currentThread().getName() + " is: " + size());
                }

            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns {@code true} if this map maps one or more keys to the
     * specified value.  More formally, returns {@code true} if and only if
     * this map contains at least one mapping to a value {@code v} such
     * that {@code (value==null ? v==null : value.equals(v))}.  This
     * operation will probably require time linear in the map size for
     * most implementations.
     *
     * @param aValue the value whose presence in this map is to be tested
     * @return {@code true} if this map maps one or more keys to the
     *         specified value
     */
    @Override
    public boolean containsValue(Object aValue) {
        return mCache.containsValue(aValue);
    }


    /**
     * Returns {@code true} if this map contains a mapping for the specified
     * key.  More formally, returns {@code true} if and only if
     * this map contains at a mapping for a key {@code k} such that
     * {@code (key==null ? k==null : key.equals(k))}.
     * @param aKey the obj that is used as the key into the map
     * @return true if this map maps the specified key to a value
     */
    @Override
    public boolean containsKey(Object aKey) {
        return mCache.containsKey(aKey);
    }

    /**
     * Removes from the cache the value associated with the key
     *
     * @param aKey - the key whose associated value to be removed
     * @return true, if the value is removed successfully; false, otherwise.
     */
    @Override
    public boolean pruneObject(K aKey) {
        // The counter is decremented only when an entry was actually removed.
        if (pruneObjectWithoutSizeChange(aKey)) {
            mCacheSize.decrementAndGet();
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * This is to be used internally by the cache consumers to estimate the size of a newly created cache.
     * If you are using this cache, do not use this method.
     *
     * This method is used to remove entries from a newly created cache, without changing the cacheSize count.
     * The cacheSize count is expected to be set (according to the estimate) after the prune-down.
     *
     * @param aKey - the key whose associated value to be removed
     * @return true, if the value is removed successfully; false, otherwise.
     */
    @Override
    public boolean pruneObjectWithoutSizeChange(K aKey) {
        // A null key is refused with false, and the counter is not changed.
        if (aKey == null) return false;

        V oldObject =  mCache.remove(aKey);
        return oldObject != null;
    }

    /**
     * Returns the number values in this map.
     *
     * @return the number values in this map.
     */
    @Override
    public int size( ) {
        // Returns the tracked counter, not the number of entries in the map.
        return mCacheSize.get();
    }


    /**
     * Returns the number of cache hits for this cache.
     *
     * @return number of cache hits.
     */
    @Override
    public long getHitCount() {
        return mCacheStatsCounter.snapshot().hitCount();
    }


    /**
     * Returns the number of cache misses for this cache.
     *
     * @return number of cache misses.
     */
    @Override
    public long getMissCount() {
        return mCacheStatsCounter.snapshot().missCount();
    }


    /**
     * Returns keys contained in the cache.
     * @return keys.
     */
    @Override
    public Collection<K> getKeys() {
        return new ArrayList<>(mCache.keySet());
    }


    /**
     * Returns values contained in the cache.
     * @return values.
     */
    @Override
    public Collection<V> getValues() {
        // A live view of the map; changes made through it affect the cache.
        return mCache.values();
    }


    /**
     * Returns the cache size limit
     * @return limit
     */
    @Override
    public long getLimit() {
        return configuredCacheSizeLimit;
    }


    /**
     * Returns the extended cache size limit. If the
     * size() of this cache exceeds getMax(), no additional objects
     * will be put into the cache.
     * @return maximum cache size
     */
    @Override
    public long getMax() {
        return extendedCacheSizeLimit;
    }


    @Override
    public String getCacheName() {
        return cacheName;
    }

    /**
     * Returns the cache statistics
     * @return cache stats
     */
    @Override
    public CacheStats getStats() {
        return mCacheStatsCounter.snapshot();
    }


    /**
     * Returns a set of the entries stored in this cache
     *
     * @return entry set
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // return the entry set of internal cache
        return mCache.entrySet();
    }

    /**
     * Returns the number of entries evicted from this cache.
     *
     * @return the number of entries evicted from this cache.
     */
    @Override
    public long getEvictionCount() {
        return mCacheStatsCounter.snapshot().evictionCount();
    }

    @Override
    public ToIntFunction<Object[]> getEstimateSizeSupplier() {
        return estimateSizeSupplier;
    }

    @Override
    public void setCacheMemorySizeEstimator(ToIntFunction<Object[]> estimateSize) {
        estimateSizeSupplier = estimateSize;
    }

    public static String getReport() {
        return cacheReport.getReport();
    }

    public static BoundedCacheReport getReportDTO() {
        return cacheReport.getReportDTO();
    }
}
