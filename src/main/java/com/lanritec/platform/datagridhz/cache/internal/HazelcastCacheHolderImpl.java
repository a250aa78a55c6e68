/*
 * Adapts a JCache cache to the platform's CacheHolder interface and passes nearly every operation
 * straight to the wrapped cache. Key and value types are read from the cache's configuration on
 * each call. Iteration converts each JCache entry into the platform's entry type through a Guava
 * transform. Destruction goes through the owning cache manager when one is available. Equality and
 * hash code depend only on the wrapped cache, so two holders for the same cache are
 * interchangeable.
 */
package com.lanritec.platform.datagridhz.cache.internal;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;

import java.util.Iterator;
import java.util.Objects;

import javax.cache.Cache;
import javax.cache.configuration.Configuration;

/**
 * CacheHolder is a representation of a cache.  Retrieve instances of this class using
 * HazelcastCacheBuilderFactory
 */
public class HazelcastCacheHolderImpl<K, V> implements CacheHolder<K, V> {

    private static final String VERSION = "$Id:$";

    private Cache<K, V> mCache;

    public HazelcastCacheHolderImpl(Cache<K, V> cache) {
        this.mCache = cache;
    }

    /**
     * Retrieves the underlying Java API cache interface.
     *
     * @return the underlying cache interface
     */
    @Override
    public Cache getJavaCacheInterface() {
        return mCache;
    }

    @Override
    public String getName() {
        return mCache.getName();
    }

    @Override
    public Class<K> getKeyType() {
        // Requesting the base Configuration class accepts any configuration the cache reports. The
        // raw key type is then cast without a runtime check.
        return (Class<K>) mCache.getConfiguration(Configuration.class).getKeyType();
    }

    @Override
    public Class<V> getValueType() {
        return (Class<V>) mCache.getConfiguration(Configuration.class).getValueType();
    }

    @Override
    public V get(K key) {
        return mCache.get(key);
    }

    @Override
    public boolean containsKey(K key) {
        return mCache.containsKey(key);
    }

    @Override
    public void put(K key, V value) {
        mCache.put(key, value);
    }

    @Override
    public boolean remove(K key) {
        return mCache.remove(key);
    }

    @Override
    public void clear() {
        mCache.clear();
    }

    @Override
    public boolean replace(K key, V value) {
        return mCache.replace(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<com.lanritec.platform.datagrid.cache.Cache.CacheEntry<K, V>> iterator() {

        // The transform is lazy: each entry is converted only as the returned iterator advances,
        // and a remove through it is passed on to the JCache iterator.
        Iterator<Cache.Entry<K, V>> jIterator = mCache.iterator();

        Iterator<com.lanritec.platform.datagrid.cache.Cache.CacheEntry<K, V>> newIterator =
                Iterators.transform(jIterator, (Function) new HazelcastCacheHolderImplClosure(this));

        return newIterator;
    }

    @Override
    public boolean putIfAbsent(K key, V value) {
        return mCache.putIfAbsent(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return mCache.replace(key, oldValue, newValue);
    }

    @Override
    public void destroyCache() {
        // Without a cache manager, fall back to clearing and closing the cache
        if (mCache != null) {
            if (mCache.getCacheManager() != null) {
                // Destroying through the manager removes the cache by name rather than only
                // emptying it, so later lookups of that name find no cache.
                mCache.getCacheManager().destroyCache(mCache.getName());
            } else {
                mCache.clear();
                mCache.close();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HazelcastCacheHolderImpl<?, ?> that = (HazelcastCacheHolderImpl<?, ?>) o;
        return Objects.equals(mCache, that.mCache);
    }


    @Override
    public int hashCode() {
        return Objects.hash(mCache);
    }
}
