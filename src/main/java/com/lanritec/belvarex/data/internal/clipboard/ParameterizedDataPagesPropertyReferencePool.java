/*
 * Property-reference pool built over a caller-supplied cache, whose memory size is estimated by
 * the inherited estimateSize. The constructor stores the cache and registers that estimator, and
 * drainAll is overridden to do nothing.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.IBaseCache;

/**
 * Pool of property references for parameterized data pages.
 */
public class ParameterizedDataPagesPropertyReferencePool<K, V extends SequencedEntry> extends AbstractPropertyReferencePool<K, V>
{
    private static final String VERSION = ModuleVersion.register("$Id: $");
    public static final String CACHE_NAME = "ParameterizedDataPagesPropertyReference";

    ParameterizedDataPagesPropertyReferencePool(final IBaseCache<K, V> cache)
    {
        super();

        // The cast through the raw IBaseCache lets a cache typed by K and V be stored in the
        // String-to-PropertyReferenceImpl field.
        mCache = (IBaseCache<String, PropertyReferenceImpl>) (IBaseCache) cache;
        setMemorySizeSupplier();
    }

    private void setMemorySizeSupplier()
    {
        mCache.setCacheMemorySizeEstimator(this::estimateSize);
    }

    @Override
    public void drainAll()
    {
        // Intentionally a no-op.
    }
}
