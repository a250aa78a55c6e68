package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-authorization cache of runtime declarative classes and fragment collections, keyed by the
 * requestor's authorization key and ruleset list captured at construction.
 */
public class RuntimeCache 
{	

	static public final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
	static public final String VERSION   = ModuleVersion.register("$Id: RuntimeCache.java,v 1.8 2007/04/25 22:34:25 devuser Exp $");

	private static final LogHelper	oLog	=	new LogHelper(RuntimeCache.class);
	private final String mCacheKey;
	private final String mSourceRuleSetList;
	private volatile boolean mValid = true;
	
	private final Map mRuntimeClasses;
	private final MostRecentlyUsedMap mFragmentMap;
	
	public RuntimeCache (PRThreadImpl aThread)
	{
		super();
		// A HashMap is needed here because a key mapped to null is a negative entry; any map that
		// rejects null values would break that.
		mRuntimeClasses = new HashMap();	// supports null values
		// Fragment lookups are bounded by the MRU map, so entries can be evicted and rebuilt at
		// any time.
		mFragmentMap = new MostRecentlyUsedMap("declaratives/fragments", 1000, 10, oLog);
		mCacheKey = DeclarativeCacheManager.getAuthorizationKey(aThread);
		mSourceRuleSetList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets().toString();
	}
	
	protected boolean isValid() { return mValid;}
	protected void invalidate() { mValid = false;}
	protected String getCacheKey() { return mCacheKey; }
	protected String getSourceRuleSetList() {return mSourceRuleSetList;}
	
	/**
	 * Counts the cached runtime classes, skipping negative (null) cache entries.
	 */
	protected int getClassCount (){
		int nCount = 0;
		synchronized(mRuntimeClasses){
			for(Iterator iterValues = mRuntimeClasses.values().iterator(); iterValues.hasNext();){
				if(iterValues.next() != null){
					nCount++;
				}
			}
		}
		return nCount;
	}
	
	/**
	 * Returns a valid cached class, null for a negative entry or unknown class, or builds and
	 * caches a new one; the whole lookup holds the map lock so two threads never build the same
	 * class.
	 */
	protected RuntimeDeclarativeClass getRuntimeClass(PRThreadImpl aThread, String aClassName)
	{
		RuntimeDeclarativeClass rdcResult = null;
		
		synchronized (mRuntimeClasses)
		{
			rdcResult = (RuntimeDeclarativeClass) mRuntimeClasses.get(aClassName);
			// a key mapped to null indicates a negative cache result
			if (rdcResult != null)
			{
				if (rdcResult.isValid())	// good result
					return(rdcResult);
				else
				{	// stale entry: drop it and rebuild below
					rdcResult = null;
					mRuntimeClasses.remove(aClassName);
				}
			}
			else	
			{	// negative cache state returns null, and if is not present, look for it.
				// Only a key explicitly mapped to null is negative; an absent key falls through to
				// the build below.
				if (mRuntimeClasses.containsKey(aClassName)) return(null);
			}
			
			// FIRST: Is the class legitimate?
			ClassDefinition cdMeta = aThread.getDatabase().getClassDef(aClassName);
			// An unknown class is not cached negatively, so every later call repeats the
			// class-definition lookup and the warning.
			if (cdMeta != null)
			{
				if (((PRRequestorImpl) aThread.getRequestor()).getAuthorization().
						getRuleSets().indexOfAnyVersion(cdMeta.getRuleSetName()) != -1)
				{
					// create a new one at this stage.
					rdcResult = new RuntimeDeclarativeClass(aThread, mCacheKey, aClassName);
					// A new entry is cached without checking isValid, on the assumption that a
					// freshly built class is valid.
					mRuntimeClasses.put(aClassName, rdcResult);
				}
				else	
				{	// class is outside the user's rulesets: cache a negative result
					mRuntimeClasses.put(aClassName, null);
					if (oLog.isWarnEnabled())
						oLog.warn("Attempted to load declaratives for class " + cdMeta.getName() + ", which this user does not have in their ruleset");
					return (null);
				}
			}
			else
			{
				if (oLog.isWarnEnabled())
					oLog.warn("Attempted to load declaratives for class " + aClassName + ", which does not appear to exist");
			}
			
			return(rdcResult);
		}
	}
	
