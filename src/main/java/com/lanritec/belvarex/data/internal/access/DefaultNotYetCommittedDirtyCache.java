package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <P>The DefaultNotYetCommittedDirtyCache can be used by the engine or threads and
 * this class will perform the operations without requiring the caller to implement LockManager locking.</P>
 */
public class DefaultNotYetCommittedDirtyCache
        implements NotYetCommittedDirtyCache
{
    private static final String VERSION = ModuleVersion.register("$Id: DefaultNotYetCommittedDirtyCache.java 85565 2014-03-28 17:27:13Z JaneDoe $");

    // Declare LogHelper
    private static final LogHelper oLog = new LogHelper(DefaultNotYetCommittedDirtyCache.class);

    private ConcurrentMap<String, String> notYetCommittedDirtyMembers;

    public DefaultNotYetCommittedDirtyCache()
    {
        // The map is created here and never set to null by the shown code, so the null branch in
        // reset does not run after construction.
        notYetCommittedDirtyMembers = new ConcurrentHashMap<String, String>();
    }

    /**
     * <P>Default Cache: Checks if not-yet-committed dirty member exists and returns a boolean result.</P>
     * @param key identity of the not-yet-committed dirty member
     * @return true when existing, false otherwise
     */
    public boolean containsKey(String key)
    {
        return notYetCommittedDirtyMembers.containsKey(key);
    }

    /**
     * <P>Default Cache:Checks if not-yet-committed dirty member exists and returns the matching cache entry.</P>
     * @param key identity of the not-yet-committed dirty member
     * @return a String version of the not-yet-committed dirty member
     */
    public String get(String key)
    {
        return notYetCommittedDirtyMembers.get(key);
    }

    /**
     * <P>Default Cache implementation: Adds a cache entry for the not-yet-committed dirty member.</P>
     * @param key identity of the not-yet-committed dirty member
     * @param value a String version of the not-yet-committed dirty member
     */
    public void put(String key, String value)
    {
        notYetCommittedDirtyMembers.put(key, value);
    }

    /**
     * <P>Default Cache implementation: Removes the not-yet-committed dirty member.</P>
     * @param key identity of the not-yet-committed dirty member
     * @return a String version of the not-yet-committed dirty member
     */
    public String remove(String key)
    {
        // The get and the remove are separate calls and are not atomic against concurrent writers.
        String value = notYetCommittedDirtyMembers.get(key);
        notYetCommittedDirtyMembers.remove(key);
        return value;
    }

    /**
     * <P>Default Cache implementation: returns a count of non-persisted dirty members in the cache.</P>
     * @return number of non-persisted dirty members
     */
    public int size()
    {
        return notYetCommittedDirtyMembers.size();
    }

    /**
     * <P>Default Cache implementation: returns a collection of non-persisted dirty members.</P>
     * @return unmodifiableCollection of non-persisted dirty members
     */
    public Collection<ClassXref> values()
    {
        // This is a read-only live view of the String values rather than a copy.
        return edu.emory.mathcs.backport.java.util.Collections.unmodifiableCollection(notYetCommittedDirtyMembers.values());
    }

    /**
     * <P>Default Cache implementation: restores cache to an initialized state.</P>
     */
    public void reset()
    {
        // If the map were null, reset would create a fresh one; otherwise it clears the existing
        // map in place.
        if (notYetCommittedDirtyMembers == null)
        {
            notYetCommittedDirtyMembers = new ConcurrentHashMap<String, String>();
        }
        else
        {
            notYetCommittedDirtyMembers.clear();
        }
    }

    public Iterator getEntrySetIterator()
    {
        return notYetCommittedDirtyMembers.entrySet().iterator();
    }

    public void accept(CacheContainer.NotYetCommittedDirtyVisitor visitor) throws Exception
    {
        for (String ruleIdentity : notYetCommittedDirtyMembers.keySet())
        {
            // A key removed concurrently passes null to the visitor.
            String member = notYetCommittedDirtyMembers.get(ruleIdentity);
            visitor.visit(ruleIdentity,member);
        }

    }

}
