/*
 * Wraps Repository with a Guava loading cache of at most 1000 deserialized objects, each expiring
 * ten minutes after its last access. A cache miss loads through the parent's get, and the result
 * is cached as an Optional, empty when the id is not stored. Edits made to cached instances reach
 * the storage map only when an entry is removed from the cache or when flush runs, and both paths
 * serialize through save(id, object).
 */
package com.lanritec.fnx.stream.spi.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;

import java.io.Externalizable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedRepository<T extends Externalizable> extends Repository<T> {
    private final Logger LOGGER = LoggerFactory.getLogger(CachedRepository.class);

    // Evicted entries are written back to the underlying storage
    private final LoadingCache<String, Optional<T>> cachedObjects = CacheBuilder.
            newBuilder().
            maximumSize(1000).
            expireAfterAccess(10, TimeUnit.MINUTES).
            removalListener((RemovalNotification<String, Optional<T>> obj) -> {
                LOGGER.trace("Evicted element {}, cause {}", obj.getValue(), obj.getCause());
                // Empty Optionals only record ids that were missing from storage, so removing one
                // writes nothing and never creates an entry.
                if (obj.getValue().isPresent()) {
                    save(obj.getKey(), obj.getValue().get());
                }
            }).
            build(new CacheLoader<>() {
                @Override
                public Optional<T> load(String key) {
                    // Reads and deserializes from storage; an empty result is cached as well.
                    return CachedRepository.super.get(key);
                }
            });

    public CachedRepository(Map<String, byte[]> storage) {
        super(storage);
    }

    public CachedRepository() {
        this(new ConcurrentHashMap<>());
    }

    @Override
    public Optional<T> get(String id) {
        try {
            Optional<T> cached = cachedObjects.get(id);
            if (!cached.isPresent()) {
                // An absent id may have been stored since it was cached, so recheck storage.
                cached = super.get(id);
                // Replacing the cached empty Optional fires the removal listener with the old
                // empty value, which it skips.
                if (cached.isPresent()) {
                    cachedObjects.put(id, cached);
                }
            }
            return cached;
        } catch (ExecutionException e) {
            // This path bypasses the cache and reads straight from storage.
            LOGGER.warn(e.getCause().getMessage());
            return super.get(id);
        }
    }

    /**
     * Writes every present cached object back without evicting it, so edits to cached instances
     * are pushed before shutdown.
     */
    public void flush() {
        cachedObjects.asMap().entrySet().stream()
                .filter(k -> k.getValue().isPresent())
                .forEach(k -> save(k.getKey(), k.getValue().get()));
    }
}
