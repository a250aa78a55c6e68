package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <P>
 * The DefaultRuleResolutionAliasCache can be used by the engine or threads and
 * this class will perform the operations without requiring the caller to
 * implement LockManager locking.
 * </P>
 */
public class DefaultRuleResolutionAliasCache
        implements RuleResolutionAliasCache
{

    private static final String VERSION = ModuleVersion.register("$Id: DefaultRuleResolutionAliasCache.java 140997 2015-06-19 14:35:10Z JaneDoe $");

    // Declare LogHelper
    private static final LogHelper oLog = new LogHelper(DefaultRuleResolutionAliasCache.class);

    // Size limitation
    private int aliasLimit = 0;

    // Minimum pruning age, re-applied on reset
    private AtomicInteger mMRUAliasMinPruningAgeMillis = new AtomicInteger(0);

    /**
     * These aliases are held in a size-bounded MRU map, so entries can be pruned without any
     * explicit remove.
     */
    private ConcurrentMostRecentlyUsedMap<String, CachedAliasImpl> ruleResolutionAliasMembers; // Collection of Resolution-based
                                                                                               // pointers

    /**
     * @param aAliasLimit
     * @param aMRUAliasMinPruningAgeMillis
     */
    public DefaultRuleResolutionAliasCache(int aAliasLimit, int aMRUAliasMinPruningAgeMillis, LogHelper aLog)
    {
        ruleResolutionAliasMembers = new ConcurrentMostRecentlyUsedMap<String, CachedAliasImpl>(aLog);
        ruleResolutionAliasMembers.setKey("cache/alias");
        // The limit and age are stored in fields so that reset can apply them again after
        // clearing.
        setAliasLimit(aAliasLimit);
        setMRUMinPruningAge(aMRUAliasMinPruningAgeMillis);
    }

    public void setAliasLimit(int limit)
    {
        aliasLimit = limit;
        // All three sizes (target, limit and max) are derived from this single limit by the map.
        ruleResolutionAliasMembers.setSizesFromLimit(aliasLimit);
    }

    public void setMRUMinPruningAge(int minAge)
    {
        mMRUAliasMinPruningAgeMillis.set(minAge);
        ruleResolutionAliasMembers.setAgeMillis(mMRUAliasMinPruningAgeMillis.get());
    }

    public Map getUnmodifiableMap()
    {
        // This is a read-only live view of the alias map; later puts and prunes show through it.
        return edu.emory.mathcs.backport.java.util.Collections.unmodifiableMap(ruleResolutionAliasMembers);
    }

    /**
     * <P>
     * Default Cache: Checks if pointer exists and returns a boolean result.
     * </P>
     * 
     * @param key ClassQualifiedResolutionKeyText
     * @return true when existing, false otherwise
     */
    public boolean containsKey(String key)
    {
        return ruleResolutionAliasMembers.containsKey(key);
    }

    /**
     * <P>
     * Default Cache:Checks if alias exists and returns the Cached Alias.
     * </P>
     * 
     * @param key ClassQualifiedResolutionKeyText
     * @return Cached Alias of the entry
     */
    public CachedAliasImpl get(String key)
    {
        return ruleResolutionAliasMembers.get(key);
    }

    /**
     * <P>
     * Default Cache implementation: Adds or replaces cached alias
     * </P>
     * 
     * @param key ClassQualifiedResolutionKeyText
     * @param value Cached Alias Instance
     */
    public void put(String key, CachedAliasImpl value)
    {
        ruleResolutionAliasMembers.put(key, value);
    }

    /**
     * <P>
     * Default Cache implementation: Removes alias.
     * </P>
     * 
     * @param key ClassQualifiedResolutionKeyText
     * @return Cached Alias of the removed entry
     */
    public CachedAliasImpl remove(String key)
    {
        // The get and the remove are separate calls and are not atomic against concurrent writers.
        CachedAliasImpl value = ruleResolutionAliasMembers.get(key);
        ruleResolutionAliasMembers.remove(key);
        return value;
    }

    /**
     * <P>
     * Default Cache implementation: returns a count of cached aliases.
     * </P>
     * 
     * @return number of cached aliases
     */
    public int size()
    {
        return ruleResolutionAliasMembers.size();
    }

    public Iterator getEntrySetIterator()
    {
        return ruleResolutionAliasMembers.entrySet().iterator();
    }

    public void drain()
    {
        ruleResolutionAliasMembers.drain();
    }

    /**
     * <P>
     * Default Cache implementation: returns the collection of cached aliases.
     * </P>
     * 
     * @return collection of cached aliases
     */
    public Collection<CachedAliasImpl> values()
    {
        return ruleResolutionAliasMembers.values();
    }

    public int getSizeTarget()
    {
        return ruleResolutionAliasMembers.getSizeTarget();
    }

    public int getSizeLimit()
    {
        return ruleResolutionAliasMembers.getSizeLimit();
    }

    public int getSizeMax()
    {
        return ruleResolutionAliasMembers.getSizeMax();
    }

    public int getMaxPruned()
    {
        return ruleResolutionAliasMembers.getMaxPruned();
    }

    public int getLimitPruned()
    {
        return ruleResolutionAliasMembers.getLimitPruned();
    }

    public int getDrainPruned()
    {
        return ruleResolutionAliasMembers.getDrainPruned();
    }

    /**
     * <P>
     * Default Cache implementation: restores cache to an initialized state.
     * </P>
     */
    public void reset()
    {
        // Clearing first and then reapplying the stored limit and age returns the cache to its
        // configured bounds.
        ruleResolutionAliasMembers.clear();
        ruleResolutionAliasMembers.setSizesFromLimit(aliasLimit);
        ruleResolutionAliasMembers.setAgeMillis(mMRUAliasMinPruningAgeMillis.get());
    }

    public void accept(CacheContainer.RuleResolutionAliasVisitor visitor) throws Exception
    {
        for (String ruleIdentity : ruleResolutionAliasMembers.keySet())
        {
            // An alias pruned during the loop reaches the visitor as null.
            visitor.visit(ruleIdentity, ruleResolutionAliasMembers.get(ruleIdentity));
        }

    }

}
