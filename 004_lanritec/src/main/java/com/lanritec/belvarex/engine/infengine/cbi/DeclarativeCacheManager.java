package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.engine.database.ListCondition;
import com.lanritec.belvarex.engine.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.engine.database.ResultPageIterator;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide registry of the change-based declarative caches. It holds global classes,
 * per-ruleset-list runtime caches, a rule cache keyed by instance key, class dependency lists and
 * decision-rule reference sets. Each map is guarded by its own monitor.
 */
public class DeclarativeCacheManager {
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeCacheManager.java,v 1.8.2.1 2007/05/18 13:40:36 devuser Exp $");
	
	private static final LogHelper oLog = new LogHelper(DeclarativeCacheManager.class);
	
	/**
	 * Keys are class names upper-cased through StringUtils, so "Data-Foo" and "DATA-FOO" share one
	 * entry.
	 */
	private static final HashMap gGlobalClasses = new HashMap();
	private static final HashMap gRuntimeCaches = new HashMap();
	private static final HashMap gRuleCache = new HashMap();
	/**
	 * Maps an upper-cased base class to a list of upper-cased dependent classes. Invalidating the
	 * base walks these lists transitively.
	 */
	private static final HashMap gGlobalDeps = new HashMap();
	/**
	 * Maps a decision rule class to the set of family names referenced by declarative or decision
	 * rules. It is filled lazily and cleared wholesale on most rule changes.
	 */
	private static final HashMap gDecisionRulesReferencedByDeclaratives = new HashMap();
	/**
	 * Pseudo cache key the admin lookups use to address gGlobalClasses rather than a runtime
	 * cache.
	 */
	private static final String GLOBAL_CACHE_KEY = "_global";
	
	//
	// Re/set-up the "static" context in which we'll operate: clears all caches
	//  and invalidates the runtime caches
	//
	public static void reset() {
		synchronized (gGlobalClasses) {
			gGlobalClasses.clear();
		}
		synchronized (gGlobalDeps) {
			gGlobalDeps.clear();
		}
		synchronized (gRuntimeCaches) {
			// Runtime caches are invalidated before the map is cleared, so a requestor still
			// holding one sees isValid() false and fetches a fresh one.
			for(Iterator iterCaches = gRuntimeCaches.values().iterator();iterCaches.hasNext();) {
				((RuntimeCache)iterCaches.next()).invalidate();
			}
			gRuntimeCaches.clear();
		}
		synchronized (gRuleCache) {
			gRuleCache.clear();
		}
		synchronized (gDecisionRulesReferencedByDeclaratives) {
			gDecisionRulesReferencedByDeclaratives.clear();
		}
		
		return;
	}
	
	public static void notePulseChange(PRThreadImpl aThread, String aObjClass, String aInsKey) {
		noteChangeInternal(aThread, aObjClass, aInsKey);
	}

	public static void noteLocalChange(PRThreadImpl aThread, ClipboardPage aInstance) {
		noteChangeInternal(aThread, aInstance.getClassName(), aInstance.getString("pzInsKey"));
		
	}
	
