package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.IBaseCache;

/**
 * Class AutomationPagesPropertyReferencePool provides the interface to the internal
 * factory (caching) that stores and reuses PropertyReferenceImpl
 * that are used for properties within automation pages.
 */

public class AutomationPagesPropertyReferencePool<K, V extends SequencedEntry> extends AbstractPropertyReferencePool<K, V>
{
	private static final String VERSION = ModuleVersion.register("$Id: $");
	
	public static final String CACHE_NAME= "AutomationPagesPropertyReference";
	
	AutomationPagesPropertyReferencePool( IBaseCache<K, V> cache ) {
		// Raw cast lets the typed cache be stored in the inherited field, whose declared type is
		// not shown here.
		mCache = (IBaseCache)cache;
		// Runs after mCache is assigned, since it registers the size estimator on that cache.
		setMemorySizeSupplier();
	}

	/**
	 * Deliberately leaves cached entries in place when the pools are drained.
	 */
	@Override
	public void drainAll()
	{
		// NO-OP.
	}
	
	private void setMemorySizeSupplier() {
	    // The cache asks this pool for its memory size through estimateSize whenever it needs an
	    // estimate.
	    mCache.setCacheMemorySizeEstimator(this::estimateSize);
	}
}
