/*
 * Builds a per-class runtime view of declarative rules that apply to one class and its ancestors,
 * tied to an authorization key that the initializing thread must hold. The constructor resolves
 * rules eagerly for all nine rule type constants. It walks the class and its ancestors through
 * their GlobalDeclarativeClass entries, gathers candidate key fragments, opens every matching rule
 * version, and drops blocked, duplicate or invalid rules. Trigger and index rules are recorded as
 * a side effect. Change references and required-rule references are resolved lazily, on the first
 * call with a thread to getChangeRefsForProperty, getWatchedPropertiesForClass or
 * getRulesThatRequire, and mLoadedChangeRefs guards that step. Every global class visited is kept
 * in mDependencies, and isValid reports false as soon as any of them is invalid.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.engine.database.RuleCandidate;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Instances are created with a thread whose authorization key must match aRequiresKey, and all
 * rule maps are filled before the constructor returns.
 */
public class RuntimeDeclarativeClass implements ICacheClassDetails
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Vendor Ltd.";
	/**
	 * Registers the revision string with ModuleVersion when the class is initialized.
	 */
	public static final String VERSION = ModuleVersion.register
		("$Id: RuntimeDeclarativeClass.java,v 1.6 2007/04/20 14:08:31 builduser Exp $");

	/**
	 * Static fields initialize in textual order, and cachedClassLiteral has no initializer, so the
	 * class resolved here is kept in cachedClassLiteral rather than being reset to null
	 * afterwards.
	 */
	private static final LogHelper oLog =
			new LogHelper(RuntimeDeclarativeClass.cachedClassLiteral == null
						  ? (RuntimeDeclarativeClass.cachedClassLiteral =
							 loadClassByName("com.lanritec.belvarex.engine.infengine.cbi.RuntimeDeclarativeClass"))
						  : RuntimeDeclarativeClass.cachedClassLiteral);

	/**
	 * Global counterpart for this class; supplies the class name and the possible rule keys per
	 * type constant.
	 */
	private final GlobalDeclarativeClass mGlobalRef;
	/**
	 * Key that each thread must present, through DeclarativeCacheManager.getAuthorizationKey,
	 * before it may build or lazily load this object.
	 */
	private final String mRequiresKey;

	// one map of resolved rules (ins key -> rule) per declarative rule type constant
	private final Map[] mFilteredRuleDefinitions = new Map[9];

	/**
	 * Class name mapped to GlobalDeclarativeClass for this class and every ancestor visited by
	 * either loading phase; isValid and dependsUpon read it.
	 */
	private final Map mDependencies = new ConcurrentHashMap();
	/**
	 * Property name mapped to a list of AtomicChangeReference entries; filled only by
	 * collectChangeRefs.
	 */
	private Map mFilteredAtomicChangeRefs = new ConcurrentHashMap();
	/**
	 * Upper-level key is the required-rule purpose, inner key the required rule's object class,
	 * and the value is a list of RequiredRuleReference entries.
	 */
	private Map mFilteredRequiredRuleRefs = new ConcurrentHashMap();

	/**
	 * Trigger action mapped to the legacy forms of trigger rules with that action; the action
	 * "NONE" is never stored.
	 */
	private final Map mTriggers = new ConcurrentHashMap();
	/**
	 * Legacy forms of every index rule resolved in the constructor, across all nine type passes.
	 */
	private final List mIndexes = Collections.synchronizedList(new ArrayList());

	/**
	 * Set to true only after collectChangeRefs has walked the whole class chain; volatile, so
	 * other threads see the write.
	 */
	private volatile boolean mLoadedChangeRefs = false;


	/**
	 * Both thread flags are read before the try block, so the finally block always restores the
	 * caller's values, even when the key check or rule resolution throws.
	 */
	protected RuntimeDeclarativeClass ( PRThreadImpl aThread, String aRequiresKey, String aClassName )
	{
		// Looked up before the flags change, so this call runs with the thread's inference
		// settings as the caller left them.
		mGlobalRef = DeclarativeCacheManager.getGlobalClass(aThread,aClassName);
		final boolean bOrigValue = aThread.getInferenceEngineEnabled();
		final boolean bAutoChainDisabled = aThread.getDisableAutoChaining();
		try
		{
			// Rule pages are opened during resolution with the inference engine off and
			// auto-chaining disabled.
			aThread.setInferenceEngineEnabled(false);
			aThread.setDisableAutoChaining(true);

			mRequiresKey = aRequiresKey;
			// A mismatched key throws IllegalStateException, and the finally block still restores
			// both flags.
			if ( !DeclarativeCacheManager.getAuthorizationKey(aThread).equals(mRequiresKey) )
				throw new IllegalStateException
					("Attempting to intialize a runtime class using an incorrect thread (" +
					 "mRequiresKey = " + mRequiresKey + " vs. thread key = " + DeclarativeCacheManager.getAuthorizationKey(aThread) + ")" );

			// Fills all nine slots. Later methods index mFilteredRuleDefinitions without null
			// checks and rely on this loop having finished; each pass also adds to mDependencies,
			// mTriggers and mIndexes.
			for ( int i = 0; i < 9; i++ )
				mFilteredRuleDefinitions[i] = resolveRules(mGlobalRef.getClassName(), aThread, i);

			if ( oLog.isDebugEnabled() )
				oLog.debug(toString());
		}
		finally
		{
			aThread.setInferenceEngineEnabled(bOrigValue);
			aThread.setDisableAutoChaining(bAutoChainDisabled);
		}
	}

	// ----------------------------------------------------
	// ** METHOD: isValid
	// -----------------------------------------------------
	protected boolean isValid( )
	{
		// Copies the dependency values into a pooled array and returns false at the first invalid
		// one. It returns true when all are valid or the map is empty.
		final Collection colGlobalClasses = mDependencies.values();
		final int nSize = colGlobalClasses.size();
		final Object[] objGlobal = colGlobalClasses.toArray(ObjectArrayFactory.acquire(nSize));
		try
		{
			for ( int i = 0; i < nSize; i++ )
			{
				GlobalDeclarativeClass gdcDep = (GlobalDeclarativeClass) objGlobal[i];
				if ( !gdcDep.isValid() ) return false;
			}
			return true;
		}
		finally
		{
			// The pooled array goes back to ObjectArrayFactory on every exit, including the early
			// return false.
			ObjectArrayFactory.release(objGlobal);
		}
	}

	// ----------------------------------------------------
	// ** METHOD: resolveRules
	// -----------------------------------------------------
	private Map resolveRules ( String aStartingClass, PRThreadImpl aThread,
							   int aRuleType )
	{
		// Rule object class for this type constant; its key property list drives how each fragment
		// is split.
		final String sRuleClass = DeclarativeCommon.getClassForConstant(aRuleType);
		final List lstResolveThese = new ArrayList();
		// The do-while visits the starting class first, then each ancestor in iterator order, and
		// stops when the iterator runs out.
		final Iterator iterAncestors = aThread.getDatabase().getClassDef(aStartingClass).getAncestorIter();
		String sCurrentClass = aStartingClass;

		// Counts each lookup and times it; startRecursiveTiming is paired with stopTiming in the
		// finally block.
		final PALImpl piSession = (PALImpl)aThread.getPAL();
		((PALCount)piSession.getStatVal(PALStatistic.oDeclarativeRulesLookupCount)).increment();
		PALDuration pdLookupTime = (PALDuration)piSession.getStatVal(PALStatistic.oDeclarativeRulesLookupTime);
		pdLookupTime.startRecursiveTiming();
		try
		{
			do
			{
				final GlobalDeclarativeClass gdcRef = DeclarativeCacheManager.getGlobalClass(aThread,sCurrentClass);
				if ( !mDependencies.containsKey(gdcRef.getClassName()) )
					mDependencies.put(gdcRef.getClassName(),gdcRef);

				// Adds fragments without duplicates, in first-seen order, so the class's own keys
				// come before keys found only on ancestors. For example, class keys [A,B] and
				// parent keys [B,C] give [A,B,C].
				final Object[] objKeys = gdcRef.getPossibleRuleKeys(aRuleType);
				for ( int i = 0; i < objKeys.length; i++ )
				{
					if ( !lstResolveThese.contains(objKeys[i]) )
						lstResolveThese.add(objKeys[i]);
				}

				if ( iterAncestors.hasNext() )
					sCurrentClass = ((ClassDefinition) iterAncestors.next()).getName();
				else
					sCurrentClass = null;
			} while ( sCurrentClass != null );

			// Every fragment gathered for the whole chain is resolved in a single pass.
			return resolveRulesForClass(aThread, lstResolveThese, sRuleClass);
		}
		finally
		{
			pdLookupTime.stopTiming();
		}
	}

	// --------------------------------------------------
	// ** METHOD: resolveRulesForClass
	// --------------------------------------------------
	private Map resolveRulesForClass ( PRThreadImpl aThread, List aKeyFragments, String aRuleObjClass )
	{
		// Start of the CPU-time measurement that is logged and released after the fragment loop.
		final CpuTimer ctStart = CpuTimerFactory.acquire();
		final Map mapResults = new ConcurrentHashMap();
		// Ordered key property names of the rule object class; each fragment's "!"-separated parts
		// are assigned to them by position.
		final List lstKeyNames = aThread.getDatabase().getClassDef(aRuleObjClass).getKeyPropertyList();
		// One key map is reused for all fragments. Each pass rewrites every key name, so no value
		// carries over. Missing parts become "" and extra parts are ignored; with key names
		// [K1,K2], the fragment "x" gives K1="x" and K2="".
		final HashStringMap hsmKeys = new HashStringMap();
		hsmKeys.putString("pxObjClass", aRuleObjClass);
		for ( int i = 0; i < aKeyFragments.size(); i++ )
		{
			final String sKeyFragment = (String) aKeyFragments.get(i);
			final StringTokenizer stKeyParts = new StringTokenizer(sKeyFragment, "!", false);

			for ( int j = 0; j < lstKeyNames.size(); j++ )
				hsmKeys.putString((String) lstKeyNames.get(j), stKeyParts.hasMoreTokens() ? stKeyParts.nextToken() : "");

			// When the key list includes pyClassName, its value is replaced with this runtime
			// class's name, whichever class in the chain supplied the fragment.
			if ( hsmKeys.containsKey("pyClassName") )
				hsmKeys.putString("pyClassName",mGlobalRef.getClassName());

			try
			{
				// A null or empty result only logs at debug level and moves on to the next
				// fragment.
				final Collection colRules = ((PegaDatabase) aThread.getDatabase()).openAllVersions(hsmKeys);
				if ( colRules == null || colRules.size() == 0 )
				{
					oLog.debug("No matches for rule: " + sKeyFragment);
					continue;
				}

				final Iterator iterMatches = colRules.iterator();
				while ( iterMatches.hasNext() )
				{
					// Candidates whose page cannot be opened are skipped.
					final ClipboardPage cpDef = ((RuleCandidate) iterMatches.next()).getPage(aThread);
					if ( cpDef == null )
					{
						oLog.debug("unable to open rule: " + sKeyFragment);
						continue;
					}

					final String sInsKey = cpDef.getString("pzInsKey");
					final String sAvailability = cpDef.getString("pyRuleAvailable");

					// Rules whose availability is "Blocked" are left out of the results and never
					// registered as triggers or indexes.
					if ( sAvailability.equals("Blocked") )
					{
						if ( oLog.isInfoEnabled() )
							oLog.info("Ignoring " + sInsKey + " due to Blocked availability");
						continue;
					}

					// The first candidate seen for an ins key wins, and later candidates with the
					// same key are skipped.
					if ( mapResults.containsKey(sInsKey) )
					{
						if ( oLog.isDebugEnabled() )
							oLog.debug("Resolved rule for key fragment: " + sKeyFragment + ", but already considering this ins key");
						continue;
					}

					if ( oLog.isDebugEnabled() )
						oLog.debug("Selected rule for runtime definition: " + sInsKey);

					// The rule object must already be in the DeclarativeCacheManager cache. This
					// exception is not a DatabaseException, so it escapes the catch and aborts
					// construction.
					final BaseRule brRef = DeclarativeCacheManager.getRule(sInsKey);
					if ( brRef == null )
						throw new IllegalStateException("CBI Inconsistancy: Rule must be already loaded in cache");

					// Lazily prepared rules are completed from the opened page. The second check
					// throws if preparation left the rule still incomplete.
					if ( brRef.requiresFullDefinition() )
						brRef.prepareFullDefinition(aThread, cpDef);

					if (brRef.requiresFullDefinition())
						throw new IllegalStateException("Implementation error: Rule definition not prepared when presented with instance");

					// When this setting is on, expression and constraint rules are checked against
					// the dictionary. Every watch reference, and for expressions every target
					// reference, must name an existing leaf class and property; the first miss
					// logs three errors and the rule is skipped entirely.
					if ( DeclarativeCommon.disableExpressionsConstraintsOnBlockedProperties() &&
						 (brRef instanceof ExpressionRule || brRef instanceof ConstraintRule ) )
					{
						boolean bFail = false;
						{
							final List lstWatchRefs = brRef.getWatchReferences();
							if ( lstWatchRefs != null )
							{
								// The loop exits as soon as bFail is set, so only the first
								// missing property is reported.
								for ( int j = 0; j < lstWatchRefs.size() && !bFail; j++ )
								{
									final ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(j);
									if ( aThread.getDictionary().getImmutablePropertyInfo(itrEntry.getLeafChangeClass(),itrEntry.getLeafChangeProperty()) == null )
									{
										oLog.error(aThread.getRequestor().getDiagID() + " For class: " + mGlobalRef.getClassName());
										oLog.error(aThread.getRequestor().getDiagID() + " Property not found: " + itrEntry.getLeafChangeClass() + "." + itrEntry.getLeafChangeProperty());
										oLog.error(aThread.getRequestor().getDiagID() + " Error processing target definition; excluding rule from expression network: " + brRef.getInsKey());
										bFail = true;
									}
								}
							}
						}

						// Target references are checked only for expression rules, and only if no
						// watch reference has already failed.
						if ( brRef instanceof ExpressionRule && !bFail )
						{
							final List lstTargetRefs = ((ExpressionRule)brRef).getTargetReferences();
							if ( lstTargetRefs != null )
							{
								for ( int j = 0; j < lstTargetRefs.size() && !bFail; j++ )
								{
									ITrackableReference itrEntry = (ITrackableReference)lstTargetRefs.get(j);
									if ( aThread.getDictionary().getImmutablePropertyInfo(itrEntry.getLeafChangeClass(),itrEntry.getLeafChangeProperty()) == null )
									{
										oLog.error(aThread.getRequestor().getDiagID() + " For class: " + mGlobalRef.getClassName());
										oLog.error(aThread.getRequestor().getDiagID() + " Property not found: " + itrEntry.getLeafChangeClass() + "." + itrEntry.getLeafChangeProperty());
										oLog.error(aThread.getRequestor().getDiagID() + " Error processing target definition; excluding rule from expression network: " + brRef.getInsKey());
										bFail = true;
									}
								}
							}
						}

						if ( bFail ) continue;
					}

					// Stored under the cached rule's own ins key; considersInsKey later tests
					// membership against these maps.
					mapResults.put(brRef.getInsKey(),brRef);

					if ( brRef instanceof TriggerRule )
					{
						final TriggerRule trRef = (TriggerRule)brRef;
						// Triggers are grouped by action, and each action's list is created on
						// first use.
						if ( !trRef.getTriggerAction().equals("NONE") )
						{
							List lstEntries = (List)mTriggers.get(trRef.getTriggerAction());
							if ( lstEntries == null )
							{
								lstEntries = Collections.synchronizedList(new ArrayList());
								mTriggers.put(trRef.getTriggerAction(),lstEntries);
							}
							lstEntries.add(trRef.getLegacyForm());
						}
					}
					else if ( brRef instanceof IndexRule )
						mIndexes.add(((IndexRule)brRef).getLegacyForm());
				}
			}
			catch ( DatabaseException dbEx )
			{
				// A database failure loses only this fragment; the loop continues with the next
				// one. The log shows the key map as it was built for the failing fragment.
				oLog.error("Unable to load declarative rule with key fragment: " + hsmKeys.toString(),dbEx);
			}
		}

		// Wall-clock time for the whole fragment pass is logged at info level; all three timers
		// are released afterwards.
		final CpuTimer ctEnd = CpuTimerFactory.acquire();
		final CpuTimer ctDelta = CpuTimerFactory.acquire(false);
		ctDelta.delta(ctEnd,ctStart);
		if ( oLog.isInfoEnabled() )
			oLog.info("RDC Rule Load (Class: " + mGlobalRef.getClassName() + ", Rule Type:" + aRuleObjClass + "): " + ctDelta.formatWall(false));
		CpuTimerFactory.release(ctDelta);
		CpuTimerFactory.release(ctEnd);
		CpuTimerFactory.release(ctStart);

		return mapResults;
	}

	// -------------------------------------------------------
	// ** METHOD: collectChangeRefs
	// -------------------------------------------------------
	private void collectChangeRefs (PRThreadImpl aThread)
	{
		// Same save, disable and restore of the thread's inference flags as in the constructor.
		final boolean bOrigValue = aThread.getInferenceEngineEnabled();
		final boolean bAutoChainDisabled = aThread.getDisableAutoChaining();
		try
		{
			aThread.setInferenceEngineEnabled(false);
			aThread.setDisableAutoChaining(true);

			final CpuTimer ctStart = CpuTimerFactory.acquire();

			// Visits this class, then its ancestors, in the same order resolveRules uses.
			String sCurrentClass = mGlobalRef.getClassName();
			final Iterator iterAncestors = aThread.getDatabase().getClassDef(sCurrentClass).getAncestorIter();

			do
			{
				collectChangeRefsForClass(aThread,sCurrentClass);

				if ( iterAncestors.hasNext() )
					sCurrentClass = ((ClassDefinition) iterAncestors.next()).getName();
				else
					sCurrentClass = null;
			} while ( sCurrentClass != null );

			final CpuTimer ctEnd = CpuTimerFactory.acquire();
			final CpuTimer ctDelta = CpuTimerFactory.acquire(false);
			ctDelta.delta(ctEnd,ctStart);
			if ( oLog.isInfoEnabled() )
				oLog.info("RDC Change Load (Class: " + mGlobalRef.getClassName() + "): " + ctDelta.formatWall(false));
			CpuTimerFactory.release(ctDelta);
			CpuTimerFactory.release(ctEnd);
			CpuTimerFactory.release(ctStart);

			// Set only after every class has been processed. If an exception escapes, the flag
			// stays false, and the next accessor called with a thread runs collection again.
			mLoadedChangeRefs = true;

			if ( oLog.isDebugEnabled() )
				oLog.debug(toString());
		}
		finally
		{
			aThread.setInferenceEngineEnabled(bOrigValue);
			aThread.setDisableAutoChaining(bAutoChainDisabled);
		}
	}

	// -----------------------------------------------------
	// ** METHOD: collectChangeRefsForClass
	// -----------------------------------------------------
	private void collectChangeRefsForClass ( PRThreadImpl aThread, String aOnClass )
	{
		// Records the dependency here as well, so the chain is in mDependencies even if
		// resolveRules never reached a class.
		final GlobalDeclarativeClass gdcRef = DeclarativeCacheManager.getGlobalClass(aThread,aOnClass);
		if ( !mDependencies.containsKey(gdcRef.getClassName()) )
			mDependencies.put(gdcRef.getClassName(),gdcRef);

		// Property name mapped to a list of AtomicChangeReference entries, as declared on this one
		// class.
		final Map mapWatchProps = gdcRef.getChangeReferences();
		final Iterator iterProps = mapWatchProps.entrySet().iterator();

		while ( iterProps.hasNext() )
		{
			final Map.Entry mePropToRules = (Map.Entry)iterProps.next();
			final String sPropertyName = (String)mePropToRules.getKey();
			final Iterator iterRules = ((List)mePropToRules.getValue()).iterator();

			while ( iterRules.hasNext() )
			{
				final AtomicChangeReference acrEntry = (AtomicChangeReference)iterRules.next();
				final String sRuleInsKey = acrEntry.getRuleInsKey();

				List lstInterestedRules = (List)mFilteredAtomicChangeRefs.get(sPropertyName);
				// A reference already in this property's list is not added again.
				if ( (lstInterestedRules == null) || (!lstInterestedRules.contains(acrEntry)) )
				{
					// Finds the class the rule applies to from its ins key. If that is the class
					// being visited, compared ignoring case, this object is used; otherwise the
					// runtime class for that class is fetched, and the reference is kept only if
					// that class resolved the rule.
					final String sRuleAppliesTo = DeclareChangesHelper.getAppliesToClass(sRuleInsKey);
					final RuntimeDeclarativeClass rdcContainer = aOnClass.equalsIgnoreCase(sRuleAppliesTo)
											   ? this
											   : DeclarativeCacheManager.getRuntimeClass(aThread,sRuleAppliesTo);
					// This keeps change references only for rules that survived filtering, so
					// blocked or excluded rules are never reported as watchers.
					if ( rdcContainer != null && rdcContainer.considersInsKey(sRuleInsKey) )
					{
						if ( lstInterestedRules == null )
						{
							lstInterestedRules = Collections.synchronizedList(new ArrayList());
							mFilteredAtomicChangeRefs.put(sPropertyName,lstInterestedRules);
						}
						lstInterestedRules.add(acrEntry);
					}
				}
			}
		}

		// Unlike change references, required-rule references are not checked for duplicates before
		// they are added.
		final Map mapRequiredRules = gdcRef.getRequiredRuleReferences();
		final Iterator iterRequiredRulesLists = mapRequiredRules.values().iterator();
		while ( iterRequiredRulesLists.hasNext() )
		{
			final List lstRequiredRules = (List)iterRequiredRulesLists.next();
			for ( int i = 0; i < lstRequiredRules.size(); i++ )
			{
				final RequiredRuleReference rrrEntry = (RequiredRuleReference)lstRequiredRules.get(i);
				final String sRuleInsKey = rrrEntry.getSourceRuleInsKey();
				final String sRuleAppliesTo = DeclareChangesHelper.getAppliesToClass(sRuleInsKey);

				final RuntimeDeclarativeClass rdcContainer = aOnClass.equalsIgnoreCase(sRuleAppliesTo)
										   ? this
										   : DeclarativeCacheManager.getRuntimeClass(aThread,sRuleAppliesTo);

				// Uses the same applies-to filter as the change references above.
				if ( rdcContainer != null && rdcContainer.considersInsKey(sRuleInsKey) )
				{
					// Keyed by the purpose exactly as getRequiredRulePurpose returns it;
					// getRulesThatRequire looks it up upper-cased.
					Map mapRequiredPurposes = (Map)mFilteredRequiredRuleRefs.get(rrrEntry.getRequiredRulePurpose());
					if ( mapRequiredPurposes == null )
					{
						mapRequiredPurposes = new ConcurrentHashMap();
						mFilteredRequiredRuleRefs.put(rrrEntry.getRequiredRulePurpose(),mapRequiredPurposes);
					}

					List lstResovedRequiringRules = (List)mapRequiredPurposes.get(rrrEntry.getRequiredRuleObjClass());
					if ( lstResovedRequiringRules == null )
					{
						lstResovedRequiringRules = Collections.synchronizedList(new ArrayList());
						mapRequiredPurposes.put(rrrEntry.getRequiredRuleObjClass(),lstResovedRequiringRules);
					}

					lstResovedRequiringRules.add(rrrEntry);
				}
			}
		}
	}

	// -----------------------------------------------------
	// ** METHOD: dependsUpon
	// ----------------------------------------------------
	protected boolean dependsUpon (GlobalDeclarativeClass aGlobalClass)
	{ return mDependencies.containsKey(aGlobalClass.getClassName()); }

	// -----------------------------------------------------
	// ** METHOD: getAllDependencies
	// -----------------------------------------------------
	protected Set getAllDependencies () { return mDependencies.keySet(); }

	// -----------------------------------------------------
	// ** METHOD: considersInsKey
	// -----------------------------------------------------
	protected boolean considersInsKey (String aInsKey)
	{
		// True if any of the nine type maps resolved this ins key.
		for ( int i = 0; i < 9; i++ )
			if ( mFilteredRuleDefinitions[i].containsKey(aInsKey) )
				return true;
		return false;
	}

	// -----------------------------------------------------
	// ** METHOD: toString
	// -----------------------------------------------------
	public final String toString ()
	{
		// Lists each rule as tab, ins key, then the rule set and version in brackets. The
		// watched-property and required-rule sections appear only once change references have been
		// loaded.
		final StringBuffer sbReport = new StringBuffer(1024);

		sbReport.append("RuntimeDeclarativeClass for ").append(mGlobalRef.getClassName()).append('\n');
		sbReport.append("Rules Defined: \n");

		for ( int i = 0; i < mFilteredRuleDefinitions.length; i++ )
		{
			// Slots that are still null are skipped.
			if ( mFilteredRuleDefinitions[i] == null ) continue;

			final Iterator iterRules = mFilteredRuleDefinitions[i].values().iterator();
			while ( iterRules.hasNext() )
			{
				final BaseRule brEntry = (BaseRule)iterRules.next();
				sbReport.append('\t').
					append(brEntry.getInsKey()).
					append(" [").
					append(brEntry.getRuleSet()).
					append(':').
					append(brEntry.getRuleSetVersion()).
					append("]\n");
			}
		}

		if ( mLoadedChangeRefs )
		{
			sbReport.append("Properties watched:\n");

			final Iterator iterAtomChanges = mFilteredAtomicChangeRefs.entrySet().iterator();
			while ( iterAtomChanges.hasNext() )
			{
				final Map.Entry meRef = (Map.Entry)iterAtomChanges.next();
				sbReport.append('\t').append((String)meRef.getKey()).append('\n');
				List lstWatchers = (List)meRef.getValue();
				for ( int i = 0; i < lstWatchers.size(); i++ )
				{
					AtomicChangeReference acrEntry = (AtomicChangeReference)lstWatchers.get(i);
					sbReport.append("\t\tWatched by: ").append(acrEntry.getRuleInsKey()).append('\n');
				}
			}

			sbReport.append("Required Rules:\n");
			final Iterator iterPurposes = mFilteredRequiredRuleRefs.entrySet().iterator();
			while ( iterPurposes.hasNext() )
			{
				final Map.Entry meRef = (Map.Entry)iterPurposes.next();
				sbReport.append('\t').append((String)meRef.getKey()).append('\n');

				final Map mapRules = (Map)meRef.getValue();
				if ( mapRules == null ) continue;
				final Iterator iterObjClasses = mapRules.entrySet().iterator();
				while ( iterObjClasses.hasNext() )
				{
					final Map.Entry meListOfRequiringRules = (Map.Entry)iterObjClasses.next();
					sbReport.append("\t\t").append(meListOfRequiringRules.getKey()).append('\n');
					final List lstRequiredBy = (List)meListOfRequiringRules.getValue();
					for ( int i = 0; i < lstRequiredBy.size(); i++ )
					{
						RequiredRuleReference rrrEntry = (RequiredRuleReference)lstRequiredBy.get(i);
						sbReport.append("\t\t\t").append(rrrEntry.toString()).append('\n');
					}
				}
			}
		}
		else
			sbReport.append("[ !!! Change Refs and Required Rule Refs Not Yet Resolved !!!]");

		return sbReport.toString();
	}

	// -------------------------------------------------------
	// ** METHOD: getChangeRefsForProperty
	// ------------------------------------------------------
	protected final List getChangeRefsForProperty ( PRThreadImpl aThread, String aPropertyName )
	{
		// The first call with a thread checks the key and loads change references. With a null
		// thread and nothing loaded, the lookup runs on an empty map and returns null. The list
		// returned is the live stored list.
		if ( !mLoadedChangeRefs && aThread != null )
		{
			if ( !DeclarativeCacheManager.getAuthorizationKey(aThread).equals(mRequiresKey) )
				throw new IllegalStateException("Attempting to gather watch properties for a runtime class using an incorrect thread");
			collectChangeRefs(aThread);
		}
		return (List)mFilteredAtomicChangeRefs.get(aPropertyName);
	}

	// -------------------------------------------------------
	// ** METHOD: getWatchedPropertiesForClass
	// -------------------------------------------------------
	protected List getWatchedPropertiesForClass ( PRThreadImpl aThread )
	{
		if ( !mLoadedChangeRefs && aThread != null )
		{
			if ( !DeclarativeCacheManager.getAuthorizationKey(aThread).equals(mRequiresKey) )
				throw new IllegalStateException("Attempting to gather watch properties for a runtime class using an incorrect thread");
			collectChangeRefs(aThread);
		}
		// Returns a copy of the watched property names, not a view of the map.
		return new ArrayList(mFilteredAtomicChangeRefs.keySet());
	}

	// ----------------------------------------------------
	// ** METHOD: getRulesThatRequire
	// ----------------------------------------------------
	protected List getRulesThatRequire ( PRThreadImpl aThread, String aObjClass, String aPurpose )
	{
		if ( !mLoadedChangeRefs && aThread != null )
		{
			if ( !DeclarativeCacheManager.getAuthorizationKey(aThread).equals(mRequiresKey) )
				throw new IllegalStateException("Attempting to gather watch properties for a runtime class using an incorrect thread");
			collectChangeRefs(aThread);
		}
		// The purpose is upper-cased before the lookup. Null is returned when either the purpose
		// or the object class has no entry.
		final Map mapEntriesForPurpose = (Map)mFilteredRequiredRuleRefs.get(aPurpose.toUpperCase());
		if ( mapEntriesForPurpose == null ) return null;
		return (List)mapEntriesForPurpose.get(aObjClass);
	}

	// ------------------------------------------------------------
	// ** METHOD: getTriggersForAction
	// ------------------------------------------------------------
	protected final List getTriggersForAction ( String aAction )
	{ return (List)mTriggers.get(aAction); }

	// -------------------------------------------------------------
	// ** METHOD: getIndexesForClass
	// -------------------------------------------------------------
	protected final List getIndexesForClass ()
	{ return mIndexes; }

	// -------------------------------------------------------------
	// ** METHOD: getClassName
	// -------------------------------------------------------------
	public String getClassName () { return mGlobalRef.getClassName(); }


	/**
	 * Returns false at once when the global class offers no keys for this type.
	 */
	protected boolean hasRulesDefinedOn (int aRuleTypeConst)
	{
		if ( mGlobalRef.getPossibleRuleKeys(aRuleTypeConst).length == 0 )
			return false;
		// True only if a resolved rule's applies-to class equals this class's name exactly
		// (case-sensitive), so rules that only apply to ancestors do not count.
		final Iterator iterContents = mFilteredRuleDefinitions[aRuleTypeConst].values().iterator();
		BaseRule brDef;
		while ( iterContents.hasNext() )
		{
			brDef = (BaseRule) iterContents.next();
			if ( brDef.getAppliesTo().equals(mGlobalRef.getClassName()) )
				return true;
		}
		return false;
	}

	/**
	 * Converts the rule type name to its constant and returns the first rule whose purpose matches
	 * ignoring case. Every value in that map is cast to DecisionRule.
	 */
	public DecisionRule getDecisionRule (String aRuleType, String aPurpose)
	{
		final int nTypeConst = DeclarativeCommon.getConstantForClass(aRuleType);
		final Map mapRules = mFilteredRuleDefinitions[nTypeConst];
		if ( mapRules == null ) return null;
		final Iterator iterRules = mapRules.values().iterator();
		while ( iterRules.hasNext() )
		{
			final DecisionRule drEntry = (DecisionRule)iterRules.next();
			if ( drEntry.getPurpose().equalsIgnoreCase(aPurpose) )
				return drEntry;
		}
		return null;
	}

	/**
	 * Matches the target property exactly. A null or empty context path matches a rule with an
	 * empty page context; otherwise the contexts must be equal. For example, a null path matches
	 * context "" but not ".Items".
	 */
	protected ExpressionRule getExpression (String aTargetProperty, String aPageContextPath)
	{
		// expression rules are kept under rule type constant 0
		final Map mapRules = mFilteredRuleDefinitions[0];
		if ( mapRules == null ) return null;
		final Iterator iterRules = mapRules.values().iterator();
		while ( iterRules.hasNext() )
		{
			final ExpressionRule erEntry = (ExpressionRule)iterRules.next();
			if ( erEntry.getTargetProperty().equals(aTargetProperty) &&
				 ((aPageContextPath == null || aPageContextPath.equals("")) && erEntry.getPageContext().equals("") ||
				  erEntry.getPageContext().equals(aPageContextPath)) )
				return erEntry;
		}
		return null;
	}


	/**
	 * Sums the resolved rules across all nine type maps.
	 */
	public int getRuleCount()
	{
		int nTotal = 0;
		for ( int i = 0; i < mFilteredRuleDefinitions.length; i++ )
			nTotal += mFilteredRuleDefinitions[i].size();
		return nTotal;
	}

	/**
	 * Returns -1 until change references are loaded; after that, the number of watched properties.
	 */
	public int getPropertyCount()
	{
		if ( !mLoadedChangeRefs )
			return -1;
		return mFilteredAtomicChangeRefs.size();
	}

	/**
	 * Returns -1 before loading; afterwards it counts purposes, not individual rules.
	 */
	public int getRequiredRulesCount()
	{
		if ( !mLoadedChangeRefs )
			return -1;
		return mFilteredRequiredRuleRefs.size();
	}

	/**
	 * Collects the resolved ins keys from all nine type maps.
	 */
	public List getRuleKeys()
	{
		final ArrayList alResults = new ArrayList();
		for ( int i = 0; i < mFilteredRuleDefinitions.length; i++ )
			alResults.addAll(mFilteredRuleDefinitions[i].keySet());
		return alResults;
	}

	/**
	 * Unlike getWatchedPropertiesForClass, this never triggers loading and returns null until it
	 * has happened.
	 */
	public List getWatchedProperties()
	{
		if ( !mLoadedChangeRefs )
			return null;
		return new ArrayList(mFilteredAtomicChangeRefs.keySet());
	}

	/**
	 * Null before loading, an empty list for an unwatched property, and otherwise the watching
	 * rules' ins keys in list order.
	 */
	public List getRulesForWatchedProperty(String aPropertyName)
	{
		if ( !mLoadedChangeRefs )
			return null;

		final List lstChangeRefs = (List)mFilteredAtomicChangeRefs.get(aPropertyName);
		final ArrayList alResults = new ArrayList();
		if ( lstChangeRefs == null )
			return alResults;
		for ( int i = 0; i < lstChangeRefs.size(); i++ )
			alResults.add(((AtomicChangeReference)lstChangeRefs.get(i)).getRuleInsKey());
		return alResults;
	}

	/**
	 * Flattens every purpose and object-class list into one list; null before loading.
	 */
	public List getRequiredRules()
	{
		if ( !mLoadedChangeRefs )
			return null;

		final ArrayList alResults = new ArrayList();
		if ( mFilteredRequiredRuleRefs != null )
		{
			final Iterator iterPurposeMaps = mFilteredRequiredRuleRefs.values().iterator();
			while ( iterPurposeMaps.hasNext() )
			{
				final Iterator iterRuleLists = ((Map)iterPurposeMaps.next()).values().iterator();
				while ( iterRuleLists.hasNext() )
					alResults.addAll((List)iterRuleLists.next());
			}
		}
		return alResults;
	}

	// lazily resolved class literal used for the logger
	static Class cachedClassLiteral;
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the same message.
	 */
	static Class loadClassByName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException notFound)
		{
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
}
