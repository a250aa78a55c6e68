package com.lanritec.platform.inmemory.cache;

import com.lanritec.belvarex.priv.factory.SequencedEntry;

/**
 * Provides instances of the in-memory caches.
 */
public interface CacheProvider {
    /**
     * @param maximumCacheSize : The maximum cache size.
     * @param expiryTime : Entries are removed from the cache once this many seconds have passed
     *                     since they were written.
     * @param cacheName : Cache Name
     * @param <K> : Key of the Cache
     * @param <V> : Value of the Cache
     * @return an instance of IBaseCache
     */
    <K, V> IBaseCache<K, V> getBoundedCacheWithTTL(int maximumCacheSize, int expiryTime, String cacheName);

    /**
     * @param maximumCacheSize : The maximum cache size.
     * @param cacheName : Cache Name
     * @param <K> : Key of the Cache
     * @param <V> : Value of the Cache
     * @return an instance of IBaseCache
     */
    <K, V extends SequencedEntry> IBaseCache<K,V> getSimpleBoundedCache(int maximumCacheSize, String cacheName);
}