	//
	// Called whenever we receive a message about a declarative instance change
	//
	private static void noteChangeInternal(PRThreadImpl aThread, String aObjClass, String aInsKey) {
		// Only changes to the rule classes listed below touch the caches. Any other class returns
		// without doing anything.
		boolean bDoCleanup = false;
		
		if (!DeclarativeCommon.runChangeBasedImplementation()) {
			return;
		}
		
		
		// An empty or null key cannot be mapped to an applies-to class, so the change is ignored.
		if ((aInsKey == null) || aInsKey.equals("")) {	
			return;
		}
		
		if (aObjClass.equals("Rule-Declare-Constraints") || aObjClass.equals("Rule-Declare-Expressions") ||
				aObjClass.equals("Rule-Declare-Index") || aObjClass.equals("Rule-Declare-OnChange") ||
				aObjClass.equals("Rule-Declare-Trigger") || aObjClass.equals("Rule-Obj-Class") || 
				aObjClass.equals("Rule-Obj-Property") || aObjClass.equals("Rule-Declare-DecisionTable") ||
				aObjClass.equals("Rule-Declare-DecisionTree") || aObjClass.equals("Rule-Obj-MapValue") ||
				aObjClass.equals("Rule-Obj-When")) {
			bDoCleanup = true;
		}

		if (bDoCleanup) { // we have a change to a declarative rule. Find out what class needs to be
			              //  cleaned up and do so
			
			String sRootClass = DeclareChangesHelper.getAppliesToClass(aInsKey);
	
			if (oLog.isInfoEnabled()) {
				oLog.info("Noted change to: " + aInsKey +", cleaning up starting with root class: "+sRootClass);
				oLog.debug("Change performed by: " + aThread.getRequestor().getId());
			}
			
			// The lookup key must match the upper-casing used when entries were stored, or the
			// removal silently misses.
			String sNormalizedClassName = StringUtils.toUpperCase(null, sRootClass);

			GlobalDeclarativeClass gdcRef = null;
			
			ArrayList alClearThese = null;

			// Nested locks are always taken as gGlobalClasses, then gGlobalDeps. Taking them in
			// the reverse order elsewhere could deadlock.
			synchronized (gGlobalClasses) { // remove top level class
				gdcRef = (GlobalDeclarativeClass) gGlobalClasses.remove(sNormalizedClassName);
				
				if ( gdcRef != null  ) { 
					gdcRef.invalidate();
					
					alClearThese = new ArrayList();
					alClearThese.add(gdcRef.getClassName());
					// now remove dependent classes, following the dependency lists transitively.
					//  Lock order is always gGlobalClasses before gGlobalDeps.

					ArrayList alGlobalClear = new ArrayList();
				    
					synchronized (gGlobalDeps) {
						List lstDeps = (List) gGlobalDeps.remove(sNormalizedClassName);
						if ( lstDeps != null ) {
							alGlobalClear.addAll(lstDeps);
							// Breadth-first walk of the dependency graph. Each class is removed
							// from both maps as it is visited. A cycle cannot loop forever,
							// because a class removed once returns null on any later visit.
							while ( alGlobalClear.size() != 0 ) {
								gdcRef = (GlobalDeclarativeClass) gGlobalClasses.remove(alGlobalClear.remove(0));
								if ( gdcRef != null ) {
									// This uses String.toUpperCase, while stored keys come partly
									// from StringUtils.toUpperCase. Both must yield the same form
									// for the chain to continue.
									lstDeps = (List) gGlobalDeps.remove(gdcRef.getClassName().toUpperCase());
									if ( lstDeps != null ) {
										for(int i = 0; i<lstDeps.size();i++) {
											String sNormEntry = (String)lstDeps.get(i);
											alGlobalClear.add(sNormEntry);
										}
									}
									gdcRef.invalidate();
									alClearThese.add(gdcRef.getClassName());
									if ( oLog.isInfoEnabled()) {
										oLog.infoForced("Also removing global class: " + gdcRef.getClassName());
									}
								}
							}
						}
					}
				}
				

			}
			
			// finally remove the runtime objects for the invalidated cache entries as well, for all runtimes:
			//   These may not exist, but that's ok, because it'll just be a no-op

			if ( alClearThese != null ) {
				// The cleanup runs after the global locks are released, so gRuntimeCaches is never
				// held together with gGlobalClasses here.
				synchronized (gRuntimeCaches) {
					for(Iterator iterRuntimes = gRuntimeCaches.entrySet().iterator();iterRuntimes.hasNext();) {
						Map.Entry meRuntimeEntry = (Map.Entry) iterRuntimes.next();
						String sRuntimeKey = (String) meRuntimeEntry.getKey();
						if ( oLog.isDebugEnabled()) {
							oLog.debug("Removing runtime information for: " + sRuntimeKey);
						}
						RuntimeCache rcEntry = (RuntimeCache) meRuntimeEntry.getValue();
						// Removes only the named classes from each runtime cache. Other classes in
						// that cache stay usable.
						rcEntry.cleanup(alClearThese);
					}
				}
			}
			
			// A property or class change cannot alter which decision rules are referenced, so the
			// reference sets are kept. Any other listed rule change discards them all.
			if ( ! (aObjClass.equals("Rule-Obj-Property") || aObjClass.equals("Rule-Obj-Class"))){
				synchronized (gDecisionRulesReferencedByDeclaratives) {
					gDecisionRulesReferencedByDeclaratives.clear();
				}				
			}
		}

		return;
	}

