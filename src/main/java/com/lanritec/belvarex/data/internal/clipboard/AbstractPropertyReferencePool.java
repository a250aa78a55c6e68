package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.IBaseCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * 
 * Abstract implementation of shared property references. The materialized references within the Cache/Pool occupy a multi-thread contession safe pool.
 * 
 * 
 * @param <K> the key type
 * @param <V> the pooled entry type
 */
public abstract class AbstractPropertyReferencePool<K, V extends SequencedEntry> implements IPropertyReferencePool<K, V>
{
    /**
     * 
     * Version
     */
    private static final String                          VERSION                  = ModuleVersion.register("$Id: $");

    /**
     * 
     * Put here just for counting...
     */
    private final AtomicInteger                          cumulativeReferenceCount = new AtomicInteger(0);

    /**
     * 
     * Put here just for estimating memory...
     */
    private final AtomicLong                             cumulativeMemorySize     = new AtomicLong(0);

    /**
     * 
     * The underlying cache
     */
    protected IBaseCache<String, PropertyReferenceImpl>  mCache;

    /**
     * Tells whether we can keep second class citizens
     * 
     * @return true while the cache is below its limit
     */
    @Override
    public boolean keepingSecondClassCitizens()
    {
        // Second class entries are admitted only while there is spare room; first class entries
        // are put regardless of the limit.
        return mCache.size() < mCache.getLimit();
    }

    /**
     * Puts the object
     * 
     * @param aKey
     * @param aObject
     * @param aIsSecondClassObject
     */
    @Override
    public void putObject(final String aKey, final V aObject, boolean aIsSecondClassObject)
    {
        // Null keys are dropped silently, as are second class entries once the cache is full.
        if (aKey != null && (!aIsSecondClassObject || keepingSecondClassCitizens()))
        {
            // Size and previous value are captured before the put so computeMetrics can tell an
            // insert from a replacement.
            int oldSize = mCache.size();
            V oldValue = (V) mCache.getObject(aKey);
            mCache.putObject(aKey, (PropertyReferenceImpl)aObject);
            computeMetrics(aObject, oldSize, oldValue);
        }
    }

    @Override
    public void putObject(final String aKey, final SequencedEntry aObject)
    {
        // The two-argument put always treats the entry as first class.
        putObject(aKey, (V) aObject, false);
    }

    /**
     * @return the cumulativeMemorySize
     */
    @Override
    public long fetchCumulativeMemorySize()
    {
        return cumulativeMemorySize.get();
    }

    /**
     * @return the cumulativeReferenceCount
     */
    @Override
    public int fetchCumulativeReferenceCount()
    {
        return cumulativeReferenceCount.get();
    }
    
    public int estimateSize(Object obj)
    {
        int size = 0;

        if (null != obj)
        {
            // Any non-null object must be a PropertyReferenceImpl, or this throws
            // ClassCastException.
            PropertyReferenceImpl propRef = (PropertyReferenceImpl) obj;

            size += propRef.estimateSize();
        }

        // add the hash map entry overhead
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();

        // Even a null object costs one hash map entry overhead, so the total is never below that
        // figure.
        return size;
    }

    /**
     * Updates the cumulative reference count and memory estimate after a put.
     * 
     * @param aObject
     */
    @Override
    public void computeMetrics(V aObject, int oldSize, V oldValue)
    {
        int newSize = mCache.size();
        // A replacement, where the size did not grow, still counts as one reference, so this
        // counts puts rather than live entries.
        cumulativeReferenceCount.addAndGet(newSize > oldSize ? newSize - oldSize : 1);

        // Only growth is counted: replacing a 120-byte entry with an 80-byte one adds 0, not -40,
        // so the estimate never shrinks.
        int currentMemory = estimateSize((PropertyReferenceImpl) aObject) - estimateSize((PropertyReferenceImpl) oldValue);
        cumulativeMemorySize.addAndGet(Math.max(currentMemory, 0));
    }
    
    @Override
    public Collection<PropertyReferenceImpl> getValues()
    {
        return mCache.getValues();
    }
    

    @Override
    public PropertyReferenceImpl getObject(String aReference)
    {
        return mCache.getObject(aReference);
    }


    @Override
    public int getSize()
    {
        return mCache.size();
    }

    @Override
    public long getHitCount()
    {
        return mCache.getHitCount();
    }

    @Override
    public long getMissCount()
    {
        return mCache.getMissCount();
    }

    @Override
    public boolean containsKey(Object aReference)
    {
        return mCache.containsKey(aReference);
    }

    @Override
    public boolean pruneObject(Object aReference)
    {
        return mCache.pruneObject((String)aReference);
    }

    @Override
    public Set<String> dump()
    {
        // Returns a copy of the keys, so callers can iterate it while the cache changes.
        return new HashSet<String>(mCache.getKeys());
    }
    
    @Override
    public int estimateSize(Object[] aValues)
    {
        int size = 0;
        
        // A null array estimates to 0, whereas a single null element still adds one entry
        // overhead.
        if(aValues  != null)
        {
            for (Object obj: aValues)
            {
                size += estimateSize(obj);
            }
        }

        return size;
    }
}
