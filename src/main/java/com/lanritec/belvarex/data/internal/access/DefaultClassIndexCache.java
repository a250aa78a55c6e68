package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <P>The DefaultClassIndexCache can be used by the engine or threads and
 * this class will perform the operations without requiring the caller to implement LockManager locking.</P>
 */
public class DefaultClassIndexCache
        implements ClassIndexCache
{

    private static final String VERSION = ModuleVersion.register("$Id: DefaultClassIndexCache.java 138124 2015-05-29 09:05:01Z JohnRoe $");

    // Declare LogHelper
    private static final LogHelper oLog = new LogHelper(DefaultClassIndexCache.class);

    private ConcurrentMap<String, ClassXref> classIndexMembers; // Collection of Class Level XREF's
    private final AtomicInteger mClassIndexInitialSize = new AtomicInteger();

    public DefaultClassIndexCache(int initialSize)
    {
        initialize(initialSize);
    }

    private void initialize(int size)
    {
        mClassIndexInitialSize.set(size);
        // The map is presized to the given capacity with a load factor of 0.80 and 16 concurrency
        // segments.
        classIndexMembers = new ConcurrentHashMap<String, ClassXref>(mClassIndexInitialSize.get(), 0.80f, 16);
    }

    /**
     * <P>Default Cache: Checks if ClassXref exists and returns a boolean result.</P>
     * @param key ClassDefinitionId
     * @return true when existing, false otherwise
     */
    public boolean containsKey(String key)
    {
        return classIndexMembers.containsKey(key);
    }

    /**
     * <P>Default Cache:Checks if ClassXref exists and returns the ClassXref.</P>
     * @param key ClassDefinitionId
     * @return Class Xref of the entry
     */
    public ClassXref get(String key)
    {
        return classIndexMembers.get(key);
    }

    /**
     * <P>Default Cache implementation: Adds or replaces ClassXref.</P>
     * @param key ClassDefinitionId
     * @param value ClassXref Instance
     */
    public void put(String key, ClassXref value)
    {
        classIndexMembers.put(key, value);
    }

    /**
     * <P>Default Cache implementation: Removes ClassXref.</P>
     * @param key ClassDefinitionId
     * @return Class Xref of the removed entry
     */
    public ClassXref remove(String key)
    {
        // The get and the remove are two separate map calls. A put from another thread in between
        // can change which value is returned or lost.
        ClassXref value = classIndexMembers.get(key);
        classIndexMembers.remove(key);
        return value;
    }

    /**
     * <P>Default Cache implementation: returns a count of class XREF's in the cache.</P>
     * @return number of class XREF's
     */
    public int size()
    {
        return classIndexMembers.size();
    }

    /**
     * <P>Default Cache implementation: returns the class XREF collection.</P>
     * @return unmodifiableCollection of class XREF's
     */
    public Collection<ClassXref> values()
    {
        // Callers get a read-only view of the live values rather than a copy, so later puts and
        // removes show through it.
        return edu.emory.mathcs.backport.java.util.Collections.unmodifiableCollection(classIndexMembers.values());
    }

    /**
     * Method to get or create ClassXRef for a ClassDefinition.
     *
     * @param aClass
     * @return the ClassXref
     */
    public ClassXref getOrCreateClassXRef(ClassDefinition aClass)
    {
        ClassXref xref;
        // Keys are the upper-case class name. The cast requires aClass to be an
        // EngineClassDefinition.I; any other type throws ClassCastException.
        String ucClassName = ((EngineClassDefinition.I)aClass).getUCName();
        // check if there is already a ClassXref entry in the map
        xref = classIndexMembers.get(ucClassName);
        // When two threads miss at once, both build a ClassXref, but putIfAbsent keeps only the
        // first. Every caller ends up with the same instance.
        if(xref == null)
        {
            // create a new ClassXref and add in the classIndexMembers cache
            xref = new ClassXref(aClass);

            // lookup with putIfAbsent i.e only add new entry if there is no existing entry in cache.
            ClassXref existingxref = classIndexMembers.putIfAbsent(ucClassName, xref);

            // If there is an existing ClassXref entry, then use that
            if (existingxref != null)
                xref = existingxref;
        }
        return xref;
    }

    /**
     * <P>Default Cache implementation: restores cache to an initialized state.</P>
     */
    public void reset()
    {
        classIndexMembers.clear();

    }
    /**
     * This iterates the live map. It is weakly consistent, so concurrent changes never throw
     * ConcurrentModificationException.
     */
    public Iterator getEntrySetIterator()
    {
        return classIndexMembers.entrySet().iterator();
    }

    public void accept(CacheContainer.ClassIndexVisitor visitor) throws Exception
    {
        for (String ruleIdentity : classIndexMembers.keySet())
        {
            // A key removed after keySet() was read returns null here, so the visitor can be given
            // a null member.
            ClassXref member = classIndexMembers.get(ruleIdentity);
            visitor.visit(member);
        }

    }

}