	// retrieve a global class, creating it if not present
	protected static GlobalDeclarativeClass getGlobalClass(PRThreadImpl aThread, String aClassName) {

		GlobalDeclarativeClass gdcRef = null;
		
		// Returns null for an undefined class, so callers must handle a missing global class.
		if ( aThread.getDatabase().getClassDef(aClassName) == null ) { // class is clearly not defined, so we won't have a runtime class for it.
			return null;
		}
		
		String sNormalizedClassName = StringUtils.toUpperCase(null,aClassName);


		synchronized (gGlobalClasses) { // open global class sync - main lock on cache
			gdcRef = (GlobalDeclarativeClass) gGlobalClasses.get(sNormalizedClassName);
			
			if ( gdcRef == null ) { // class not found
				// The class is constructed while gGlobalClasses is locked, so two threads never
				// build duplicates for one name. Any locks the constructor takes nest inside this
				// one.
				gdcRef = new GlobalDeclarativeClass(aThread, sNormalizedClassName);
				gGlobalClasses.put(sNormalizedClassName, gdcRef);
			}
		} // close global class sync
		
		return gdcRef;
	}
	
	//
	//  INTERNAL: Retrieve the current RuntimeCache instance: use the one stored on the requestor if still valid,
	//   otherwise look it up by authorization key (creating it if needed) and store it on the requestor.
	//
	private static RuntimeCache getRuntimeCache(PRThreadImpl aThread) {
		if (!DeclarativeCommon.runChangeBasedImplementation()) {
			throw new IllegalStateException("5.3 Declarative Implementation is disabled");
		}
		
		RuntimeCache rcEntry = null;
		
		// This is the fast path: a valid cache already on the requestor avoids the global lock.
		rcEntry = ((PRRequestorImpl)aThread.getRequestor()).getDeclarativeRuntimeCache();
		
		if ( rcEntry != null ) {
			if ( rcEntry.isValid() ) {
				return rcEntry;
			} else {
				rcEntry = null;
			}
		}

		synchronized (gRuntimeCaches) { // open runtime cache sync
			// Requestors with the same encoded ruleset list share one RuntimeCache.
			String sAuthKey = getAuthorizationKey(aThread);
			rcEntry = (RuntimeCache) gRuntimeCaches.get(sAuthKey);
			
			if ( rcEntry == null ) { // authorization not found
				rcEntry = new RuntimeCache(aThread);
				gRuntimeCaches.put(sAuthKey, rcEntry);
			}
		} // close runtime cache sync

		((PRRequestorImpl)aThread.getRequestor()).storeDeclarativeRuntimeCache(rcEntry);
		
		return rcEntry;
	}
	
	//
	//  INTERNAL: retrieve a runtime class from this thread's runtime cache
	//
	public static RuntimeDeclarativeClass getRuntimeClass(PRThreadImpl aThread, String aClassName) {
		if (!DeclarativeCommon.runChangeBasedImplementation()) {
			throw new IllegalStateException("5.3 Declarative Implementation is disabled");
		}		
		
		String sNormalizedClassName = StringUtils.toUpperCase(null,aClassName);
		
		return getRuntimeCache(aThread).getRuntimeClass(aThread, sNormalizedClassName);
	}
	
