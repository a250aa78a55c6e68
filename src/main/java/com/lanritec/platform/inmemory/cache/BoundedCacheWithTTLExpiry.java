package com.lanritec.platform.inmemory.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.BoundedCacheReport;
import com.lanritec.platform.inmemory.cache.report.CacheReports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

/**
 * A bounded cache whose entries expire a fixed time after they were written.
 *
 * Caches of this type should have a uniquely identifiable name. This is required to enable correct reporting
 * and analysis of the cache. If reporting is not needed, the cacheName input to the constructor can be null.
 * @param <K> the type of key objects used by this cache.
 * @param <V> the type of values used by this cache.
 */
public class BoundedCacheWithTTLExpiry<K, V> implements IBaseCache<K, V> {

    /**
     * Value returned by the module version registration; not read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id: $");
    protected final Cache<K, V> mCache;
    private String cacheName;
    private final int maximumCacheSize;
    /**
     * getLimit reports this fraction of the maximum; for example a maximum of 1000 gives a limit
     * of 800.
     */
    public static final double LIMIT_TO_MAX_RATIO = 0.8D;
    /**
     * Static and shared by every instance, so every cache constructed is kept for reporting for as
     * long as the report keeps it.
     */
    private static final CacheReports cacheReport = new CacheReports();
    /**
     * Default estimator returns -1 for any input, meaning no size estimate.
     */
    private ToIntFunction<Object[]> estimateSizeSupplier = values -> -1;

    /**
     * Creates a cache that
     *
     * <ul>
     * <li> does not allow more than {@code maximumCacheSize} entries in the cache.
     * <li> removes entries that have not been written for at least {@code expiryTime} seconds.
     * </ul>
     *
     * @param maximumCacheSize the maximum number of entries the cache may contain.
     * @param expiryTime the time for which entries are valid.
     */
    public BoundedCacheWithTTLExpiry(int maximumCacheSize, int expiryTime, String typeName) {
        cacheName = typeName;
        this.maximumCacheSize = maximumCacheSize;
        // Size bound and write-based expiry are enforced by the Guava cache itself. Stats
        // recording is on so the hit, miss and eviction counts below are filled in.
        mCache =    CacheBuilder.newBuilder()
                               .maximumSize(maximumCacheSize)
                               .recordStats()
                               .expireAfterWrite(expiryTime, TimeUnit.SECONDS)
                               .build();
        // Registers in the constructor, so the instance becomes reachable from the shared report
        // before construction ends.
        trackInstanceForReporting();
    }

