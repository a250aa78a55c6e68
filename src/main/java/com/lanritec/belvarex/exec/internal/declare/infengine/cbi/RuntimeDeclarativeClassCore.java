/*
 * Builds, for one class under one authorization context, a filtered snapshot of the declarative
 * rules that apply to it, the properties those rules watch and the required-rule references that
 * are visible. The constructor holds the lock on the manager's global cache while it runs three
 * steps in order. It resolves rules for every declarative rule type across the class and its
 * ancestors (resolveRules → resolveRulesForClass → considerOneInsName → openAllVersions →
 * considerOneInstance), records the ancestor list on the first pass, then filters each ancestor's
 * change references and required-rule references by visibility in collectChangeRefs. Every handle
 * and reference it keeps goes into one ordered list, which is digested into mDigestedKey. After
 * construction the maps are only read, and most accessors hand out copies of the stored lists.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.IndexRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.exec.internal.declare.infengine.ActionRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.IndexDefinitionImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Per-class runtime view of the declarative network, filled completely inside the constructor. The
 * lazily created fields mTriggers and mIndexes stay null when no trigger or index rule is visible.
 */
@SuppressWarnings(value = {"unchecked", "rawtypes"})
class RuntimeDeclarativeClassCore extends EagerDeclarativeCacheManagerMember
{
    private static final String VERSION = ModuleVersion.register("$Id: RuntimeDeclarativeClassCore.java 172964 2016-01-28 09:22:26Z jdoe $");
    private static final LogHelper oLog = new LogHelper(RuntimeDeclarativeClassCore.class);
    // Separate logger category, so that the extra diagnostics written before the stub-definition
    // failure in collectChangeRefsForClass can be turned on without enabling debug output for the
    // rest of this class.
    private static final LogHelper oDLog = new LogHelper("FUA_FullRuleNotYetAvailable");
    // Read once when the class loads, with a default of true. openAllVersions uses it to choose
    // between in-memory candidate resolution and a database lookup; because it is static final,
    // changing the setting later has no effect on already-loaded code.
    private static final boolean gUseInMemoryResolution = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/UseInMemoryResolution", true);
    
    // Maps a rule type (the rule's object class name) to a map from instance handle to resolved
    // rule. A value is null when the rule type has no class definition or no key fragment matched,
    // but the key is still present.
    private final Map<String, Map> mFilteredRuleDefinitions = new HashMap<String, Map>();
    // Applies-to class of every rule added to mFilteredRuleDefinitions, including repeats of the
    // same handle; dependsUpon reads it.
    private final Set<String> mDependencies = new HashSet<String>(8);
    // Maps a watched property name to the visible change references watching it, in the order
    // collectChangeRefs met them while walking the class and then its ancestors.
    private final Map<String, List<AtomicChangeReference>> mFilteredAtomicChangeRefs 
            = new HashMap<String, List<AtomicChangeReference>>(8);
    // Maps a required-rule purpose to a map from required rule object class to requiring
    // references. getRulesThatRequire upper-cases the purpose it looks up, so only entries whose
    // stored purpose is upper case can be found that way.
    private final Map<String, Map<String, List<RequiredRuleReference>>> mFilteredRequiredRuleRefs 
            = new HashMap<String, Map<String, List<RequiredRuleReference>>>(4);
    // Maps a trigger action to the legacy designations of visible triggers for that action;
    // triggers whose action is "NONE" are never added.
    private Map<String, List<ActionRuleDesignation>> mTriggers = null;
    private List<IndexDefinitionImpl> mIndexes = null;
    // Digest of the referenced-instance list built in the constructor. Two instances that see the
    // same handles and references, in the same order, produce the same key.
    private final String mDigestedKey;
    
    final String getDigestedKey()
    {
        return mDigestedKey;
    }
    
