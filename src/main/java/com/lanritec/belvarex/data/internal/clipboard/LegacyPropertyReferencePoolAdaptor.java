/*
 * Presents a ConcurrentSimpleCacheWithPruning through the IPropertyReferencePool interface, so
 * that cache can be used as a property reference pool. Each interface method forwards to the
 * single wrapped legacyCache, casting String keys to K and returned values to
 * PropertyReferenceImpl. No state is kept beyond that one field. The constructors either build the
 * cache from size, pruning age, name, logger, pruning policy and alert settings, or adopt an
 * existing one. getInternalCache and getInternalPool hand the cache out for direct use.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class LegacyPropertyReferencePoolAdaptor<K,V extends SequencedEntry> implements IPropertyReferencePool<K,V>{

	private static final String VERSION = ModuleVersion.register("$Id: $");

	/** oLog - manage logging */
	private static final LogHelper oLog = new LogHelper(PropertyReferencePoolImpl.class);
	
	/**
	 * Set once by a constructor and shared by every delegating method; the constructor taking a
	 * cache stores it as given.
	 */
	ConcurrentSimpleCacheWithPruning<K,V> legacyCache;
	public LegacyPropertyReferencePoolAdaptor(int maxCacheSize){
		// Uses the cache name "PropertyReference" with alerts enabled.
		this(maxCacheSize, "PropertyReference", true);
	}
	
	public LegacyPropertyReferencePoolAdaptor(int poolSize, String cacheName, boolean generateAlerts) {
        // Passes a minimum pruning age of -1, and takes both pruning settings from
        // PropertyReferencePoolSettings.
        this(poolSize,
             -1,
             cacheName,
             oLog,
             PropertyReferencePoolSettings.PRUNE_TO_SOFT_POLICY,
             PropertyReferencePoolSettings.USE_CUSTOM_PRUNING_LOGIC, generateAlerts);

    }
	
	protected  LegacyPropertyReferencePoolAdaptor(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft, boolean useCustomPruningLogic, boolean generateAlerts)
	{
		 this.legacyCache = new ConcurrentSimpleCacheWithPruning<K,V>(aLimitSize, aMinPruningAge, aType, aLoggingContext, isPruneToSoft, useCustomPruningLogic,generateAlerts);
	}
	
	/**
	 * Creates the adaptor with alert generation enabled.
	 */
	protected  LegacyPropertyReferencePoolAdaptor(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft, boolean useCustomPruningLogic)
	{
		this.legacyCache = new ConcurrentSimpleCacheWithPruning<K,V>(aLimitSize, aMinPruningAge, aType, aLoggingContext, isPruneToSoft, useCustomPruningLogic,true);
	}
	
	public LegacyPropertyReferencePoolAdaptor(ConcurrentSimpleCacheWithPruning cache)
	{
		this.legacyCache = cache;
	}
	
	@Override
	public boolean keepingSecondClassCitizens() {
		return this.legacyCache.keepingSecondClassCitizens();
	}

	@Override
	public void putObject(String aKey, V aObject,
			boolean aIsSecondClassObject) {
		// The cast to K is unchecked and erased, so it does no runtime check here; the same holds
		// for the other key casts below.
		this.legacyCache.putObject((K) aKey, aObject, aIsSecondClassObject);
		
	}

	@Override
	public void putObject(String aKey, V aObject) {

		this.legacyCache.putObject((K) aKey, aObject);
		
	}

	@Override
	public long fetchCumulativeMemorySize() {
		return this.legacyCache.fetchCumulativeMemorySize();
	}

	@Override
	public int fetchCumulativeReferenceCount() {
		return this.legacyCache.fetchCumulativeReferenceCount();
	}

	@Override
	public int estimateSize(Object[] aValues) {
		return this.legacyCache.estimateSize(aValues);
	}
	
	public int estimateSize(Object obj) {
		return this.legacyCache.estimateSize(obj);
	}

	@Override
	public Collection<PropertyReferenceImpl> getValues() {
		// The double cast through a raw Collection returns the V values as PropertyReferenceImpl
		// without copying, and each element is checked only when it is read.
		return (Collection<PropertyReferenceImpl>) (Collection) this.legacyCache.getValues();
	}

	@Override
	public PropertyReferenceImpl getObject(String aReference) {
		return (PropertyReferenceImpl)this.legacyCache.getObject((K) aReference);
	}

	@Override
	public int getSize() {
		return this.legacyCache.getSize();
	}

	@Override
	public long getHitCount() {
		return this.legacyCache.getHitCount();
	}

	@Override
	public long getMissCount() {
		return this.legacyCache.getMissCount();
	}

	@Override
	public boolean containsKey(Object aReference) {
		return this.legacyCache.containsKey((K) aReference);
	}

	@Override
	public boolean pruneObject(Object aReference) {
		return this.legacyCache.pruneObject((K) aReference);
	}

	@Override
	public Set<String> dump() {
		return this.legacyCache.dump();
	}

	@Override
	public void computeMetrics(V aObject, int oldSize, V oldValue) {
		this.legacyCache.computeMetrics(aObject, oldSize, oldValue);
		
	}

	@Override
	public void drainAll() {
		// Calls the static drainAll of ConcurrentSimpleCacheWithPruning, so it acts on that class
		// rather than through legacyCache.
		ConcurrentSimpleCacheWithPruning.drainAll();
		
	}
	

	public ConcurrentSimpleCacheWithPruning<K,V> getInternalCache(){
		return this.legacyCache;
	}
	
	/**
	 * Returns the map that the wrapped cache reports as its internal pool, typed as a raw
	 * ConcurrentMap.
	 */
	public ConcurrentMap getInternalPool(){
		return this.legacyCache.getInternalPool();
	}

}