	protected static String getAuthorizationKey(PRThreadImpl aThread) {
		return ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getEncodedRuleSetList();
	}
	//
	// Return the cached BaseRule instance for the given source, creating
	//  and caching it if not yet present
	//
	protected static BaseRule getOrCreateRule(PRThreadImpl aThread, StringMap aSource) throws DatabaseException {
		BaseRule brRetVal = null;
		String sObjClass = aSource.getString("pxObjClass");
		String sInsKey = null;
		// For System-Declare-Changes records, the rule's key is in pxRuleKey rather than the
		// record's own pzInsKey.
		if ( sObjClass.equals("System-Declare-Changes") ) {
			sInsKey = aSource.getString("pxRuleKey");
		} else {
			sInsKey = aSource.getString("pzInsKey");
		}
		
		synchronized (gRuleCache) {
			brRetVal = (BaseRule) gRuleCache.get(sInsKey);
			
			if ( brRetVal == null ) {
				// The rule type comes from the key, not from pxObjClass, so System-Declare-Changes
				// sources map to the real rule class.
				sObjClass = DeclareChangesHelper.getObjClassFromKey(aThread, sInsKey);
				if ( sObjClass.equalsIgnoreCase("Rule-Declare-Constraints")) {
					brRetVal = new ConstraintRule(aThread, aSource);
				} else if (sObjClass.equalsIgnoreCase("Rule-Declare-Expressions")) {
					brRetVal = new ExpressionRule(aThread, aSource);
				} else if (sObjClass.equalsIgnoreCase("Rule-Declare-Index") ) {
					brRetVal= new IndexRule(aThread, aSource);
				} else if (sObjClass.equalsIgnoreCase("Rule-Declare-OnChange") ) {
					brRetVal = new OnChangeRule(aThread, aSource);
				} else if ( sObjClass.equalsIgnoreCase("Rule-Declare-Trigger") ) {
					brRetVal = new TriggerRule(aThread, aSource);
				}  else if ( DictionaryName.oDeclarativeKeyNames.containsKey(sObjClass) ) {
					brRetVal = new DecisionRule(aThread, aSource);
				} else {
					// An unrecognised type throws, and nothing is cached for the key.
					throw new IllegalStateException("unknown declarative rule type (\"" + sObjClass + "\"): " + aSource);
				}
				gRuleCache.put(sInsKey,brRetVal);
			}
		}
		
		return brRetVal;
	}
	
	//
	// Return a rule entry or null
	//
	protected static BaseRule getRule(String aInsKey) {
		BaseRule brRetVal = null;
		synchronized (gRuleCache) {
			brRetVal = (BaseRule) gRuleCache.get(aInsKey);
		}
		return brRetVal;
	}

	//
	// Remove the specified rules from the Rule Cache
	//
	protected static void removeRules(Set aRuleKeys) {
		synchronized (gRuleCache) {
			for ( Iterator iterRuleKeys = aRuleKeys.iterator(); iterRuleKeys.hasNext(); ) {
				String sRuleInsKey = (String)iterRuleKeys.next();
				gRuleCache.remove(sRuleInsKey);
			}
		}
	}

	public static LegacyNetwork getLegacyNetwork(PRThreadImpl aThread, int aFlavorConst, ClipboardPage aTopLevelPage) {
		if (!DeclarativeCommon.runChangeBasedImplementation()) {
			throw new IllegalStateException("5.3 Declarative Implementation is disabled");
		}
		
		return getRuntimeCache(aThread).getLegacyNetwork(aThread, aFlavorConst, aTopLevelPage);
	}

	protected static FragmentCollection getFragmentCollection(PRThreadImpl aThread,
			ClipboardPage aEvalContext, String aPropertyPath) {
		if (!DeclarativeCommon.runChangeBasedImplementation()) {
			throw new IllegalStateException("5.3 Declarative Implementation is disabled");
		}
		
		return getRuntimeCache(aThread).getFragmentCollection(aThread, aEvalContext, aPropertyPath);
	}

	public static final void dumpToLog() {
		oLog.infoForced("// ---- Start of 5.3 Declarative Cache Dump ---- //");
		oLog.infoForced("Global Classes: ");
		synchronized (gGlobalClasses) {
			
			for(Iterator iterClasses = gGlobalClasses.values().iterator();iterClasses.hasNext();) {
				GlobalDeclarativeClass gdcEntry = (GlobalDeclarativeClass)iterClasses.next();
				oLog.infoForced(gdcEntry.toString());
			}
		}
		oLog.infoForced("Runtime Caches: ");
		synchronized (gRuntimeCaches) {
			for(Iterator iterCaches = gRuntimeCaches.values().iterator();iterCaches.hasNext();) {
				oLog.infoForced(iterCaches.next().toString());
			}
		}
		oLog.infoForced("Rule Cache: ");
		synchronized (gRuleCache) {
			for(Iterator iterRules = gRuleCache.values().iterator();iterRules.hasNext();) {
				BaseRule brEntry = (BaseRule) iterRules.next();
				// The label reads "stub" when requiresFullDefinition() is true.
				oLog.infoForced("\t" + brEntry.toString() + " ["+(brEntry.requiresFullDefinition()? "stub" : "not a stub") + "]\n");
			}
		}
		oLog.infoForced("// ---- End of 5.3 Declarative Cache Dump ---- //");
		
		return;
	}

