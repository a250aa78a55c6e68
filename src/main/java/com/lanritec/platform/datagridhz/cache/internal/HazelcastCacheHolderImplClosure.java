/*
 * A Guava Function that converts a holder's JCache entries one at a time, for instance while
 * iterating. It keeps the holder only to name itself in toString, which reads the holder's name on
 * each call.
 */
package com.lanritec.platform.datagridhz.cache.internal;

import com.google.common.base.Function;
import com.lanritec.platform.datagrid.cache.Cache.CacheEntry;

import javax.cache.Cache;

/**
 * Turns the entries of a holder's JCache iterator into the data grid's cache entries. The key and
 * value are taken when the entry is turned, so the entry stays as it was when iterated.
 */
class HazelcastCacheHolderImplClosure<K, V> implements Function<Cache.Entry<K, V>, CacheEntry<K, V>> {

    private final HazelcastCacheHolderImpl<K, V> holder;

    HazelcastCacheHolderImplClosure(HazelcastCacheHolderImpl<K, V> holder) {
        this.holder = holder;
    }

    @Override
    public CacheEntry<K, V> apply(Cache.Entry<K, V> entry) {
        // A null input gives a null result instead of an exception.
        if (entry == null) {
            return null;
        }
        return new Entry<K, V>(entry.getKey(), entry.getValue());
    }

    @Override
    public String toString() {
        return "entries of " + holder.getName();
    }

    /**
     * An immutable copy: both fields are final and set once, so a later change of the cache does
     * not show through it.
     */
    private static final class Entry<K, V> implements CacheEntry<K, V> {
        private final K key;
        private final V value;

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
