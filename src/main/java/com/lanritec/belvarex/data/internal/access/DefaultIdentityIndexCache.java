package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @see IdentityIndexCache
 */
public class DefaultIdentityIndexCache
        implements IdentityIndexCache
{

    private static final String VERSION = ModuleVersion.register("$Id: DefaultIdentityIndexCache.java 85565 2014-03-28 17:27:13Z JaneDoe $");

    // Declare LogHelper
    private static final LogHelper oLog = new LogHelper(DefaultIdentityIndexCache.class);

    private ConcurrentMap<String, Set<String>> identityIndexMembers;
    private final AtomicInteger mIdentityIndexInitialSize = new AtomicInteger();

    public DefaultIdentityIndexCache(int initialSize)
    {
        initialize(initialSize);
    }

    private void initialize(int size)
    {
        mIdentityIndexInitialSize.set(size);
        // The map is presized to the given capacity with a load factor of 0.8 and 16 concurrency
        // segments.
        identityIndexMembers = new ConcurrentHashMap<String, Set<String>>(mIdentityIndexInitialSize.get(), 0.8f, 16);
    }

    /**
     * <P>
     * Default Cache: Checks if identity exists and returns a boolean result.
     * </P>
     *
     * @param key
     *            the unique identity to search
     * @return true when existing, false otherwise
     */
    public boolean containsKey(String key)
    {
        return identityIndexMembers.containsKey(key);
    }

    /**
     * <P>
     * Default Cache:Checks if identity exists and returns the rule collection.
     * </P>
     *
     * @param key
     *            the unique identity to search
     * @return the rule collection under the unique identity category
     */
    public Set get(String key)
    {
        // Returns the stored set itself, so changes made through it alter the cache entry.
        return identityIndexMembers.get(key);
    }

    /**
     * <P>
     * Default Cache implementation: Adds or replaces identity.
     * </P>
     *
     * @param key
     *            the unique identity to add
     * @param value
     *            a collection of rules that will be associated with the
     *            identity
     */
    public void put(String key, Set value)
    {
        identityIndexMembers.put(key, value);
    }

    /**
     * <P>
     * Default Cache implementation: Removes the identity.
     * </P>
     *
     * @param key
     *            a String of the identity to remove from cache
     * @return Set of rule XREF's associated with the removed identity entry
     */
    public Set remove(String key)
    {
        // The get and the remove are separate calls and are not atomic against concurrent writers.
        Set value = identityIndexMembers.get(key);
        identityIndexMembers.remove(key);
        return value;
    }

    /**
     * <P>
     * Returns a count of identities within the cache.
     * </P>
     *
     * @return number of entries in the identity-based index
     */
    public int size()
    {
        return identityIndexMembers.size();
    }

    /**
     * <P>
     * Returns a set view of the mappings contained in the identity-based cache.
     * </P>
     *
     * @return a Set view of the mappings contained in this map
     */
    public Set<Map.Entry<String, Set<String>>> getEntrySet()
    {
        // Copies the map first, so the returned entries are a point-in-time snapshot. Only the
        // outer map is copied; the inner sets are still shared.
        return new ConcurrentHashMap<String, Set<String>>(identityIndexMembers).entrySet();
    }

    /**
     * <P>
     * Count of all identities held in the identity-based cache.
     * </P>
     *
     * @return the number of identities in the cache group
     */
    public int getIdentityCount()
    {
        return identityIndexMembers.size();
    }

    /**
     * <P>
     * Count entries within the identity-based cache.
     * </P>
     *
     * @return the number of identity rule set entries in the cache group
     */
    public int getIdentityEntryCount()
    {
        int entryCount = 0;
        // Sums the sizes of all identity sets. With no entries the result is 0; a null set throws
        // NullPointerException.
        for (Set<String> identitySet : identityIndexMembers.values())
        {
            entryCount += identitySet.size();
        }
        return entryCount;
    }

    /**
     * <P>
     * Restores cache to an initialized state.
     * </P>
     */
    public void reset()
    {
        identityIndexMembers.clear();
    }

    public void accept(CacheContainer.IdentityIndexVisitor visitor) throws Exception
    {
        for (String ruleIdentity : identityIndexMembers.keySet())
        {
            // A key removed concurrently yields null here, and that null is passed to the visitor.
            Set<String> rules = identityIndexMembers.get(ruleIdentity);
            visitor.visit(ruleIdentity, rules);
        }

    }

}
