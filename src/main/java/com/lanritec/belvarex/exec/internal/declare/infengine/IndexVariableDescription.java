/*
 * Records, for one source property under an index page context class, which index definitions map
 * it, keyed by each definition's purpose. The constructor registers the first mapping's
 * definition, addPurpose adds more, and the other methods query, copy out or remove entries. Every
 * access locks mPurposeMap, so concurrent callers never see the map mid-update.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.HashMap;
import java.util.Map;

public final class IndexVariableDescription extends VariableDescriptionImpl
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: IndexVariableDescription.java 0 2019-10-10 14:59:00Z - $");

    /**
     * Holds one entry per purpose, so a second definition with the same purpose replaces the
     * first; HashMap also accepts a null purpose as a key.
     */
    protected final Map mPurposeMap = new HashMap();

    IndexVariableDescription(PRThread aThread, String aFromPropertyName, PropertyMappingImpl aMapping, String aFullPropertyPath, DeclarativeCacheManagerImpl aManager)
    {
        // The class passed to the superclass is the page context class of the mapping's index
        // definition.
        super(aThread, aMapping.getIndexDefinition().getPageContextClass(), aFromPropertyName, aFullPropertyPath, 0, 2, 'i', "", aManager);
        synchronized (mPurposeMap)
        {
            mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
        }
    }

    void addPurpose(PropertyMappingImpl aMapping)
    {
        synchronized (mPurposeMap)
        {
            mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
        }
    }

    boolean containsPurpose(PropertyMappingImpl aMapping)
    {
        String key = aMapping.getIndexDefinition().getPurpose();
        boolean containsKey;
        synchronized (mPurposeMap)
        {
            containsKey = mPurposeMap.containsKey(key);
        }
        return containsKey;
    }

    public IndexDefinition getFromPurpose(String aPurpose)
    {
        IndexDefinition definition;
        synchronized (mPurposeMap)
        {
            definition = (IndexDefinition) mPurposeMap.get(aPurpose);
        }
        return definition;
    }

    /**
     * Collection.toArray fills the given array only if it is large enough; otherwise it returns a
     * new array that is discarded here, leaving the caller's array untouched. A larger array gets
     * null after the last key.
     */
    public void purposeMapToKeyArray(Object[] aArray)
    {
        synchronized (mPurposeMap)
        {
            mPurposeMap.keySet().toArray(aArray);
        }
    }

    public void purposeMapToValueArray(Object[] aArray)
    {
        synchronized (mPurposeMap)
        {
            mPurposeMap.values().toArray(aArray);
        }
    }

    /**
     * Returns the removed definition, or null if no entry had that purpose.
     */
    public Object removeFromPurpose(String aPurpose)
    {
        Object o;
        synchronized (mPurposeMap)
        {
            o = mPurposeMap.remove(aPurpose);
        }
        return o;
    }

    /**
     * The size can change once the lock is released, before a caller uses it to size an array for
     * the copy methods.
     */
    public int purposeMapSize()
    {
        int size;
        synchronized (mPurposeMap)
        {
            size = mPurposeMap.size();
        }
        return size;
    }
}
