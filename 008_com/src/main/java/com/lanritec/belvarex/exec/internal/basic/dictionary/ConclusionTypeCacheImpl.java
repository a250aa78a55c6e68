package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.util.MemoryEstimationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.priv.util.KeybasedLock;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConclusionTypeCacheImpl<T extends Conclusion> implements ConclusionTypeCache<T> {
	private static final String VERSION = ModuleVersion.register("$Id: ConclusionTypeCacheImpl.java 199664 2016-06-22 09:58:48Z jsmith $"); //$NON-NLS-1$
	
	static final String PULSE_ACTION = "action"; 
	
	private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);
	
	/**
	 * PR_SYS_SETTINGS setting - when set, null conclusion objects of preloaded types
	 * are not cached in memory.
	 */
	private static boolean gDisableNullConclusion = PREngineProvider.getExec().getSettings().getAsBoolean("conclusion/cache/FieldValue/DisableNullConclusion", false);   //$NON-NLS-1$
	
	ConclusionCacheStorage mCacheStorage;
	
	CacheElementMetaData mCacheMetaData;
	private ConcurrentMap<String, Set<T>> mDependencyMap;
	private ConclusionTypeConfig mCacheConfig;
	
	ConclusionTypeCacheImpl<T>.ConclusionKeyBasedLock mLock = new ConclusionKeyBasedLock();
	
	private AtomicInteger mNumConclusionsCreated = new AtomicInteger(0);
	private AtomicInteger cacheHitCount = new AtomicInteger(0);
	private AtomicInteger cacheMissCount = new AtomicInteger(0);
	private AtomicInteger cumulativeConclusionsCount = new AtomicInteger(0); 
	
	private ConclusionMemoryCache<T> memoryStorageStrategy;

	public ConclusionTypeCacheImpl(CacheElementMetaData aCacheMetaData, ConclusionCacheStorage aCacheStorage) {
		mCacheConfig = new ConclusionTypeConfigImpl(aCacheMetaData);
		mCacheMetaData = aCacheMetaData;
		mCacheStorage = aCacheStorage;
		
		memoryStorageStrategy = getStrategyImplementation();
		
		// The dependency map exists only when the key cannot be derived from the changed rule. For
		// other types it stays null, and every dependency lookup or cleanup on it does nothing.
		if (!mCacheMetaData.canResolveKeyFromDependentRule())
			mDependencyMap = new ConcurrentHashMap<String, Set<T>>();
	}
	
	ConclusionMemoryCache<T> getStrategyImplementation() {
		switch(mCacheConfig.getStrategy()) {
			case MRU:
				return new MRUConclusionCache<T>(mCacheMetaData.getTypeName(), mCacheConfig);
			case UNBOUNDED:
				return new UnboundedConclusionCache();
			default:
				throw new PRRuntimeException(
						"Unknown ConclusionMemoryCache strategy " + mCacheConfig.getStrategy());
		}
	}

	/**
	 * get (from cache) or create (fresh) an object of this type.
	 */
	public T getOrCreate(String aName) {
		return getOrCreate(aName, null);
	}
	
	/**
	 * get (from cache) or create (fresh) an object of this type, with optional init params.
	 */
	public T getOrCreate(String aName, @SuppressWarnings("rawtypes") Map aInitParams)
	{
		if (aName == null)
		{
			return null;
		}
			
		// Names are upper-cased before every lookup, so "abc" and "ABC" refer to the same cache
		// entry.
		aName = StringUtils.toUpperCase(null, aName);	
		//TODO get tenant info from thread
		return getOrCreateFromContext(aName, aInitParams, null);		
	}
	
	protected T getOrCreateFromContext(String aName, @SuppressWarnings("rawtypes") Map aInitParams, TenantIdentifier aTenant) {				
		T theConclusion = getFromContext(aName, aTenant);
		if (theConclusion == null) {
			// The hit and miss counters are per call. A call whose first lookup missed counts as a
			// miss even if the conclusion was found in memory after the lock.
			theConclusion = loadOrCreateFromContext(aName, aInitParams, aTenant);
			cacheMissCount.incrementAndGet();
		} else {
			cacheHitCount.incrementAndGet();
		}
		return theConclusion;
	}

	public T get(String aName, String aVersion) {	
		if (aName == null)
		{
			return null;
		}
		
		aName = StringUtils.toUpperCase(null, aName);		
		//TODO get tenant info from thread
		return getOrLoadFromContext(aName, aVersion, null);
	}
	
	protected T getOrLoadFromContext(String aName, String aVersion, TenantIdentifier aTenant) {
		T theConclusion = getFromContext(aName, aTenant);
		
		if (theConclusion == null) {			
			// Double-checked load. The first lookup ran without a lock, so another thread may have
			// loaded the same name before this thread got the key lock. The recheck prevents a
			// second storage read and a replaced entry.
			try {
				mLock.lock(aName);
				theConclusion = getFromContext(aName, aTenant); // re-check memory
				if (theConclusion == null) {
					// A conclusion read from storage is only put in memory. It is never queued for
					// saving again.
					theConclusion = loadFromStorage(aName, aVersion, aTenant, null);
					
					if (theConclusion != null) {
						//when fetch from storage, just add it to cache without saving.
						add(theConclusion, false, aTenant);
					}
				}
			} finally {
				mLock.unlock(aName);
			}
		}
		return theConclusion;
	}

	
	private T loadOrCreateFromContext(String aName, @SuppressWarnings("rawtypes") Map aInitParams, TenantIdentifier aTenant) {
		//TODO pass the thread to the methods
		IPRThread thread = null;
		boolean saveToStorage = false;
		T result = null;
		// A caller may pass the thread in the init params under "thread". Otherwise the thread
		// bound to the current context is used.
		if (aInitParams != null && aInitParams.containsKey("thread")) {
			thread = (IPRThread) aInitParams.get("thread");
		} else {
			thread = (IPRThread) ThreadContainer.get();
		}
		 
		// No conclusion is created or cached without a thread that has a database and allows cache
		// lookup. In that case null is returned, and the caller still counts it as a miss.
		if (thread != null && thread.getDatabase() != null && !thread.getDisableConclusionCacheLookup()) { 
			try {
				mLock.lock(aName);
				
				if (oLog.isDebugEnabled()) {
					oLog.debug("Lock Acquired in loadOrCreateFromContext for " + aName); 
				}
				
				//Check the memory again
				//Possible for conclusion to have been created by another thread between the time
				//we checked memory (before obtaining lock) and now.
				result = getFromContext(aName, aTenant);
				if (result == null) //still not in memory so load from disk or create new and store in memory and disk appropriately
				{							
					// A miss in memory falls through to storage at the current type version, and
					// only then to a fresh create.
					result = loadFromStorage(aName, getVersion(), aTenant, thread);
					
					if (result == null)	{
						result = create(aName, aInitParams, aTenant, thread);
						// now, add it to storage
						// don't add it to storage if failed to create.
						if (result != null) {
							// Only freshly created conclusions can be queued for saving, and only
							// when they say they belong in the database.
							saveToStorage = result.shouldBeReflectedInDatabase();
						} else {
							saveToStorage = false;
						}
					}
					// add() returns at once on a null result, so a failed create leaves nothing
					// cached.
					add(result, saveToStorage, aTenant);
				} else {
					if (oLog.isDebugEnabled()) {
						if (aTenant != null) {
  						oLog.debug("Conclusion with name "+ aName +" found in memory cache at second attempt after lock in tenant context: " + aTenant.getTenantName());
  					} else {
  						oLog.debug("Conclusion with name "+ aName +" found in memory cache at second attempt");
  					}
					}
				}	
			} finally {
			
				if (oLog.isDebugEnabled()) {
					oLog.debug("Lock Released in loadOrCreateFromContext for " + aName); 
				}
		
				mLock.unlock(aName);
			}
			return result;
		} else{
			return null;
		}

	}
	
	protected T getFromContext(String aName, TenantIdentifier aTenant) {
		return memoryStorageStrategy.get(aName);
	}
	
	ConclusionMemoryCache<T> getOrCreateContextMap(TenantIdentifier aTenant) {
		return memoryStorageStrategy;
	}
	
	protected T loadFromStorage(String aName, String aVersion, TenantIdentifier aTenant, IPRThread aThread) {
		T theConclusion = null;
		if (isExternalStorageConfigured())
		{
			theConclusion = (T) mCacheStorage.loadConclusion(getTypeId(), aName, aVersion, aTenant, aThread);
		}
		
		return theConclusion;
	}

	public void add(T aConclusion, boolean aSaveToDisk) {
		add(aConclusion, aSaveToDisk, null);
	}
	
	protected void add(T aConclusion, boolean aSaveToDisk, TenantIdentifier aTenant) {
		if (aConclusion == null)
		{
			return;
		}
		
		// When the setting is on, null conclusion objects of preloaded types are not cached.
		if (gDisableNullConclusion && isPreLoad() && ((ConclusionBase) aConclusion).isNullObject()) {
			if (oLog.isDebugEnabled())
				oLog.debug("Ignore Caching of Null Conclusion(preload) object :" + aConclusion.getName());
			return;
		}
		
		String aName = aConclusion.getName();
		// The key is the upper-cased name, so it matches what getOrCreate and get look up.
		aName = StringUtils.toUpperCase(null, aName);
		
		ConclusionMemoryCache<T> conclusionCache = getOrCreateContextMap(aTenant);
		// The load time is stamped before put, so the entry is already stamped when other threads
		// can see it.
		aConclusion.setLoadTimeToMemory();		
		// put returns the previous entry under the same key. A non-null result means the old
		// conclusion was replaced, not added, so the size statistics below are not changed.
		T existingConclusion = conclusionCache.put(aName, aConclusion); 
		
		// first put same reference up there
		if (existingConclusion != null) {
			// maybe not an error - i suppose it could be a threading collision
			// the same conclusion was in memory twice. for us, this is a collateral cache eviction.
			if (oLog.isWarnEnabled()) {
				if (aTenant != null) {
          oLog.warn("existing implementation of conclusion "+aConclusion.getTypeName()+"!"+aConclusion.getName()+" replaced during put. in tenant context " + aTenant.getTenantName());
        } else {
          oLog.warn("existing implementation of conclusion "+aConclusion.getTypeName()+"!"+aConclusion.getName()+" replaced during put.");
        }
				if (aConclusion.getName() == null) {
					oLog.warnForced("null name", new Throwable()); // TODO remove this warnForced when this bug is tracked down.
				}
			}			
		}
		else {
			if (oLog.isDebugEnabled()) {
				if (aTenant != null) {
					oLog.debug("A new conclusion with name: "+ aName +" has been added to memory cache in tenant context: " + aTenant.getTenantName());
				} else {
					oLog.debug("A new conclusion with name: "+ aName +" has been added to memory cache");
				}
			}		
				
			// The high-water mark only grows, and it is reset to 0 by clearCache. Example: the
			// cache has grown to 40 entries and eviction has brought it down to 25; the mark stays
			// at 40.
			int concTypeSize = size();
			
			// if the size of the collection is greater than the "highwatermark" then set the highwatermark to the size.
			// this is so that we can tell how much the eviction is evicting.
			// highwatermark will be reset to 0 when clearFromMemory is called.
			if (concTypeSize > mCacheConfig.getHighWaterMark())
			{
				mCacheConfig.setHighWaterMark(concTypeSize);
				if(oLog.isDebugEnabled())
				{
					oLog.debug("HighWaterMark value has changed to "+mCacheConfig.getHighWaterMark()+" for the conclusion type: "+getTypeName());
				}
			}
			
			cumulativeConclusionsCount.incrementAndGet();
		}

		// Dependencies are recorded on every add, including replacements.
		updateDependencies(aConclusion, aTenant);
		
		// A save is queued only when the caller asks for it and storage is configured. Conclusions
		// loaded from storage are passed in with false.
		if (aSaveToDisk) {
			if (oLog.isDebugEnabled())
				oLog.debug("queuing save of new conclusion (not from disk) "+aConclusion.getTypeName()+"!"+aConclusion.getName());
				if (isExternalStorageConfigured())
				{
					mCacheStorage.possiblyQueuedSave(aConclusion);
				}
		} else {
			if (oLog.isDebugEnabled()) 
					oLog.debug("Conclusion with name "+ aName +" is not saved to database");
		}
	}
	
	//add an entry for every dependency that's on this conclusion.
	private void updateDependencies(Conclusion aConclusion, TenantIdentifier aTenant) {		
		// Types that can resolve their key from the dependent rule are invalidated by key, so they
		// keep no reverse index.
		if (!mCacheMetaData.canResolveKeyFromDependentRule())
		{
			ConcurrentMap<String, Set<T>> aDepmap = getOrCreateDepMap(aTenant);
	  	for (String dependencyKey : aConclusion.getDependencies())
	  	{
	  		boolean added = false;
	  		while (!added) {
	  		Set<T> dependencySet = aDepmap.get(dependencyKey);
	  		if (dependencySet == null)
	  		{
	  			// we create a new entry because we assume we should have another dependency to add.
	  			// anticipating the most likely code path, so that we can build it to be faster.	  				  			
					Set<T> newDependentConclusions =  Collections.synchronizedSet(new HashSet<T>(2, 0.75f)); // put a hashset of size 2 in for the dependencies		 
					// putIfAbsent settles the race between two threads that both saw no set. The
					// loser adopts the winner's set, so no conclusion is added to a set that was
					// discarded.
					dependencySet = aDepmap.putIfAbsent(dependencyKey, newDependentConclusions);	
					if (dependencySet == null) //were able to put in our conclusion so use it
					{
						dependencySet = newDependentConclusions;
					}
					//else used dependent conclusion from another thread 
	  		}
	  
	  		if (oLog.isDebugEnabled())
	  			oLog.debug("Conclusion with name "+ aConclusion.getName() +" is being added as dependency to " + dependencyKey);
	  		
	  		// A set that another thread has already dropped from the map is not used; the lookup is retried.
	  		synchronized (dependencySet) {
	  			if (aDepmap.get(dependencyKey) == dependencySet) {
	  				dependencySet.add((T) aConclusion);
	  				added = true;
	  			}
	  		}
	  		}
	  	}
		}
	}
	
	/**
	 * @param aTenantIdentifier can be null
	 */
	protected ConcurrentMap<String, Set<T>> getOrCreateDepMap(TenantIdentifier aTenantIdentifier) {
		return mDependencyMap;
	}

  	/**
  	 * this method will make not in memory any conclusions
  	 * which
  	 * 1) match the name of the pattern.
  	 * 2) or which have anything in their dependency chain, which starts with the name of the pattern
  	 * 
  	 * invalidation as a concept could invalidate multiple conclusions at a time
  	 * @param aKeys
  	 * @param aDeleteFromDatabase
  	 */
	public void invalidate(StringMap aKeys, boolean aDeleteFromDatabase, String[] aDependencyKeys) {
		String aKey = null;
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Invalidate invoked on cache for type: " + getTypeName() + " for rule " +  aKeys ); 
		}
		
		// Two invalidation paths. A resolvable key is invalidated directly. Otherwise every
		// conclusion recorded under each dependency key is invalidated, and the database row, if
		// wanted, is then removed through the key path.
		if (mCacheMetaData.canResolveKeyFromDependentRule()) {
  			aKey = resolveAndInvalidateByKey(aKeys, aDeleteFromDatabase);
  		} else {    				
  			if (oLog.isDebugEnabled())
  				oLog.debug("We cannot derive the key from rule data.");
  			// aDependencyKeys must not be null on this path. Null or empty entries are skipped by
  			// dirtyDependents.
  			for (String depKey : aDependencyKeys) {    					
  				dirtyDependents(aKeys, depKey, aDeleteFromDatabase);					
  			}	
  			
  			if (aDeleteFromDatabase) {
  				resolveAndInvalidateByKey(aKeys, aDeleteFromDatabase);
  			}
  		}
		
		/*If the PreLoad flag is set then the above methods having cleared the conclusion cache and also having
		written the new conclusion to database, helps in loading a fresh copy of the conclusion*/
		if(aKey!=null){
			preLoad(aKey);
		}
	}
  	
  	private String resolveAndInvalidateByKey(StringMap aKeys, boolean aDeleteFromDatabase) {
		String aKey;
  		// When the metadata says the change affects the whole type, everything is cleared and no
  		// single key is returned.
  		if (mCacheMetaData.shouldInvalidateAll(aKeys)) {
			invalidateAll(aDeleteFromDatabase);
			return null;
		}
			
  		aKey = mCacheMetaData.resolveKeyFromRule(aKeys);
  		
  		if (oLog.isDebugEnabled()) {
  			oLog.debug("The key derived from rule data is, " + aKey);
  		}
  			
  		invalidateByKey(aKeys, aKey, aDeleteFromDatabase, null);
  		
  		return aKey;
  	}


	protected void invalidateAll(boolean aDeleteFromDatabase) {
		clearAll(null, aDeleteFromDatabase);
	}
	
	/**
	 * this method will make not in memory any conclusions which have anything in their dependency chain,
	 * which starts with the name of the pattern when the rule name can't be used as the key
	 */
	private void dirtyDependents(StringMap aKeys, String aDepKey, boolean aDeleteFromDatabase){
		
		if(aDepKey == null || aDepKey.length() == 0)
		{
			return;
		}
		Set dependentConclusions = getFromDependencies(aDepKey);
		Set<String> depedentConcKeys = new HashSet<String>();

		// The names are copied out first because invalidateByKey removes each conclusion from this
		// same dependency set. Iterating the live set while it shrinks would fail.
		if (dependentConclusions != null && dependentConclusions.size() > 0) {
			Conclusion conclusion;
			// copy keys to be cleared to a new set, 
			// so that we don't modify the source set, 
			// which can cause errors if we iterate it.
			
			Iterator iter = dependentConclusions.iterator();
			while (iter.hasNext()) {
				conclusion = (Conclusion) iter.next();
				if (oLog.isDebugEnabled())
					oLog.debug("clearing cached conclusion " + conclusion.getTypeName() + "!" + conclusion.getName() + "!"
							+ conclusion.getVersion() + " from memory because of change to dependency " + aDepKey);
				depedentConcKeys.add(conclusion.getName());
			}
			
			for (String key : depedentConcKeys) {
				invalidateByKey(aKeys, key, aDeleteFromDatabase, null); 
			}
		}
	}
  	  	
  	protected Set getFromDependencies(String aDepKey) {
  		Set dependentConclusions = null;
  		if (mDependencyMap != null)
  		{
  			dependentConclusions = mDependencyMap.get(aDepKey);
  		}
  		
  		return dependentConclusions;
  	}
  	  	
  	/**
  	 * A preload runs only for types flagged as preloaded. It holds the key lock so the fresh copy
  	 * cannot race with a concurrent load of the same name.
  	 */
  	protected void preLoad(String aName) {
  		if(mCacheMetaData.isPreLoad()) {
  				  			
  			IPRThread thread = (IPRThread) ThreadContainer.get();
  			aName = StringUtils.toUpperCase(null, aName);  				
  			
  			if(oLog.isDebugEnabled())
  				oLog.debug("Preloading conclusion with name: "+ aName); 
  			  
  			try {
  				mLock.lock(aName);
  				
  				if (oLog.isDebugEnabled()) {
  					oLog.debug("Lock Acquired in preLoad for " + aName); 
  				}
  				
  				T newConclusion = (T) mCacheMetaData.preLoad(thread, aName, null, null);
	  			  				
  				// A preloaded conclusion is queued for saving whenever it says it belongs in the
  				// database.
  				if(newConclusion!=null)
  						add(newConclusion, newConclusion.shouldBeReflectedInDatabase(), null);
  			} finally {
  				if (oLog.isDebugEnabled()) {
  					oLog.debug("Lock Released in preLoad for " + aName); 
  				}
  			
  				mLock.unlock(aName);
  			}
  		}
	}
	
  	public void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase, Map aPulseInfo) {

		// Blank names are ignored, so a key that could not be resolved never removes anything.
		if (StringUtils.isBlank(aName))
		{
			return;
		}

		remove(aName, null, aDeleteFromDatabase, aKeys, aPulseInfo);
  	}

	protected void clearCache(String aTenantName) {
		clearOneDictionary(memoryStorageStrategy);
		resetHighWaterMark();
	}
	
	protected void clearOneDictionary(ConclusionMemoryCache<T> theOne) {
		// Pending saves are dropped before the entries go, so nothing that was cleared from memory
		// is written back to storage afterward.
		theOne.forEachConclusion(removeToBeSaved);
		theOne.clear();
	}
	
	protected void resetHighWaterMark() {
		if (mCacheConfig != null) {
			mCacheConfig.setHighWaterMark(Integer.valueOf(0));
		}
	}
	
	protected void removeToBeSaved(T conclusion) {
		if (conclusion != null && isExternalStorageConfigured()) {
			mCacheStorage.removeToBeSaved(conclusion);
		}
	}
	
	protected boolean isExternalStorageConfigured() {
		return mCacheStorage != null;
	}
	
	protected void addToBeSaved(PREngineCache aConclusion) {
		if (isExternalStorageConfigured())
			mCacheStorage.addToBeSaved(aConclusion);
	}
	
	@Override
	public void drain() {
		memoryStorageStrategy.drain();
	}
	
	public int clearFromMemory(String aTenantName) {
		int numCleared = 0;

		try {
			// The count is read under the all-keys lock, so no add can change it between size()
			// and the clear.
			mLock.lockAllKeys();

			numCleared = size();

			if (oLog.isDebugEnabled())
				oLog.debug("clearing " + numCleared + " cached conclusions from memory of type " + getTypeName());

			// The dependency sets are emptied before the entries are removed. Their keys stay in
			// the map with empty sets.
			removeAllDependencies(aTenantName);

			clearCache(aTenantName);
		} finally {
			mLock.unlockAllKeys();
		}

		return numCleared;
	}
	
  public ConclusionAction<Void, T> removeToBeSaved = new ConclusionAction<Void, T>(){
    @Override
    public Void action(T conclusion) {
      removeToBeSaved(conclusion);
      return null;
    }
  };
	
	public int size(String aTenantName) {
		return size();
	}
	
	@Override
	public void dump(PrintWriter aWriter) {
	  memoryStorageStrategy.forEachConclusion(getConclusionWriter(aWriter));
	}
	
	ConclusionAction<Void, T> getConclusionWriter(final PrintWriter aWriter) {
    return new ConclusionTypeCacheImplClosure2(this, aWriter);
	}
	
	@Override
	public void conclusionUsageReport(final StringBuilder stringBuilder) {
	  
	  memoryStorageStrategy.forEachConclusion(getConclusionUsageReport(stringBuilder));	 
	}
	
	ConclusionAction<Void, T> getConclusionUsageReport(final StringBuilder stringBuilder) {
	  return new ConclusionAction<Void, T>() {
      public Void action(T conclusion) {
        ConclusionCacheUtils.conclusionUsageReport(conclusion, stringBuilder);
        return null;
      }
    };
	}
	
	public long estimateSize() {
	  return memoryStorageStrategy.sumReduce(getConclusionSizer()).intValue();
	}
	
  ConclusionAction<Integer, T> getConclusionSizer() {
    return new ConclusionTypeCacheImplClosure3(this);
  }
	
	public long getDependencyConclusionSize() {
		return calculateDependecySizes(mDependencyMap);
	}
	
  /**
   * The estimate for each dependency key is the map entry overhead, plus the key string, plus the
   * set overhead, plus the per-element overhead times the set size. Example: a key whose set holds
   * 3 conclusions adds the set-entry overhead three times.
   */
  protected long calculateDependecySizes(ConcurrentMap<String, Set<T>> aConclusionDepMap) {
		// add up size of all collections of children in dependency map
		long totalSize = 0;
		
		if (aConclusionDepMap != null)
		{
			Iterator iter = aConclusionDepMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
						
				totalSize += MemoryEstimationImpl.getInstance().getHashMapEntryOverhead();
				String key = (String) entry.getKey();
				
				totalSize += MemoryEstimationImpl.getInstance().estimateString(key, false, true);
				totalSize += MemoryEstimationImpl.getInstance().getHashSetOverhead();
				int setSize = ((Set) entry.getValue()).size();
				totalSize += (MemoryEstimationImpl.getInstance().getHashSetEntryOverhead() * setSize);			
			}
		}
		return totalSize;
	}
	
	@Override
	public ConclusionTypeConfig getConfig() {
		return this.mCacheConfig;
	}

	@Override
	public T getForDebug(String aName) {
	  return memoryStorageStrategy.findFirst(getPartialNameMatcher(aName));
	}
	
  ConclusionAction<Boolean, T> getPartialNameMatcher(final String aName) {
    return new ConclusionTypeCacheImplClosure4(this, aName);
  }
		
	@Override
	public T peek(String aName) {
		return memoryStorageStrategy.peek(aName);
	}
	
	@Override
	public int size() {
		return memoryStorageStrategy.getConclusionCount();
	}
	
	//acquire all keys lock
	protected int clearAll(String aTenantName, boolean aFromStorage) {
		int resultCount = 0;
		 
		try {
			mLock.lockAllKeys();
			// The returned count is the number removed from memory, unless storage is cleared too;
			// then it is the storage count.
			resultCount = clearFromMemory(aTenantName);
			
			if (aFromStorage) {
				resultCount = clearFromStorage(aTenantName);
			}
		} finally {
			mLock.unlockAllKeys();
    }
		
		return resultCount;				
	}

	public int clearFromDataBase(String aTenantName) {
		int resultCount = 0;
		 
		try {
			mLock.lockAllKeys();
			resultCount = clearFromStorage(aTenantName);
		} finally {
			mLock.unlockAllKeys();
		}
		
		return resultCount;				
	}
	
	private int clearFromStorage(String aTenantName) {
		int numCleared = 0;
		if (isExternalStorageConfigured())
		{
			numCleared = mCacheStorage.clear(aTenantName, getTypeName());
		}
		return numCleared;
	}

	public int getTypeId() {
		return mCacheMetaData.getTypeID();
	}
	
	public String getTypeName() {
		return mCacheMetaData.getTypeName();
	}

	public T removeFromMemory(PREngineCache aConclusion) {
		T result = null;
		
		String aName = ((Conclusion)aConclusion).getName();
		String tenantName = ((ConclusionBase) aConclusion).getTenantName();
		// The tenant map is used only in a multi-tenant node and when the conclusion has a tenant
		// name. Otherwise the default map is used.
		ConclusionMemoryCache<T> conclusionCache = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment() && tenantName != null ? 
		    getOrCreateContextMap(new TenantIdentifier(tenantName)) : getOrCreateContextMap(null); 
		try {

			mLock.lock(aName);				

			result = conclusionCache.remove(aName); 

			if(result!=null){						
				// Dependency records exist only for types that cannot resolve their key, so only
				// those are cleaned up.
				if (!mCacheMetaData.canResolveKeyFromDependentRule())
					removeDependencies(result, tenantName);					

				// remove the entry if we had a pending save
				removeToBeSaved(result);				   									
			}
			else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("tried to remove conclusion " + getTypeName() + "!" + aName + " but it was not in cache.");
				}
			}									
		} finally {
			mLock.unlock(aName);	
		}
		
		return result;
	}	
	
	protected T remove(String aName, String aTenantName, boolean aDeleteFromDatabase, StringMap aKeys, Map aPulseInfo) {
	  T result = null;
	  aName = StringUtils.toUpperCase(null, aName);
	  ConclusionMemoryCache<T> conclusionCache = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment() && aTenantName != null ? 
	      getOrCreateContextMap(new TenantIdentifier(aTenantName)) : getOrCreateContextMap(null); 
	  
	  try {
	    mLock.lock(aName);
	    if (oLog.isDebugEnabled()) {
	      oLog.debug("Lock Acquired in remove for " + aName + " in tenant, " + aTenantName); 
	    }

			// Updatable types are updated in place and queued for saving instead of being evicted.
			// They stay in memory and keep their dependency entries. When the entry is absent, the
			// database row is still deleted if asked.
			if (mCacheMetaData.isUpdatable()) {
				result = conclusionCache.get(aName);

				if (result != null) {
					// update this conclusion and place it in the write queue
					update(result, aKeys);
					addToBeSaved(result);
				} else {
					// if there is no way to resolve the key, we need to delete the conclusion from the Database.
					if (aDeleteFromDatabase) {
						if (isExternalStorageConfigured()) {
							deleteConclusion(aName, getVersion(), aTenantName);
						}
					}
				}
			} else {
				result = conclusionCache.remove(aName);
				if (result != null) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Removed conclusion " + getTypeName() + "!" + aName + " in tenant, " + aTenantName);
					}
					if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
						removeDependencies(result, aTenantName);
					}

					// remove the entry if we had a pending save
					removeToBeSaved(result);
				} else {
					if (oLog.isDebugEnabled()) {
						oLog.debug("tried to remove conclusion " + getTypeName() + "!" + aName + " but it was not in cache.");
					}
				}
  
				if (aDeleteFromDatabase) {
					if (isExternalStorageConfigured()) {
						deleteConclusion(aName, getVersion(), aTenantName);
					}
				}
				// A pulse is published only when the caller passes an "action" entry in the pulse
				// info.
				if (aPulseInfo != null && aPulseInfo.containsKey(PULSE_ACTION)) {
					addToUpdatesCache(aName, aTenantName, (String) aPulseInfo.get(PULSE_ACTION));
				}
			}
		} finally {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Lock Released in remove for " + aName + " in tenant, " + aTenantName); 
			}
			mLock.unlock(aName);	
		}
		return result;
	}

	protected void removeDependencies(Conclusion aConclusion, String aTenantName) {
		removeDependencies(aConclusion, mDependencyMap);
	}
	
	/**
	 * this takes only a single conclusion type.
	 * it is specific to this typed map. 
	 * 
	 * it removes any dependency records for this conclusion before returning.
	 */
	protected void removeDependencies(Conclusion aConclusion, ConcurrentMap<String, Set<T>> aConclusionDepMap)
	{
		if (aConclusionDepMap == null)
		{
			return;
		}
		
		Set dependentConclusions = null;
	
		String []dependencyList = aConclusion.getDependencies();
		for (int i = 0; i < dependencyList.length; i++) {
			String dependency = dependencyList[i];
			if(dependency != null){
				dependentConclusions = (Set) aConclusionDepMap.get(dependency);
				if (dependentConclusions != null) {
					if (oLog.isDebugEnabled())
						oLog.debug("Conclusion with name: "+ aConclusion.getName() +" is being removed from dependency list of " + dependency);
					synchronized (dependentConclusions) {
					dependentConclusions.remove(aConclusion);
					// An empty dependency set is dropped so the map does not keep keys with no
					// dependents.
					if (dependentConclusions.size() == 0) {
						aConclusionDepMap.remove(dependency, dependentConclusions);
					}
					}
				}
			}
		}
	}

	private int clearFromStorage() {
		int numCleared = 0;
		if (isExternalStorageConfigured())
		{
			numCleared = mCacheStorage.clear(null, getTypeName());
		}
		return numCleared;
	}
	
	public boolean isPreLoad () {
		return mCacheMetaData.isPreLoad();

	}

	/**
	 * Used for clearing all the mDependencyMap leftover in the memory
	 * when the cache is marked dirty
	 */
	protected void removeAllDependencies(String aTenantName) {
		removeAllDependencies(mDependencyMap);
	}
	
	/**
	 * this method empties out the dependency map that is passed in.
	 * it should be synchronized outside of the call to this method to make it thread safe.
	 * @param aDependencyMap the dependency map to empty.
	 */
	protected void removeAllDependencies(ConcurrentMap<String, Set<T>> aDependencyMap) {
		// The caller must hold the all-keys lock. This method only empties each set and leaves the
		// keys in place.
		if (aDependencyMap != null) {
			Iterator depIter = aDependencyMap.values().iterator();
			while (depIter.hasNext()) {
				Iterator concIter = ((Set) depIter.next()).iterator();
				while (concIter.hasNext()) {
					concIter.next();
					concIter.remove();
				}
			}
		}
	}
	
	public boolean checkIfDependentRule(String aClassName) {
		return mCacheMetaData.checkIfDependentRule(aClassName);
	}
	
	@Override
	public int dumpFromDataBase(PrintWriter aWriter) {
		String aType = getTypeName();
		ClipboardPage listPage = ClipboardPageFactory.acquire();
		int resultCount = 0;

		if (isExternalStorageConfigured())
		{
			resultCount = mCacheStorage.listConclusions(listPage, null, aType);
		}
		// The output is a count line and then CSV rows of Type, Name, Version and Create Date. A
		// row whose stored object cannot be read is written from the page fields, with an error
		// marker in place of the dump.
		aWriter.print(aType);
		aWriter.print(" - Count: ");
		aWriter.print(resultCount);
		aWriter.print("\n");
		aWriter.print("Type,Name,Version,Create Date\n");
		
		Iterator listIter = listPage.getProperty("pxResults").iterator();
		while(listIter.hasNext()){
			ClipboardPage concPage = ((ClipboardProperty)listIter.next()).getPageValue();
			// ditch the null/creation check because this is just for dumping to the file.
			String concType = concPage.getString("pyConclusionType");
			String concVersion = concPage.getString("pyConclusionVersion");
			
			ConclusionWrapper wrapper = (ConclusionWrapper)concPage.getObject("pyConclusionObject");
			
			Conclusion conclusion = null;
			
			try {
				conclusion = wrapper.getConclusion();
			} catch (NullPointerException ex) {
				oLog.error("caught null pointer exception when deserializing conclusion: "+concType+" "+concPage.getString("pyConclusionName")+" "+concVersion, ex);
			} catch (IOException ex) {
				oLog.error("caught io exception when deserializing conclusion: "+ex.getMessage(), ex);
			}
			
			if (conclusion == null) {
				dumpConclusionHeadline(concType, concPage.getString("pyConclusionName"), concVersion, 
						concPage.getString("pxCreateDateTime"), aWriter);
				
				// print an error
				aWriter.print(",Error while loading conclusion from database.\n");
			}
			else {
				dumpConclusionHeadline(conclusion, concPage.getString("pxCreateDateTime"), aWriter);
				// dump the conclusion
				conclusion.dump(aWriter);
				
			}
		}
		
		return resultCount;
	}
	
	private void dumpConclusionHeadline(Conclusion aConclusion, String aCreateDate, PrintWriter aWriter) {
		dumpConclusionHeadline(aConclusion.getTypeName(), aConclusion.getName(), aConclusion.getVersion(), aCreateDate, aWriter);
	}

	private void dumpConclusionHeadline(String aType, String aName, String aVersion, String aCreateDate, PrintWriter aWriter) {
		aWriter.print(aType);
		aWriter.print(",");
		aWriter.print(aName);
		aWriter.print(",");
		aWriter.print(aVersion);
		aWriter.print(",");
		// A missing create date is written as an empty field.
		aWriter.print(aCreateDate == null ? "" : PREngineProvider.getExec().getDateTimeUtils().getDate(aCreateDate).toString());
		aWriter.print("\n");
	}

	public void deleteConclusion(String aName, String aVersion, String aTenantName) {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.deleteConclusion(getTypeName(), aName, aVersion, aTenantName);
		}
	}

	@Override
	public int listConclusions(ClipboardPage aListPage) {
		int result = 0;
		if (isExternalStorageConfigured())
		{
			result = mCacheStorage.listConclusions(aListPage, null, getTypeName());
		}
		return result;
	}
	
	@Override
	public int listConclusions(ClipboardPage aListPage, String aInsNameFilter) {
		int result = 0;
		if (isExternalStorageConfigured())
		{
			result = mCacheStorage.listConclusionsByNameFilter(aListPage, getTypeName(), aInsNameFilter);
		}
		return result;
	}

	@Override
	public int getNumConclusionsCreated() {
		return mNumConclusionsCreated.get();
	}
	

	@Override
	public int getCacheHitCount() {
		return cacheHitCount.get();
	}

	@Override
	public int getCacheMissCount() {
		return cacheMissCount.get();
	}
	
	@Override
	public int getCumulativeConclusionsCount() {
		return cumulativeConclusionsCount.get();
	}

	@Override
	public void saveAllOutstandingConclusions() {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.saveAllOutstandingConclusions();
		}
	}

	@Override
	public boolean spinOffConclusionSaves(IPRThread aThread) {
		boolean result = false;
		if (isExternalStorageConfigured())
		{
			result = mCacheStorage.spinOffConclusionSaves(aThread);
		}
		return result;
	}

	@Override
	public int clearALLConclusionsFromDB() {
		int result = 0;
		if (isExternalStorageConfigured())
		{
			result = mCacheStorage.clearALLConclusionsFromDB();
		}
		return result;
	}

	@Override
	public void clearDBSaveCandidatesCount() {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.clearDBSaveCandidatesCount();
		}
	}

	@Override
	public void pruneEntries() {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.pruneEntries();
		}
	}

	@Override
	public void saveConclusion(PREngineCache aConclusion) {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.writeConclusionToDatabase((Conclusion)aConclusion);
		}
	}

	@Override
	public void saveConclusionsNow() {
		if (isExternalStorageConfigured())
		{
			mCacheStorage.spinOffConclusionSavesNow();
		}
	}
	
	@Override
	public double getToBeSavedToDBCount() {
		double result = 0.0;
		
		if (isExternalStorageConfigured()) {
			result = mCacheStorage.toBeSavedSize();
		}
		
		return result;
	}
	
	@Override
	public void setEnableConclusionWriteThrottling(boolean aValue) {
		if (isExternalStorageConfigured()) {
			mCacheStorage.setEnableConclusionWriteThrottling(aValue);
		}
	}
	
	/** Use the PR_SYS_SETTINGS setting to control the feature instead */
	@Deprecated
	static void setSettingValueForNullConclusion(boolean aDisableNullConclusion) {
		// Overrides the value read from the system setting at class load. It is not volatile, so
		// other threads may not see the change at once.
		gDisableNullConclusion = aDisableNullConclusion;
	}

	@Override
	public int clear() {
		return clearAll(null, true);
	}
	
	@Override
	public String getVersion() {
		return mCacheMetaData.getVersion();
	}
	
	/**
	 * @param thread can be null
	 */
	@Override
	public void flushRuleApplicationConclusionByToken(String aToken, boolean aDeleteFromDatabase, IPRThread thread)
	{
		// Without external storage there is no database to reload from or delete in, so the flag
		// is forced to false.
		aDeleteFromDatabase &= isExternalStorageConfigured();

		Set<T> conclusionsToFlush = null;

		try {
			// All keys stay locked for the whole flush, so no conclusion can be loaded or added
			// between the token search and the removals.
			mLock.lockAllKeys();

			if (aDeleteFromDatabase) {
				// load all conclusions of this type from the database to the cache
				BaseConclusionsLoader conclusionsLoader = new BaseConclusionsLoader(getTypeId(),
						"%");

				ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();

				ConclusionCachePreLoader.loadConclusions(conclusionCache, conclusionsLoader, thread);
			}

			// getByToken returns a separate set from findAll, so remove() below can change the
			// memory cache while this loop runs.
			conclusionsToFlush = getByToken(aToken);

			for (Conclusion conc : conclusionsToFlush) {
				if (oLog.isDebugEnabled())
				{
					oLog.debug("flushConclusionsByToken(): removing from memory: " + conc.getName());
				}

				// The per-key lock taken inside remove() is allowed here because this thread
				// already holds the write side of allKeysLock.
				remove(conc.getName(), ((ConclusionBase)conc).getTenantName(), aDeleteFromDatabase, null, null);
			}	

			// remove no longer valid versions in the database.
			if (aDeleteFromDatabase) 
			{
				deleteOtherVersions();

				// The pulse name is "@PZWORKPOOL" joined to the token by the instance-name
				// delimiter.
				String pulseName = StringUtils.concat(1, "@PZWORKPOOL", PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter(), aToken);
				addToUpdatesCache(pulseName, null, "flushConclusionsByToken");
			}
		}		
		finally {
			mLock.unlockAllKeys();
		}
	}

	protected Set<T> getByToken(String aToken) {
    return memoryStorageStrategy.findAll(getRequiresInvalidationOnToken(aToken));
  }
	
  ConclusionAction<Boolean, T> getRequiresInvalidationOnToken(final String aToken) {
    return new ConclusionTypeCacheImplClosure5(this, aToken);
  }
	
	protected void deleteOtherVersions(){
		if (isExternalStorageConfigured())
		{
			mCacheStorage.deleteOtherVersions(getTypeName(), getVersion(), null);
		}
	}
	
	protected void addToUpdatesCache(String aName, String aTenantName, String anAction){
		if (isExternalStorageConfigured())
		{
			if (oLog.isDebugEnabled()){
				oLog.debug("flushApplicationConclusion(): Publishing pulse "+ aName);
			}
			mCacheStorage.addToUpdatesCache(getTypeName(), aName, getVersion(), null, anAction);
		}
	}	
	
	protected T create(String aName, @SuppressWarnings("rawtypes") Map aInitParams, TenantIdentifier aTenant, IPRThread aThread) {
		Conclusion conclusion = null;

		// A conclusion is created only when the type does not need the property-lookup check, or
		// when the thread has property lookup enabled. Otherwise null is returned and nothing is
		// cached.
		if (!mCacheMetaData.mustCheckPropertyInfoLookupEnabled()
				|| (aThread != null && aThread.getPropertyInfoLookupEnabled())) {
			// Save off off setting for later restoration and set it to false
			// this disables automatic lookup data notification
			boolean acDisabled = false;
			boolean ieEnabled = false;

			if (aThread != null) {
				acDisabled = aThread.getDisableAutoChaining();
				ieEnabled = aThread.getInferenceEngineEnabled();

				// Auto-chaining is turned off and the inference engine disabled while the
				// conclusion is built. The finally block below restores the thread's original
				// values even if construction throws.
				aThread.setDisableAutoChaining(true);
				aThread.setInferenceEngineEnabled(false);
			}
			try {
				conclusion = mCacheMetaData.newInstance();

				if (conclusion != null) {
					// Save off thread setting for later restoration and set it to false
					// this disables automatic lookup data notification
					boolean originalPropertyInfoLookupEnabled = aThread.getPropertyInfoLookupEnabled();
					
					// done after the constructor call, because we still want to be able to lookup data in the init code.
					if (mCacheMetaData.mustCheckPropertyInfoLookupEnabled())
						aThread.setPropertyInfoLookupEnabled(false);
					
					try {
						if (aInitParams != null) {
							((ConclusionBase) conclusion).initialize(aName, aInitParams, aTenant);
						} else {
							((ConclusionBase) conclusion).initialize(aName, aTenant);
						}
					} finally {
						// Restore the original thread setting for property lookup
						aThread.setPropertyInfoLookupEnabled(originalPropertyInfoLookupEnabled);
					}
				}
			} finally {
				// Restore the original thread setting for chaining
				if (aThread != null) {
					aThread.setDisableAutoChaining(acDisabled);
					aThread.setInferenceEngineEnabled(ieEnabled);
				}
			}
		}
		if (conclusion != null) {
			if (oLog.isDebugEnabled()) {
				if (aTenant != null) {
					oLog.debug("created new conclusion: "+ aName +" in tenant context: " + aTenant.getTenantName());
				} else {
					oLog.debug("created new conclusion: "+ aName);
				}
			}

			// Counts only successful creations, not lookups or loads.
			mNumConclusionsCreated.incrementAndGet();
		}

		return (T) conclusion;
	}	
	
	private void update(Conclusion conlcusion, StringMap aKeys) {
		// Only the CEP event metadata type supports in-place updates. Any other updatable type
		// throws here while the key lock is held, and the lock is released by remove's finally.
		if (mCacheMetaData instanceof CEPEventRuleConclusionImpl) {
			((CEPEventRuleConclusionImpl)mCacheMetaData).updateCEPEventConclusionCache((CEPEventRuleConclusionImpl)conlcusion, aKeys);
		}
		else {
			throw new UnsupportedOperationException("Update operation is not supported for this type");
		}
	}

  @Override
  public void setMinimumWriteAge(long aNewValue) {
    if (isExternalStorageConfigured()) {
      mCacheStorage.setMinimumWriteAge(aNewValue);
    }
  }

	static LogHelper access$000() {
		return oLog;
	}
  
	/**
	 * Two-level lock. Every per-key lock first takes the shared read side of allKeysLock, and
	 * lockAllKeys takes the exclusive write side. So a whole-cache operation waits for all key
	 * holders to finish, and it blocks new ones until it ends. Both sides are reentrant. A thread
	 * holding lockAllKeys may still lock single keys and may call lockAllKeys again, as clearAll
	 * does through clearFromMemory. A thread holding only a key lock must never call lockAllKeys,
	 * because a read hold cannot be upgraded and the thread would wait on itself.
	 */
	class ConclusionKeyBasedLock extends KeybasedLock {
		final ReentrantReadWriteLock allKeysLock = new ReentrantReadWriteLock();

		public void lockAllKeys() {
			allKeysLock.writeLock().lock();
		}

		public void unlockAllKeys() {
			allKeysLock.writeLock().unlock();
		}

		@Override
		public void lock(Object aName) {
			// The read side is taken before the key lock, and unlock releases them in the reverse
			// order. Keep this order in both methods so that lockAllKeys never waits behind a
			// thread parked on a key lock.
			allKeysLock.readLock().lock();
			super.lock(aName);
		}

		@Override
		public void unlock(Object aName) {
			// Release in the reverse order of lock(): the key first, then the read side of
			// allKeysLock.
			super.unlock(aName);
			allKeysLock.readLock().unlock();
		}
	}
	
}
