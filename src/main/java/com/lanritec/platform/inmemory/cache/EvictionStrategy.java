package com.lanritec.platform.inmemory.cache;

import com.google.common.cache.AbstractCache;

/**
 * This interface is used to provide generic way to prune entries from cache
 */
public interface EvictionStrategy<K, V> {

    /**
     * Prunes the entries according to eviction strategy
     *
     * @param cache : The instance of the cache
     * @param statsCounter : The statistics counter of the cache
     * @return the number of entries pruned
     */
    int execute(IBaseCache<K, V> cache, AbstractCache.StatsCounter statsCounter);
}
