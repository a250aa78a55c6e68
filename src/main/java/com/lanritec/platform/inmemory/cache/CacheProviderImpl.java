/*
 * Creates a new cache on every call, either a time-expiring kind or a size-bounded kind; no
 * instance is kept or shared between calls.
 */
package com.lanritec.platform.inmemory.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

public class CacheProviderImpl implements CacheProvider {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    @Override
    public <K, V> IBaseCache<K, V> getBoundedCacheWithTTL(int maximumCacheSize, int expiryTime, String cacheName) {
        return new BoundedCacheWithTTLExpiry<>(maximumCacheSize, expiryTime, cacheName);
    }

    @Override
    public <K, V extends SequencedEntry> IBaseCache<K, V> getSimpleBoundedCache(int maximumCacheSize, String cacheName) {
        // Prunes with the percentile strategy once the cache holds more than maximumCacheSize
        // entries, and refuses new entries once it holds more than three times that.
        return new SimpleBoundedCache<>(maximumCacheSize, cacheName);
    }
}
