package com.lanritec.belvarex.integration.config.internal.connect;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple Least Recently Used connector cacheing object. The cache is kept in thread local storage. This avoids
 * synchronization issues and simplifies the code. The cache maintains the most recently used connector at the front.
 * 
 * Entries get dumped after the set time.
 * 
 * @param <T> The connector type.
 */

public class LRUConnectorCache<T extends Connector> implements IConnectorCache<T>
{
    private final static String VERSION = ModuleVersion.register("$Id: LRUConnectorCache.java 162800 2015-11-11 19:19:05Z ChrisTaylor $");

    private final static LogHelper oLog = new LogHelper(LRUConnectorCache.class);

    /** Entries may live no longer than this many milliseconds. */
    private final static int MAX_AGE = 300000;

    /**
     * Indicates the maximum number of connectors supported. Maintains the most recently used item to the front/0
     * position.
     */
    private final static int MAX_SIZE = 16;

    /** List of connector cache names. */
    private final ThreadLocal<Deque<String>> NAMES = new ThreadLocal<>();
    /** Connector storage. */
    private final ThreadLocal<Map<String, CacheEntry<T>>> STORAGE = new ThreadLocal<>();

    /** Default constructor. */
    public LRUConnectorCache()
    {
        // Only the constructing thread gets initial storage; on other threads the ThreadLocals
        // start null and are built lazily by storeConnector and used.
        STORAGE.set(new HashMap<String, CacheEntry<T>>());
        NAMES.set(new ArrayDeque<String>());
    }

    /** Returns true if the buffers are full. */
    private boolean isFull()
    {
        Map<?, ?> m = STORAGE.get();
        // Uses a non-short-circuit &, so m.size() is evaluated even when m is null.
        return m != null & m.size() >= MAX_SIZE;
    }

    /** Returns true if the most recent item in the cache is passed its max age. */
    private boolean isStale()
    {
        Deque<String> names = NAMES.get();
        if (names == null || names.isEmpty())
            return false;
        else
        {
            Map<String, CacheEntry<T>> cons = STORAGE.get();
            if (cons == null || cons.isEmpty())
                return false;
            else
            {
                // Checks only the front entry, the most recently used; if even it is stale, every
                // entry is.
                CacheEntry<T> ent = cons.get(names.getFirst());
                return ent == null ? false : ent.isStale();
            }
        }
    }

    /**
     * {@inheritDoc}.
     * @see LRUConnectorCache#getConnector(String);
     */
    @Override
    public T getConnector(String aKey)
    {
        if (aKey == null || aKey.length() == 0)
            return null;
        else
        {
            // Expired entries are pruned from the least recently used end before the lookup.
            removeOldEntries();
            Map<String, CacheEntry<T>> cons = STORAGE.get();
            if (cons == null || cons.isEmpty())
                return null;
            else
            {
                CacheEntry<T> ent = cons.get(aKey);
                if (ent == null)
                    return null;
                else
                {
                    if (ent.isStale())
                    {
                        // Removes from both storage and NAMES.
                        removeConnector(aKey);
                        return null;
                    }
                    else
                    {
                        // A hit moves the name to the front and resets its age, so active
                        // connectors stay cached.
                        used(aKey);
                        return ent.getItem();
                    }
                }
            }
        }
    }

    /** Tests for overall staleness and flushes if appropriate. */
    private void maintainStorage()
    {
        if (isStale())
            clearCache();
        else
            removeOldEntries();
    }

