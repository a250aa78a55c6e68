package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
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

@SuppressWarnings("rawtypes")
public class ConclusionTypeCacheImpl<T extends Conclusion> implements ConclusionTypeCache<T>{

    public static final String COPYRIGHT = "Copyright (c) 2014  Sample Vendor";
    public final static String VERSION = ModuleVersion.register("$Id: ConclusionTypeCacheImpl.java 0 2019-10-10 14:58:59Z - $");

    static final String PULSE_ACTION = "action";
    private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);
    private static boolean gDisableNullConclusion = PREngineProvider.getExec().getSettings().getAsBoolean(
            "conclusion/cache/FieldValue/DisableNullConclusion", false);

    private ConcurrentMap<String, Set<T>> mDependencyMap;
    ConclusionCacheStorage mCacheStorage;
    CacheElementMetaData mCacheMetaData;
    ConclusionTypeCacheImpl<T>.ConclusionKeyBasedLock mLock = new ConclusionKeyBasedLock();
    private AtomicInteger mNumConclusionsCreated = new AtomicInteger(0);
    private AtomicInteger cacheHitCount = new AtomicInteger(0);
    private AtomicInteger cacheMissCount = new AtomicInteger(0);
    private AtomicInteger cumulativeConclusionsCount = new AtomicInteger(0);
    private ConclusionTypeConfig mCacheConfig;

    private ConclusionMemoryCache<T> memoryStorageStrategy;

    public ConclusionTypeCacheImpl(CacheElementMetaData aCacheMetaData, ConclusionCacheStorage aCacheStorage) {
        this.mCacheConfig = new ConclusionTypeConfigImpl(aCacheMetaData);
        this.mCacheMetaData = aCacheMetaData;
        this.mCacheStorage = aCacheStorage;
        this.memoryStorageStrategy = getStrategyImplementation();

        if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
            mDependencyMap = new ConcurrentHashMap<String, Set<T>>();
        }
    }

    ConclusionMemoryCache<T> getStrategyImplementation(){
        switch(mCacheConfig.getStrategy()){
        case MRU: 
            return new MRUConclusionCache<T>(mCacheMetaData.getTypeName(), this.mCacheConfig);
        case UNBOUNDED:
            return new UnboundedConclusionCache<T>();
        default:
            throw new PRRuntimeException("Unknown ConclusionMemoryCache strategy " + mCacheConfig.getStrategy());
        }
    }

    @Override
    public T getOrCreate(String aName) {
        // it IS legal AND meaningful for the service to create
        // AND cache a conclusion WITHOUT external initialization
        return getOrCreate(aName, null);
    }

    @Override
    public T getOrCreate(String aName, Map aInitParams) {
        if (aName == null) {
            // N.B. this is currently OK, as we don't cache null conclusion objects in memory.
            return null;
        }

        aName = StringUtils.toUpperCase(null, aName);
        return getOrCreateFromContext(aName, aInitParams, null);
    }

    protected T getOrCreateFromContext(String aName, Map aInitParams, TenantIdentifier aTenant) {
        // try for an in-memory result
        T theConclusion = getFromContext(aName, aTenant);

        // attempt database if necessary
        if (theConclusion == null) {
            //in-memory miss: load or create the conclusion based on the name and tenant
            theConclusion = loadOrCreateFromContext(aName, aInitParams, aTenant);
            cacheMissCount.incrementAndGet();
        } else {
            cacheHitCount.incrementAndGet();
        }
        return theConclusion;
    }

    @Override
    public T get(String aName, String aVersion) {
        if (aName == null) {
            // N.B. this is currently OK, as we don't cache null conclusion objects in memory.
            return null;
        }

        aName = StringUtils.toUpperCase(null, aName);

        return getOrLoadFromContext(aName, aVersion, null);
    }

    protected T getOrLoadFromContext(String aName, String aVersion, TenantIdentifier aTenant) {
        T theConclusion = getFromContext(aName, aTenant);
        if (theConclusion == null) {  //conclusion was not in-memory- check the database
            try {
                // Callers first look in memory without the lock, so hits take no lock. The lock is
                // only taken on a miss, before loading from storage.
                mLock.lock(aName);

                // make another attempt in case a parallel threads added the conclusion to memory
                // while this thread was blocked waiting on a lock
                theConclusion = getFromContext(aName, aTenant);
                if(theConclusion == null){
                    theConclusion = loadFromStorage(aName, aVersion, aTenant, null);
                    if (theConclusion != null) {
                        add(theConclusion, false, aTenant);
                    }
                }
            } finally {
                mLock.unlock(aName);
            }
        }
        return theConclusion;
    }

    private T loadOrCreateFromContext(String aName, Map aInitParams, TenantIdentifier aTenant){
        //we are going to put a conclusion in memory - see if we are able to
        IPRThread thread = null;
        // An explicit "thread" entry in the init params takes precedence over the thread bound to
        // the current context.
        if (aInitParams != null && aInitParams.containsKey("thread")) {
            thread = (IPRThread) aInitParams.get("thread");
        } else {
            thread = (IPRThread) ThreadContainer.get();
        }

        // Returns null without taking the lock in three cases: no thread, no database, or lookups
        // disabled on the thread. The caller then gets null even though nothing was cached.
        if(thread == null || thread.getDatabase() == null || thread.getDisableConclusionCacheLookup()){
            //we have no access to see if the conclusion is in memory.  Do not force locking here and cause contention.
            return null;
        }

        T result = null;
        boolean saveToStorage = false;

        try {
            mLock.lock(aName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Lock Acquired in loadOrCreateFromContext for " + aName);
            }

            // make another attempt in case a parallel threads added the conclusion to memory
            // while this thread was blocked waiting on a lock
            result = getFromContext(aName, aTenant);
            if (result == null) {
                //conclusion was not in-memory- check the database, active thread required for loading
                result = loadFromStorage(aName, getVersion(), aTenant, thread);
                if (result == null){
                    //Not in memory and Not in database. Create a new conclusion
                    result = create(aName, aInitParams, aTenant, thread);
                    if(result != null){
                        // Only freshly created conclusions can be queued for a database write, and
                        // only if the conclusion itself asks to be reflected there.
                        saveToStorage =  result.shouldBeReflectedInDatabase(); 
                    }else{
                        saveToStorage = false;
                    }
                } 
                // add ignores a null result, so a failed create leaves nothing cached.
                add(result, saveToStorage, aTenant);
            } else{ //NOT NULL: in-memory hit
                if (oLog.isDebugEnabled()){
                    if (aTenant != null){
                        oLog.debug("Conclusion with name "+aName+" found in memory cache at second attempt after lock in tenant context: "+aTenant.getTenantName());
                    }else{
                        oLog.debug("Conclusion with name "+aName+" found in memory cache at second attempt");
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
    }

    protected T getFromContext(String aName, TenantIdentifier aTenant){
        return memoryStorageStrategy.get(aName);
    }

    ConclusionMemoryCache<T> getOrCreateContextMap(@SuppressWarnings("unused") TenantIdentifier aTenant){
        return memoryStorageStrategy;
    }

    protected T loadFromStorage(String aName, String aVersion, TenantIdentifier aTenant, IPRThread aThread) {
        if(isExternalStorageConfigured())
            return (T) mCacheStorage.loadConclusion(getTypeId(), aName, aVersion, aTenant, aThread);
        else
            return null;
    }

    @Override
    public void add(T aConclusion, boolean aSaveToDisk) {
        add(aConclusion, aSaveToDisk, null);
    }

    /**
     * Add a conclusion to the cache.
     */
    protected void add(T aConclusion, boolean aSaveToDisk, TenantIdentifier aTenant) {
        if(aConclusion == null)
            return;

        // Only preload types skip caching null-object conclusions, and only when the setting is
        // enabled. Other types still cache them.
        if (gDisableNullConclusion) {
            if (isPreLoad()) {
                if (((com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase) aConclusion).isNullObject()) {
                    // don't cache null conclusions of preload types
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Ignore Caching of Null Conclusion(preload) object :" + aConclusion.getName());
                    }
                    return;
                }
            }
        }

        String aName = aConclusion.getName();
        // Keys are stored upper-cased, matching the lookups in getOrCreate and get. Callers that
        // bypass those methods must upper-case names themselves or they will miss.
        aName = StringUtils.toUpperCase(null, aName);

        ConclusionMemoryCache<T> conclusionCache = getOrCreateContextMap(aTenant);
        //put replaces a conclusion that may have been added just prior to this call; warn if that happened
        T existingConclusion = conclusionCache.put(aName, aConclusion);
        if (existingConclusion != null) {
            if(oLog.isWarnEnabled()){
                if (aTenant != null) {
                    oLog.warn("existing implementation of conclusion " + aConclusion.getTypeName() + "!" + aConclusion.getName() + " replaced during put. in tenant context " + aTenant.getTenantName());
                }else{
                    oLog.warn("existing implementation of conclusion " + aConclusion.getTypeName() + "!" + aConclusion.getName() + " replaced during put.");
                }
                if (aConclusion.getName() == null) {
                    oLog.warnForced("null name", new Throwable());
                }
            }
        }else{
            if (oLog.isDebugEnabled()){
                if (aTenant != null){
                    oLog.debug("A new conclusion with name: "+aName + " has been added to memory cache in tenant context: "+aTenant.getTenantName());
                }else{
                    oLog.debug("A new conclusion with name: "+aName + " has been added to memory cache");
                }
            }
            //check for a growth in conclusions of this type. if so, reset the high water mark. 
            int concTypeSize = size();
            if (concTypeSize > mCacheConfig.getHighWaterMark()) {
                mCacheConfig.setHighWaterMark(concTypeSize);
                if(oLog.isDebugEnabled()){
                    oLog.debug("HighWaterMark value has changed to "+mCacheConfig.getHighWaterMark() + " for the conclusion type: " + getTypeName());
                }
            }

            cumulativeConclusionsCount.incrementAndGet();
        }

        // update the timestamp on the conclusion before we save to disk
        aConclusion.setLastAccessTime(System.currentTimeMillis());

        // enforce consistency between dependencies and conclusion cache 
        updateDependencies(aConclusion, aTenant);

        // queue a write to the database
        if (aSaveToDisk) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("queuing save of new conclusion (not from disk) " + aConclusion.getTypeName() + "!" + aConclusion.getName());
            }
            if(isExternalStorageConfigured())
                mCacheStorage.possiblyQueuedSave(aConclusion);

        }else{
            if(oLog.isDebugEnabled()){
                oLog.debug("Conclusion with name "+aName+" is not saved to database");
            }
        }       
    }

    private void updateDependencies(Conclusion aConclusion, TenantIdentifier aTenant){
        if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
            // Update dependency list
            ConcurrentMap<String, Set<T>> aDepmap = getOrCreateDepMap(aTenant);
            for (String dependencyKey : aConclusion.getDependencies()) {
                boolean added = false;
                while (!added) {
                // check for a dependency set on this conclusion type
                Set<T> dependencySet = aDepmap.get(dependencyKey);
                if (dependencySet == null) {

                    // The set is wrapped in synchronizedSet because several threads may add to one
                    // dependency set at the same time.
                    Set<T> newDependentConclusions = Collections.synchronizedSet(new HashSet<T>(2, 0.75f));
                    // putIfAbsent settles a race between two threads creating a set for the same
                    // key. A non-null return is the other thread's set, and that set must be used
                    // so that neither add is lost.
                    dependencySet = aDepmap.putIfAbsent(dependencyKey, newDependentConclusions);
                    if (dependencySet == null) {
                        //the key was not added, use our record for the return value below
                        dependencySet = newDependentConclusions;
                    }
                }

                // add this conclusion to the dependency set
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Conclusion with name " + aConclusion.getName() + " is being added as dependency to " + dependencyKey);
                }
                // a set that another thread has already dropped from the map is not used; the lookup is retried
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

    protected ConcurrentMap<String, Set<T>> getOrCreateDepMap(@SuppressWarnings("unused") TenantIdentifier aTenantIdentifier) {
        return mDependencyMap;
    }

    /**
     * Invalidates the cached conclusions affected by a change to the given rule.
     */
    @Override
    public void invalidate(StringMap aKeys, boolean aDeleteFromDatabase, String[] aDependencyKeys) {
        String aKey = null;
        if (oLog.isDebugEnabled()) {
            oLog.debug("Invalidate invoked on cache for type: " + getTypeName() + " for rule " + aKeys);
        }

        // There are two invalidation modes. If the key can be derived from the rule, only that key
        // is dropped and then preloaded again. Otherwise, every conclusion registered under each
        // dependency key is dropped, and nothing is preloaded.
        if (mCacheMetaData.canResolveKeyFromDependentRule()) {
            // resolve the key from the rule data and invalidate it directly
            aKey = resolveAndInvalidateByKey(aKeys, aDeleteFromDatabase);
        } else {
            // This is the use case where we can't resolve key to flush rule. we will have to flush all dependent rule
            if (oLog.isDebugEnabled()) {
                oLog.debug("We cannot derive the key from rule data.");
            }

            for (String depKey : aDependencyKeys) {
                dirtyDependents(aKeys, depKey, aDeleteFromDatabase);
            }

            // when deleting from the database, also invalidate the key resolved from the rule itself
            if (aDeleteFromDatabase) {
                resolveAndInvalidateByKey(aKeys, aDeleteFromDatabase);
            }
        }

        // aKey is null when every key was invalidated or when the dependency mode was used. Either
        // way there is no single entry to preload.
        if (aKey != null) {
            // load in new conclusion
            preLoad(aKey);
        }
    }

    private String resolveAndInvalidateByKey(StringMap aKeys, boolean aDeleteFromDatabase){
        if (mCacheMetaData.shouldInvalidateAll(aKeys)) {
            //the rule cannot resolve its instance names to load the associated cache entry
            invalidateAll(aDeleteFromDatabase);
            return null;
        }

        String aKey = mCacheMetaData.resolveKeyFromRule(aKeys);
        if (oLog.isDebugEnabled())
            oLog.debug("The key derived from rule data is, " + aKey);

        invalidateByKey(aKeys, aKey, aDeleteFromDatabase, null);
        return aKey;
    }

    protected void invalidateAll(boolean aDeleteFromDatabase){
        clearAll(null, aDeleteFromDatabase);
    }

    private void dirtyDependents(StringMap aKeys, String aDepKey, boolean aDeleteFromDatabase) {
        if (aDepKey == null || aDepKey.length() == 0)
            return;

        Set dependentConclusions = getFromDependencies(aDepKey);
        // Names are collected into a set first. invalidateByKey changes the same dependency set,
        // so removing while iterating over it would fail.
        Set<String> depedentConcKeys = new HashSet<String>();
        // There can be some dependent conclusions on this
        // clear them from the cache
        if (dependentConclusions != null && dependentConclusions.size() > 0) {
            Iterator<T> iter = dependentConclusions.iterator();
            while (iter.hasNext()) {
                Conclusion conclusion = iter.next();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("clearing cached conclusion " + conclusion.getTypeName() + "!" + conclusion.getName() + "!" + conclusion.getVersion() + " from memory" + " because of change to dependency " + aDepKey);
                }
                depedentConcKeys.add(conclusion.getName());
            }
            for (String key : depedentConcKeys) {
                invalidateByKey(aKeys, key, aDeleteFromDatabase, null);
            }
        }
    }

    protected Set getFromDependencies(String aDepKey){
        Set dependentConclusions = null;
        if (mDependencyMap != null) {
            dependentConclusions = (Set) mDependencyMap.get(aDepKey);
        }
        return dependentConclusions;
    }

    protected void preLoad(String aName) {
        if (mCacheMetaData.isPreLoad()){
            IPRThread thread = (IPRThread) ThreadContainer.get();
            aName = StringUtils.toUpperCase(null, aName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Preloading conclusion with name: " + aName);
            }
            try {
                mLock.lock(aName);
                if (oLog.isDebugEnabled())
                    oLog.debug("Lock Acquired in preLoad for " + aName);

                // The preload result replaces any entry under this name while the key lock is
                // held. Without the lock, a concurrent load could interleave with it.
                T newConclusion = (T) mCacheMetaData.preLoad(thread, aName, null, null);
                if (newConclusion != null){
                    add(newConclusion, newConclusion.shouldBeReflectedInDatabase(), null);
                }
            } finally {
                if (oLog.isDebugEnabled())
                    oLog.debug("Lock Released in preLoad for " + aName);
                mLock.unlock(aName);
            }
        }
    }

    /**
     * Remove a conclusion from cache
     */
    @Override
    public void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase, Map aPulseInfo) {
        if (StringUtils.isBlank(aName)) {
            return;
        }
        remove(aName, null, aDeleteFromDatabase, aKeys, aPulseInfo);
    }

    /**
     * Clear conclusions from the memory cache
     */
    protected void clearCache(String aTenantName){
        clearOneDictionary(memoryStorageStrategy);
        resetHighWaterMark();
    }

    protected void clearOneDictionary(ConclusionMemoryCache<T> theOne) {
        // Pending saves are removed before the memory map is cleared. Otherwise entries that are
        // no longer cached would still be written to storage.
        theOne.forEachConclusion(removeToBeSaved);
        theOne.clear();
    }

    protected void resetHighWaterMark() {
        if (mCacheConfig != null) {
            mCacheConfig.setHighWaterMark(0);
        }
    }

    protected void removeToBeSaved(T conclusion) {
        if (conclusion!= null && isExternalStorageConfigured()) {
            mCacheStorage.removeToBeSaved(conclusion);
        }
    }

    public ConclusionAction<Void, T> removeToBeSaved = new ConclusionAction<Void, T>(){
        @Override
        public Void action(T conclusion){
            removeToBeSaved(conclusion);
            return null;
        }
    };

    protected boolean isExternalStorageConfigured(){
        return this.mCacheStorage != null;
    }

    protected void addToBeSaved(PREngineCache aConclusion){
        if(isExternalStorageConfigured()){
            mCacheStorage.addToBeSaved(aConclusion);
        }
    }

    @Override
    public void drain() {
        memoryStorageStrategy.drain();
    }

    @Override
    public int clearFromMemory(String aTenantName) {
        int numCleared = 0;
        try {
            mLock.lockAllKeys();
            // first clear all conclusions
            numCleared = size();
            if (oLog.isDebugEnabled()) {
                oLog.debug("clearing " + numCleared + " cached conclusions from memory of type " + getTypeName());
            }

            removeAllDependencies(aTenantName);
            clearCache(aTenantName);
        } finally {
            mLock.unlockAllKeys();
        }
        return numCleared;
    }

    @Override
    public int size(@SuppressWarnings("unused") String aTenantName) {
        // size is not defined for MT yet. return as-if in single tenant context
        return size();
    }

    @Override
    public void dump(final PrintWriter aWriter) {
        memoryStorageStrategy.forEachConclusion(getConclusionWriter(aWriter));
    }

    void forEachConclusion(ConclusionAction<Void, T> aAction) {
        memoryStorageStrategy.forEachConclusion(aAction);
    }

    @Override
    public void conclusionUsageReport(final StringBuilder stringBuilder) {
        memoryStorageStrategy.forEachConclusion(getConclusionUsageReport(stringBuilder));
    }

    ConclusionAction<Void, T> getConclusionUsageReport(final StringBuilder stringBuilder) {
        return new ConclusionAction<Void, T>() {
            @Override
            public Void action(T conclusion) {
                ConclusionCacheUtils.conclusionUsageReport(conclusion, stringBuilder);
                return null;
            }
        };
    }

    ConclusionAction<Void, T> getConclusionWriter(final PrintWriter aWriter){
        return new ConclusionAction<Void, T>() {
            @Override
            public Void action(T conclusion) {
                ConclusionCacheUtils.dumpConclusionHeadline(conclusion, null, aWriter);
                conclusion.dump(aWriter);
                return null;            
            }
        };
    }

    @Override
    public long estimateSize() {
        // Sums the serialized byte length of each conclusion, for example three conclusions of
        // 100, 250 and 0 bytes give 350. A conclusion that fails to serialize counts as 0. The
        // total is narrowed to int before it is widened back to long.
        return memoryStorageStrategy.sumReduce(getConclusionSizer()).intValue();
    }

    ConclusionAction<Integer, T> getConclusionSizer(){
        return new ConclusionAction<Integer, T>(){
            @Override
            public Integer action(T theConclusion){
                ByteArrayOutputStream baos = null;
                ObjectOutputStream oos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(theConclusion);

                    return baos.toByteArray().length;
                } catch (IOException e) {
                    //Eat this exception, it should not fail a conclusion stat dump operation
                    oLog.error("Error computing size of Conclusion, ignoring this Conclusion in size computation - " + theConclusion.getName(), e);
                    return 0;
                } finally {
                    try {
                        if (oos != null) {
                            oos.close();
                        }
                    } catch (IOException e) {
                        //Eat this exception, just log it
                        oLog.error("Error closing stream during Conclusion size computation", e);
                    }
                }
            }
        };
    }

    @Override
    public long getDependencyConclusionSize() {
        return calculateDependecySizes(mDependencyMap);
    }

    protected long calculateDependecySizes(ConcurrentMap<String, Set<T>> aConclusionDepMap) {
        long totalSize = 0;
        if (aConclusionDepMap != null) {
            Iterator iter = aConclusionDepMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each dependency entry is estimated as the map entry overhead, plus the key
                // string, plus the set overhead, plus the per-element overhead times the set size.
                // The conclusions themselves are not counted.
                totalSize = totalSize + MemoryEstimationImpl.getInstance().getHashMapEntryOverhead();

                String key = (String) entry.getKey();
                totalSize = totalSize + MemoryEstimationImpl.getInstance().estimateString(key, false, true);

                totalSize = totalSize + MemoryEstimationImpl.getInstance().getHashSetOverhead();
                totalSize = totalSize + (MemoryEstimationImpl.getInstance().getHashSetEntryOverhead() * ((Set) entry.getValue()).size());
            }
        }
        return totalSize;
    }

    @Override
    public ConclusionTypeConfig getConfig() {
        return mCacheConfig;
    }

    @Override
    public T getForDebug(String aName) {
        ConclusionAction<Boolean, T> matchPartialName = getPartialNameMatcher(aName);
        T result = memoryStorageStrategy.findFirst(matchPartialName);
        return result;
    }

    ConclusionAction<Boolean, T> getPartialNameMatcher(final String aName){
        return new ConclusionAction<Boolean, T>(){
            @Override
            public Boolean action(T conclusion){
                // Matches by substring, and case matters here even though stored names are upper
                // case. The first match wins, in whatever order the strategy iterates.
                return conclusion.getName().indexOf(aName) != -1;
            }
        };
    }

    @Override
    public T peek(String aName){
        return memoryStorageStrategy.peek(aName);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionTypeCache#size()
     */
    @Override
    public int size() {
        return memoryStorageStrategy.getConclusionCount();
    }

    protected int clearAll(String aTenantName, boolean aFromStorage){

        int resultCount = 0;
        try {
            mLock.lockAllKeys();

            resultCount = clearFromMemory(aTenantName);

            if(aFromStorage){
                // When storage is cleared too, the returned count is the number of rows removed
                // from storage, not the number of conclusions removed from memory.
                resultCount = clearFromStorage(aTenantName);
            }
        } finally {
            mLock.unlockAllKeys();
        }

        return resultCount;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionTypeCache#clearFromDataBase(java.lang.String)
     */
    @Override
    public int clearFromDataBase(String aTenantName) {

        int resultCount = 0;

        try {
            mLock.lockAllKeys();
            // then clear db entries
            resultCount = clearFromStorage(aTenantName);

        } finally {
            mLock.unlockAllKeys();
        }

        return resultCount;
    }

    private int clearFromStorage(String aTenantName){
        int numCleared = 0;
        if(isExternalStorageConfigured())
            // then clear db entries
            numCleared = mCacheStorage.clear(aTenantName, getTypeName());
        return numCleared;
    }

    @Override
    public int getTypeId() {
        return mCacheMetaData.getTypeID();
    }

    @Override
    public String getTypeName() {
        return mCacheMetaData.getTypeName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T removeFromMemory(PREngineCache aConclusion) {
        // Remove from cache
        T result = null;
        String aName = ((Conclusion) aConclusion).getName();
        String tenantName =((ConclusionBase) aConclusion).getTenantName();

        //find the right conclusion cache for the current tenant
        ConclusionMemoryCache<T> conclusionCache = 
                ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()
                && tenantName != null
                ? getOrCreateContextMap(new TenantIdentifier(tenantName))
                        : getOrCreateContextMap(null);

        try {
            mLock.lock(aName);

            result = conclusionCache.remove(aName);

            if(result!= null){
                if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
                    removeDependencies(result, tenantName);
                }
                removeToBeSaved(result);
            } else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("tried to remove conclusion " + getTypeName() + "!" + aName + " but it was not in cache.");
                }
            }
        } finally {
            mLock.unlock(aName);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    protected T remove(String aName, String aTenantName, boolean aDeleteFromDatabase, StringMap keys, Map aPulseInfo) {
        // Remove from cache
        T result = null;

        aName = StringUtils.toUpperCase(null, aName);
        //find the right conclusion cache for the current tenant
        ConclusionMemoryCache<T> conclusionCache = 
                ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()
                && aTenantName != null
                ? getOrCreateContextMap(new TenantIdentifier(aTenantName))
                        : getOrCreateContextMap(null);

        try {
            mLock.lock(aName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Lock Acquired in remove for " + aName + " in tenant, " +aTenantName);
            }

            // Updatable types are edited in place and queued for saving instead of being removed.
            // update throws for every type except the CEP event rule type.
            if(mCacheMetaData.isUpdatable()){
                // Don't remove conclusion!!  Update it in place and queue it for saving.
                result = conclusionCache.get(aName);
                if(result != null){
                    update(result, keys);
                    addToBeSaved(result);
                }else{
                    // A database delete on the update path happens only when the entry is not in
                    // memory.
                    if(aDeleteFromDatabase){
                        if(isExternalStorageConfigured()){
                            deleteConclusion(aName, getVersion(), aTenantName);
                        }
                    }
                }
            }else{
                // Remove the conclusion
                result = conclusionCache.remove(aName);
                if(result!= null){
                    if(oLog.isDebugEnabled())
                        oLog.debug("Removed conclusion " + getTypeName() + "!" + aName + " in tenant, " +aTenantName);
                    if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
                        removeDependencies(result, aTenantName);
                    }
                    removeToBeSaved(result);
                } else {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("tried to remove conclusion " + getTypeName() + "!" + aName + " but it was not in cache.");
                    }
                }
                if (aDeleteFromDatabase) {
                    if (isExternalStorageConfigured()){
                        deleteConclusion(aName, getVersion(), aTenantName);
                    }
                }
                //this clause adds pulse messages to the update table for rules to be updated via pulses
                if (aPulseInfo != null && aPulseInfo.containsKey(PULSE_ACTION)){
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

    /**
     * remove this conclusion from the dependency list of the conclusions it links to.
     * 
     * NOTE: should be called only after obtaining an explicit lock as it can otherwise be inconsistent.
     *   Assuming the operations are atomic can lead to a conclusion still having dependency after being removed.
     */
    protected void removeDependencies(Conclusion aConclusion, @SuppressWarnings("unused") String aTenantName) {
        removeDependencies(aConclusion, mDependencyMap);
    }

    /**
     * remove this conclusion from the dependency list of the conclusions it links to.
     * 
     * NOTE: should be called only after obtaining an explicit lock as it can otherwise be inconsistent.
     *   Assuming the operations are atomic can lead to a conclusion still having dependency after being removed.
     */
    protected void removeDependencies(Conclusion aConclusion, ConcurrentMap<String, Set<T>> aConclusionDepMap) {
        if (aConclusionDepMap != null) {
            // remove this conclusion from the dependency list of the
            // conclusions it links to.
            String[] dependencyList = aConclusion.getDependencies();
            for (int i = 0; i < dependencyList.length; i++) {
                String dependency = dependencyList[i];
                if (dependency != null) {
                    Set dependentConclusions = aConclusionDepMap.get(dependency);
                    if (dependentConclusions != null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Conclusion with name: " + aConclusion.getName() + " is being removed from dependency list of " + dependency);
                        }
                        synchronized (dependentConclusions) {
                        dependentConclusions.remove(aConclusion);
                        // An empty set is dropped from the map so that unused dependency keys do
                        // not accumulate. The set's lock keeps a concurrent add out of the dropped
                        // set.
                        if (dependentConclusions.size() == 0) {
                            // Remove this depedency from the Map if the set is
                            // empty
                            aConclusionDepMap.remove(dependency, dependentConclusions);
                        }
                        }
                    }
                }
            }
        }
    }

    
    private int clearFromStorage(){
        // then clear db entries
        int numCleared = 0;
        if(isExternalStorageConfigured())
            numCleared = mCacheStorage.clear(null, getTypeName());
        return numCleared;
    }
    
    /**
     * Return true if the Conclusion is a preLoad
     */
    @Override
    public boolean isPreLoad(){
        return mCacheMetaData.isPreLoad();
    }

    /**
     * Remove the entire list of dependencies for all conclusions in this cache.
     * 
     * NOTE: there is no need to acquire a lock when removing dependencies as a
     * result of invalidating ALL conclusions.
     */
    protected void removeAllDependencies(@SuppressWarnings("unused") String aTenantName) {
        //when we clear conclusions for a tenant, the dependencies are cleared for all tenants.
        removeAllDependencies(mDependencyMap);
    }

    /**
     * Remove the entire list of dependencies for all conclusions in this cache.
     * 
     * NOTE: there is no need to acquire a lock when removing dependencies as a
     * result of invalidating ALL conclusions.
     */
    protected void removeAllDependencies(ConcurrentMap<String, Set<T>> aDependencyMap) {
        if (aDependencyMap != null) {
            // The sets are emptied but their keys are left in the map. The clearing covers every
            // tenant, because there is only one dependency map.
            for (Iterator depIter = aDependencyMap.values().iterator(); depIter.hasNext();) {
                for (Iterator concIter = ((Set) depIter.next()).iterator(); concIter.hasNext();) {
                    concIter.next();
                    concIter.remove();
                }
            }
        }
    }

    @Override
    public boolean checkIfDependentRule(String aClassName){
        return mCacheMetaData.checkIfDependentRule(aClassName);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionTypeCache#dumpFromDataBase(java.io.PrintWriter)
     */
    @Override
    public int dumpFromDataBase(PrintWriter aWriter) {
        String aType = getTypeName();        
        ClipboardPage listPage = ClipboardPageFactory.acquire();
        int resultCount = 0;
        // doesn't support retrieving by instance name but does allow filtering by type/version
        if(isExternalStorageConfigured())
            resultCount = mCacheStorage.listConclusions(listPage, null, aType);

        // display summary of count results
        aWriter.print(aType);
        aWriter.print(" - Count: ");
        aWriter.print(resultCount);
        aWriter.print("\n");

        // display conclusions
        aWriter.print("Type,Name,Version,Create Date\n");

        // loop through each listed conclusion and deserialize it from its page
        for (Iterator listIter = listPage.getProperty("pxResults").iterator(); listIter.hasNext();) {
            // get name/type from page
            ClipboardPage concPage = ((ClipboardProperty) listIter.next()).getPageValue();
            String concType = concPage.getString("pyConclusionType");
            String concVersion = concPage.getString("pyConclusionVersion");
            ConclusionWrapper wrapper =(ConclusionWrapper) concPage.getObject("pyConclusionObject");
            Conclusion conclusion = null;
            try{
                conclusion = wrapper.getConclusion();
            }catch(NullPointerException ex){
                oLog.error("caught null pointer exception when deserializing conclusion: "
                        + concType + " " + concPage.getString("pyConclusionName") + " " + concVersion, ex);
            }catch(IOException ex){
                oLog.error("caught io exception when deserializing conclusion: "
                        + ex.getMessage(), ex);
            }
            // A row that cannot be deserialized is still listed, with its page values and an error
            // marker, so the printed count and the rows still match.
            if (conclusion == null) {
                // the conclusion could not be loaded; print the headline from the page values
                dumpConclusionHeadline(concType, concPage.getString("pyConclusionName"), concVersion, concPage.getString("pxCreateDateTime"), aWriter);
                aWriter.print(",Error while loading conclusion from database.\n");
                continue;
            }
            dumpConclusionHeadline(conclusion, concPage.getString("pxCreateDateTime"), aWriter);
            conclusion.dump(aWriter);
        }
        return resultCount;
    }

    private void dumpConclusionHeadline(Conclusion aConclusion, String aCreateDate, PrintWriter aWriter){
        dumpConclusionHeadline(aConclusion.getTypeName(), aConclusion.getName(), aConclusion.getVersion(), aCreateDate, aWriter);
    }

    private void dumpConclusionHeadline(String aType, String aName, String aVersion, String aCreateDate, PrintWriter aWriter){
        aWriter.print(aType);
        aWriter.print(",");
        aWriter.print(aName);
        aWriter.print(",");
        aWriter.print(aVersion);
        aWriter.print(",");
        // A missing create date prints an empty column, which keeps the comma-separated layout.
        aWriter.print(aCreateDate == null
                ? ""
                        : PREngineProvider.getExec().getDateTimeUtils().getDate(aCreateDate).toString());
        aWriter.print("\n");
    }    

    @Override
    public void deleteConclusion(String aName, String aVersion, String aTenantName) {
        if(isExternalStorageConfigured())
            mCacheStorage.deleteConclusion(getTypeName(), aName, aVersion, aTenantName);
    }

    @Override
    public int listConclusions(ClipboardPage aListPage) {
        int result = 0;

        if(isExternalStorageConfigured())
            result = mCacheStorage.listConclusions(aListPage, null, getTypeName());

        return result;
    }

    @Override
    public int listConclusions(ClipboardPage aListPage, String aInsNameFilter){
        int result = 0;

        if(isExternalStorageConfigured())
            result = mCacheStorage.listConclusionsByNameFilter(aListPage, getTypeName(), aInsNameFilter);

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
    public void saveConclusionsNow() {
        if(isExternalStorageConfigured())
            mCacheStorage.spinOffConclusionSavesNow();
    }

    @Override
    public void saveAllOutstandingConclusions(){
        if(isExternalStorageConfigured())
            mCacheStorage.saveAllOutstandingConclusions();
    }

    @Override
    public boolean spinOffConclusionSaves(IPRThread aThread){
        boolean result = false;
        if(isExternalStorageConfigured())
            result = mCacheStorage.spinOffConclusionSaves(aThread);
        return result;
    }   

    @Override
    public int clearALLConclusionsFromDB() {
        int result = 0;
        if(isExternalStorageConfigured())
            result = mCacheStorage.clearALLConclusionsFromDB();
        return result;
    }

    @Override
    public void clearDBSaveCandidatesCount() {
        if(isExternalStorageConfigured())
            mCacheStorage.clearDBSaveCandidatesCount();

    }

    @Override
    public void pruneEntries() {
        if(isExternalStorageConfigured())
            mCacheStorage.pruneEntries();
    }

    @Override
    public void saveConclusion(PREngineCache aConclusion) {
        if(isExternalStorageConfigured())
            mCacheStorage.writeConclusionToDatabase((Conclusion) aConclusion);
    }

    @Override
    public double getToBeSavedToDBCount() {
        double result = 0;
        if(isExternalStorageConfigured())
            result = mCacheStorage.toBeSavedSize();
        return result;
    }

    @Override
    public void setEnableConclusionWriteThrottling(boolean aValue) {
        if(isExternalStorageConfigured())
            mCacheStorage.setEnableConclusionWriteThrottling(aValue);
    }

    @Deprecated
    static void setSettingValueForNullConclusion(boolean aDisableNullConclusion){
        gDisableNullConclusion = aDisableNullConclusion;
    }

    @Override
    public int clear(){
        return clearAll(null, true);
    }

    @Override
    public String getVersion(){
        return mCacheMetaData.getVersion();
    }

    @Override
    public void flushRuleApplicationConclusionByToken(String aToken, boolean aDeleteFromDatabase, IPRThread thread){
        // Although this method only deletes rules with a specific token from the
        // appliesto partition, deleteOtherVersions is called which
        // will delete other versions of the rule from the conclusion pool without regard to token.
        aDeleteFromDatabase &= isExternalStorageConfigured();

        try {
            mLock.lockAllKeys();
            // load all conclusions of type if they aren't already in memory
            if (aDeleteFromDatabase) {
                // Every stored conclusion of this type (filter "%") is loaded into memory first.
                // Matching by token only sees in-memory conclusions, so anything left only in
                // storage would escape the flush.
                ConclusionCachePreLoader loader = new ConclusionCachePreLoader((ConclusionCacheImpl) PREngineProvider.getExec().getConclusionCache());
                loader.batchLoadConclusionsWithNameFilter(thread, getTypeId(), "%", true);
            }

            Set<T> conclusionsToFlush = null;
            conclusionsToFlush = getByToken(aToken);

            for (Conclusion conc : conclusionsToFlush){
                if(oLog.isDebugEnabled()){
                    oLog.debug("flushConclusionsByToken(): removing from memory: " + conc.getName());
                }
                remove(conc.getName(), ((ConclusionBase)conc).getTenantName(), aDeleteFromDatabase, null, null);
            }

            if(aDeleteFromDatabase){
                // This deletes other versions of this type in storage regardless of token. The
                // pulse name is "@PZWORKPOOL", then the instance-name delimiter, then the token.
                deleteOtherVersions();
                // Fire the pulse for other nodes to reload this conclusion
                String pulseName = StringUtils.concat(1, "@PZWORKPOOL", Character.valueOf(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter()), aToken);
                addToUpdatesCache(pulseName, null, "flushConclusionsByToken");
            }
        } finally {
            mLock.unlockAllKeys();
        }
    }

    protected Set<T> getByToken(String aToken){
        ConclusionAction<Boolean, T> matchToken = getRequiresInvalidationOnToken(aToken);
        Set<T> conclusionsToFlush = memoryStorageStrategy.findAll(matchToken);
        return conclusionsToFlush;
    }

    ConclusionAction<Boolean, T> getRequiresInvalidationOnToken(final String aToken){
        return new ConclusionAction<Boolean, T>(){
            @Override
            public Boolean action(T conclusion){
                return conclusion.requiresInvalidation(aToken);
            }
        };
    }

    protected void deleteOtherVersions(){
        if(isExternalStorageConfigured()){
            String tenantName = null;
            mCacheStorage.deleteOtherVersions(getTypeName(), getVersion(), tenantName);
        }
    }


    protected void addToUpdatesCache(String aName, String aTenantName, String anAction){
        if(isExternalStorageConfigured()){
            if(oLog.isDebugEnabled()){
                oLog.debug("flushApplicationConclusion(): Publishing pulse " + aName);
            }
            mCacheStorage.addToUpdatesCache(getTypeName(), aName, getVersion(), null, anAction);
        }
    }

    protected T create(String aName, Map aInitParams, TenantIdentifier aTenant, IPRThread aThread) {        
        Conclusion conclusion = null;
        // Types that need property info lookup are not created without a thread that has lookup
        // enabled. Returning null here makes add skip the entry.
        if(mCacheMetaData.mustCheckPropertyInfoLookupEnabled() && (aThread == null || aThread.getPropertyInfoLookupEnabled() == false)){
            //this conclusion does not allow cache creation with lookup disabled.  skip this request.
            return null;
        }

        boolean acDisabled = false;
        boolean ieEnabled = false;

        if (aThread != null) {
            acDisabled = aThread.getDisableAutoChaining();
            ieEnabled = aThread.getInferenceEngineEnabled();
            // Auto-chaining and the inference engine are turned off during initialization, and the
            // saved values are restored in the finally block below, even if initialization throws.
            aThread.setDisableAutoChaining(true);
            aThread.setInferenceEngineEnabled(false);
        }

        try {
            conclusion = mCacheMetaData.newInstance();

            if (conclusion != null) {
                // The thread is used here without a null check. A null thread only reaches this
                // point when the type does not require the lookup check.
                boolean originalPropertyInfoLookupEnabled = aThread.getPropertyInfoLookupEnabled();

                //types that require the lookup check are initialized with property info lookup disabled
                if(mCacheMetaData.mustCheckPropertyInfoLookupEnabled()){
                    aThread.setPropertyInfoLookupEnabled(false);
                }

                try {
                    if (aInitParams != null) {
                        ((com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase) conclusion).initialize(aName, aInitParams, aTenant);
                    } else {
                        ((com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase) conclusion).initialize(aName, aTenant);
                    }
                } finally {
                    aThread.setPropertyInfoLookupEnabled(originalPropertyInfoLookupEnabled);
                }
            }

        } finally {
            // restore the thread flags
            if (aThread != null) {
                aThread.setDisableAutoChaining(acDisabled);
                aThread.setInferenceEngineEnabled(ieEnabled);
            }
        }

        if (conclusion != null) {
            if (oLog.isDebugEnabled()) {
                if (aTenant != null){
                    oLog.debug("created new conclusion: " + aName + " in tenant context: " + aTenant.getTenantName());
                } else {
                    oLog.debug("created new conclusion: " + aName);
                }
            }
            // The count goes up only when a conclusion was actually built, not for creates that
            // are skipped or return null.
            mNumConclusionsCreated.incrementAndGet();
        }

        return (T) conclusion;
    }


    private void update(Conclusion conlcusion, StringMap aKeys) {
        if (this.mCacheMetaData instanceof CEPEventRuleConclusionImpl) {
            ((CEPEventRuleConclusionImpl) mCacheMetaData).updateCEPEventConclusionCache((CEPEventRuleConclusionImpl) conlcusion, aKeys);
        } else {
            throw new UnsupportedOperationException("Update operation is not supported for this type");
        }
    }

    @Override
    public void setMinimumWriteAge(long aNewValue) {
        if(isExternalStorageConfigured())
            mCacheStorage.setMinimumWriteAge(aNewValue);
    }

    /**
     * Pairs a per-key lock with a read/write lock over all keys. Single-key callers share the read
     * side, so they run in parallel with each other but never while a bulk operation holds the
     * write side. Reentrancy lets clearAll take the write side and then call clearFromMemory,
     * which takes it again.
     */
    class ConclusionKeyBasedLock extends KeybasedLock{

        final ReentrantReadWriteLock allKeysLock = new ReentrantReadWriteLock();
        /**
         * Blocks until every single-key holder has released its read side. Every lockAllKeys call
         * must be paired with unlockAllKeys in a finally block.
         */
        public void lockAllKeys(){
            allKeysLock.writeLock().lock();
        }

        public void unlockAllKeys(){
            allKeysLock.writeLock().unlock();
        }

        ///////////////////////////////////////////////////////////////////////
        //we need both a global (all-key), and per-key lock so we can TAKE the all-key lock
        //during bulk operations (such as "clear everything") but prevent
        //a common thread (2 or more single key locks) from passing while the all-key lock is held
        ////////////////////////////////////////////////////////////////////////

        @Override
        public void lock(Object aName) {
            //we can always take a single key lock at anytime if there is no active all-key lock
            allKeysLock.readLock().lock();
            super.lock(aName);
        }

        @Override
        public void unlock(Object aName){
            // Release happens in the reverse order of acquisition, so the key is freed before the
            // bulk writer can proceed.
            super.unlock(aName);
            allKeysLock.readLock().unlock();
        }

    }
}