    public int estimateSize()
    {
        // Approximate footprint, built only from the estimator's container overheads and the
        // string keys. Rule, reference and index objects count only as list or map slots, not by
        // their own size.
        int size = 0;
        // Charges one reference slot for each of the eight instance fields.
        size+=PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*8;
        size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(mDigestedKey, false, false);
        if (mDependencies != null)
        {
            size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (String dep : mDependencies)
            {
                size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(dep, true, false);
            }
        }
        if (mFilteredAtomicChangeRefs != null)
        {
            size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, List<AtomicChangeReference>> entry1 : mFilteredAtomicChangeRefs.entrySet())
            {
                size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                
                size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
                // Example: a property watched by three references adds one map-entry overhead, the
                // estimate for the property-name string, one list overhead and three list-entry
                // overheads.
                size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() * entry1.getValue().size();
            }
        }
        if (mFilteredRequiredRuleRefs != null)
        {
            size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, Map<String, List<RequiredRuleReference>>> entry1 : mFilteredRequiredRuleRefs.entrySet())
            {
                size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                
                // The inner per-purpose maps add only entry overheads here; no separate map
                // overhead is counted for them.
                for (Map.Entry<String, List<RequiredRuleReference>> entry2 : entry1.getValue().entrySet())
                {
                    size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                    size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);
                    
                    size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
                    size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() * entry2.getValue().size();
                }
            }
        }
        if (mFilteredRuleDefinitions != null)
        {
            // The raw Map values are read as Map<String, BaseRuleImpl> through the unchecked cast
            // allowed at class level.
            for (Map<String, BaseRuleImpl> entry1 : mFilteredRuleDefinitions.values())
            {
                // A null value, meaning a rule type with no visible rules, still costs one field
                // slot.
                size+=PREngineProvider.getExec().getMemoryEstimator().getSizeOfField();
                if (entry1 != null)
                {
                    size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for (Map.Entry<String, BaseRuleImpl> entry2 : entry1.entrySet())
                    {
                        size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);
                    }
                }
            }
        }
        // mIndexes and mTriggers are created only when an index or trigger rule is resolved, so
        // they are counted only in that case.
        if (mIndexes != null)
        {
            size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
            size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() * mIndexes.size();
        }
        if (mTriggers!= null)
        {    
            size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, List<ActionRuleDesignation>> entry1 : mTriggers.entrySet())
            {
                size+=PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size+= PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                
                size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
                size+=PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() * entry1.getValue().size();
            }
        }
        return size;
    }
    
    protected RuntimeDeclarativeClassCore(
            IPRThread aThread, 
            String aRequiresKey, 
            String aClassName,
            DeclarativeCacheManagerImpl aManager)
    {
        // Precondition: aRequiresKey must equal the manager's current authorization key for
        // aThread, otherwise AuthorizationChangeRequiresRetry is thrown before anything is stored.
        super(aManager);
        // The thread's inference and auto-chaining flags are saved here and restored in the outer
        // finally. This keeps opening and preparing rule pages during the build from setting off
        // declarative processing on the same thread.
        boolean bOrigValue = aThread.getInferenceEngineEnabled();
        boolean bAutoChainDisabled = aThread.getDisableAutoChaining();
        try
        {
            aThread.setInferenceEngineEnabled(false);
            aThread.setDisableAutoChaining(true);
            // Opens a cache-build section; the returned original setting must be passed back to
            // endAssemblyOrOtherCacheBuildSection, which the inner finally does even when
            // resolution throws.
            boolean origCacheSetting = PREngineProvider.getData().getCacheContainer().startAssemblyOrOtherCacheBuildSection( aThread );
            try 
            {
                // Gathers, in discovery order, the handles of resolved rules and the string forms
                // of kept references. Its toString becomes the input of the digest.
                List<String> referencedInstances = new ArrayList<String>();
                // All resolution and filtering runs under the global cache lock, so builds that
                // share this manager's global cache do not interleave.
                synchronized (aManager.getGlobalCache())
                {
                    // Check the authorization once more.
                    if (!aManager.getAuthorizationKey(aThread).equals(aRequiresKey))
                    {
                        // An authorization change occurred...so this class is stale!
                        throw new AuthorizationChangeRequiresRetry(
                                "Attempting to initialize a runtime class using an incorrect thread (mRequiresKey = "
                                + aRequiresKey + " vs. thread key = " + aManager.getAuthorizationKey(aThread) + ")");
                    }
                    // The ancestor list only needs to be collected on the first resolution,
                    // since it is the same for all of them.
                    boolean first = true;
                    // Filled only by the first resolveRules call: the starting class's global
                    // class first, then one entry for each ancestor in the order the class
                    // definition's ancestor iterator returns them.
                    List<GlobalDeclarativeClass> ancestorList = new ArrayList<GlobalDeclarativeClass>();
                    //Store the rules for all the standard Declarative types
                    for (String className:(Set<String>)mManager.getDeclareChangesHelper().getStandardClassesThatGenerateDeclareChanges())
                    {
                        // Each standard rule type gets an entry even when resolveRules returns
                        // null, which later marks the type as already populated.
                        mFilteredRuleDefinitions.put(className,  resolveRules( aClassName, aThread, 
                                className, ancestorList, referencedInstances, first ) );
                        // Once the ancestor list is collected it is the same for every rule type,
                        // so later calls skip adding to it.
                        first = false;
                    }
                      
                    // Receives the current value of first, so when there are no standard types the
                    // first custom type resolved collects the ancestor list.
                    populateDefinitionsForCustomDeclarativeRules(aThread, aClassName, referencedInstances, first,
                                                                 ancestorList);
                    // Must run after all rule types are resolved: a change reference whose rule
                    // applies to the class being walked is kept only if considersInsKey finds its
                    // handle in mFilteredRuleDefinitions.
                    collectChangeRefs(aClassName, aThread, ancestorList, referencedInstances);
                }
                // Computed outside the lock from the list's toString, for example "[A, B]", so the
                // order of discovery is part of the key.
                mDigestedKey = PREngineProvider.getExec().getPRCryptoUtils().digestString( referencedInstances.toString () );
                if (oLog.isDebugEnabled())
                {
                    // toString() only reads the in-memory maps, so this debug dump never touches
                    // the database.
                    oLog.debug (toString ()); 
                }
            }
            finally 
            {
                PREngineProvider.getData().getCacheContainer().endAssemblyOrOtherCacheBuildSection( aThread, origCacheSetting );
            }
        }
        finally
        {
            aThread.setInferenceEngineEnabled(bOrigValue);
            aThread.setDisableAutoChaining(bAutoChainDisabled);
        }
    }

    //This function calls resolveRules for all the Non-standard Declarative Types
    private void populateDefinitionsForCustomDeclarativeRules( IPRThread aThread,
                                                               String aClassName,
                                                               List<String> referencedInstances,
                                                               boolean first,
                                                               List<GlobalDeclarativeClass> ancestorList )
    {
        // first is a local copy here: it turns false after this method's first resolution, but the
        // caller's value is not changed.
        for (String className:(Set<String>)mManager.getDeclareChangesHelper().getClassesThatGenerateDeclareChanges())
        {
            // Types already filled by the standard pass are skipped, so a type in both sets is
            // resolved only once.
            if (! isDefinitionAlreadyPopulatedForClass(className))
            {
                mFilteredRuleDefinitions.put(className,  resolveRules( aClassName, aThread, className, ancestorList, referencedInstances, first ) );
                first = false;
            }
        }
    }

    private boolean isDefinitionAlreadyPopulatedForClass( String className )
    {
        // containsKey is true even for a null value, so a rule type that resolved to nothing is
        // not resolved again.
        return mFilteredRuleDefinitions.containsKey(className);
    }

    // Collects every possible rule key of type sRuleClass from the starting class and all its
    // ancestors, then resolves them together. The lookup is timed into the thread's PAL
    // statistics, an alert is raised past the configured threshold, and a network reading is
    // logged whatever the outcome.
    @SuppressWarnings(value = {"OCP_OVERLY_CONCRETE_PARAMETER_REASON", "RV_RETURN_VALUE_IGNORED"})
    private Map<String, BaseRuleImpl> resolveRules( 
            String aStartingClass,
            IPRThread aThread,
            String sRuleClass, 
            List<GlobalDeclarativeClass> aAncestorList,
            List<String> aReferencedInstances, boolean first)
    {
	// A set so that a key offered by several classes in the hierarchy is resolved only once.
	Set lstResolveThese = new HashSet();
        // The iterator yields ClassDefinition objects for the ancestors; the starting class itself
        // is handled before the first call to next().
        Iterator iterAncestors = aThread.getDatabase().getClassDef(aStartingClass).getAncestorIter();
        String sCurrentClass = aStartingClass;
        // The thread's ruleset list limits which keys each global class offers.
        RulesetList rslConfig = ((IAuthorization) aThread.getAuthorization()).getRuleSets();
        IPAL piSession = (IPAL) aThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        // Snapshot of the accumulated lookup wall time before this call, so the finally block can
        // measure only this call's share.
        double mInitialDeclarativeRulesLookupTime = 0;       
	PALDuration theTime = (PALDuration) piSession.getStatVal(psf.getDeclarativeRulesLookupTime());
	mInitialDeclarativeRulesLookupTime = theTime.getTimes().getWallSeconds();
	((PALCount) piSession.getStatVal(psf.getDeclarativeRulesLookupCount())).increment();
        PALDuration pdLookupTime = (PALDuration) piSession.getStatVal(psf.getDeclarativeRulesLookupTime()); 
        // Started here and stopped in the finally block, so the timing closes even when resolution
        // throws.
        pdLookupTime.startRecursiveTiming();
        GlobalDeclarativeClass gdcRef = null;
        Object[] objKeys = null;
	try
	{
            // Runs at least once, for the starting class, and ends when the ancestor iterator is
            // exhausted and sCurrentClass becomes null.
            do
            {
                // Get all possible rule keys for the current class.
                gdcRef = mManager.getGlobalClass( aThread, sCurrentClass );
                // Only the first resolution records ancestors, so the list holds each class once
                // even though every rule type walks the same hierarchy.
                if (first == true)
                {
                    aAncestorList.add(gdcRef);
                }
                
                objKeys = gdcRef.getPossibleRuleKeys( sRuleClass, rslConfig);
                for (int i = 0; i < objKeys.length; i++)
                {
                    // Make sure we don't add any duplicates
                    if (!lstResolveThese.contains(objKeys[i]))
                        lstResolveThese.add( objKeys[i] );
                }
                if (iterAncestors.hasNext())
                {
                    sCurrentClass = ((ClassDefinition)iterAncestors.next()).getName();
                }
                else
                {
                    sCurrentClass = null;
                }
            }
            while (sCurrentClass != null);
            // The whole deduplicated key set is resolved in the starting class's context, not in
            // the context of the class that offered each key.
            return resolveRulesForClass( aStartingClass, aThread, lstResolveThese, sRuleClass, aReferencedInstances);
        }
        finally 
        {
            pdLookupTime.stopTiming();
            //Collect Remaining Time metric...
            theTime = (PALDuration) piSession.getStatVal(psf.getDeclarativeRulesLookupTime());
            // Difference in wall seconds converted to milliseconds: 12.30 s before and 12.45 s
            // after give 150 ms.
            double mDeltaDeclarativeRulesLookupTime = (theTime.getTimes().getWallSeconds()- mInitialDeclarativeRulesLookupTime)*1000;
            // The alert fires only when enabled and the delta is strictly above the threshold;
            // with a 500 ms threshold, 730.4 ms is reported as "730" because no fraction digits
            // are formatted.
            if(mManager.getInferenceEngine().isGDeclarativeLookupTimeAlertEnabled()){
                    if(mDeltaDeclarativeRulesLookupTime > mManager.getInferenceEngine().getGDeclarativeLookupTimeThresholdMS()){
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(0);
                        oLog.alert("PEGA0024",
                                StringUtils.concat(0, "Loading declarative network has exceeded the threshold of ",
                                                 nf.format(mManager.getInferenceEngine().getGDeclarativeLookupTimeThresholdMS()),
                                                 " ms: ",
                                                 nf.format(mDeltaDeclarativeRulesLookupTime),
                                                 " ms. Type: ",sRuleClass,"  Class: ",aStartingClass),
                                                 (long)mDeltaDeclarativeRulesLookupTime,mManager.getInferenceEngine().getGDeclarativeLookupTimeThresholdMS(),null,null);
                    }
            }
            
            // The global class of the starting class is fetched again, because gdcRef holds the
            // last ancestor the loop visited.
            gdcRef = mManager.getGlobalClass( aThread, aStartingClass );
            DeclarativeNetworkLogUtils.addReading( "Building DeclarativeNetwork", gdcRef, aThread, aStartingClass, "NA", sRuleClass, mDeltaDeclarativeRulesLookupTime );
        }       		
    }

    // Turns one rule-resolution candidate into a fully prepared rule from the global cache, or
    // returns null. Null comes back for a missing candidate, "Blocked" availability, a page that
    // cannot be loaded, a legacy stub instance, or, when the setting is on, an expression or
    // constraint that refers to an undefined property. A rule that still needs its full definition
    // after preparation raises IllegalStateException.
    private static BaseRule considerOneInstance( 
        DeclarativeCacheManagerImpl aManager,
        IPRThread aThread, 
        String aAppliesToClass,
        String aInsName,
        RuleCandidate aCandidateInstance) 
        throws DatabaseException
    {
        BaseRuleImpl brRef = null;
        if (aCandidateInstance == null)
        {
            // A null candidate is only logged, and the method then returns null.
            oLog.debug("unable to open rule: " + aInsName);
        }
        else
        {
            String sInsKey = aCandidateInstance.getHandle();
            String sAvailability = aCandidateInstance.getAvailability();
            
            // Tracking declarative instances
            aManager.recordRuntimeRuleConsidered();

            if (sAvailability.equals("Blocked"))
            {
                if (oLog.isInfoEnabled())
                {
                    oLog.info("Ignoring " + sInsKey + " due to Blocked availability");
                }
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Selected rule for runtime definition: " + sInsKey);
                }
                // Ok, -this- is our ruleinstance. Let's prep it
                // and resolve the stub.
                brRef  = aManager.getGlobalCache().getRuleIfPresent( sInsKey );
                ClipboardPage instance = null;
                if (brRef == null)
                {
                    if (oLog.isWarnEnabled())
                    {
                        oLog.warn("Expected rule " + sInsKey + " was not found in cache during "
                            + "construction of RDC " + aAppliesToClass);
                    }
                    // Cache miss: the candidate's page is loaded and the rule is built into the
                    // global cache. An unreadable page excludes this candidate.
                    instance = aCandidateInstance.getPage((EngineDatabase) aThread.getDatabase());
                    if (instance != null)
                    {
                        brRef  = aManager.getGlobalCache().getOrCreateRule( aThread, instance );
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    // Cached stub: the full definition is prepared in place from the candidate's
                    // page.
                    if (brRef.requiresFullDefinition())
                    {
                        instance = aCandidateInstance.getPage((EngineDatabase) aThread.getDatabase());
                        if (instance != null)
                        {
                            brRef.prepareFullDefinition(aThread, instance);
                            // For rule kinds that can have legacy, non-upgraded instances, a page
                            // that is still a stub after preparation is not part of the network.
                            if (brRef.canHaveLegacyNonUpgradedInstances()) {
                                if (brRef.isStubDefinition(instance)){
                                    // Doesn't belong to the network, so we return null. 
                                    return null;
                                }
                            }
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
                // Both branches above must leave a full definition; getting here with a stub is
                // treated as an internal error, not as a skipped candidate.
                if (brRef == null || brRef.requiresFullDefinition())
                {
                    // Something went wrong the rule is still not ready...so we do not want
                    // to consider this instance.
                    throw new IllegalStateException("Implementation error: Rule definition could "
                        + "not be prepared for instance: " + sInsKey);
                }
                // Exclude expressions and constraints that watch or target properties that don't exist.
                if ((DeclarativeCommonImpl.getInstance().disableExpressionsConstraintsOnBlockedProperties())
                    && ((brRef instanceof ExpressionRule) || (brRef instanceof ConstraintRule)))
                {
                    boolean bFail = false;
                    List lstWatchRefs = brRef.getWatchReferences ();
                    if (lstWatchRefs != null)
                    {
                        // The loop stops at the first property the dictionary cannot find, because
                        // the condition also tests !bFail.
                        for (int j = 0; j < lstWatchRefs.size () && !bFail; j++)
                        {
                            ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get (j);
                            if (aThread.getDictionary().getImmutablePropertyInfo (itrEntry.getLeafChangeClass(),
                                            itrEntry.getLeafChangeProperty()) == null)
                            {
                                oLog.error(aThread.getRequestor().getDiagID()
                                    + " For class: " + aAppliesToClass);
                                oLog.error(aThread.getRequestor().getDiagID()
                                    + " Property not found: " + itrEntry.getLeafChangeClass()
                                    + "." + itrEntry.getLeafChangeProperty());
                                oLog.error(aThread.getRequestor().getDiagID()
                                    + " Error processing target definition; excluding rule from "
                                    + "expression network: " + brRef.getHandle());
                                bFail = true;
                            }
                        }
                    }
                    // Targets are checked only for expressions, and only when every watched
                    // property was found.
                    if ((brRef instanceof ExpressionRule) && (!bFail))
                    {
                        List lstTargetRefs = ((ExpressionRuleImpl) brRef).getTargetReferences ();
                        if (lstTargetRefs != null)
                        {
                            for (int j = 0; j < lstTargetRefs.size () && !bFail; j++)
                            {
                                ITrackableReference itrEntry = (ITrackableReference) lstTargetRefs.get (j);
                                if (aThread.getDictionary().getImmutablePropertyInfo (itrEntry.getLeafChangeClass(),
                                            itrEntry.getLeafChangeProperty()) == null)
                                {
                                    oLog.error(aThread.getRequestor().getDiagID()
                                                + " For class: " + aAppliesToClass);
                                    oLog.error(aThread.getRequestor().getDiagID()
                                        + " Property not found: " + itrEntry.getLeafChangeClass()
                                        + "." + itrEntry.getLeafChangeProperty());
                                    oLog.error(aThread.getRequestor().getDiagID()
                                        + " Error processing target definition; excluding rule from "
                                        + "expression network: " + brRef.getHandle());
                                    bFail = true;
                                }
                            }
                        }
                    }
                    // The rule is dropped for this class only; the cached rule itself is not
                    // changed.
                    if (bFail) brRef = null;
                }
            }
        }
        return brRef;
    }

    @SuppressWarnings(value = {"OCP_OVERLY_CONCRETE_PARAMETER_REASON", "RV_RETURN_VALUE_IGNORED"})
    private static Set<BaseRuleImpl> considerOneInsName(DeclarativeCacheManagerImpl aManager, IPRThread aThread, ClassDefinition aObjClassDef, String aInsName, String aAppliesToClass) 
                    throws DatabaseException 
    {
        // Created lazily, so callers get null, never an empty set, when no candidate survives.
        Set results=null;
    
        Collection colRules = openAllVersions(aManager, aThread, aObjClassDef, aInsName, aAppliesToClass);
        // Either open path may return nothing; that case is only logged.
        if (colRules == null || colRules.size() == 0)
        {
            oLog.debug("No matches for rule: " + aInsName);
        }
        else
        {
            Iterator iterMatches = colRules.iterator ();
            while (iterMatches.hasNext ())
            {
                BaseRule brRef = considerOneInstance(aManager, aThread, aAppliesToClass, aInsName,(RuleCandidate) iterMatches.next() );
                if (brRef != null)
                {
                    if (results==null)
                        results = new HashSet(colRules.size());
                    results.add(brRef);
                }
            }
        }
        return results;
    }

    private static Collection openAllVersions(DeclarativeCacheManagerImpl aManager, IPRThread aThread, ClassDefinition aObjClassDef, String aInsName, String aAppliesToClass) throws DatabaseException
    {
      // The static setting fixes the path for every call for the life of the class.
      if (gUseInMemoryResolution)
      {
          return openAllVersionsFromMemory(aManager, aThread, aObjClassDef, aInsName, aAppliesToClass);
      }
      else
      {
          return openAllVersionsFromDatabase(aThread, aObjClassDef, aInsName, aAppliesToClass);
      }
    }
    
    private static Collection openAllVersionsFromMemory(DeclarativeCacheManagerImpl aManager, IPRThread aThread, ClassDefinition aObjClassDef, String aInsName, String aAppliesToClass) throws DatabaseException
    {
        // Resolution uses the same ruleset list as the rest of the build, so a cached result
        // matches this authorization context.
        RulesetList ruleSetListToResolveOn = ((IAuthorization) aThread.getAuthorization ()).getRuleSets ();
        
        String instanceClassName = aObjClassDef.getName();
        // The instance id is taken from the instance name for the rule's own class.
        String insId = PREngineProvider.getData().getInstanceName().getInsIdFromInsName(instanceClassName, aInsName);
        String realInsName = null;
        // The lookup name is the applies-to class followed directly by the id, upper-cased:
        // applies-to "Data-Order" with id "TOTAL" gives "DATA-ORDERTOTAL".
        if (!instanceClassName.equals("Rule-Declare-Pages"))
        {
            realInsName = StringUtils.toUpperCase(null, aAppliesToClass + insId);
        }
        else
        {
            // Rule-Declare-Pages names are not prefixed with the applies-to class
            realInsName = StringUtils.toUpperCase(null, insId);
        }

        // Try the rule-resolution cache first
        RuleResolutionCandidates candidates = PREngineProvider.getData().getCacheContainer().getRRInfoIfCached(
            aObjClassDef,
            realInsName,
            ruleSetListToResolveOn,
            ruleSetListToResolveOn.getLocalizedHash(),
            (EngineDatabase) aThread.getDatabase());

        // A cached result is returned as it is; it counts only when both the entry and its
        // candidate collection are present.
        if (candidates != null && candidates.getCandidates() != null)
        {
            return candidates.getCandidates();
        }

        // resolve it in memory

        EngineClassDefinition.I objectClass = PREngineProvider.getData().getClassMap().getDef(aAppliesToClass);

        Collection<RuleCandidate> firstLevelCandidates = aManager.getGlobalCache().findRuleCandidates(aThread, instanceClassName, objectClass.getName(), insId);
        
        FirstLevelCandidateResults<RuleCandidate> results = null;
        try
        {
            // The first-level filter applies the ruleset list and the applies-to class to the
            // candidates found in the global cache.
            results = PREngineProvider.getData().borrowFirstLevelCandidateResults(firstLevelCandidates.iterator(), ruleSetListToResolveOn, objectClass, true);

            // Copied into a new list because the results object goes back to the pool in the
            // finally block, and its collection must not escape.
            List<RuleCandidate> candidateList = new ArrayList<RuleCandidate>(results.getInternalCollection());

            return candidateList;
        }
        finally
        {
            // Released only if the borrow succeeded; a failure inside
            // borrowFirstLevelCandidateResults leaves nothing to return.
            if (results != null)
            {
                PREngineProvider.getData().releaseFirstLevelCandidatesObject(results);
            }
        }
    }

    private static Collection openAllVersionsFromDatabase(IPRThread aThread, ClassDefinition aObjClassDef, String aInsName, String aAppliesToClass) throws DatabaseException
    {
        // Build the key map from the '!'-delimited instance name.
        List lstKeyNames = aObjClassDef.getKeyPropertyList();
        HashStringMap hsmKeys = new HashStringMap(lstKeyNames.size()*2);
        hsmKeys.putString("pxObjClass", aObjClassDef.getName());
        // StringTokenizer with returnDelims false treats consecutive '!' as one separator, so an
        // empty middle part does not take a key position.
        StringTokenizer stKeyParts = new StringTokenizer(aInsName, "!", false);
        for(int j=0;j<lstKeyNames.size();j++)
        {
            // The ternary keeps the loop from throwing when the name has fewer parts than the
            // class has keys.
            hsmKeys.putString((String)lstKeyNames.get(j), stKeyParts.hasMoreTokens() ? stKeyParts.nextToken() : "");
        }
        // If we are looking up a rule with a pyClassName key column, resolve on the applies-to class.
        if( hsmKeys.containsKey("pyClassName") )
            hsmKeys.putString("pyClassName", aAppliesToClass);
        
        Collection colRules = ((PegaDatabase) aThread.getDatabase()).openAllVersions(hsmKeys);
        return colRules;
    }

    private static boolean considerOneInsKey(DeclarativeCacheManagerImpl aManager, IPRThread aThread, String aAppliesToClass, String aInsKey) 
                    throws DatabaseException 
    {
        // Splits the full instance key into its object class and key string, then resolves that
        // name in the applies-to class's context. It returns true only when one of the surviving
        // rules has exactly this handle, so a key that loses to a different version of the same
        // name is not visible.
        String className=PREngineProvider.getExec().getDeclareChangesHelper().getObjClassFromKey(aThread,aInsKey);
        ClassDefinition classDef = aThread.getDatabase().getClassDef(className); 
        String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(aInsKey);
        Set<BaseRuleImpl> matchingVisibleInstances = considerOneInsName(aManager, aThread, classDef, insName, aAppliesToClass);
        // A null or empty result means nothing survived resolution, so the key is not visible.
        if (matchingVisibleInstances != null && matchingVisibleInstances.size()>0)
        {
            for (BaseRuleImpl rule: matchingVisibleInstances)
            {
                if (rule.getHandle().equals(aInsKey))
                {
                    // the instance matched
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings(value = {"OCP_OVERLY_CONCRETE_PARAMETER_REASON", "RV_RETURN_VALUE_IGNORED"})
    private Map<String, BaseRuleImpl> resolveRulesForClass( 
            String aStartingClass, 
            IPRThread aThread, 
            Set<String> aKeyFragments, 
            String aRuleObjClass,
            List<String> aReferencedInstances )
    {
        // Stays null when no fragment matches; the caller stores that null as this rule type's
        // value.
        Map<String, BaseRuleImpl> mapResults = null;
        // A rule type without a class definition is logged at info level and contributes no rules.
        ClassDefinition classDef = aThread.getDatabase().getClassDef(aRuleObjClass);
        if (classDef == null)
        {
            if (oLog.isInfoEnabled())
            {
                oLog.info("Declarative/Decision class " + aRuleObjClass + " not defined and will not "
                    + "be incorporated into the network.");
            }
            return null;
        }
        CpuTimer ctStart = null;
        // The timer is acquired only at info level, and the release at the end is guarded by the
        // same check, so the two must stay paired.
        if (oLog.isInfoEnabled())
            ctStart = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
        int fragmentsExamined = 0;
        for (String sKeyFragment : aKeyFragments)
        {
            try
            {
                // Each fragment is resolved as an instance name in the starting class's context.
                Set<BaseRuleImpl> thisKeyResults = considerOneInsName(mManager, aThread, classDef, sKeyFragment, aStartingClass);
                
                if (thisKeyResults!=null)
                {
                    if (mapResults==null)
                    {
                        // Capacity is the number of fragments still to go: with 10 fragments and
                        // the first hit on the fourth (3 already examined) it is 7.
                        mapResults = new HashMap<String,BaseRuleImpl>(aKeyFragments.size() - fragmentsExamined);
                    }
                    for (BaseRuleImpl rule: thisKeyResults)
                    {
                        // Recorded before the duplicate check, so it includes the applies-to class
                        // of every surviving rule.
                        mDependencies.add(rule.getAppliesTo()); 
                        //Should not add any duplicate keys.
                        if (!(mapResults.put(rule.getHandle(), rule)==null))
                                continue;
                        aReferencedInstances.add(rule.getHandle());
                        if (rule instanceof TriggerRule)
                        {
                            TriggerRuleImpl trRef = (TriggerRuleImpl) rule;
                                    // Check for no-op triggers.
                            if (!trRef.getTriggerAction().equals("NONE"))
                            {
                                if (mTriggers == null)
                                {
                                    mTriggers = new HashMap<String, List<ActionRuleDesignation>> (4);
                                }
                                List<ActionRuleDesignation> lstEntries = mTriggers
                                                .get (trRef.getTriggerAction ());
                                if (lstEntries == null)
                                {
                                    lstEntries = new ArrayList<ActionRuleDesignation> (8);
                                    mTriggers
                                                    .put (trRef.getTriggerAction (), lstEntries);
                                }
                                // Legacy designations are grouped by action for
                                // getTriggersForAction.
                                lstEntries.add (trRef.getLegacyForm ());
                            }
                        }
                        else if (rule instanceof IndexRule)
                        {
                            if (mIndexes == null)
                            {
                                mIndexes = new ArrayList<IndexDefinitionImpl> (8);
                            }
                            IndexDefinitionImpl indexDef =((IndexRuleImpl) rule)
                                            .getLegacyForm ();
                            // Index rules go in their legacy form, in the order they are found.
                            mIndexes.add (indexDef);
                        }
                    }
                }
            }
            catch (DatabaseException dbEx)
            {
                oLog.error("Unable to load declarative rule with key fragment: " + sKeyFragment, dbEx);
            }
            // Counted for every fragment, including failed ones, so later map capacity estimates
            // stay correct.
            fragmentsExamined++;
        }
        if (oLog.isInfoEnabled())
        {
            CpuTimer ctEnd = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
            CpuTimer ctDelta = CpuTimerFactory.acquire(false);
            ctDelta.delta(ctEnd, ctStart);
            oLog.info("RDC Rule Load (Class: " + aStartingClass + ", Rule Type:" + aRuleObjClass + "): " + ctDelta.formatWall(false));
            // All three timers go back to the factory after the duration is logged.
            CpuTimerFactory.release(ctDelta);
            CpuTimerFactory.release(ctEnd);
            CpuTimerFactory.release(ctStart);
        }
        return mapResults;
    }

    @SuppressWarnings(value = {"RV_RETURN_VALUE_IGNORED"})
    private void collectChangeRefs( String aStartingClass, IPRThread aThread, List<GlobalDeclarativeClass> aAncestorList, List<String> aReferencedInstances )
    {
        // The same flags are saved and disabled again here, and restored in finally, so this
        // method is also guarded when the thread's state differs.
        boolean bOrigValue = aThread.getInferenceEngineEnabled();
        boolean bAutoChainDisabled = aThread.getDisableAutoChaining();
        try
        {
            aThread.setInferenceEngineEnabled(false);
            aThread.setDisableAutoChaining(true);

            CpuTimer ctStart = null;
            if (oLog.isInfoEnabled())
                ctStart = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
            

            // Walks the starting class first and then its ancestors, so change references found
            // closer to the class are appended to each property's list before those from
            // ancestors.
            for (GlobalDeclarativeClass gdc  : aAncestorList)
            {
                collectChangeRefsForClass( aStartingClass, aThread, gdc, aReferencedInstances );
            }
            
            if (oLog.isInfoEnabled())
            {
                CpuTimer ctEnd = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
                CpuTimer ctDelta = CpuTimerFactory.acquire(false);
                ctDelta.delta(ctEnd, ctStart);
                oLog.info("RDC Change Load (Class: " + aStartingClass + "): " + ctDelta.formatWall(false));
                CpuTimerFactory.release(ctDelta);
                CpuTimerFactory.release(ctEnd);
                CpuTimerFactory.release(ctStart);
            }
            if ( oLog.isDebugEnabled() )
            {
                // Dumps the in-memory maps without a class name label.
                oLog.debug( toString() );
            }
        } 
        finally
        {
            aThread.setInferenceEngineEnabled(bOrigValue);
            aThread.setDisableAutoChaining(bAutoChainDisabled);
        }   
        
    }
    
    @SuppressWarnings(value = {"RV_RETURN_VALUE_IGNORED"})
    private void collectChangeRefsForClass( String aStartingClass, IPRThread aThread, GlobalDeclarativeClass aClass, List<String> aReferencedInstances )
    {
        // Filters aClass's change references and required-rule references down to those whose
        // rules are visible in this runtime class's context, adding them to
        // mFilteredAtomicChangeRefs and mFilteredRequiredRuleRefs and their string forms to
        // aReferencedInstances.
        String className = aClass.getClassName(); 
        Map<String, List<AtomicChangeReferenceImpl>> mapWatchProps = aClass. getChangeReferences(); 
        Iterator iterProps = mapWatchProps.entrySet().iterator();
        while (iterProps.hasNext())
        {
            Map.Entry mePropToRules = (Map.Entry) iterProps.next();
            String sPropertyName = (String)mePropToRules.getKey();
            for (AtomicChangeReferenceImpl acrEntry : (List<AtomicChangeReferenceImpl>)mePropToRules.getValue())
            {
                String sRuleInsKey = acrEntry.getRuleInsKey();
                
                // @baseclass 'pseudo-instances' AppliesTo can only be resolved with knowledge of 
                // the class in question. Since it's already here, we need to actually resolve.
                if (className.equals("@baseclass"))
                {
                    BaseRule rule = mManager.getGlobalCache().getOrCreateRule(aThread,sRuleInsKey);
                    // Only expressions that take the first match in a parent, for change types
                    // other than "Will", are checked further.
                    if ((rule instanceof ExpressionRule) && (!(acrEntry.getChangeType()).equals("Will")) && ((ExpressionRuleImpl) rule).usesFirstMatchInParent ())
                    {
                        //For *@baseclass expressions with useParentOnFirstMatch need to check if the match is valid for retraction(watch will be filtered out)
                        String expressionAppliesTo = rule.getAppliesTo();
                        ClassDefinition thisClass = aThread.getDatabase().getClassDef(aStartingClass);
                        // The watch is skipped when the expression applies to the starting class
                        // itself, when the starting class is not an ancestor of the expression's
                        // applies-to class, or when the property is not defined on the starting
                        // class.
                        if ( ((aStartingClass.equals(expressionAppliesTo)) ||(! thisClass.isAncestorOf(expressionAppliesTo))) 
                                        || (aThread.getDictionary().getImmutablePropertyInfo(aStartingClass, acrEntry.getChangeProperty()) == null) )
                        {
                            //@baseclass expression firstmatch with applies to not ancestor of current class. Skip the watch
                            continue;
                        }
                    }
                }              
                
                // Prevent forward-chaining from decision-rule circumstance properties.
                if (!DeclarativeCommonImpl.getInstance().forwardChainFromDecisionRuleCircumstanceProperties())
                {
                    BaseRuleImpl rule = mManager.getGlobalCache().getOrCreateRule(aThread,sRuleInsKey);
                    if (rule instanceof DecisionRuleImpl && rule.hasCircumstance()) {
                        boolean couldBePartOfCirc = false;
                        PropertyReference.I circRef = rule.getCircumstancePropertyReference();
                        // The plain circumstance reference is checked first; the date circumstance
                        // reference is checked only when the plain one does not name the property.
                        if (circRef != null) 
                        {
                           if(circRef.containsPropertyNamed(acrEntry.getChangeProperty())) {
                               couldBePartOfCirc = true;
                           }
                        }
                        if (!couldBePartOfCirc) {
                            PropertyReference.I dateCircRef = rule.getCircumstanceDatePropertyReference(); 
                            if (dateCircRef != null) {
                               if(dateCircRef.containsPropertyNamed(acrEntry.getChangeProperty())) {
                                   couldBePartOfCirc = true;
                               }
                            }
                        }
                        
                        if (couldBePartOfCirc) { // this change property could be part of a circ
                            boolean skip = true;
                            List<ITrackableReference> watchList = rule.getWatchReferences();
                            
                            // Only filter out the watch when exactly one entry in the rule's watch list matches it;
                            // otherwise let it through.
                            int matchingRefs = 0;
                            // Counts this rule's watch references that match the change reference.
                            // Only exactly one match drops the watch; 0 or 2 matches keep it.
                            for (int i = 0; i < watchList.size(); i++) {
                                ITrackableReferenceAPI ref = (ITrackableReferenceAPI) watchList.get(i);
                                if (ref.matches(acrEntry)) {
                                    matchingRefs++;
                                }
                            }
                            if (matchingRefs != 1) { 
                                // no entries, or more than one entry
                                skip = false;
                            }

                            if (skip) { // we're skipping it
                                if (oLog.isInfoEnabled()) {
                                    oLog.info("Ignoring watch property " + acrEntry.getChangeProperty() + " from decision rule " + acrEntry.getRuleInsKey() + " due to prconfig.xml setting /Compatibility/ForwardChainFromDecisionRuleCircumstanceProperties");
                                }
                                continue;
                            }
                        }
                    }
                }

                // A change reference already recorded for this property is not added again, and it
                // is not checked for visibility again.
                List<AtomicChangeReference> interestedRules = mFilteredAtomicChangeRefs.get(sPropertyName);
                if (interestedRules!=null && interestedRules.contains(acrEntry))
                        continue;
                
                //Check to see if this is visible.
                //First, resolve the AppliesTo of the rule, which may not be what this class is resolving against.
                String sRuleAppliesTo = acrEntry.getRule().getAppliesTo();
                ClassDefinition classDef = aThread.getDatabase().getClassDef(sRuleAppliesTo);
                // References whose applies-to class has no definition are dropped without a log
                // entry.
                if (classDef != null) //ignore classes that don't exist
                {
                    RuntimeDeclarativeClass rdcContainer = null;
                    // The definition's name replaces the rule's applies-to string, so the
                    // comparison with className below uses the name as the definition returns it.
                    sRuleAppliesTo = classDef.getName();
                    
                    //consider the AppliesTo, since perhaps another rule in this context exists 
                    //with the same key at a lower level.
                    boolean ruleIsVisible = false;
                    // When the rule applies to the class being walked, this object's own resolved
                    // rules answer the question; that is why rule resolution must finish before
                    // this method runs.
                    if (sRuleAppliesTo.equals(className))
                    {
                        ruleIsVisible = considersInsKey(sRuleInsKey);
                    }
                    else
                    {
                        // Otherwise an already built runtime class for the applies-to class is
                        // asked. If none exists, the key is resolved directly, and a database
                        // error leaves the rule not visible.
                        rdcContainer = mManager.getRuntimeClassIfPresent(aThread, sRuleAppliesTo);
                        if (rdcContainer != null)
                        {
                            ruleIsVisible = rdcContainer.considersInsKey (sRuleInsKey);
                        }
                        else
                        {
                            try
                            {
                                ruleIsVisible = considerOneInsKey(mManager, aThread, sRuleAppliesTo, sRuleInsKey);
                            }
                            catch (DatabaseException ex)
                            {
                                oLog.error("error while considering instance " + sRuleInsKey + " " + "during construction of RDC " + aStartingClass + " with context " + mManager.getAuthorizationKey(aThread), ex);
                            }       
                        }                          
                    }

                    if (ruleIsVisible)
                    {
                        // If the definition isn't ready yet, we've messed up badly somewhere.
                        BaseRuleImpl acrRule = acrEntry.getRule ();
                        // A visible rule that is still a stub is an error. The extra logger adds a
                        // thread dump and a dump of the manager before the exception is thrown.
                        if (acrRule.requiresFullDefinition ())
                        {
                            IllegalStateException illegalStateException = new IllegalStateException(
                                "Full rule definition for: '" + acrRule.getHandle() + "' is not yet available");
                            if (oDLog.isDebugEnabled())
                            {
                                StringBuilder builder = new StringBuilder("SR-57947 - ")
                                    .append(getClass().getName()).append(" found stub for ")
                                    .append(sRuleInsKey).append(' ');
                                if (sRuleAppliesTo.equals(className))
                                {
                                    builder.append("Self resolved: ").append(this);
                                }
                                else if (rdcContainer != null)
                                {
                                    builder.append("Resolved by  : ").append(rdcContainer);
                                }
                                else
                                {
                                    builder.append("Resolved by  : considerOneInsKey");
                                }
                                oDLog.debug(builder.toString(), illegalStateException);
                                EnvironmentDiagnostics.performThreadDump();
                                mManager.dumpToLog(oDLog);
                            }
                            throw illegalStateException;
                        }
                        // Lists are created only for properties that gain at least one visible
                        // watcher, so getWatchedPropertiesForClass lists only those.
                        if (interestedRules==null)
                        {
                            interestedRules = new ArrayList<AtomicChangeReference>(4);
                            mFilteredAtomicChangeRefs.put(sPropertyName, interestedRules);
                        }
                        interestedRules.add(acrEntry);
                        // The reference's string form, not the rule handle, enters the digest
                        // input.
                        aReferencedInstances.add(acrEntry.toString());
                    }
                }
            }
        }

        // Required-rule references go through the same visibility test, with the applies-to class
        // taken from the source rule's instance key.
        Map mapRequiredRules = aClass.getRequiredRuleReferences();
        Iterator iterRequiredRulesLists = mapRequiredRules.values().iterator();
        while (iterRequiredRulesLists.hasNext())
        {
            List lstRequiredRules = (List)iterRequiredRulesLists.next();
            for (int i=0;i<lstRequiredRules.size();i++)
            {
                RequiredRuleReference rrrEntry = (RequiredRuleReference)lstRequiredRules.get(i);
                String sRuleInsKey = rrrEntry.getSourceRuleInsKey();
                String sRuleAppliesTo = PREngineProvider.getExec().getDeclareChangesHelper().getAppliesToClass(sRuleInsKey);
                ClassDefinition classDef = aThread.getDatabase().getClassDef(sRuleAppliesTo);
                // Sources whose applies-to class has no definition are skipped.
                if (classDef!=null)
                {
                    sRuleAppliesTo=classDef.getName();

                    boolean ruleIsVisible = false;
                    if (sRuleAppliesTo.equals(className))
                    {
                        ruleIsVisible = considersInsKey(sRuleInsKey);
                    }
                    else
                    {
                        RuntimeDeclarativeClass rdcContainer = mManager.getRuntimeClassIfPresent(aThread, sRuleAppliesTo); 
                        if (rdcContainer != null)
                        {
                            ruleIsVisible = rdcContainer.considersInsKey (sRuleInsKey);
                        }
                        else
                        {
                            try
                            {
                                ruleIsVisible = considerOneInsKey(mManager, aThread, sRuleAppliesTo, sRuleInsKey);
                            }
                            catch (DatabaseException ex)
                            {
                                oLog.error("error while considering required rule " + sRuleInsKey + " " + "during construction of RDC " + aStartingClass + " with context " + mManager.getAuthorizationKey(aThread), ex);
                            }
                        }       
                    }
                    
                    if (ruleIsVisible)
                    {
                        // Stored under the reference's purpose, then its required rule object
                        // class; both levels are created on first use.
                        Map mapRequiredPurposes = mFilteredRequiredRuleRefs.get(rrrEntry.getRequiredRulePurpose());
                        if (mapRequiredPurposes==null)
                        {
                            mapRequiredPurposes = new HashMap<String, List<RequiredRuleReference>>(4);
                            mFilteredRequiredRuleRefs.put(rrrEntry.getRequiredRulePurpose(), mapRequiredPurposes);
                        }
                        List lstResovedRequiringRules = (List)mapRequiredPurposes.get(rrrEntry.getRequiredRuleObjClass());
                        if (lstResovedRequiringRules==null)
                        {
                            lstResovedRequiringRules = new ArrayList<RequiredRuleReference>(4);
                            mapRequiredPurposes.put(rrrEntry.getRequiredRuleObjClass(), lstResovedRequiringRules);
                        }
                        lstResovedRequiringRules.add(rrrEntry);
                        // The string form of each kept reference is part of the digest input.
                        aReferencedInstances.add(rrrEntry.toString());
                    }
                }
                
            }
        }
    }
    
    protected boolean dependsUpon (String aClassName)
    {
    	// True when any rule resolved for any rule type applies to aClassName.
    	return mDependencies.contains (aClassName);
    }
    
    protected boolean considersInsKey (String aInsKey)
    {
        // Scans every rule type's map, skipping null ones; a handle is found whatever type it was
        // resolved under.
        for (Map ruleMap : mFilteredRuleDefinitions.values())
        {
            if ((ruleMap!=null) && (ruleMap.containsKey (aInsKey)))
                return true;
        }
        return false;
    }
    
    @Override
    public final String toString ()
    {
        // Little helper routine that never goes to the network or database
        return toString ("unknown");
    }
    
    final String toString (String aClassName)
    {
        // Builds a dump of the rules, watched properties and required rules of this class.
        StringBuilder sbReport = new StringBuilder(1024);
        // Each rule prints as "handle [ruleset:version]", followed by watched properties with
        // their watchers and then required rules by purpose and object class.
        sbReport.append("RuntimeDeclarativeClass for ").append(aClassName).append('\n');
        sbReport.append("Rules Defined: \n");
        for (Map ruleMap: mFilteredRuleDefinitions.values())
        {
            if (ruleMap!=null)
            {
                Iterator iterRules = ruleMap.values().iterator ();
                while (iterRules.hasNext ())
                {
                    BaseRuleImpl brEntry = (BaseRuleImpl) iterRules.next ();
                    sbReport.append('\t').append(brEntry.getHandle()).append(" [").append(brEntry.getRuleSetName()).append(':').append(brEntry.getRuleSetVersion()).append("]\n");
                }
            }
        }
        sbReport.append("Properties watched:\n");
        Iterator iterAtomChanges = mFilteredAtomicChangeRefs.entrySet ().iterator ();
        while (iterAtomChanges.hasNext ())
        {
            Map.Entry meRef = (Map.Entry) iterAtomChanges.next ();
            sbReport.append('\t').append((String)meRef.getKey()).append('\n');
            List lstWatchers = (List) meRef.getValue ();
            for (int i = 0; i < lstWatchers.size (); i++)
            {
                AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl) lstWatchers.get (i);
                sbReport.append("\t\tWatched by: ").append(acrEntry.getRuleInsKey()).append('\n');
            }
        }
        sbReport.append("Required Rules:\n");
        Iterator iterPurposes = mFilteredRequiredRuleRefs.entrySet ().iterator ();
        while (iterPurposes.hasNext ())
        {
            Map.Entry meRef = (Map.Entry) iterPurposes.next ();
            sbReport.append('\t').append((String)meRef.getKey()).append('\n');
            Map mapRules = (Map)meRef.getValue ();
            if (mapRules!=null)
            {
                Iterator iterObjClasses = mapRules.entrySet ().iterator ();
		while (iterObjClasses.hasNext ())
		{
                    Map.Entry meListOfRequiringRules = (Map.Entry)iterObjClasses.next ();
                    sbReport.append("\t\t").append(meListOfRequiringRules.getKey()).append('\n');
                    List lstRequiredBy = (List) meListOfRequiringRules.getValue ();
                    for (int i = 0; i < lstRequiredBy.size (); i++)
                    {
                        RequiredRuleReference rrrEntry = (RequiredRuleReference) lstRequiredBy
                                        .get (i);
                        sbReport.append("\t\t\t").append(rrrEntry.toString()).append('\n');
                    }
		}
            }
        }
        return sbReport.toString();
    }
    
    /**
     * Whenever one of the standard change types occurs, a declare change is generated. This method
     * then looks up the list of rules interested in changes to this property, as appropriate for
     * the context of this request.
     */
    protected final List<AtomicChangeReference> getChangeRefsForProperty( IPRThread aThread, String aPropertyName )
    {
        // Returns a fresh copy so callers cannot change the stored list, or null when no visible
        // rule watches the property.
        List changeRefs = mFilteredAtomicChangeRefs.get(aPropertyName);
        if (changeRefs == null)
        {
            return null;
        }
        return new ArrayList<AtomicChangeReference>(changeRefs);
    }
    
    protected List getWatchedPropertiesForClass (IPRThread aThread)
    {
        // A copy of the watched property names, in map iteration order.
        return new ArrayList<String> (mFilteredAtomicChangeRefs.keySet ());
    }
    
    protected List getRulesThatRequire (IPRThread aThread, String aObjClass, String aPurpose)
    {
        // The purpose is upper-cased but the object class must match exactly; a copy is returned,
        // or null when either level is missing.
        Map mapEntriesForPurpose = mFilteredRequiredRuleRefs.get(aPurpose.toUpperCase());
        if (mapEntriesForPurpose!=null && mapEntriesForPurpose.get(aObjClass)!=null)
        {
            return new ArrayList((List)mapEntriesForPurpose.get(aObjClass));
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Returns a copy of the triggers registered for the given action, or null if there are none.
     */
    protected final List getTriggersForAction (String aAction)
    {
        // Null covers both no trigger rules at all and no trigger for this action.
        List<ActionRuleDesignation> result = mTriggers == null ? null : mTriggers
                        .get (aAction);
        if (result == null)
            return null;
        return new ArrayList<ActionRuleDesignation> (result);
    }

    /**
     * Returns a copy of the index definitions for this class, or null if there are none.
     */
    protected final List getIndexesForClass ()
    {
        // A copy, so callers cannot change the stored index list.
        if (mIndexes == null)
            return null;
        return new ArrayList<IndexDefinitionImpl> (mIndexes);
    }
    
    protected boolean hasRulesDefinedOn (GlobalDeclarativeClass aGlobalClass, String aClassName)
    {
        // Passing a null ruleset list asks the global class for keys without the session's ruleset
        // restriction; no keys at all means no rules of this type can be defined on that class.
        if (aGlobalClass.getPossibleRuleKeys(aClassName, null).length == 0)
        {
            // out of context for this logged-on session. No reason to look further
            return false;
        }
        // Otherwise true only when a resolved rule of this type has exactly the global class's
        // name as its applies-to.
        Map ruleMap = mFilteredRuleDefinitions.get (aClassName);
        if (ruleMap != null)
        {
            Iterator iterContents = ruleMap.values ().iterator ();
            while (iterContents.hasNext ())
            {
                BaseRule brDef = (BaseRule) iterContents.next();
                if (brDef.getAppliesTo ().equals (aGlobalClass.getClassName ()))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    DecisionRuleImpl getDecisionRule (String aRuleType, String aPurpose)
    {
        // Every value is cast to DecisionRuleImpl, so aRuleType must name a type whose map holds
        // only decision rules. The purpose comparison ignores case; if several rules match,
        // HashMap order decides which one is returned.
        Map mapRules = mFilteredRuleDefinitions.get (aRuleType);
        if (mapRules == null)
        {
            return null;
        }
        Iterator iterRules = mapRules.values ().iterator ();
        while (iterRules.hasNext ())
        {
            DecisionRuleImpl drEntry = (DecisionRuleImpl) iterRules.next ();
            if (drEntry.getPurpose().equalsIgnoreCase (aPurpose))
            {
                return drEntry;
            }
        }
        return null;
    }
    
    protected ExpressionRuleImpl getExpression(String aTargetProperty, String aPageContextPath)
    {
        // Only resolved expressions are searched, matched first on target property and then on
        // page context.
        Map mapRules = mFilteredRuleDefinitions.get("Rule-Declare-Expressions");
        if (mapRules == null)
        {
            return null;
        }
        Iterator iterRules = mapRules.values ().iterator ();
        while (iterRules.hasNext ())
        {
            ExpressionRuleImpl erEntry = (ExpressionRuleImpl) iterRules.next ();
            if (erEntry.getTargetProperty().equals (aTargetProperty))
            {
                // A null or empty requested path matches only expressions with an empty page
                // context; any other path needs exact equality, so a null path never matches a
                // context such as ".Items".
                if ((((aPageContextPath == null) || (aPageContextPath.equals(""))) && (erEntry.getPageContext().equals("")))
                    || (erEntry.getPageContext().equals(aPageContextPath)))
                {
                    return erEntry;
                }
            }
        }
        return null;
    }
    
    protected BaseRuleImpl getRule(String aInsKey)
    {
        InstanceNameAPI instanceName = PREngineProvider.getData().getInstanceName();
        // The class group in the handle is mapped to its class definition, and that definition's
        // name is the key in mFilteredRuleDefinitions; an empty or missing group gives null.
        String insClassUC = instanceName.getClassGroupFromHandle(aInsKey);
        if (insClassUC == null || insClassUC.length() == 0)
        {
            return null;
        }
        try
        {
            String insClass = PREngineProvider.getData().getClassMap().getDef(insClassUC).getName();
            Map<String, BaseRuleImpl> rulesForType = mFilteredRuleDefinitions.get(insClass);
            if (rulesForType == null)
            {
                return null;
            }
            return rulesForType.get(aInsKey);
        }
        catch (BadClassDefinitionException e)
        {
            // An unknown class is logged only at debug level and treated as not found.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Failed to get class definition for " + insClassUC, e);
            }
            return null;
        }
    }
    
    // High level metric routines. In most cases, shouldn't be used to control behavior.
    int getRuleCount ()
    {
        // Counts resolved rules across all rule types; null maps add nothing.
        int nTotal = 0;
        for (Map ruleMap: mFilteredRuleDefinitions.values())
        {
            if (ruleMap!=null) nTotal+=ruleMap.size();
        }
        return nTotal;
    }
    
    int getPropertyCount()
    {
        // Counts watched properties, not individual watchers.
        return mFilteredAtomicChangeRefs.size ();
    }
    
    int getRequiredRulesCount()
    {
        // Counts purposes, not individual required-rule references.
        return mFilteredRequiredRuleRefs.size ();
    }
    
    // High level metric routines. Used to drive introspection.
    List getRuleKeys()
    {
        // Collects handles of every resolved rule across rule types, in map iteration order.
        ArrayList alResults = new ArrayList ();
        for (Map ruleMap: mFilteredRuleDefinitions.values())
        {
            if (ruleMap!=null) alResults.addAll(ruleMap.keySet());
        }
        return alResults;
    }
    
    List<String> getWatchedProperties()
    {
        // Returns a copy of the property names in map iteration order.
        return new ArrayList(mFilteredAtomicChangeRefs.keySet ());
    }
    
    List<String> getRulesForWatchedProperty(String aPropertyName)
    {
        List lstChangeRefs = mFilteredAtomicChangeRefs.get (aPropertyName);
	// Returns an empty list, not null, when nothing watches the property.
	ArrayList alResults = new ArrayList();
	if (lstChangeRefs!=null)
        {
            for (int i = 0; i < lstChangeRefs.size (); i++)
            {
		alResults.add(((AtomicChangeReferenceImpl)lstChangeRefs.get(i)).getRuleInsKey());
            }
        }
	return alResults;
    }
    
    List getRequiredRules()
    {
        // Flattens all purposes and object classes into one list of required-rule references.
        ArrayList alResults = new ArrayList();
        
	if (mFilteredRequiredRuleRefs!=null)
        {
            Iterator iterPurposeMaps = mFilteredRequiredRuleRefs.values ().iterator();
            while (iterPurposeMaps.hasNext ())
            {
                Iterator iterRuleLists = ((Map)iterPurposeMaps.next()).values().iterator();
                while (iterRuleLists.hasNext ())
                {
                    alResults.addAll ((List)iterRuleLists.next());
                }
            }
        }
        
        return alResults;
    }
}