	protected static void noteGlobalClassRelationship(String aBaseClass, String aDependentClass) {
		// Upper-cased the same way as the keys removed in noteChangeInternal's transitive walk.
		String sNormBaseClass = aBaseClass.toUpperCase();
		String sNormDepClas = aDependentClass.toUpperCase();
		
		// discard self-deps
		if ( sNormBaseClass.equals(sNormDepClas) ) {
			return;
		}
		
		synchronized (gGlobalDeps) {
			List lstDeps = (List) gGlobalDeps.get(sNormBaseClass);
			if ( lstDeps == null ) { // no entry - create a new one
				lstDeps = new ArrayList();
				gGlobalDeps.put(sNormBaseClass, lstDeps);
			}

			// finally add the new dependant class, if not yet present
			if ( ! lstDeps.contains(sNormDepClas)) {
				lstDeps.add(sNormDepClas);
			}
		}
	}

	//
	// Access a list of current caches. Used for the admin interface
	//
	protected static void listCaches(ArrayList aReportTo) {
		// Stays -1 only if the lock block is skipped. It is always overwritten in practice.
		int nGlobalClassCount = -1;
		synchronized (gGlobalClasses) {
			nGlobalClassCount = gGlobalClasses.size();
		}
		aReportTo.add(new CacheSummary(GLOBAL_CACHE_KEY, "Global Shared Objects", nGlobalClassCount ));

		synchronized (gRuntimeCaches) {
			for(Iterator iterRuntimeCaches = gRuntimeCaches.values().iterator();iterRuntimeCaches.hasNext();) {
				RuntimeCache rcEntry = (RuntimeCache)iterRuntimeCaches.next();
				aReportTo.add(new CacheSummary(rcEntry.getCacheKey(), rcEntry.getSourceRuleSetList(), rcEntry.getClassCount()));
			}
		}
		
	}
	
	//
	// Access the detail information of a specific cache
	protected static CacheDetail getCacheDetail(String aCacheKey) {
		CacheDetail detail;
		
		if (aCacheKey.equals(GLOBAL_CACHE_KEY)) {
			synchronized (gGlobalClasses) {
				// The detail receives a live iterator over the HashMap values, created under the
				// lock but used after it is released.
				detail = new CacheDetail(null, gGlobalClasses.values().iterator());
			}
			
			return detail;
		}
		
		RuntimeCache rcEntry = null;
		
		synchronized (gRuntimeCaches) {
			rcEntry = (RuntimeCache) gRuntimeCaches.get(aCacheKey);
		}
		
		if ( rcEntry == null ) {
			return null;
		}
		
		return rcEntry.getCacheDetail();
	}

	
	//
	// Access the information about a specific class within a runtime cache, as 
	//  specified
	//
	protected static CacheClassDetail getCacheClassDetail(String aCacheKey, String aClassName) {
		// Upper-cased to match the normalized keys of the global and runtime maps.
		String sNormalizedName = aClassName.toUpperCase();

		if ( aCacheKey.equals(GLOBAL_CACHE_KEY)) {
			// get it from the global classes
			synchronized (gGlobalClasses) {
				GlobalDeclarativeClass gdcEntry = (GlobalDeclarativeClass) gGlobalClasses.get(sNormalizedName);
				if ( gdcEntry == null ) {
					return null;
				}
				
				return new CacheClassDetail(null, gdcEntry);
			}
		}
		
		RuntimeCache rcEntry = null;
		synchronized (gRuntimeCaches) {
			rcEntry = (RuntimeCache) gRuntimeCaches.get(aCacheKey);
		}
		
		if ( rcEntry == null ) {
			return null;
		}
		
		return rcEntry.getCacheClassDetail(sNormalizedName);
		
	}
	
