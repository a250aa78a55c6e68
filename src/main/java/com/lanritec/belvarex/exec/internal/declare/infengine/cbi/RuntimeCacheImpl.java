package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeCacheImpl extends EagerDeclarativeCacheManagerMember
                           implements RuntimeCache
{
	private static final String VERSION = ModuleVersion.register("$Id: RuntimeCacheImpl.java 40725 2012-12-04 04:00:32Z jdoe $");
	
    private static final LogHelper oLog = new LogHelper(RuntimeCacheImpl.class);	
	
    /**
     * <p>Maximum number of rulesets written out in the diagnostic ruleset list
     * before it is truncated.</p>
     */
    private static final int gRulesetCount =
    	PREngineProvider.getExec().getSettings().getAsInt(
    			"declaratives/diagnosticRulesetLength", 6);
    
    /**
     * <p>Cached key and ruleset list description, used for diagnostics.</p>
     */
	private final String mCacheKey;
    private final String mSourceRuleSetList;
    	
	/**
	 * <p>By default, a new instance is valid.</p>
	 */
	private volatile boolean mValid = true;
	/**
	 * Sentinel stored in the class map for a class outside the user's rulesets; lookups map it
	 * back to null, and counts and listings skip it.
	 */
	static final RuntimeDeclarativeClass oNotAccessible = new RuntimeDeclarativeClass();

  // map of classnames to RuntimeDeclarativeClass.
	private Map<String, RuntimeDeclarativeClass> mRuntimeClasses;

	private String mPersonalRuleSet;
	
	// map of parameterized fragment keys (like Observe where clauses) to their fragments
	private ConcurrentMostRecentlyUsedMap<FragmentKey,FragmentCollection> mFragmentMap;
	
	//Map of ExpressionMetadataCollection keyed by class name
	private ConcurrentMostRecentlyUsedMap<String, ExpressionMetadataCollection> mExpressionMetadataForClasses;
	
	/**
	 * Builds a new map on each call holding the metadata of every cached class, so changes made to
	 * the returned map do not reach this cache.
	 */
	public ConcurrentMostRecentlyUsedMap<String, Map<String, List<String>>> getExpressionMetadataForClasses() {
		Set<Map.Entry<String, ExpressionMetadataCollection>> emc = mExpressionMetadataForClasses.entrySet();
		ConcurrentMostRecentlyUsedMap<String, Map<String, List<String>>> exprMap
							= new ConcurrentMostRecentlyUsedMap<String, Map<String,List<String>>>("declaratives/expMetadata",oLog,100,10,true);

		for (Map.Entry<String,ExpressionMetadataCollection> entry : emc) {
			exprMap.put(entry.getKey(), entry.getValue().getMetadata());
		}
		return exprMap;
	}
	
	/**
	 * Replaces the maps rather than clearing them, so callers still holding the old maps keep a
	 * consistent view while this cache starts empty.
	 */
	private void initializeMapFields() {
		mRuntimeClasses = new ConcurrentHashMap<String,RuntimeDeclarativeClass>();
		mFragmentMap = new ConcurrentMostRecentlyUsedMap<FragmentKey, FragmentCollection>("declaratives/fragments",oLog,1000,10,true);
		mExpressionMetadataForClasses = new ConcurrentMostRecentlyUsedMap<String, ExpressionMetadataCollection>("declaratives/expMetadata",oLog,100,10,true);
	}
	
	/**
	 * <p>Usual ctor.</p>
	 * 
	 * @param aThread
     * @param aManager
	 */
	public RuntimeCacheImpl(final IPRThread aThread, final DeclarativeCacheManagerImpl aManager) {
		super(aManager);
		
		initializeMapFields();
		
		// Cache off the key, ruleset configuration, and locale as we will likely
		// need these repeatedly during diagnostics.
		mCacheKey = aManager.getAuthorizationKey(aThread);

		// Cache off the rule set + locale information.
		final RulesetList rsl = ((IAuthorization)aThread.getAuthorization()).getRuleSets();
		// Only lists longer than gRulesetCount are cropped; a zero or negative setting turns
		// cropping off, so the full list is always written.
		if ((gRulesetCount > 0) && (gRulesetCount < rsl.size())) {
			StringBuffer sb = StringBufferFactory.acquire(1024);
			PREngineProvider.getExec().getStaticRulesetList().toStringRep(sb, rsl, true, true);
			
			// Since the previous call always output with the base ruleset first and
			// the ruleset identifier (<name>:<ver>) preceded by a pipe, walk the buffer
			// up to gRulesetCount times.
			int nPos = 0;
			final int nLen = sb.length();
			int nCount = 0;
			// Stops at the gRulesetCount-th pipe, so nPos marks where the kept prefix ends; with a
			// count of 3 and six rulesets, three entries remain before "...]".
			for (int i = 0; (i < nLen) && (nCount < gRulesetCount); i++) {
				if (sb.charAt(i) == '|') {
					nPos = i;
					nCount++;
				}
			}
			// buffer should be '[<base ruleset>|<ruleset>| ... |<ruleset>]'
			// Use this to crop the string accordingly after the closing bracket.
			final StringBuilder sbFinal = new StringBuilder(sb.substring(0,nPos+1));
			// The pooled buffer goes back to the factory here, and clearing the local keeps it
			// from being used after release.
			StringBufferFactory.release(sb);
			sb = null;
			sbFinal.append("...]=");
			sbFinal.append(rsl.getLocale());
			mSourceRuleSetList = sbFinal.toString();
		}
		else {
			// Can use the RulesetList instance directly as the toString()
			// method is proper for a short list.
			mSourceRuleSetList = rsl.toString() + '=' + rsl.getLocale();
		}
		
		// Cache off the name of the user's personal ruleset.
		mPersonalRuleSet = ((IAuthorization)aThread.getAuthorization()).getPersonalRuleSetName();
	}
	
	@Override
	public boolean isValid() {
		return mValid;
	}
	
	/**
	 * Clears the valid flag before swapping in fresh maps, so a reader that sees the new, empty
	 * maps also sees the cache marked invalid.
	 */
	protected void invalidate() {
		mValid = false;
		initializeMapFields();		
	}
	
	protected String getCacheKey() {
		return mCacheKey;
	}
	
	protected String getPersonalRuleSet() {
		return mPersonalRuleSet;
	}
	
	protected String getSourceRuleSetList() {
		return mSourceRuleSetList;
	}
	
	protected int getClassCount() {
		int nCount = 0;

		// Hold the lock until we complete walking the references -- otherwise,
		// we could get an error when a runtime class is accessed that was
		// removed from the list.
		synchronized (mRuntimeClasses) {
			final Iterator iterValues = mRuntimeClasses.values().iterator();
			while (iterValues.hasNext()) {
				if (iterValues.next() != oNotAccessible) {
					nCount++;
				}
			}
		}
		
		return nCount;
	}
	
	protected RuntimeDeclarativeClass getRuntimeClassIfPresent(final IPRThread aThread, final String aClassName) {

        // The request is recorded before the null check, so requests with a null class name are
        // counted too.
        mManager.recordRuntimeClassRequest();

        if (aClassName == null) {
            return null;
        }

		// Attempt to retrieve a runtime class instance.
        RuntimeDeclarativeClass rdcResult = mRuntimeClasses.get(aClassName);

		// If not found, perform a classname translation.
		if (rdcResult == null) {
		    // A miss may come from a class name that differs from the stored form only in case;
		    // the class definition gives the stored name for a second lookup.
		    final ClassDefinition classDef = aThread.getDatabaseNoUsageValidation().getClassDef(aClassName);
		    if (classDef != null) {
		        final String normalizedClassName = classDef.getName();
		        if (!normalizedClassName.equals(aClassName)) {
		            rdcResult = mRuntimeClasses.get(normalizedClassName); //also do the "Not accessible" check
		        }
		    }
		}

        // The sentinel is returned as null, so callers cannot tell an inaccessible class from an
        // uncached one.
        if (rdcResult != oNotAccessible) {
			return rdcResult;
		}
		return null;
	}

	
	/**
	 * <p>Loads the provided class name if it isn't currently present in the cache.</p>
	 * 
	 * <p><i><b>Note:</b> Callers to this method should be prepared for this method to
	 * return <tt>null</tt> in the event of an error or if the class does not exist.</i></p>
	 * 
	 * @param aThread
	 * @param aClassName
	 * @return The runtime class instance, if successfully constructed; otherwise <tt>null</tt>.
	 */
	protected RuntimeDeclarativeClass getRuntimeClass(final IPRThread aThread, final String aClassName) {

		// Return on a blank or null classname.
		if (StringUtils.isBlank(aClassName)) {
			return null;
		}

		// Attempt to retrieve an already cached runtime class instance.
		RuntimeDeclarativeClass rdcResult = getRuntimeClassIfPresent(aThread, aClassName);
		if (rdcResult != null) {
			return rdcResult;
		}
		
		// Requestor doesn't have the class cached, so have to go create it; bootstrap
		// authorizations get nothing.
		final IAuthorization auth = (IAuthorization) aThread.getAuthorization();
		if (auth.isBootstrap()) {
			return null;
		}

		// We have to access the global cache, so get its lock first.
		synchronized (mManager.getGlobalCache()) {
			// Lock out any changes to the classes in this cache while loading.
			synchronized (mRuntimeClasses) {
				final ClassDefinition classDef = aThread.getDatabaseNoUsageValidation().getClassDef(aClassName);
				if (classDef != null) {
				    final String normalizedClassName = classDef.getName();
				    // Classes outside the user's rulesets are marked with the sentinel, so later
				    // lookups return null without asking the database again.
				    if (!aThread.getAuthorizationNoUsageValidation().getRuleSets().containsIgnoreVersion(classDef.getRuleSetName())) {
				        mRuntimeClasses.put(normalizedClassName,oNotAccessible);
				    	if (oLog.isWarnEnabled()) {
				    		oLog.warn("Attempted to load declaratives for class " + classDef.getName() + ", which this user does not have in their ruleset");
				    	}
				        return null;
				    }
					rdcResult = new RuntimeDeclarativeClass(aThread, mCacheKey, normalizedClassName, mManager);
					mRuntimeClasses.put(normalizedClassName, rdcResult);
				}
				else {
					// Class does not exist.
					if (oLog.isWarnEnabled()) {
						// StringUtils.isBlank has already rejected blank names earlier in this
						// method, so this empty-name branch is not reached from here.
						if (aClassName.length() == 0) {
							oLog.warn("Attempted to load declaratives but classname is empty.");
						}
						else {
							oLog.warn("Attempted to load declaratives for class " + aClassName + ", which does not appear to exist");
						}
					}
				}
			}
		}
		if (rdcResult != oNotAccessible) {
			return rdcResult;
		}
		return null;
	}	
	
	/**
	 * <p>A basic hook to wrap the LegacyNetwork constructor in a nicer
	 * API call.</p>
	 * 
     * @param aThread
     * @param iFlavor
     * @param oSourceCB
	 */
	protected LegacyNetwork getLegacyNetwork(final IPRThread aThread,
	                                		 final int iFlavor,
	                                         final ClipboardPage oSourceCB) {
		return new LegacyNetwork(aThread, iFlavor, oSourceCB, mManager);
	}

	// Package-only method to invalidate all references held by this cache.
	void unsafeClear() {
	    // Invalidating first swaps in new maps, so the clear calls that follow act on the fresh,
	    // empty maps.
	    invalidate();
	    synchronized (mRuntimeClasses) {
    		mRuntimeClasses.clear();
	    }
		mFragmentMap.clear();
		mExpressionMetadataForClasses.clear();
	}	
	
	/**
	 * <p>Since this cache stores null entries for validated classes, any changed or
	 * removed classes need to be checked against the runtime class collection. Here, we
	 * walk the changes and flush them out, then flush any classes in the runtime
	 * collection that are dependent upon a modified class. The passed set is copied
	 * and is not modified by this method.</p>
	 * 
	 * @param aThread
	 * @param aRemovedGlobalClasses
	 * @param personalEntryOnly
	 */
	protected void cleanup(final IPRThread aThread, final Set<String> aRemovedGlobalClasses, final boolean personalEntryOnly) {

	    // Works on a copy, so the caller's set is never changed; classes found to be dependent are
	    // appended to the copy as work continues.
	    final List lstRemoveWork = new ArrayList(aRemovedGlobalClasses);
	    final Set classesAlreadyCleared = new HashSet();
		synchronized (mRuntimeClasses) {
	        // Process until class entries can no longer be removed from the cache.
	        while (lstRemoveWork.size() != 0) {
	            // Remove the entry for this change, if it exists in the cache. Need to account
	            // for a potential difference in the class name's case.
	        	String sEntry = (String) lstRemoveWork.remove(0);
	        	// Each class is handled once, so a cycle such as A depending on B and B depending
	        	// on A still ends.
	        	if (classesAlreadyCleared.contains(sEntry)) {
	        	    // avoid an infinite loop of cyclic references
	        	    continue;
	        	}
	        	classesAlreadyCleared.add(sEntry);

	            RuntimeDeclarativeClass rdcEntry = mRuntimeClasses.remove(sEntry);
	            if (rdcEntry == null) {
	                // On a miss, the lookup retries with the class definition's stored name, and
	                // later dependency checks use that name.
	                final ClassDefinition classDef = aThread.getDatabase().getClassDef(sEntry);
	                if (classDef != null) {
	                    sEntry = classDef.getName();
	                    rdcEntry = mRuntimeClasses.remove(sEntry);
	                }
	            }
	            
	            // Remove this class from the cache if it was removed and not an 'access denied' entry.
	            if (rdcEntry != null && rdcEntry != oNotAccessible) {
	            	if (oLog.isInfoEnabled()) {
	            		oLog.info("Removing runtime def'n: " + rdcEntry.getClassName());
	            	}                
	                // Only real entries are dropped from the manager's shared cache; sentinel
	                // entries have no digested key.
	                mManager.removeCachedRuntimeDeclarativeClass(rdcEntry.getDigestedKey(), personalEntryOnly);
	            }

			
				// Now walk through all entries and check for a referenced class matching
				// a key. Classes that reference a removed (or modified) class are added to
				// the lstRemoveWork list in order to recursively check down the chain.
				final Iterator iter = mRuntimeClasses.values().iterator();
				while (iter.hasNext()) {
					final RuntimeDeclarativeClass rdc = (RuntimeDeclarativeClass) iter.next();
					// Dependents are queued rather than removed here, since removing them inside
					// this iteration would change the map while it is being walked.
					if (rdc != oNotAccessible && rdc.dependsUpon(sEntry)) {
						lstRemoveWork.add(rdc.getClassName());
					}
				}
	        }
		}
        
        // Just clear the validator fragment collection. Fragments have no dependency
        // path like runtime classes, so it's easy to simply empty the cache.
		mFragmentMap.clear();
		
		mExpressionMetadataForClasses.clear();
	}
	
	@Override
	public final String toString() {
		final StringBuilder sbOutput = new StringBuilder();
		sbOutput.append("Runtime Cache ID: ");		
		sbOutput.append(mCacheKey);
		sbOutput.append('\n');
		sbOutput.append('\t');
		sbOutput.append("RuleSet Config: ");
		sbOutput.append(mSourceRuleSetList);
		sbOutput.append('\n');
    	sbOutput.append('\t');
    	sbOutput.append("Personal RuleSet: ");
    	sbOutput.append(mPersonalRuleSet);
    	sbOutput.append('\n');

		// Hold the lock until we complete walking the references -- otherwise,
		// we could get an error when a runtime class is accessed that was
		// removed from the list.
    	synchronized (mRuntimeClasses) {
    		final Iterator iterClasses = mRuntimeClasses.values().iterator();
    		while (iterClasses.hasNext()) {
				final RuntimeDeclarativeClass rdcEntry = (RuntimeDeclarativeClass) iterClasses.next();
				if (rdcEntry != oNotAccessible) {
					sbOutput.append(rdcEntry.toString());
					sbOutput.append('\n');
				}
    		}
    	}
    	
		return sbOutput.toString();
	}
	
	protected CacheDetail getCacheDetail() {
		synchronized (mRuntimeClasses) {
			// The detail is built while the lock is held, so the iterator passed in is read while
			// no other thread can change the map.
			return new CacheDetailImpl(mSourceRuleSetList, mRuntimeClasses.values().iterator());
		}
	}
	
	protected CacheClassDetail getCacheClassDetail(final String aClassName) {
		RuntimeDeclarativeClass rdcEntry = null;
		synchronized (mRuntimeClasses) {
			rdcEntry = mRuntimeClasses.get(aClassName);
		}
		// A missing class and an inaccessible class both give null.
		if (rdcEntry == null || rdcEntry == oNotAccessible) {
			return null;
		}
		return new CacheClassDetailImpl(mSourceRuleSetList, rdcEntry);
	}
	

	protected FragmentCollection getFragmentCollection(final IPRThread aThread,
	                                                   final ClipboardPage aEvalContext,
	                                                   final String aPropertyPath,
	                                                   final FragmentKey aWorking,
													   VariableChangeImpl aVarChange)
	{
		FragmentKey keyFromVC = null;
		
		// The key is computed once per variable change and stored on it; later calls reuse the
		// stored copy without recomputing.
		if (aVarChange != null)
		{
			keyFromVC = aVarChange.getFragmentKey();
			if (keyFromVC == null)
			{
				FragmentCollection.calculateKey(aEvalContext,aPropertyPath,aWorking);
				// aWorking is reset before this method returns, so the stored key must be an
				// independent copy.
				keyFromVC = aWorking.duplicate();
				aVarChange.setFragmentKey(keyFromVC);
			}
		}	
		else
		{
			FragmentCollection.calculateKey(aEvalContext,aPropertyPath,aWorking);
		}
				
		FragmentCollection fcEntry = null;
		
		if (keyFromVC != null)
		{
			fcEntry = mFragmentMap.get(keyFromVC);
		}	
		else
		{
			fcEntry = mFragmentMap.get(aWorking);
		}
		
		if (fcEntry == null)
		{
			// Need to wrap the collection's key as it is a base key that can be modified.
		    FragmentKey fkID = (keyFromVC != null ? keyFromVC.duplicate() : aWorking.duplicate());
			final FragmentCollection newFcEntry = new FragmentCollection(aThread,aEvalContext,aPropertyPath,fkID);

			// If another thread inserted the same key first, its collection is used and the new
			// one is dropped.
			fcEntry = mFragmentMap.putIfAbsent(fkID, newFcEntry);
			if (fcEntry == null) {
				// Test is safe -- if the resulting entry is null, then the new entry
				// was persisted to the map.
				fcEntry = newFcEntry;
			}
		}
		
		// The working key is reset on every return path so the caller can reuse it for the next
		// lookup.
		aWorking.reset();
		return fcEntry;
	}


	final int estimateSize() {
	    int size = 0;
	    // The five fields counted here are fixed overhead; each map is then estimated entry by
	    // entry.
	    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*5;
	    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mCacheKey,false,false);
	    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mSourceRuleSetList,false,false);
		synchronized (mRuntimeClasses) {
			if (mRuntimeClasses != null) {
	            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
	            for (Map.Entry<String, RuntimeDeclarativeClass> entry : mRuntimeClasses.entrySet()) {
	                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
	                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(),true,false);
	                // Sentinel entries are included too, since estimateSize() is called on every
	                // value in the map.
	                size += entry.getValue().estimateSize();
	            }
			}
        }
        if (mFragmentMap != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            Map.Entry entry;
            for (Iterator iter = mFragmentMap.entrySet().iterator(); iter.hasNext();) {
                entry = (Map.Entry) iter.next();
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += ((FragmentCollection) entry.getValue()).estimateSize();
            }
        }
        if (mExpressionMetadataForClasses != null) {
	        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
	        for(Iterator<Map.Entry<String, ExpressionMetadataCollection> > iter = mExpressionMetadataForClasses.entrySet().iterator();iter.hasNext();){
	        	Map.Entry<String, ExpressionMetadataCollection> entry = iter.next();
	        	size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
	        	size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(), true, false);
	        	ExpressionMetadataCollection value = entry.getValue();
	            if (value != null) {
                    for (Map.Entry<String, List<String>> tree : value.getMetadata().entrySet()) {
	                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
	                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(tree.getKey(), true, false);
	                    size += PREngineProvider.getExec().getMemoryEstimator().estimateListOfStrings(tree.getValue());
	                }
	            }
		    }
	    }	    
	    return size;
	}

	@Override
	public void drainAll() {
		mFragmentMap.drain();
		mExpressionMetadataForClasses.drain();
	}


	@Override
	public Map<String, List<String>> getExpressionMetadataForClass(String aTlc, PublicAPI aTools) {
		Map<String, List<String>> tree;
		
		ExpressionMetadataCollection expressionMetadataCollection = mExpressionMetadataForClasses.get(aTlc);
		tree = expressionMetadataCollection != null ? expressionMetadataCollection.getMetadata() : null;
		// When nothing is cached, the tree is built from a temporary page naming the class;
		// putIfAbsent keeps an entry another thread has already stored, but this call still
		// returns its own tree.
		if (tree == null) {
			ClipboardPage cpRef = ClipboardPageFactory.acquire();
			cpRef.putString("pxObjClass",aTlc);
			LegacyNetwork dn = getLegacyNetwork((IPRThread)aTools.getThread(), 1, cpRef);
			tree = dn.getExpressionMetaTree();
			ExpressionMetadataCollection metadataCollection = new ExpressionMetadataCollection(tree);
			mExpressionMetadataForClasses.putIfAbsent(aTlc, metadataCollection);
		}
		return tree;
	}
}