	/**
	 * This method call would be a one-off that takes a clipboard page as an arg
	 * 
	 * @param aThread
	 * @param aFlavorConst
	 * @param aSourcePage
	 * @return a new network for the given page
	 */
	protected LegacyNetwork getLegacyNetwork (PRThreadImpl aThread, int aFlavorConst, ClipboardPage aSourcePage)
	{
		return(new LegacyNetwork(aThread, aFlavorConst, aSourcePage));		
	}

	/**
	 * Removes the named classes and, transitively, every class that depends on them, then empties
	 * the fragment cache. Names are uppercased before lookup, so map keys are expected in
	 * uppercase. An empty list still clears all fragments.
	 */
	protected void cleanup(List aRemovedGlobalClasses) {
		// Works on a copy so the caller's list is not consumed or grown by the dependency
		// expansion.
		List lstRemoveWork = new ArrayList(aRemovedGlobalClasses);

		// This is the a monster lock for now -- operates for the entire cache
		synchronized(mRuntimeClasses){
			while(lstRemoveWork.size() != 0){
				String sEntry = ((String) lstRemoveWork.remove(0)).toUpperCase();
				RuntimeDeclarativeClass rdcEntry = (RuntimeDeclarativeClass) mRuntimeClasses.remove(sEntry);
				if(rdcEntry != null){
					if(oLog.isInfoEnabled()){
						oLog.info("Removing runtime def'n: " + rdcEntry.getClassName());
					}
					// queue dependent classes for removal as well
					lstRemoveWork.addAll(rdcEntry.getAllDependencies());
				}
			}
		}
		
		synchronized (mFragmentMap)
		{
			mFragmentMap.clear();
		}
	}

	public final String toString ()
	{
		StringBuffer sbOutput = new StringBuffer();
		sbOutput.append("Runtime Cache ID: ").append(mCacheKey).append('\n');
		sbOutput.append('\t').append("RuleSet Config: ").append(mSourceRuleSetList).append('\n');
		
		synchronized (mRuntimeClasses)
		{
			for(Iterator iterClasses = mRuntimeClasses.values().iterator(); iterClasses.hasNext();)
			{
				RuntimeDeclarativeClass rdcEntry = (RuntimeDeclarativeClass) iterClasses.next();
				if (rdcEntry != null)
					sbOutput.append(rdcEntry.toString()).append('\n');
			}
		}
		return(sbOutput.toString());
	}
	
	protected CacheDetail getCacheDetail ()
	{
		synchronized (mRuntimeClasses)
		{
			// The iterator is handed over under the lock; CacheDetail must finish iterating inside
			// this call or it races with later map changes.
			return (new CacheDetail(mSourceRuleSetList, mRuntimeClasses.values().iterator()));	// non-standard constructor for efficiency
		}
	}
	
	protected CacheClassDetail getCacheClassDetail (String aClassName)
	{
		RuntimeDeclarativeClass rdcEntry = null;
		synchronized (mRuntimeClasses)
		{
			rdcEntry = (RuntimeDeclarativeClass) mRuntimeClasses.get(aClassName);
		}
		// A negative entry and a missing key both give null.
		if (rdcEntry == null) return(null);
		return (new CacheClassDetail(mSourceRuleSetList, rdcEntry));
	}

	protected FragmentCollection getFragmentCollection(
		PRThreadImpl aThread,
		ClipboardPage aEvalContext,
		String aPropertyPath) {
		String sKey = FragmentCollection.calculateKey(aEvalContext, aPropertyPath);
		FragmentCollection fcEntry = null;
		// Lookup and insert share one lock so concurrent callers with the same key get the same
		// collection.
		synchronized(mFragmentMap){
			fcEntry = (FragmentCollection) mFragmentMap.get(sKey);
			if (fcEntry == null){
				fcEntry = new FragmentCollection(aThread, aEvalContext, aPropertyPath);
				mFragmentMap.put(sKey, fcEntry);
			}
		}
		return fcEntry;
	}
	
}