    private synchronized void trackInstanceForReporting() {
        cacheReport.add(this);
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    /**
     * Creates a cache that
     *
     * <ul>
     * <li> does not allow more than {@code maximumCacheSize} entries in the cache.
     * <li> removes entries that have not been written for at least {@code expiryTime} seconds.
     * </ul>
     *
     * @param maximumCacheSize the maximum number of entries the cache may contain.
     * @param expiryTime the time for which entries are valid.
     * @param ticker the time source
     */
    @VisibleForTesting
    public BoundedCacheWithTTLExpiry(int maximumCacheSize, int expiryTime, Ticker ticker) {
        // This test constructor leaves cacheName null. The ticker lets tests advance time to
        // trigger expiry without waiting.
        this.maximumCacheSize = maximumCacheSize;
        mCache =    CacheBuilder.newBuilder()
                .maximumSize(maximumCacheSize)
                .recordStats()
                .ticker(ticker)
                .expireAfterWrite(expiryTime, TimeUnit.SECONDS)
                .build();
        trackInstanceForReporting();
    }

    /**
     * Return the object at the specified key. If the key is not present in the cache,
     * this returns {@code null}.
     *
     * @param aKey - the key whose associated value is to be returned
     * @return the value object referenced by the key {@code null} if there is no entry in the cache
     *         for the name
     */
    @Override
    public V getObject(K aKey) {
        // Guava rejects null keys, so null is answered here as a miss without touching the cache;
        // it is not counted as a miss in the stats.
        if (aKey == null) {
            return null; // Obviously not found
        }

        // Look in our cache
        return mCache.getIfPresent(aKey);
    }

    /**
     * For the specified key, associate the object with the key in this cache. If the cache
     * previously contained a value associated with the key, the old value is replaced by
     * the specified value.
     *
     * @param aKey - the key with which the value is to be associated
     * @param aObject - the value to be associated with the key
     * @return TRUE if object is put into cache successfully; FALSE otherwise.
     */   
    @Override
    public boolean putObject(K aKey, V aObject ) {
        // Null keys are refused with false. A null value is passed on to Guava as given.
        if ( aKey != null ) {
            mCache.put(aKey, aObject);
            return true;
        }
        else { return false; }
    }

    @Override
    public boolean containsValue(Object aValue) {
        return mCache.asMap().containsValue(aValue);
    }

    @Override
    public boolean containsKey(Object aKey) {
        return mCache.asMap().containsKey(aKey);
    }

    /**
     * Removes from the cache the value associated with the key
     *
     * @param aKey - the key whose associated value to be removed
     * @return true, if the value is removed successfully; false, otherwise.
     */
    public boolean pruneObject(K aKey) {
        // Success is judged by reading the key back after invalidating. That read counts as a miss
        // in the stats; true only means the key is absent, even if it never existed.
        mCache.invalidate(aKey);
        V value = mCache.getIfPresent(aKey);
        return (value == null);
    }

    /**
     * Not supported by this cache.
     *
     * @param aKey - the key whose associated value to be removed
     * @return never returns normally
     */
    public boolean pruneObjectWithoutSizeChange(K aKey) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * Returns the number values in this map.
     *
     * @return the number values in this map.
     */
    public int size( ) { return (int) mCache.size(); }

    /**
     * Returns the number of cache hits for this cache.
     *
     * @return the total number of requests to this cache that were hits in the cache.
     */
    @Override
    public long getHitCount( ) {
        return mCache.stats().hitCount();
    }

    /**
     * Returns the number of cache misses for this cache.
     *
     * @return the total number of requests to this cache that were misses in the cache.
     */
    @Override
    public long getMissCount( ) {
        return mCache.stats().missCount();
    }

    /**
     * Returns the number of entries evicted from this cache.
     *
     * @return the number of entries evicted from this cache.
     */
    @Override
    public long getEvictionCount() {
        return mCache.stats().evictionCount();
    }

    /**
     * Returns keys contained in the cache.
     * @return keys.
     */
    @Override
    public Collection<K> getKeys() {
        // Snapshot copies; later cache changes do not affect the returned lists.
        return new ArrayList<K>(mCache.asMap().keySet());
    }
    
    /**
     * Returns values contained in the cache.
     * @return values.
     */
    @Override
    public Collection<V> getValues() {
        return new ArrayList<V>(mCache.asMap().values());
    }
    
    /**
     * Returns the cache size limit
     * @return limit
     */
    @Override
    public long getLimit() {
        // Cast truncates toward zero; for example a maximum of 7 gives 5.6, reported as 5.
        return (long) (LIMIT_TO_MAX_RATIO * maximumCacheSize);
    }

    /**
     * Returns the maximum cache size.
     * @return maximum cache size
     */
    @Override
    public long getMax() {
        return maximumCacheSize;
    }

    /**
     * Returns the cache statistics
     * @return cache stats
     */
    @Override
    public CacheStats getStats() {
        return mCache.stats();
    }

    /**
     * Returns a set of the entries stored in this cache
     *
     * @return entry set
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // get a map wrapper of internal cache
        ConcurrentMap<K,V> internalCache = mCache.asMap();

        // return the entry set of internal cache
        return internalCache.entrySet();
    }

    @Override
    public void setCacheMemorySizeEstimator(ToIntFunction<Object[]> estimateSize) {
        estimateSizeSupplier = estimateSize;
    }

    @Override
    public ToIntFunction<Object[]> getEstimateSizeSupplier() {
        return estimateSizeSupplier;
    }

    public static String getReport() {
        return cacheReport.getReport();
    }

    public static BoundedCacheReport getReportDTO() {
        return cacheReport.getReportDTO();
    }
}
