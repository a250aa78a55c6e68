package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Cache of CachedInstanceImpl values keyed by instance primary key, with size- and age-based
 * pruning whose counters are reported separately.
 */
interface InstanceCache {

    String VERSION = ModuleVersion.register("$Id: InstanceCache.java 140997 2015-06-19 14:35:10Z RobinKhan $");

    /**
     * Resets the value of the specified parameters.
     *
     * @param maximumSize
     *            The max size that is allowed in the cache.
     * @param targetPruneSize
     *            The target size during a manual prune.
     * @param pruningAgeInSeconds
     *            The age for application of pruning on insert.
     * @param drainAgeInSeconds
     *            The age for application of the full cache drain.
     */
    void reset(int maximumSize, int targetPruneSize, int pruningAgeInSeconds, int drainAgeInSeconds);

    /**
     * Places the specified instance in the cache with the specified instanceKey in the cache.
     *
     * @param instanceKey
     *            The primary key for this instance.
     * @param instance
     *            The instance to be placed in the cache.
     */
    void put(String instanceKey, CachedInstanceImpl instance);

    /**
     * Gets the cached instance for the specified instanceKey from the cache.
     *
     * @param instanceKey
     *            The primary key for this instance.
     * @return Returns the cached instance for the specified instanceKey is in the cache; otherwise,
     *         the cache returns null.
     */
    CachedInstanceImpl get(String instanceKey);

    /**
     * Returns whether a cached instance exists for the given key.
     *
     * @param instanceKey
     *            The key associated with the cached instance.
     */
    boolean containsKey(String instanceKey);

    /**
     * Removes the cached instance with specified instanceKey from the cache.
     *
     * @param instanceKey
     *            The primary key for this instance.
     * @return Returns the cached instance which has just been removed if the instanceKey for the
     *         instance is in the cache; otherwise, returns null.
     */
    CachedInstanceImpl remove(String instanceKey);

    /**
     * Drains the entire cache of values.
     */
    void drain();

    /**
     * Returns the size of the cache.
     *
     * @return The number of cached values in the cache.
     */
    int size();

    /**
     * Gets the prune on max counter.
     *
     * @return the prunesDueToMax
     */
    int getPrunesDueToMax();

    /**
     * Gets the prune on limit counter.
     *
     * @return the prunesDueToLimit
     */
    int getPrunesDueToLimit();

    /**
     * Gets the prune on drain counter.
     *
     * @return the prunesDueToDrain
     */
    int getPrunesDueToDrain();

    /**
     * Returns an iterator over the cache entries.
     */
    Iterator getEntrySetIterator();

    /**
     * Gets a Set of all keys in the cache.
     *
     * @return the keys of the cached instances
     */
    Set<String> keySet();

    /**
     * Returns a collection view of the values contained in this cache.
     *
     * @return a collection view of the values contained in this cache
     */
    Collection<CachedInstanceImpl> values();

    /**
     * Visits the cached instances with the given visitor.
     *
     * @param visitor
     *            To be used to visit cached instances.
     *
     * @throws Exception
     *             If cache processing has a problem.
     */
    void accept(CacheContainer.InstanceVisitor visitor) throws Exception;

    /**
     * Visits cached instances with the given visitor, passing the notified instance key.
     *
     * @param visitor
     *            To be used to visit cached instances.
     * @param notifiedInstanceKey
     *            The instance key that may be passed to the visitor.
     *
     * @throws Exception
     *             If cache processing has a problem.
     */
    void accept(CacheContainer.InstanceVisitor visitor, String notifiedInstanceKey) throws Exception;

    /**
     * Takes a drain age in seconds, the same unit as reset's drainAgeInSeconds.
     */
    void updatePruningAge(int drainAgeInSeconds);

}