	/**
	 * Test if the decision rule is referenced from a declarative rule
	 * 
	 * @param aDecisionClassName class of the decision rule
	 * @param aInstanceFamilyName family name of the decision rule instance
	 * @param aThread current thread
	 * @return true if a declarative or decision rule references the instance
	 */
	static boolean isDecisionInstanceReferencedByDeclaratives(String aDecisionClassName,
			String aInstanceFamilyName, PRThreadImpl aThread) {
		Set referencedDecisionFamilyNames = null;
		
		synchronized (gDecisionRulesReferencedByDeclaratives) {
			referencedDecisionFamilyNames = (Set) gDecisionRulesReferencedByDeclaratives.get(aDecisionClassName);
			
			// The empty set is registered before the query runs. If the query fails, the entry
			// is removed again so that the next lookup repeats the query.
			if ( referencedDecisionFamilyNames == null ) {
				referencedDecisionFamilyNames = new HashSet();
				gDecisionRulesReferencedByDeclaratives.put(aDecisionClassName, referencedDecisionFamilyNames);
				
				BasicListSpecification blsRuleRefCheck = null;
				// The whole lazy query runs inside the map's lock, so concurrent callers for any
				// class wait for it.
				try {
					blsRuleRefCheck = new BasicListSpecification("Index-Reference", null, false,
							false, aThread.getDatabase());
				} catch (BadClassDefinitionException bcdEx) {
					throw new PRRuntimeError("Unable to read referencing information for decision rules: "
							+ aDecisionClassName, bcdEx);
				}

				blsRuleRefCheck.setOutputProperties(new String[] { "pxRuleFamilyName" });
				blsRuleRefCheck.setIsLightweightList(true);
				blsRuleRefCheck.setListEntireClassGroup(false);
				// This matches references to the requested decision class from declarative,
				// decision, map-value and when rule classes.
				blsRuleRefCheck.addCondition("pxRuleObjClass",
						ListCondition.Operator.oEquals, aDecisionClassName);
				blsRuleRefCheck.addInCondition(
					"pxInsIndexedClass",
					new String[] { "Rule-Declare-DecisionTable", "Rule-Declare-DecisionTree",
							"Rule-Obj-MapValue", "Rule-Obj-When", "Rule-Declare-Constraints",
							"Rule-Declare-Expressions", "Rule-Declare-OnChange", "Rule-Declare-Index",
							"Rule-Declare-Trigger"}); 

				ResultIteratorResultPackager rirpRuleRefPrep = blsRuleRefCheck
						.getResultIteratorPackager();
				try {
					((DatabaseImpl) aThread.getDatabase()).list(blsRuleRefCheck, rirpRuleRefPrep);
		            
					ResultPageIterator rpiRefResults = rirpRuleRefPrep.getResultIter();
					
					while (rpiRefResults.hasNext()) {
						StringMap cpRuleRef = (StringMap) rpiRefResults.next();
						referencedDecisionFamilyNames.add(cpRuleRef.getString("pxRuleFamilyName"));
					}
					
					
				} catch (DatabaseException dbEx) {
					// Database errors are logged and the partial or empty set is dropped from the cache.
					oLog.error(dbEx);
					gDecisionRulesReferencedByDeclaratives.remove(aDecisionClassName);
				} finally {
					try {
						// The close always runs, so the result set is released even when listing
						// fails.
						rirpRuleRefPrep.close();
					} catch (DatabaseException dbEx) {
						oLog.error("Unable to close result set after obtaining pages", dbEx);
					}
				}

				if ( oLog.isDebugEnabled()) {
					oLog.debug("created cache of decision instances referenced by declaratives for type "+aDecisionClassName + 
							" with "+referencedDecisionFamilyNames.size() + " instances.");
				}
				
			}
		}
		
		// A missing family name gives false, and so does an empty set.
		return referencedDecisionFamilyNames.contains(aInstanceFamilyName);
	}
}
