/*
 * Caches the conclusions of one type separately for each tenant, with one ConclusionMemoryCache
 * per tenant name that is created the first time that tenant is touched, plus an optional
 * per-tenant map from dependency key to dependent conclusions. The constructor picks a getter
 * strategy and an invalidator strategy from the type's search order, or a dedicated pair for the
 * property-info type. getOrCreate, preLoad, invalidateByKey, invalidateAll, getByToken and
 * deleteOtherVersions then delegate to those strategies. The current tenant is read from the
 * requestor of the thread held in ThreadContainer and falls back to the shared tenant. Loads and
 * creates are serialized per conclusion name through mLock, while size, dump, drain and
 * estimateSize walk every tenant's dictionary.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.basic.conclusions.ClassResolvableDatum;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages conclusions cache for one ClassResolvableConclusion type in the context of multi tenancy
 *
 * @param <T> the concrete type of conclusion being cached by this ConclusionTypeCache instance
 */
public class MultiTenantConclusionTypeCacheImpl<T extends Conclusion> extends ConclusionTypeCacheImpl<T>
{
	private static final String VERSION =
			ModuleVersion.register("$Id: MultiTenantConclusionTypeCacheImpl.java 199664 2016-06-22 09:58:48Z jdeveloper $");
    /**
     * Every debug message in this class is built only after an isDebugEnabled check, so string
     * concatenation costs nothing when debug logging is off.
     */
    private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);

	/**
	 * Maps a tenant name to that tenant's dictionary. In this class entries are only added,
	 * through getOrCreateContextMap. Clearing a tenant empties its dictionary but keeps the entry,
	 * so the set of keys also stands for every tenant seen so far.
	 */
	@SuppressWarnings("unchecked")
	private ConcurrentHashMap<String, ConclusionMemoryCache<T>> mConclusionDictionariesByTenant
	= new ConcurrentHashMap<String, ConclusionMemoryCache<T>>();
    /**
     * Maps a tenant name to a map from dependency key to the set of conclusions that depend on it.
     * It stays null when the metadata can resolve keys from the dependent rule, which is why
     * getFromDependenciesByTenant, removeAllDependencies and getDependencyConclusionSize test it
     * for null first.
     */
    private ConcurrentHashMap<String, ConcurrentMap<String, Set<T>>> mDependencyMap;
    /**
     * Decides how a non-shared tenant finds or builds a conclusion. It is set once in the
     * constructor and depends on the search order.
     */
    private CachedObjectGetter mCachedObjectGetter;
    /**
     * Decides which tenant contexts an invalidation, a token lookup or a version delete reaches.
     * It is set in the constructor alongside the getter.
     */
    private CachedObjectInvalidator mCachedObjectInvalidator;
    
    public MultiTenantConclusionTypeCacheImpl(CacheElementMetaData aCacheMetaData, ConclusionCacheStorage aCacheStorage)
    {
        super(aCacheMetaData,aCacheStorage);
        
        // The dependency map is built only for types whose keys cannot be resolved from the
        // dependent rule, and it is never replaced afterwards.
        if (!mCacheMetaData.canResolveKeyFromDependentRule()) {
            this.mDependencyMap = new ConcurrentHashMap<String, ConcurrentMap<String, Set<T>>>();
        }
        
        // Instantiate the getter and invalidator from their respective strategy if they apply to multiple tenants
        // Otherwise the default parent implementations suffice
        if (PREngineProvider.getData().getPropertyInfoConclusionStaticCaller().getType().equals(aCacheMetaData.getTypeName())){
            mCachedObjectGetter=new PropertyInfoGetter();    
            mCachedObjectInvalidator=new PropertyInfoInvalidator();
        }        
        else{
            ConclusionBase.ConclusionSearchOrder searchOrder=aCacheMetaData.getSearchOrder();
            switch(searchOrder){
                // Combined search: a tenant's conclusion is its own data merged with the datums of
                // the shared conclusion of the same name.
                case TENANT_SHARED_COMBINED:
                    mCachedObjectGetter=new CombinedContextsGetter();
                    mCachedObjectInvalidator=new MultipleContextsInvalidator();
                    break;
                // Referring search: a tenant uses its own conclusion when one exists and otherwise
                // reuses the shared instance.
                case TENANT_REFERING_SHARED:
                    mCachedObjectGetter=new ContextByContextGetter();
                    mCachedObjectInvalidator=new MultipleContextsInvalidator();
                    break;

                // A tenant looks only in its own context, but invalidations issued from the shared
                // context still reach every tenant.
                case TENANT_USING_SHARED:
                    mCachedObjectGetter=new CachedObjectGetter();
                    mCachedObjectInvalidator=new MultipleContextsInvalidator();
                    break;

                // Both lookup and invalidation stay inside the current tenant only.
                case CURRENT_CONTEXT_ONLY:
                    mCachedObjectGetter=new CachedObjectGetter();
                    mCachedObjectInvalidator=new CachedObjectInvalidator();
                    break;

                default:
                    break;
            }
        }        
    }

    @Override
    public T getOrCreate(String aName, Map aInitParams){
        // A null name returns null at once, before any tenant or lock work is done.
        if (aName == null)
        {
            return null;
        }
        // Always saving the conclusions as uppercase since they allow
        // case-insensitive name lookups.
        aName = StringUtils.toUpperCase(null, aName);
        // Never null: when there is no thread or no tenant identifier, the shared default tenant
        // is used.
        TenantIdentifier currentContext=getCurrentTenantIdentifier();
        // The shared tenant is recognised by comparing tenant hashes, not by comparing instances.
        boolean isCurrentTenantShared=TenantIdentifier.oDefaultShared.getTenantHash().equals(currentContext.getTenantHash());
        Conclusion theConclusion=null;
        if (isCurrentTenantShared){
            // A request made in the shared context bypasses the strategy, so it gets no merging
            // and no fallback, only the shared context's own lookup and create.
            theConclusion=getOrCreateFromContext(aName,aInitParams,currentContext);    
        }
        else{
            // For a real tenant the strategy chosen in the constructor decides whether shared data
            // is merged, reused or ignored.
            theConclusion=mCachedObjectGetter.getOrCreate(aName,aInitParams,currentContext);    
        }
        
        return (T) theConclusion;
    }    

    @Override
    protected T getFromContext(String aName,TenantIdentifier aTenant){

        ConclusionMemoryCache<T> tenantMap = getOrCreateContextMap(aTenant);
        return tenantMap.get(aName);
    }

    @Override
    ConclusionMemoryCache<T> getOrCreateContextMap(TenantIdentifier aTenant){
        String tenantName=aTenant.getTenantName();
        ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(tenantName);
        if (tenantMap == null)
        {
            ConclusionMemoryCache<T> newTenantMap = this.getStrategyImplementation();
            tenantMap = mConclusionDictionariesByTenant.putIfAbsent(tenantName, newTenantMap);
            if(tenantMap == null) {
                tenantMap = newTenantMap;
            }
        }
        return tenantMap;
    }

    @Override
	protected ConcurrentMap<String, Set<T>> getOrCreateDepMap(TenantIdentifier aTenantIdentifier) {
		ConcurrentMap<String, Set<T>> tenantConclusionDepMap = mDependencyMap.get(aTenantIdentifier.getTenantName());
		ConcurrentMap<String, Set<T>> newDepMap = null;
		if (tenantConclusionDepMap == null)
		{
			newDepMap = new ConcurrentHashMap<String, Set<T>>();
			tenantConclusionDepMap = mDependencyMap.putIfAbsent(aTenantIdentifier.getTenantName(), newDepMap);
			if(tenantConclusionDepMap == null) {
				tenantConclusionDepMap = newDepMap;
			}
		}
		return tenantConclusionDepMap;
	}

    @SuppressWarnings("unchecked")
	@Override
    public void add(T aConclusion, boolean aSaveToDisk)
    {
        // The tenant comes from the conclusion's own tenant name, not from the calling thread, so
        // a conclusion built for tenant A is stored under A even when a thread of tenant B adds
        // it. The cast requires every T given here to be a ConclusionBase.
        add(aConclusion,aSaveToDisk,new TenantIdentifier(((ConclusionBase)aConclusion).getTenantName()));
    }    
    
    @Override
    public T get(String aName, String aVersion){
        if (aName == null)
        {
            return null;
        }

        aName = StringUtils.toUpperCase(null, aName);
        TenantIdentifier currentContext=getCurrentTenantIdentifier();
        Conclusion theConclusion= getOrLoadFromContext(aName,aVersion,currentContext);           
        return (T) theConclusion;
    }
    
    public ConclusionBase.ConclusionSearchOrder getSearchOrder(){
        return mCacheMetaData.getSearchOrder();
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase,Map aPulseInfo)
	{
		// A null, empty or blank name is ignored and nothing is removed.
		if (StringUtils.isBlank(aName))
		{
			return;
		}
        TenantIdentifier currentContext=getCurrentTenantIdentifier();
        if (oLog.isDebugEnabled()){
            oLog.debug("Current Tenant: "+currentContext.getTenantName());
        }
        // The invalidator decides the reach: for example, when called in the shared context the
        // multiple-contexts variant removes the name from every tenant, while a tenant call
        // removes it from that tenant only.
        mCachedObjectInvalidator.invalidateByKey(aKeys,aName,aDeleteFromDatabase,currentContext,aPulseInfo);
	}
    
    @Override
    protected void invalidateAll(boolean aDeleteFromDatabase){
        // The base invalidator clears only the current tenant. The multiple-contexts variant
        // clears every tenant when the caller is in the shared context.
        mCachedObjectInvalidator.invalidateAll(aDeleteFromDatabase);
    }

    @Override
    protected void removeDependencies(Conclusion aConclusion,String aTenantName)
    {
        // Looks the tenant up by name in mDependencyMap, which must therefore be non-null when
        // this is called.
        ConcurrentMap<String, Set<T>> tenantConclusionDepMap = mDependencyMap.get(aTenantName);
        removeDependencies(aConclusion, tenantConclusionDepMap);
    }
    
    
    @Override
    protected Set getFromDependencies(String aDepKey)
    {
        Set dependentConclusions=null;
        // Needs access info of other tenants as well since it is an exception
        if("AccessInfo".equalsIgnoreCase(mCacheMetaData.getTypeName()))
        {
    		// The tenants come from the dictionary map's keys, so a tenant that has dependency
    		// entries but no dictionary would not be visited.
    		for(Object tenant:mConclusionDictionariesByTenant.keySet())
    		{
    			String tenantName=(String)tenant;
            	Set tenantDependentConclusions=getFromDependenciesByTenant(tenantName, aDepKey);
            	// Example: tenant A maps the key to {x}, B has nothing and C maps it to {y}. A's
            	// set is copied, B is skipped, C is added, and the result is {x, y} while A's
            	// stored set stays {x}. When no tenant has the key, the result is null.
            	if(dependentConclusions==null)
            	{
            		// copy so that merging other tenants does not alter this tenant's dependency set
            		if(tenantDependentConclusions!=null)
            		{
            			dependentConclusions=new HashSet(tenantDependentConclusions);
            		}
            	}
            	else if(tenantDependentConclusions!=null)
            	{
            		dependentConclusions.addAll(tenantDependentConclusions);
            	}
    		}
        }
        else
        {
        	String tenantName=getCurrentTenantName();
        	// For every type other than AccessInfo, the result is the live stored set or null, not
        	// a copy.
        	dependentConclusions=getFromDependenciesByTenant(tenantName, aDepKey);
        }
        return dependentConclusions;
    }


    private Set getFromDependenciesByTenant(String tenantName,String aDepKey)
    { 
    	if(mDependencyMap!=null)
    	{
            ConcurrentMap<String,Set<T>> tenantCacheDependencyMap=mDependencyMap.get(tenantName);
            if(tenantCacheDependencyMap!=null)
            {
                return tenantCacheDependencyMap.get(aDepKey) ;
            }        
    	}
        return null;    
    }
    
    @Override
    protected void preLoad(String aName)
    {
        // Nothing happens unless the metadata enables preloading. The getter strategies also test
        // isPreLoad before doing any work.
        if (mCacheMetaData.isPreLoad())
        {
            // The name is uppercased to match the keys that getOrCreate and get store under.
            aName = StringUtils.toUpperCase(null,aName);
            TenantIdentifier aTenant=getCurrentTenantIdentifier();
            // For the referring-shared search order this call throws
            // UnsupportedOperationException.
            mCachedObjectGetter.preLoad(aName,aTenant);
        }
    }
    
    @Override
    public T peek(String aName)
    {
        // A tenant never seen before has no dictionary, so peek returns null for it.
        ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(getCurrentTenantName());
        if (tenantMap == null) {
            return null;
        }
        return tenantMap.peek(aName);
    }

    @Override
    public T getForDebug(String aName)
    {
        ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(getCurrentTenantName());
        // Returns the first conclusion in the current tenant's dictionary that the partial-name
        // matcher accepts, or null when the tenant has no dictionary or nothing matches.
        return tenantMap == null ? null : tenantMap.findFirst(getPartialNameMatcher(aName));
    }
	
    @Override
    public void drain()
    {
        // Drains every tenant's dictionary, including the shared one.
        for(String tenantName:mConclusionDictionariesByTenant.keySet()) {
            mConclusionDictionariesByTenant.get(tenantName).drain();
        }
    }
    
    @Override
    protected void removeAllDependencies(String aTenantName){

        if (mDependencyMap != null)
        {
            // Iterates the live key set of a ConcurrentHashMap, which tolerates tenants being
            // added during the loop.
            if(StringUtils.isBlank(aTenantName)){
                for(Iterator tenantDepencecyMapIter=mDependencyMap.keySet().iterator();tenantDepencecyMapIter.hasNext();)
                {
                  removeAllDependencies(mDependencyMap.get(tenantDepencecyMapIter.next()));
                }
            }
            else{
                removeAllDependencies(mDependencyMap.get(aTenantName));
            }
        }
    }

    @Override
    protected void clearCache(String aTenantName)
    {
        // A blank tenant name clears every dictionary and then resets the high-water mark.
        // Clearing one named tenant leaves the high-water mark as it is.
        if (StringUtils.isBlank(aTenantName)) {
            for (String tenantName : mConclusionDictionariesByTenant.keySet()) {
                clearOneDictionary(mConclusionDictionariesByTenant.get(tenantName));
            }
            resetHighWaterMark();
        }
        else {
            // A tenant name with no dictionary has nothing to clear.
            ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(aTenantName);
            if (tenantMap != null) {
                clearOneDictionary(tenantMap);
            }
        }
    }
	
    @Override
    public int size()
    {
        // The total is the sum over all tenants, and the shared dictionary is counted as one of
        // them.
        Iterator<String> tenantMapItr=mConclusionDictionariesByTenant.keySet().iterator();
    	int count=0;
        while(tenantMapItr.hasNext()){
            count+=mConclusionDictionariesByTenant.get(tenantMapItr.next()).getConclusionCount();
        }
    	return count;
    }

    @Override
    public int size(String aTenantName)
    {
        if(!StringUtils.isBlank(aTenantName))
        {
            // A tenant name that has no dictionary counts 0. A blank name falls back to the total
            // over all tenants.
            ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(aTenantName);
            return tenantMap == null ? 0 : tenantMap.getConclusionCount();
        }else
		{
		    // A blank name falls back to the grand total over all tenants.
		    return size();
		}
    }
    
    @Override
    public void dump(PrintWriter aWriter)
    {
    	// Output is grouped tenant by tenant, in the key order of the concurrent map, which is not
    	// sorted.
    	for(String tenantName:mConclusionDictionariesByTenant.keySet()){
    		mConclusionDictionariesByTenant.get(tenantName).forEachConclusion(
                                   getConclusionWriter(aWriter));
    	}
    }
    
    @Override
    void forEachConclusion(ConclusionAction<Void, T> aAction)
    {
    	// Applies the action to the conclusions of every tenant, shared included.
    	for(String tenantName:mConclusionDictionariesByTenant.keySet()){
    		mConclusionDictionariesByTenant.get(tenantName).forEachConclusion(aAction);
    	}
    }

    @Override
	public void conclusionUsageReport(StringBuilder stringBuilder) {
	    // Appends the usage lines of every tenant's conclusions to the same builder.
	    for(String tenantName:mConclusionDictionariesByTenant.keySet())
	    {
	    	mConclusionDictionariesByTenant.get(tenantName).forEachConclusion(
                                   getConclusionUsageReport(stringBuilder));
    	}
    }

    @Override
    protected void addToUpdatesCache(String aName, String aTenantName, String anAction){
        // Pulses are published only when external storage is configured; otherwise the call does
        // nothing.
        if (isExternalStorageConfigured()) {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("flushApplicationConclusion(): Publishing pulse " + aName);
            }
            // A blank tenant name is replaced by the current thread's tenant, so the pulse always
            // carries a tenant.
            if(StringUtils.isBlank(aTenantName)){
                aTenantName=getCurrentTenantName();
            }
            mCacheStorage.addToUpdatesCache( getTypeName(), aName, getVersion(), aTenantName, anAction);
        }

    }    

    @Override
    protected void deleteOtherVersions(){
        // The invalidator decides which tenant hash scopes the delete of the other versions.
        mCachedObjectInvalidator.deleteOtherVersions();        
    }    

    @Override
    protected Set<T> getByToken(String aToken){
        String currentTenantname = getCurrentTenantName();
        // The current tenant is passed by name. The multiple-contexts invalidator widens the
        // search to all tenants when that name is the shared one.
        return mCachedObjectInvalidator.getByToken(aToken,currentTenantname);
    }    

    @Override
    public long estimateSize()
    {
        long totalSize=0;
        // Each tenant's sizer total is reduced with intValue before it is widened and added, so
        // the long sum is built from int-sized parts.
        for(String tenantName:mConclusionDictionariesByTenant.keySet()) {
            totalSize+= (long) mConclusionDictionariesByTenant.get(tenantName).sumReduce(getConclusionSizer()).intValue();            
        }
    	return totalSize;
    }    

    @Override
    public long getDependencyConclusionSize()
    {
        long totalSize = 0;
        // Without a dependency map the size is 0.
        if (mDependencyMap==null) { return totalSize;}    
        Iterator tenantDepencecyMapIter=mDependencyMap.keySet().iterator();
        while(tenantDepencecyMapIter.hasNext())
        {
            ConcurrentMap<String,Set<T>> tenantDepMap=mDependencyMap.get(tenantDepencecyMapIter.next());
            // Sums the dependency sizes of every tenant's map.
            totalSize+=calculateDependecySizes(tenantDepMap);
        }
        
        return totalSize;
    }
    
    /**
     * Used by deleteOtherVersions to scope the storage delete to the current tenant.
     */
    String getCurrentTenantHash(){
        String tenantHash=null;
        TenantIdentifier tenantIdentifier=getCurrentTenantIdentifier();
        if (tenantIdentifier!=null){
            tenantHash=tenantIdentifier.getTenantHash();
        }        
        return tenantHash;
    }

    private String getCurrentTenantName(){
        String tenantName=null;
        TenantIdentifier tenantIdentifier=getCurrentTenantIdentifier();
        if (tenantIdentifier!=null){

            tenantName=tenantIdentifier.getTenantName();
        }        
        return tenantName;
    }
    private TenantIdentifier getCurrentTenantIdentifier(){
        TenantIdentifier tenantIdentifier=null;
        // The thread held in ThreadContainer is cast to IPRThread, so any other type stored there
        // fails here with a ClassCastException.
        IPRThread thread= (IPRThread) ThreadContainer.get();
        if(thread !=null){
            tenantIdentifier=thread.getRequestor().getTenantIdentifier();
        }        
        // A null result is replaced here, so callers may dereference it without checks.
        if (tenantIdentifier==null){
            tenantIdentifier= TenantIdentifier.oDefaultShared;
        }        
        return tenantIdentifier;
    }

    /**
     * Base getter: finds or creates a conclusion in the given tenant's context only, through the
     * parent's getOrCreateFromContext, and preloads it into that tenant.
     */
    private class CachedObjectGetter{

        T getOrCreate(String aName, Map aInitParams,TenantIdentifier aTenant){
            return getOrCreateFromContext(aName,aInitParams,aTenant);
        };

         /**
          * The lock is keyed only by name, so preloading the same name for different tenants is
          * serialized. The finally block releases it even when the metadata preload throws.
          */
         void preLoad(String aName, TenantIdentifier aTenant) {
            if (isPreLoad())
            {
                IPRThread thread = (IPRThread) ThreadContainer.get();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Preloading conclusion with name: " + aName);
                }
                T conclusion = null;
                try
                {
                    mLock.lock(aName); //lock only on name

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Acquired in preLoad for " + aName);
                    }

                    conclusion = (T) mCacheMetaData.preLoad(thread, aName, aTenant, null);
                    if (conclusion != null)
                    {
                        // The preloaded conclusion is stored under the tenant passed in, and it is
                        // written to storage when shouldBeReflectedInDatabase says so.
                        add(conclusion, conclusion.shouldBeReflectedInDatabase(),aTenant);
                    }
                }
                finally
                {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Released in preLoad for " + aName);
                    }
                    mLock.unlock(aName);
                }
            }
        }
        
    }

    /**
     * Names for which isExclusiveSharedProperty holds are always served from the shared context,
     * whatever the tenant. Example: a tenant asking for PXNAME gets the shared conclusion, and
     * nothing is cached under the tenant. Any other name gets the combined merge.
     */
    private class PropertyInfoGetter extends CombinedContextsGetter{
        @Override
        T getOrCreate(String aName, Map aInitParams,TenantIdentifier aTenant){
            if (isExclusiveSharedProperty(aName)){
                return getOrCreateFromContext(aName,aInitParams,TenantIdentifier.oDefaultShared);
            }else{
                return super.getOrCreate(aName,aInitParams,aTenant);                
            }
        };
    }

    /**
     * Builds a tenant's conclusion by merging the shared conclusion's datums into the tenant's own
     * data, caching the result per tenant.
     */
    private class CombinedContextsGetter extends CachedObjectGetter{

        @Override
        T getOrCreate(String aName, Map aInitParams,TenantIdentifier aTenant)
        {

            // The first read takes no lock, so a conclusion already cached for the tenant is
            // returned without contention.
            T theConclusion = getFromContext(aName, aTenant);
    
            if (theConclusion == null) {
                
                try
                {
                    // Double-checked locking on the name: only one thread loads or creates a given
                    // name, and waiting threads find its result on their second read.
                    mLock.lock(aName); //lock only on name
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Acquired in getOrCreate(TENANT_SHARED_COMBINED) for " + aName);
                    }
                    
                    //double check if other threads have created this conclusion when we were waiting for lock
                    theConclusion = getFromContext(aName, aTenant);
                    
                    if (theConclusion == null)
                    {
                        //look in database and create
                        IPRThread thread=null;
                        // A thread supplied under the key "thread" in the init params takes
                        // priority over the thread held in ThreadContainer.
                        if (aInitParams != null && aInitParams.containsKey("thread"))
                        {
                            thread = (IPRThread)aInitParams.get("thread");
                        }
                        else
                        {
                            thread = (IPRThread)ThreadContainer.get();
                        }
        
                        // Skip conclusion lookup if:
                        // 1) ActiveThread is null OR
                        // 2) DB Connection is closed OR
                        // 3) conclusion cache lookup is disabled for the thread
                        if (thread==null || thread.getDatabase()==null || thread.getDisableConclusionCacheLookup())
                        {
                            return null;
                        }

                        // When storage already holds the tenant's conclusion it is cached without
                        // writing back and returned as is. Shared datums are merged only on the
                        // create path below.
                        theConclusion=loadFromContextWithoutLock(aName,aTenant,thread);
                                
                        if (theConclusion==null){
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Conclusion with name: " + aName + " is not found in storage in tenant context. " +
                                        "Hence creating");
                            }
                            // The tenant conclusion is created first; it may be a null object when
                            // the tenant has no data of its own.
                            ConclusionBase tenantConclusion= (ConclusionBase) createFromContextWithoutLock(aName, aInitParams,
                                                                                  aTenant,thread);
                            // The shared conclusion is fetched or created while this thread still
                            // holds the lock on the name.
                            Conclusion sharedConclusion= getOrCreateFromContext(aName,aInitParams,TenantIdentifier.oDefaultShared);
                            theConclusion=updateTenantContext(aTenant,tenantConclusion,sharedConclusion);
                        }else{
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Conclusion with name: " + aName + " loaded from storage in current context");
                            }
                        }
                    }
                    else
                    {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Conclusion with name: " + aName + " found in memory cache at second attempt after lock");
                        }
                    }
        
                }
                finally
                {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Released in getOrCreate(TENANT_SHARED_COMBINED) for " + aName);
                    }
                    mLock.unlock(aName);
                }
            }
            
            return theConclusion;
        }
        /**
         * Two outcomes. When the tenant has no data (a null object), the shared instance itself is
         * cached for the tenant, so both contexts hold the same object, and it is not written
         * back. Otherwise every shared datum is added to the tenant conclusion. Example: shared
         * datums a and b with tenant datum c leave the tenant holding c, a and b. It is then saved
         * only when shouldBeReflectedInDatabase is true.
         */
        private T updateTenantContext(TenantIdentifier aTenant, ConclusionBase tenantConclusion,
                Conclusion sharedConclusion) {

            boolean saveToDisk;T theConclusion;
            if (tenantConclusion.isNullObject()){
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Data for current context, " + aTenant.getTenantName()+" doesn't exist. Hence adding " +
                            "shared conclusion to current context");
                }
                theConclusion = (T) sharedConclusion;
                add(theConclusion, false, aTenant);

            }else{
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Data for current context, " + aTenant.getTenantName()+" exist. Hence adding " +
                            "shared conclusion data to current conclusion");
                }
                List<ClassResolvableDatum> sharedDatums=((AbstractClassResolvableConclusion) sharedConclusion).getDatums();
                for (ClassResolvableDatum sharedDatum : sharedDatums) {
                    ((AbstractClassResolvableConclusion) tenantConclusion).addDatum(sharedDatum);
                }
                theConclusion = (T) tenantConclusion;
                saveToDisk = theConclusion.shouldBeReflectedInDatabase();
                add(theConclusion, saveToDisk, aTenant);
            }
            return theConclusion;
        }

        @Override
        void preLoad(String aName, TenantIdentifier aTenant) {
            if (isPreLoad())
            {
                IPRThread thread = (IPRThread) ThreadContainer.get();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Preloading conclusion with name: " + aName);
                }
                try
                {
                    mLock.lock(aName); //lock only on name

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Acquired in preLoad for " + aName);
                    }

                    // The shared tenant is recognised here by name, whereas getOrCreate compares
                    // hashes.
                    if(aTenant.getTenantName().equals(TenantIdentifier.oDefaultShared.getTenantName())){
                        //preload in shared context
                        T sharedConclusion = (T) mCacheMetaData.preLoad(thread, aName, TenantIdentifier.oDefaultShared, null);
                        if (sharedConclusion == null) {
                            // When nothing can be preloaded in the shared context no tenant is
                            // touched; the finally block still releases the lock.
                            return;
                        }
                        add(sharedConclusion, sharedConclusion.shouldBeReflectedInDatabase(), TenantIdentifier.oDefaultShared);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Preloaded in Shared context");
                        }
                        // Only tenants that already have a dictionary are refreshed. A tenant seen
                        // later gets the merged form through getOrCreate.
                        Iterator itr=mConclusionDictionariesByTenant.keySet().iterator();
                        //every tenant have access over applications in shared context.
                        //hence in order to reflect these conclusions across all existing tenants, preload them in all of those contexts
                        while(itr.hasNext()){
                            String tenantName=(String)itr.next();
                            // The shared tenant is skipped, since it was just preloaded above.
                            if (tenantName.equals(TenantIdentifier.oDefaultShared.getTenantName())){
                                continue;
                            }
                            TenantIdentifier tenant=new TenantIdentifier(tenantName);
                            ConclusionBase tenantConclusion= (ConclusionBase) mCacheMetaData.preLoad(thread, aName, tenant, null);
                            updateTenantContext(tenant,tenantConclusion, sharedConclusion);
                        }
                    }else{
                        //If preload is requested in a tenant context, first creates conclusion in Shared Context.
                        //Then update the tenant data to the conclusion created in Shared context
                        //In order to retain shared data from Shared Context and Updated data from tenant Context
                        Conclusion sharedConclusion= getOrCreateFromContext(aName, null,TenantIdentifier.oDefaultShared);
                        ConclusionBase tenantConclusion=(ConclusionBase) mCacheMetaData.preLoad(thread, aName, aTenant, null);
                        updateTenantContext(aTenant,tenantConclusion, sharedConclusion);                        
                    }
                }
                finally
                {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Released in preLoad for " + aName);
                    }
                    mLock.unlock(aName);
                }
            }
        }

        /**
         * Takes no lock itself; its caller holds the name lock. A conclusion found in storage is
         * cached with save set to false, because it already came from storage.
         */
        private T loadFromContextWithoutLock(String aName, TenantIdentifier aTenant, IPRThread aThread) {
            T result = null;
            result = MultiTenantConclusionTypeCacheImpl.this.loadFromStorage(aName, getVersion(), aTenant, aThread);
            if(result!=null){
                add(result, false, aTenant);
            }
            return result;
        }

        /**
         * Only creates the conclusion. It is not cached here; updateTenantContext caches whichever
         * form is kept.
         */
        private Conclusion createFromContextWithoutLock(String aName, Map aInitParams, TenantIdentifier aTenant, IPRThread aThread){
            Conclusion result = null;
            result=create(aName,aInitParams,aTenant,aThread);            
            return result;
        }

    }

    /**
     * Referring search: a tenant keeps its own conclusion when one exists in cache, storage or by
     * creation. Otherwise the shared instance is reused and cached under the tenant as well.
     */
    private class ContextByContextGetter extends CachedObjectGetter{

        @Override
        public T getOrCreate(String aName, Map aInitParams,TenantIdentifier aTenant)
        {

            // Unlocked fast path, followed by the same double-checked lock on the name as in the
            // combined getter.
            T theConclusion = getFromContext(aName, aTenant);
    
            if (theConclusion == null) {
                
                try
                {
                    mLock.lock(aName); //lock only on name
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Acquired in getOrCreate(TENANT_REFERING_SHARED) for " + aName);
                    }
                    
                    //double check if other threads have created this conclusion when we were waiting for lock
                    theConclusion = getFromContext(aName, aTenant);
                    
                    if (theConclusion == null)
                    {
                        //look in database and create
                        IPRThread thread=null;
                        // A thread passed under "thread" in the init params wins over
                        // ThreadContainer.
                        if (aInitParams != null && aInitParams.containsKey("thread"))
                        {
                            thread = (IPRThread)aInitParams.get("thread");
                        }
                        else
                        {
                            thread = (IPRThread)ThreadContainer.get();
                        }
        
                        // Skip conclusion lookup if:
                        // 1) ActiveThread is null OR
                        // 2) DB Connection is closed OR
                        // 3) conclusion cache lookup is disabled for the thread
                        if (thread==null || thread.getDatabase()==null || thread.getDisableConclusionCacheLookup())
                        {
                            return null;
                        }
        
        
                        theConclusion=loadOrCreateFromContextWithoutLock(aName,aInitParams,aTenant,thread);
                        // A null or null-object result falls back to the shared conclusion, which
                        // is then cached for the tenant without a write to storage. When the
                        // shared lookup also yields null, the tenant's null or null object is
                        // returned.
                        if (theConclusion==null || ((ConclusionBase)theConclusion).isNullObject()){
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Conclusion with name: " + aName + " is not found in tenant context. " +
                                        "Hence retrieving from shared context and adding to tenant context");
                            }
                            T sharedConclusion=getOrCreateFromContext(aName,aInitParams,TenantIdentifier.oDefaultShared);                    
                            if (sharedConclusion!=null){
                                theConclusion=sharedConclusion;
                                add(theConclusion,false,aTenant);
                            }
                        }
                    }
                    else
                    {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Conclusion with name: " + aName + " found in memory cache at second attempt after lock");
                        }
                    }
        
                }
                finally
                {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock Released in getOrCreate(TENANT_REFERING_SHARED) for " + aName);
                    }
                    mLock.unlock(aName);
                }
            }
            return theConclusion;
        }

        @Override
        void preLoad(String aName, TenantIdentifier aTenant) {
            // The parent preLoad calls this only when the metadata enables preloading, so such
            // types must not enable it.
            throw new UnsupportedOperationException("Preloading is not supported for Conclusions Refering Shared data");
        }

        /**
         * A conclusion loaded from storage is cached without a write-back. A newly created one is
         * saved when shouldBeReflectedInDatabase is true. create must not return null here, since
         * its result is dereferenced right away.
         */
        private T loadOrCreateFromContextWithoutLock(String aName, Map aInitParams, TenantIdentifier aTenant, IPRThread aThread) {
            T result = null;
            boolean saveToStorage = false;

            //load and create if unavailable.
            result = loadFromStorage(aName, getVersion(), aTenant, aThread);
            if (result == null){
                result=create(aName,aInitParams,aTenant,aThread);
                saveToStorage=result.shouldBeReflectedInDatabase();
            }
            // Null objects are not cached, so the next request for the name in this tenant tries
            // storage and creation again.
            if (!((ConclusionBase)result).isNullObject()){
                add(result, saveToStorage, aTenant);
            }
            return result;
        }

    }

    /**
     * Single-context invalidator: every operation stays inside one tenant, either the one passed
     * in or the current thread's tenant.
     */
    private class CachedObjectInvalidator{
        void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase, TenantIdentifier aTenant, Map aPulseInfo) {
            MultiTenantConclusionTypeCacheImpl.this.remove(aName, aTenant.getTenantName(), aDeleteFromDatabase, aKeys,aPulseInfo);
        }
        void invalidateAll(boolean aDeleteFromDatabase){
            MultiTenantConclusionTypeCacheImpl.this.clearAll(getCurrentTenantIdentifier().getTenantName(),aDeleteFromDatabase);            
        }

        Set<T> getByToken(String aToken,String aTenantName){
            // A tenant without a dictionary yields an empty set.
            ConclusionMemoryCache<T> tenantMap = mConclusionDictionariesByTenant.get(aTenantName);
            if (tenantMap == null) {
                return new HashSet<T>();
            }
            return tenantMap.<T>findAll(getRequiresInvalidationOnToken(aToken));        
        }
        void deleteOtherVersions(){
            // Without external storage there are no stored versions to delete, so the call does
            // nothing.
            if (isExternalStorageConfigured()) {
                mCacheStorage.deleteOtherVersions( getTypeName(), getVersion(), getCurrentTenantHash());
            }        
        }
    } 

    /**
     * Property-info invalidation keyed on whether a name is exclusive to the shared context.
     * Example: invalidating PXNAME from tenant A changes nothing, while invalidating it from the
     * shared context removes it only from the shared dictionary. Token lookup, invalidateAll and
     * deleteOtherVersions come unchanged from the multiple-contexts invalidator.
     */
    private class PropertyInfoInvalidator extends MultipleContextsInvalidator{

        @Override
        void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase, TenantIdentifier aTenant, Map aPulseInfo) {
            // Compares tenant hashes, as getOrCreate does.
            boolean isCurrentTenantShared=TenantIdentifier.oDefaultShared.getTenantHash().equals(aTenant.getTenantHash());
            boolean isExclusiveSharedProp=isExclusiveSharedProperty(aName);
            if (isCurrentTenantShared){
                // For Shared Context, following are the cases:
                // 1) There is a property exclusively present only in shared context -> remove from shared context
                // 2) There is a property present in shared context plus can present in tenant contexts-> remove in shared 
                // context and all other the other tenant contexts
                if (isExclusiveSharedProp) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Property " + aName+ " is present only shared context. Hence ignoring " +
                                "invalidation from all tenants contexts");
                    }
                    // Only the shared context's copy is removed, since no tenant holds its own
                    // entry for such a name.
                    MultiTenantConclusionTypeCacheImpl.this.remove(aName, TenantIdentifier.oDefaultShared.getTenantName(), aDeleteFromDatabase, aKeys,aPulseInfo);
                }else{

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Property " + aName+ " can present in tenant context. Hence invalidating from " +
                                "all tenants contexts");
                    }
                    // Removes the name from every tenant under one name lock, and deletes it from
                    // storage once if requested.
                    removeConclusionFromAllTenants(aName,aDeleteFromDatabase,aKeys,aPulseInfo);
                }
                
            }else{
                // For Tenant Context, following are the cases:
                // 1) There is a property exclusively present only in shared context -> donot clear anything
                // 2) There is a property present in shared context plus can present in tenant contexts-> first clear in a
                // tenant context

                if (isExclusiveSharedProp){
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Property " + aName+ " is present only shared context. Hence ignoring " +
                                "invalidation from current tenant context");
                    }
                    // Returns without removing anything, so a tenant cannot invalidate a
                    // shared-only property.
                    return;
                }else{
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Property " + aName+ " can present in tenant context. Hence invalidating " +
                                "from current tenant context");
                    }
                
                    // Only the calling tenant's copy is dropped; the shared context and other
                    // tenants keep theirs.
                    MultiTenantConclusionTypeCacheImpl.this.remove(aName, aTenant.getTenantName(), aDeleteFromDatabase, aKeys,aPulseInfo);
                }
            }                
                
        }

    }

    /**
     * Multiple-contexts invalidator: an operation started in the shared context reaches every
     * tenant, while one started in a tenant stays in that tenant.
     */
    private class MultipleContextsInvalidator extends CachedObjectInvalidator{

        @Override
        void invalidateByKey(StringMap aKeys, String aName, boolean aDeleteFromDatabase, TenantIdentifier aTenant,
                Map aPulseInfo) {
            boolean isCurrentTenantNotShared=!TenantIdentifier.oDefaultShared.getTenantHash().equals(aTenant.getTenantHash());
            // A tenant invalidation touches only that tenant and leaves the shared conclusion in
            // place for the others.
            if (isCurrentTenantNotShared){
                //first clear Tenant Context
                MultiTenantConclusionTypeCacheImpl.this.remove(aName, aTenant.getTenantName(), aDeleteFromDatabase, aKeys, aPulseInfo);                
            }else{
                //clear shared context and also all tenant contexts
                removeConclusionFromAllTenants(aName,aDeleteFromDatabase,aKeys,aPulseInfo);
            }
        }

        @Override
        protected void invalidateAll(boolean aDeleteFromDatabase) {
            // In a tenant context only that tenant is cleared. In the shared context clearAll
            // receives a null tenant name instead of the shared tenant's name.
            boolean isCurrentTenantNotShared=!TenantIdentifier.oDefaultShared.getTenantHash().equals(getCurrentTenantIdentifier().getTenantHash());
            if (isCurrentTenantNotShared){
                MultiTenantConclusionTypeCacheImpl.this.clearAll(getCurrentTenantIdentifier().getTenantName(),aDeleteFromDatabase);
            }else{
                MultiTenantConclusionTypeCacheImpl.this.clearAll(null,aDeleteFromDatabase);
            }
        }

        @Override
        Set<T> getByToken(String aToken,String aTenantName) {
            Set<T> conclusions= new HashSet<T>();
            // When the shared tenant's name is given, the result unites the matches of every
            // tenant's dictionary, shared included.
            if (TenantIdentifier.oDefaultShared.getTenantName().equals(aTenantName)) {
                for (String tenant : mConclusionDictionariesByTenant.keySet()) {
                    String tenantName = tenant;
                    Set<T> tenantConclusions = mConclusionDictionariesByTenant.get(tenantName).<T> findAll(
                            getRequiresInvalidationOnToken(aToken));
                    conclusions.addAll(tenantConclusions);
                }
            }else{
                ConclusionMemoryCache<T> conclusionMemoryCacheForTenant = mConclusionDictionariesByTenant
                        .get(aTenantName);
                // An unknown tenant contributes nothing, and the result is an empty set.
                if (null != conclusionMemoryCacheForTenant) {
                    Set<T> tenantConclusions = conclusionMemoryCacheForTenant
                            .<T> findAll(getRequiresInvalidationOnToken(aToken));
                    conclusions.addAll(tenantConclusions);
                }
            }
            return conclusions;
        }

        @Override
        void deleteOtherVersions() {
            if (isExternalStorageConfigured()) {
                String tenantHash=getCurrentTenantHash();
                // The shared tenant's hash is turned into null before the storage call, while any
                // other tenant's hash is passed as is.
                tenantHash=TenantIdentifier.oDefaultShared.getTenantHash().equals(tenantHash)?null:tenantHash;
                mCacheStorage.deleteOtherVersions( getTypeName(), getVersion(), tenantHash);
            }     
        }

        protected void removeConclusionFromAllTenants(String aName, boolean aDeleteFromDatabase, StringMap aKeys, Map aPulseInfo) {
            // Uses String.toUpperCase with the default locale, whereas the other entry points use
            // StringUtils.toUpperCase.
            aName = aName.toUpperCase();
            try
            {
                // just obtain the lock for name
                mLock.lock(aName);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Lock Acquired in removeConclusionFromAllTenants for " + aName);
                }
                //remove from all contexts
                for(Object tenant:mConclusionDictionariesByTenant.keySet()){
                    String tenantName=(String) tenant;
                    MultiTenantConclusionTypeCacheImpl.this.remove(aName, tenantName, false, aKeys, aPulseInfo);
                }
    
                if (aDeleteFromDatabase && isExternalStorageConfigured())
                {
                    // The storage delete gets a null tenant rather than a specific tenant.
                    deleteConclusion(aName, getVersion(), null);
                }
    
            }
            finally
            {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Lock Released in removeConclusionFromAllTenants for " + aName);
                }
                // Released in finally, so a failing removal cannot leave the name locked.
                mLock.unlock(aName);
            }        
        }
        
    }

    
    /**
     * A name counts as shared-only when it starts with PX, PY or PZ. The match is case-sensitive,
     * and getOrCreate and preLoad uppercase names before they reach it.
     */
    boolean isExclusiveSharedProperty(String aName){
        boolean isPropPresentOnlyInShared=false;
        if(aName.startsWith("PX") || aName.startsWith("PY") || aName.startsWith("PZ")){
            isPropPresentOnlyInShared=true;
            if (oLog.isDebugEnabled()) {
                oLog.debug("The property being invalidated starts with either px,py,pz. Hence present only in shared context " + aName);
            }
        }
        return isPropPresentOnlyInShared;
    }

    
}
