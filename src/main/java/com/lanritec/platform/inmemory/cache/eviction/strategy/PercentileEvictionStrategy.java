/*
 * Evicts the least recently accessed entries of a cache once it has reached its limit. execute
 * computes an access-time cutoff at the 40th percentile, or at the 60th when the cache is above
 * its max. It then selects every entry accessed at or before that cutoff, prunes each one and
 * records an eviction in the stats counter. The cache supplies size, limit, max, values and
 * entries, and the strategy holds no state between calls.
 */
package com.lanritec.platform.inmemory.cache.eviction.strategy;

import com.google.common.cache.AbstractCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.EvictionStrategy;
import com.lanritec.platform.inmemory.cache.IBaseCache;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class PercentileEvictionStrategy<K , V extends SequencedEntry> implements EvictionStrategy<K, V>
{
    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final LogHelper oLog = new LogHelper(PercentileEvictionStrategy.class);
    public static final double PERCENT_MULTIPLIER = 100.0;
    /**
     * Fractions of entries to drain, turned into a percentile rank by multiplying by
     * PERCENT_MULTIPLIER.
     */
    public static final double DRAIN_PERCENTAGE = 0.40f;
    public static final double DRAIN_PERCENTAGE_ABOVE_MAX = 0.60f;

    public PercentileEvictionStrategy()
    {
        super();
    }

    @Override
    public int execute(IBaseCache<K, V> cache, AbstractCache.StatsCounter statsCounter)
    {
        // Nothing is evicted below the limit; at exactly the limit a prune still runs.
        if (cache.size() < cache.getLimit())
        {
            return 0;
        }
        double drainPercentage = calculatePrunePercentage(cache);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("The oldest percentile threshold for the cache is: " + drainPercentage);
        }
        Collection<V> values = cache.getValues();
        // Example: access times 10, 20, 30, 40 and 50 at the 40th percentile give a cutoff of 24
        // with the library's default estimation, so the entries at 10 and 20 are chosen.
        double oldestAccessTimeThreshold = getPercentileOfAccessTimes(values, drainPercentage);
        List<K> entriesToEvict = selectPossibleVictims(cache.entrySet(), oldestAccessTimeThreshold);
        return evictEntries(cache, entriesToEvict, statsCounter);
    }

    private double calculatePrunePercentage(IBaseCache<K, V> cache)
    {
        if (cache.size() > cache.getMax())
        {
            return DRAIN_PERCENTAGE_ABOVE_MAX;
        }
        return DRAIN_PERCENTAGE;
    }

    private double getPercentileOfAccessTimes(Collection<V> values, double drainPercentage)
    {
        double result = 0.00f;
        double[] recentAccessedTimesOfAllEntries = values.stream().mapToDouble(e -> e.getAccessedTime()).toArray();
        // An empty value collection yields a cutoff of 0 rather than passing no data to the
        // library.
        if (recentAccessedTimesOfAllEntries.length == 0)
        {
            return result;
        }
        Percentile percentileContainer = new Percentile();
        percentileContainer.setData(recentAccessedTimesOfAllEntries);
        result = percentileContainer.evaluate(drainPercentage * PERCENT_MULTIPLIER);
        return result;
    }

    private List<K> selectPossibleVictims(Set<Map.Entry<K, V>> entries, double oldestAccessTimeThreshold)
    {
        return entries.stream().filter(entry -> {
            V aValue = entry.getValue();
                // Uses <= so every entry tied at the cutoff is chosen, which can take more than
                // the target fraction when many access times are equal.
                return (aValue.getAccessedTime() <= oldestAccessTimeThreshold);
            })
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    private int evictEntries(IBaseCache<K, V> cache, List<K> entriesToEvict, AbstractCache.StatsCounter statsCounter)
    {
        Iterator<K> itr = entriesToEvict.iterator();
        while (itr.hasNext())
        {
            K aKey = itr.next();
            // Victims are collected first and pruned afterwards, so the entry set is not modified
            // while it is being streamed.
            cache.pruneObjectWithoutSizeChange(aKey);
            statsCounter.recordEviction();
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Number of entries pruned in thread " + Thread.currentThread().getName() + " : " + entriesToEvict.size());
        }
        // Returns the number of keys handed to the cache, not a count confirmed by the cache.
        return entriesToEvict.size();
    }
}
