package com.lanritec.platform.inmemory.cache;

import com.google.common.cache.CacheStats;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * IBaseCache defines the methods allowed for any cache.
 */
public interface IBaseCache<K, V> {

    /**
     * Return the object at the specified key. If the key is not present in the cache,
     * this will return {@code null}.
     *
     * @param aKey - the key whose associated value is to be returned
     * @return the value object referenced by the key {@code null} if there is no entry in the cache
     *         for the name
     */
    V getObject( K aKey );


    /**
     * For the specified key, associate the object with the key in this cache. If the cache
     * previously contained a value associated with the key, the old value is replaced by
     * the specified value.
     *
     * @param aKey - the key with which the value is to be associated
     * @param aValue - the value to be associated with the key
     * @return TRUE if object is put into cache successfully; FALSE otherwise.
     */
    boolean putObject(K aKey, V aValue);
    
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
    boolean containsValue(Object aValue);

    /**
     * Returns {@code true} if this map contains a mapping for the specified
     * key.  More formally, returns {@code true} if and only if
     * this map contains at a mapping for a key {@code k} such that
     * {@code (key==null ? k==null : key.equals(k))}.
     * @param aKey the obj that is used as the key into the map
     * @return true if this map maps the specified key to a value
     */
    boolean containsKey(Object aKey);

    /**
     * Removes from the cache the value associated with the key
     *
     * @param aKey - the key whose associated value to be removed
     * @return true, if the value is removed successfully; false, otherwise.
     */
    boolean pruneObject(K aKey);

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
    boolean pruneObjectWithoutSizeChange(K aKey);

    /**
     * Returns the number values in this map.
     *
     * @return the number values in this map.
     */
    int size( );

    /**
     * Returns the number of cache hits for this cache.
     *
     * @return number of cache hits.
     */
    long getHitCount();


    /**
     * Returns the number of cache misses for this cache.
     *
     * @return number of cache misses.
     */
    long getMissCount();

    /**
     * Returns keys contained in the cache.
     * @return keys.
     */
    Collection<K> getKeys();

    /**
     * Returns values contained in the cache.
     * @return values.
     */
    Collection<V> getValues();
    
    /**
     * Returns the cache size limit
     * @return limit
     */
    long getLimit();

    /**
     * Returns the maximum cache size.
     *
     * If size() exceeds getLimit(), this cache will try to prune down
     * to getLimit(). If getMax() is exceeded (only for SimpleBoundedCache), then new
     * objects will NOT be added to the cache.
     * See cache MAX_TO_LIMIT_RATIO attribute for default settings.
     *
     * @return maximum cache size
     */
    long getMax();

    /**
     * Returns the cache statistics
     * @return cache stats
     */
    CacheStats getStats();

    /**
     * Returns a set of the entries stored in this cache
     *
     * @return entry set
     */
    Set<Map.Entry<K,V>> entrySet();

    /**
     * Sets a cache memory estimator to estimate how much cache is using in memory
     * @param estimateSize to estimate size of cache to be used in bytes
     */
    void setCacheMemorySizeEstimator(ToIntFunction<Object[]> estimateSize);

    /**
     * Return the name of the cache, if it is provided. 
     * Cache name is required for caches that are reported programmatically and otherwise.
     * @return string representing the name of this cache.
     */
    String getCacheName();

    /**
     * Returns the number of entries evicted from this cache.
     *
     * @return the number of entries evicted from this cache.
     */
    long getEvictionCount();

    /**
     * Returns a supplier to estimate the size of cache.
     * @return Used to estimate the cache size in bytes
     */
    ToIntFunction<Object[]> getEstimateSizeSupplier();
}
