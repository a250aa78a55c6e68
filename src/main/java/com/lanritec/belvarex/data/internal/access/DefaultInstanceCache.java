package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of an MRU (Most Recently Used) cache of cachedInstance objects,
 *  keyed by rule identity.
 */
class DefaultInstanceCache
        implements InstanceCache
{
    private static final String VERSION = ModuleVersion.register("$Id: DefaultInstanceCache.java 140997 2015-06-19 14:35:10Z JaneDoe $");

    // Declare LogHelper
    private static final LogHelper oLog = new LogHelper(DefaultInstanceCache.class);

    private ConcurrentMostRecentlyUsedMap<String, CachedInstanceImpl> instanceCacheMembers;


    /**
     * Create an instance cache with the provided sizes and target pruning age.
     *
     * @param aSizeTarget an adjustable size limit to which the cache is desired to shrink based on
     *              Most Recently Used age
     * @param aSizeLimit the size which the cache may normally achieve
     * @param aSizeMax an absolute maximum size of the cache
     *
     * @param aMRUInstanceMinPruningAgeMillis an adjustable minimum age for cache entries which are present above the target size;
     *              older items may be pruned
     */
    public DefaultInstanceCache(
             int aSizeTarget
            ,int aSizeLimit
            ,int aSizeMax
            ,int aMRUInstanceMinPruningAgeMillis
            ,LogHelper aLog
    )
    {
        // Pruning is driven by the three sizes and the minimum age. Entries above the target size
        // may be pruned once they are older than that age.
        instanceCacheMembers = new ConcurrentMostRecentlyUsedMap<String, CachedInstanceImpl>(aLog);
        instanceCacheMembers.setKey("cache/instance");
        instanceCacheMembers.setSizes(aSizeTarget,aSizeLimit,aSizeMax);
        instanceCacheMembers.setAgeMillis(aMRUInstanceMinPruningAgeMillis);
    }

    /**
     * Restore cache to an initial state, and reset the size bounds and pruning age to the given values
     *
     * @param aSizeTarget an adjustable size limit to which the cache is desired to shrink based on
     *              Most Recently Used age
     * @param aSizeLimit the size which the cache may normally achieve
     * @param aSizeMax an absolute maximum size of the cache
     *
     * @param aMRUInstanceMinPruningAgeMillis an adjustable minimum age for cache entries which are present above the target size;
     *              older items may be pruned
     */
    public final void reset(
             int aSizeTarget
            ,int aSizeLimit
            ,int aSizeMax
            ,int aMRUInstanceMinPruningAgeMillis
    )
    {
        // The cache is cleared before the new bounds are applied, so no old entries are pruned
        // under the new sizes.
        instanceCacheMembers.clear();
        instanceCacheMembers.setSizes(aSizeTarget,aSizeLimit,aSizeMax);
        instanceCacheMembers.setAgeMillis(aMRUInstanceMinPruningAgeMillis);
    }

    public final void put(String key, CachedInstanceImpl value)
    {
        instanceCacheMembers.put(key,value);
    }


    public final CachedInstanceImpl get(String key)
    {
        return instanceCacheMembers.get(key);
    }


    public final boolean containsKey(String key)
    {
        return instanceCacheMembers.containsKey(key);
    }


    public final CachedInstanceImpl remove(String key)
    {
        // The get and the remove are separate calls and are not atomic against concurrent writers.
        CachedInstanceImpl value = instanceCacheMembers.get(key);
        instanceCacheMembers.remove(key);
        return value;
    }

    public final void drain()
    {
        instanceCacheMembers.drain();
    }


    public final int size()
    {
        return instanceCacheMembers.size();
    }

    public int getPrunesDueToMax()
    {
        return instanceCacheMembers.getMaxPruned();
    }

    public int getPrunesDueToLimit()
    {
        return instanceCacheMembers.getLimitPruned();
    }

    public int getPrunesDueToDrain()
    {
        return instanceCacheMembers.getDrainPruned();
    }


    public final Iterator getEntrySetIterator()
    {
        return instanceCacheMembers.entrySet().iterator();
    }


    public final Set<String> keySet()
    {
        return instanceCacheMembers.keySet();
    }

    public final Collection<CachedInstanceImpl> values()
    {
        return instanceCacheMembers.values();
    }

    public void accept(CacheContainer.InstanceVisitor visitor) throws Exception
    {
        for (String ruleIdentity : instanceCacheMembers.keySet())
        {
            // An entry pruned or removed during the loop reaches the visitor as null.
            visitor.visit(ruleIdentity,instanceCacheMembers.get(ruleIdentity));
        }
     }


    public void accept(CacheContainer.InstanceVisitor visitor, String ruleIdentity) throws Exception
    {
        // The check and the fetch are separate. An entry pruned in between still reaches the
        // visitor, as null.
        if (instanceCacheMembers.containsKey(ruleIdentity))
        {
            visitor.visit(ruleIdentity,instanceCacheMembers.get(ruleIdentity));
        }
        else
        {
            // An unknown identity fails with a checked Exception instead of being skipped.
            throw new Exception("Rule Identity "+ruleIdentity+" is not valid");
        }
     }

    public void updatePruningAge(int ageMillis)
    {
        instanceCacheMembers.setAgeMillis(ageMillis);
    }

}