    /**
     * Indicates the cache has been used. Moves the name to the front and refreshes the time stamp of the
     * corresponding entry, if it exists.
     * 
     * @param aKey String (name) of the connector to mark as used.
     */
    private void used(String aKey)
    {
        if (aKey == null || aKey.equals(""))
            return;
        else
        {
            // Move the name to the front.
            Deque<String> names = NAMES.get();
            if (names == null)
                names = new ArrayDeque<>();
            else
                names.remove(aKey);
            // push adds at the head, keeping the most recent name first and the oldest last.
            names.push(aKey);
            NAMES.set(names);

            // Refresh the connector's time stamp.
            if (STORAGE.get() == null)
                return;
            else if (STORAGE.get().isEmpty()) return;
            CacheEntry<T> ent = STORAGE.get().get(aKey);
            if (ent == null)
                oLog.debug("Marked " + aKey + " as used, but did not find it in storage.");
            else
            {
                ent.mTimeStamp = Calendar.getInstance().getTimeInMillis();
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see LRUConnectorCache#storeConnector(String, Connector);
     */
    @Override
    public void storeConnector(String aKey, T aCon)
    {
        if (aCon == null || aKey == null || aKey.length() == 0) return;

        // Expired entries are dropped before the capacity check so they don't count toward
        // MAX_SIZE.
        maintainStorage();
        Map<String, CacheEntry<T>> cons = STORAGE.get();
        // On a thread with no storage yet, a new map is created and installed by the set below.
        if (cons == null)
            cons = new HashMap<>();

        else if (isFull() && !cons.containsKey(aKey))
        {// We do not allow automatic purging of older entries. Thus if the cache is
         // full AND the new key does not already exist in storage,
         // then the entire cache gets flushed and a new cache gets started using the
         // new connector as the staring point.
            clearCache();
        }

        // Re-storing an existing key replaces its entry and resets its time stamp.
        cons.put(aKey, new CacheEntry<>(aCon));
        STORAGE.set(cons);
        used(aKey);
    }

    /** Reduce the number of entries to MAX_SIZE. */
    private void trim()
    {
        if (STORAGE.get() == null || NAMES.get() == null) return;
        while (STORAGE.get().size() > MAX_SIZE)
        {
            // Drops names from the tail, the least recently used end, until the size fits.
            removeConnector(NAMES.get().removeLast());
        }

    }

    /**
     * {@inheritDoc}
     * @see LRUConnectorCache#clearCache()
     */
    @Override
    public void clearCache()
    {
        Map<?, ?> map = STORAGE.get();
        if (map != null) map.clear();
        Deque<String> names = NAMES.get();
        if (names != null) names.clear();
    }

    /** Remove entries that are past their "max age". */
    private void removeOldEntries()
    {
        if (STORAGE.get() == null || NAMES.get() == null) return;
        if (isStale()) // should almost never happen, but just in case.
        {
            clearCache();
        }
        else
        {
            if (NAMES.get().isEmpty()) return;
            // Walks from the oldest name forward and stops at the first fresh entry, since names
            // are ordered by last use.
            String name = NAMES.get().getLast();
            while (name != null)
            {
                CacheEntry<T> ent = STORAGE.get().get(name);
                // Assumes every name has a storage entry; removals keep NAMES and STORAGE in step.
                if (ent.isStale())
                {
                    removeConnector(name); // removes both from NAMES and STORAGE
                    if (NAMES.get().isEmpty()) break;
                    name = NAMES.get().getLast();

                }
                else
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see  LRUConnectorCache#removeConnector(String);
     */
    @Override
    public T removeConnector(String aKey)
    {
        if (aKey == null || aKey.length() == 0)
            return null;
        else
        {
            T connector = null;
            Map<String, CacheEntry<T>> map = STORAGE.get();
            if (map != null)
            {
                // Removes from both storage and the name list so they stay in step; an unknown key
                // returns null.
                CacheEntry<T> ent = map.remove(aKey);
                if (ent != null) connector = ent.getItem();
                STORAGE.set(map);
            }
            Deque<String> names = NAMES.get();
            if (names != null)
            {
                names.remove(aKey);
                NAMES.set(names);
            }
            return connector;
        }

    }

    /**
     * A tuple representing the length of time this connector has been in the cache. The time is in milliseconds and is
     * set at creation or re-usage.
     * 
     * @param <U> extends connector.
     */
    private class CacheEntry<U extends Connector>
    {
        private U mItem;

        /**
         * The most recent time this item was used. This may be more recent than the creation time if this item has
         * been re-used.
         */
        long mTimeStamp;

        /**
         * Create a cache entry for the given item, stamped with the current time.
         * 
         * @param aItem
         */
        CacheEntry(U aItem)
        {
            // Entries are stamped with wall-clock milliseconds; used refreshes the same field.
            mTimeStamp = Calendar.getInstance().getTimeInMillis();

            mItem = aItem;
        }

        /** @return True if this cache entry is discardable (as too old). */
        boolean isStale()
        {
            long diff = Calendar.getInstance().getTimeInMillis() - mTimeStamp;
            // With MAX_AGE 300000 an entry idle for 5 minutes or more is stale.
            return diff >= MAX_AGE;
        }

        public U getItem()
        {
            return mItem;
        }

    }
}
