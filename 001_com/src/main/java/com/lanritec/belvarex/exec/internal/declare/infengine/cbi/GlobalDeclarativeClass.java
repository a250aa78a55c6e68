/*
 * Builds, for one class, an in-memory network of declarative rule definitions and of the
 * property-change and required-rule references that point at them, all read from iterators that a
 * DeclarativeRulesProvider supplies. The constructor first groups rule rows by rule type in
 * getAllDeclRuleDefinitions and turns each group into shared BaseRuleImpl objects through the
 * manager's global cache in listRuleDefinitions. Only after that does listChangeDefinitions read
 * the declare-change rows, because each row needs those definitions; it can also load missing
 * types on demand or borrow definitions from another class's instance. After construction the
 * change and required-rule maps are unmodifiable, and most readers synchronize on the instance.
 * invalidate clears the valid flag and tells the global cache to drop every rule key held here.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.declarativecache.DeclarativeRulesProvider;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds the declarative network for a single class, named by mClassName. The
 * constructor does all the loading, so an object exists only once its rule definitions and change
 * references have been read.
 */
public class GlobalDeclarativeClass extends EagerDeclarativeCacheManagerMember implements ICacheClassDetails
    {
    private static final String VERSION = ModuleVersion.register("$Id: GlobalDeclarativeClass.java 163646 2015-11-17 08:34:30Z SampleDeveloper $");
    
    private static final LogHelper oLog = new LogHelper(GlobalDeclarativeClass.class);
    
    /**
     * A public, named logger category used throughout to trace how custom and decision rule
     * definitions are found, skipped or added for each class.
     */
    public static final LogHelper customDeclarativeRule = new LogHelper("CustomDeclarativeRule");

    /**
     * A shared zero-length result that getPossibleRuleKeys returns on a miss, so no new array is
     * allocated each time.
     */
    private static final Object[] oEmptyArray = new Object[0];
    
    /**
     * Slot indexes into the two-element Map array returned by listChangeDefinitions;
     * LIST_CHANGES_SIZE is that array's length.
     */
    private static final int ATOMIC_CHANGES_MAP = 0;
    private static final int REQUIRED_RULES_MAP = 1;
    private static final int LIST_CHANGES_SIZE = 2;
    
    public static final String OWNING_RULESET = "Pega-RulesEngine";
    /**
     * The name of the dynamic system setting that DecisionCustomRuleEnvironmentVariable reads
     * under OWNING_RULESET to decide whether decision classes may be loaded as custom rules.
     */
    public static final String ALLOW_DECISION_AS_CUSTOM = "allowDecisionAsCustom";
    private final String mClassName;
    /**
     * Filled in the constructor and also later, while change rows are read, by
     * fetchCustomRuleDefinitions. The middle key is the instance-name part returned by
     * getKeyStringFromKey, and the innermost key is the rule's full pzInsKey handle.
     */
    private final Map<String, Map<String, Map<String, BaseRuleImpl>>> mRuleDefinitions = new HashMap<String, Map<String, Map<String, BaseRuleImpl>>>(); // Top level map is keyed by class name of rule. Inner map is keyed by INSNAME of rule and generally just holds a single rule. Inner most map is keyed by the rule key.
    /**
     * Maps a watched property name to the change references on it. It is null when no change rows
     * produced an entry or when decorate is disabled; getChangeReferences substitutes an empty map
     * for null.
     */
    private final Map<String, List<AtomicChangeReferenceImpl>> mAtomicChangeRefs;
    /**
     * Maps a required-rule purpose name to its references. It is null when no "RReq" rows were
     * kept.
     */
    private final Map<String, List<RequiredRuleReference>> mRequiredRuleRefs;
    /**
     * Read and written only inside synchronized (this), so isValid and invalidate see one
     * consistent value across threads.
     */
    private boolean mIsValid;
    /**
     * The upper-cased name of the first ancestor from the class definition's iterator, or null
     * when the class has no ancestor.
     */
    private final String mUpperCasedAncestorClassName;
    /**
     * mNumRuleReferences and mNumChangeReferences are incremented only when a new, non-duplicate
     * entry is added to a list, so they count distinct references.
     */
    private int mNumRuleReferences = 0;
    private int mNumChangeReferences = 0;
    /**
     * The query creator passed in for property rule definitions. fetchCustomRuleDefinitions uses
     * it when it has to load Rule-Obj-Property definitions on demand.
     */
    private SQLSelectQueryCreator mQuery_propertyRuleDefs;
    /**
     * Read once, when the class is loaded, from the environment configuration, and false by
     * default. When it is true in a multi-tenant environment, ignoreThisRule drops every row whose
     * tenant id is not "shared".
     */
    private static boolean ignoreTenantSpecificDeclaratives = PRModulesProvider.get().getEnvironment().getConfiguration().get(EnvironmentSettings.env("declaratives/ignoretenantspecificdeclartatives", false, EnvironmentSettings.describe("for tenant specific declarative rules, this is a toggle to disable")));

    /**
     * Takes all of its data from the provider's three iterators for classToLoad. Any
     * PRRuntimeError raised while loading propagates out, so no half-built instance is returned.
     */
    public GlobalDeclarativeClass(IPRThread aThread, EngineClassDefinition.I aClassDef, DeclarativeCacheManagerImpl manager, String classToLoad, DeclarativeRulesProvider declarativeRulesProvider, SQLSelectQueryCreator mQuery_propertyRuleDefs)
        {
    	super(manager);
        // The caller's inference setting is saved and switched off for the whole build. The
        // finally block puts it back even when loading throws.
        boolean bOrigValue = aThread.getInferenceEngineEnabled();
        try
            {
            aThread.setInferenceEngineEnabled(false);
            this.mQuery_propertyRuleDefs=mQuery_propertyRuleDefs;
            mClassName = aClassDef.getName();
                { // Identify our ancestor
                // Only the first element of the ancestor iterator is used; any further ancestors
                // are ignored.
                Iterator ancestorIter = aClassDef.getAncestorIter();
                if (ancestorIter.hasNext())
                    {
                    mUpperCasedAncestorClassName = ((EngineClassDefinition.I)ancestorIter.next()).getUCName();
                    }
                else
                    {
                    mUpperCasedAncestorClassName = null;
                    }
                }
            CpuTimer ctStart = null;
            // The start timer is acquired only when info logging is on, and the same check guards
            // the block that computes and releases the timers.
            if (oLog.isInfoEnabled())
                {
                ctStart = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
                }
            // Fields assigned inside this lock become visible to other threads that later
            // synchronize on this instance, as getRuleCount, toString and the other readers do.
            synchronized (this) // While constructing cannot have anyone observing what is going on
                {
                if (oLog.isDebugEnabled())
					{
					oLog.debug("Building Global declarative network for class '" + mClassName + "' : \n" + StackTrace.getStackTrace());
					}

                // Rule rows and expression rows are grouped separately. Either result is null when
                // its iterator is null or when no row of a change-generating type was found.
                Map<String, List> allRuleDefs = getAllDeclRuleDefinitions(declarativeRulesProvider.getRulesDataIterator(classToLoad));
                Map<String, List> allruleDeclExpDefs = getAllDeclRuleDefinitions(declarativeRulesProvider.getExpressionsDataIterator(classToLoad));
                // Merging works as follows: if both maps exist, expression groups are added and
                // overwrite any rule group with the same type key; if only the expression map
                // exists, it is used alone; if only the rule map exists, it stays as it is; if
                // both are null, nothing is loaded.
                if(allruleDeclExpDefs !=null && allRuleDefs != null)
                	{
                	allRuleDefs.putAll(allruleDeclExpDefs);
                	} else if(allRuleDefs == null && allruleDeclExpDefs != null)
	                	{
                		allRuleDefs = allruleDeclExpDefs;
	                	}
                logRuleDefs(allRuleDefs);
                
                if(allRuleDefs !=null)
                	{
                	// Each type group becomes an instance-name to handle to rule map. A null
                	// result, from an undefined class, disabled decorate or all rows skipped, is
                	// not stored, so every key in mRuleDefinitions has a map.
                	for (String className : allRuleDefs.keySet())
                		{
                		Map<String, Map<String, BaseRuleImpl>> ruleDefs  = listRuleDefinitions(aThread,allRuleDefs.get(className), className);
                		if (ruleDefs != null)
                			{
                				mRuleDefinitions.put(className, ruleDefs);
                        	}
                        }
                	}
                
                if (customDeclarativeRule.isDebugEnabled())
                    {
                    customDeclarativeRule.debug(String.format("AppliesTo : %s. Rule definitions are available for : %s", mClassName, mRuleDefinitions.keySet()));
                    }
                
                // In a multi-tenant environment each rebuild is logged together with the
                // requestor's tenant name and this class.
                if (PREngineProvider.getData().isMultiTenantEnvironment())
                {
                	TenantIdentifier tenantIdentifier = aThread.getRequestor().getTenantIdentifier();
                	DeclarativeCacheDetailsLogger.getInstance().logGDCRebuildEvent(tenantIdentifier.getTenantName(), mClassName);
                }
                // This must run after mRuleDefinitions is filled, because each change row looks up
                // its rule there and may add newly fetched types to it.
                Map[] mapResults = listChangeDefinitions(aThread,declarativeRulesProvider.getDeclareChangesDataIterator(classToLoad));
                // Either slot may be null when no entry of that kind was produced; the accessors
                // and size estimates check for null.
                mAtomicChangeRefs = (Map<String, List<AtomicChangeReferenceImpl>>)mapResults[ATOMIC_CHANGES_MAP];
                mRequiredRuleRefs = (Map<String, List<RequiredRuleReference>>)mapResults[REQUIRED_RULES_MAP];
                // This is set only after every step above has completed, so a valid instance
                // always has its definitions and references loaded.
                mIsValid = true;
                }
            if (oLog.isInfoEnabled())
				{
				CpuTimer ctEnd = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
				CpuTimer ctDelta = CpuTimerFactory.acquire(false);
				// ctDelta receives the difference between the end and start timers, and its
				// wall-clock part is logged as the load time.
				ctDelta.delta(ctEnd, ctStart);
				oLog.info("GDC Load (Class: " + mClassName + "): " + ctDelta.formatWall(false));
				CpuTimerFactory.release(ctStart);
				CpuTimerFactory.release(ctEnd);
				CpuTimerFactory.release(ctDelta);
				}
            if (oLog.isDebugEnabled())
				{
				oLog.debug(toString());
				}
            }
        finally
            {
            // Restores the caller's inference setting whether or not construction succeeded.
            aThread.setInferenceEngineEnabled(bOrigValue);
            }
        }
    
    /**
     * Builds a debug line with one "{ Class : X, Size : n }," item per rule type. A null map gives
     * an empty list, and a null group is reported as size 0.
     */
    private void logRuleDefs(Map<String, List> allruleDeclExpDefs)
    	 {
		if (customDeclarativeRule.isDebugEnabled()) {
			StringBuilder ruleDefsLog = new StringBuilder();
			if (allruleDeclExpDefs != null) {
				for (Map.Entry<String, List> e : allruleDeclExpDefs.entrySet()) {
					ruleDefsLog.append("{ Class : " + e.getKey());
					int size = e.getValue() != null ? e.getValue().size() : 0;
					ruleDefsLog.append(", Size : " + size + " },");
				}
			}
			customDeclarativeRule.debug(String.format("AppliesTo : %s, Declarative Rules : %s", mClassName, ruleDefsLog.toString()));
		}
	}

	/**
	 * Groups rows by pxObjClass and skips types that the declare-changes helper says do not
	 * generate declare changes. It returns null for a null iterator or when no row is kept, never
	 * an empty map. For example, rows of types A, A and B, where B is not change-generating, give
	 * {A: [r1, r2]} with totalRules 2.
	 */
	private Map<String, List> getAllDeclRuleDefinitions(Iterator<StringMap> dataIterator)
    	{
		if(dataIterator==null){
			return null;
		}
		Map<String, List> allRuleDefs = new HashMap<String, List>();
    	if (oLog.isDebugEnabled())
		{
    		oLog.debug("Getting all Declare Rule Definitions for '" + mClassName);
		}
    	int totalRules = 0;
		Iterator<StringMap> iter = dataIterator;
		String thisRuleType = "";
		while (iter.hasNext())
		{
			StringMap rdef = (StringMap)iter.next();
			thisRuleType = rdef.getString("pxObjClass");
			// Rows of types that produce no declare changes can never be referenced by a change
			// row, so they are dropped here.
			if(!mManager.getDeclareChangesHelper().doesClassGenerateDeclareChanges(thisRuleType))
				{
				if (customDeclarativeRule.isDebugEnabled())
				    {
				    customDeclarativeRule.debug(String.format("AppliesTo : %s. %s does not generate declare changes", mClassName, thisRuleType));
				    }
				continue;
				}
			if(!allRuleDefs.containsKey(thisRuleType))
				{
				allRuleDefs.put(thisRuleType,  new ArrayList<StringMap>());
				}
			allRuleDefs.get(thisRuleType).add(rdef);
			totalRules++;
		}

		if(oLog.isDebugEnabled())
		{
			// thisRuleType holds only the type of the last row read, not a summary of all types.
			oLog.debug("Found " + totalRules + " declarative rules for applies to : " + mClassName + " ruleObjClass:"+thisRuleType);
		}
		// An all-skipped or empty iterator returns null rather than an empty map; the
		// constructor's merge logic depends on that.
		return (totalRules > 0) ? allRuleDefs : null;
    	}
    
    /**
     * Runs a list query built from the list page and the query creator against the thread's
     * database. It keeps only result rows whose pxObjClass exactly equals aClassOfTheRule, and
     * returns null when none match. Database failures are wrapped in PRRuntimeError.
     */
    private List getAllRuleDefinitions(IPRThread aThread, ClipboardPage aListPage_properyDefs, SQLSelectQueryCreator aQuery_propertyRuleDefs,String aClassOfTheRule) 
    throws PRRuntimeError
        {
        List propDefs = null;
        int totalRules = 0;
        if (oLog.isDebugEnabled())
            {
            oLog.debug("Getting all Rule Definitions for '" + mClassName);
            }
         //create the page needed to generate the select statement
    	ClipboardPage queryPage = aThread.createPage("", "pyGdcGadrdQueryPage");
        queryPage.putString("pxObjClass", mClassName);
        SQLListSpecification listSpec = null;
        try
            {
            // A failure to build the list specification is rethrown as PRRuntimeError naming this
            // class.
            listSpec = PREngineProvider.getData().createSQLListSpec(aListPage_properyDefs, aThread.getDatabase(),aQuery_propertyRuleDefs);
            }
        catch (DatabaseException Ex)
            {
            throw new PRRuntimeError("Failed to create list specification for reading rules for: " + mClassName + ", ", Ex);
            }
        
        ResultSetPackager packager = listSpec.getResultSetPackager();
        try
            {
            ((PegaDatabase)aThread.getDatabase()).list(listSpec, packager);
			// The packager is filled by the list call just above, and its results are read
			// afterwards.
			ResultSetIterator iter = packager.getResults();
            while (iter.hasNext())
                {
                StringMap rdef = (StringMap)iter.next();
                String thisRuleType = rdef.getString("pxObjClass");
                // The comparison is case-sensitive, so a row whose class differs only in case is
                // skipped.
                if (!aClassOfTheRule.equals(thisRuleType)) continue;
                if (propDefs == null) propDefs = new ArrayList();
                propDefs.add(rdef);
				totalRules++;                                                               
                }
            if (oLog.isDebugEnabled())
                {
                oLog.debug("Found " + totalRules + " rules for class: " + mClassName);
                }
            }
        catch (DatabaseException Ex)
            {
            throw new PRRuntimeError("Failed to list rules for: " + mClassName + ", ", Ex);
            }
        finally
            {
           
            // A failure to close is only logged, so it neither replaces an exception already
            // thrown nor discards a result already built.
            try
                {
                packager.close();
                }
            catch (DatabaseException dbEx)
                {
                oLog.error("Unable to close result set after obtaining pages", dbEx);
                }
            
            queryPage.removeFromClipboard();
            // Removing pxResults leaves the caller's list page without the query results once this
            // method returns.
            aListPage_properyDefs.remove("pxResults");
            }
        return (totalRules > 0) ? propDefs : null;
        }

	/**
	 * Turns declare-change rows into required-rule and atomic-change references. Rows are dropped
	 * for tenant filtering, unreferenced decision or When rules, unresolved rule definitions and
	 * construction errors. Duplicates are skipped by equals. The result is a two-slot array
	 * indexed by ATOMIC_CHANGES_MAP and REQUIRED_RULES_MAP.
	 */
	private Map<String,List>[] listChangeDefinitions(IPRThread aThread, Iterator<StringMap> declareChangesDataIterator)
		{
        if (!mManager.getDeclareChangesHelper().isEnabled())
        	{
            // With decorate off, both slots are null, and the constructor then stores null for
            // both reference maps.
            return new Map[LIST_CHANGES_SIZE]; // Decorate has been turned off, so there is nothing to read
        	}
		Map<String, List<AtomicChangeReferenceImpl>> mapAtomicChanges = null;
		Map<String, List<RequiredRuleReference>> mapRequiredRules = null;
		try 
			{
			int changeDefsCount = 0;
			Iterator<StringMap> listChangeDefsIter = declareChangesDataIterator;
			// A null iterator is treated as empty, and the method returns an array whose two slots
			// are null.
			while (listChangeDefsIter!=null && listChangeDefsIter.hasNext()) 
				{
				// Counts every row read, including those skipped later; the count is used only in
				// the debug log.
				changeDefsCount++;
				StringMap next = listChangeDefsIter.next();
				if(ignoreThisRule(next))
				    {
				    continue;
				    }
				
				// Each row is copied into a fresh clipboard page so that rule fields can be added
				// to it below without changing the source row.
				ClipboardPage cpDefinition = ClipboardPageFactory.acquire();
				cpDefinition.putAll(next);
				String ruleObjClass = cpDefinition.getString("pxRuleObjClass");
				String insKey = cpDefinition.getString("pxRuleKey");
                // Check if this rule definitions exists or not
				if(!mRuleDefinitions.containsKey(ruleObjClass))
					{
					if (customDeclarativeRule.isDebugEnabled())
					    {
					    customDeclarativeRule.debug(String.format("AppliesTo : %s. InsKey : %s. Rule definitions are not present for : %s", mClassName, insKey, ruleObjClass));
					    }
                    // Loads the missing rule type into mRuleDefinitions on demand. It may still
                    // leave no entry, in which case the lookup in populateRuleProps fails and the
                    // row is skipped.
                    fetchCustomRuleDefinitions(aThread, ruleObjClass, insKey);
					}
				
				// Skip decision rules that no declarative or decision references, and When rules that reference no properties
				Map<String, Map<String, Map<String, BaseRuleImpl>>> currentClassRulesDef = mRuleDefinitions;
				// Applies only to rule types listed in oDeclarativeKeyNames, other than
				// properties. The When-rule check below is reached only when the decision instance
				// is referenced by declaratives.
				if (!ruleObjClass.equals("Rule-Obj-Property") && DictionaryName.oDeclarativeKeyNames.containsKey(ruleObjClass))
					{
					// The family name comes from the rule key and is what the manager checks for
					// Index-Reference interest.
					String familyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(insKey);
					if(!mManager.isDecisionInstanceReferencedByDeclaratives(ruleObjClass, familyName, aThread))
						{
						if (oLog.isInfoEnabled())
							{
							oLog.info("Ignoring decision rule watch: "+ cpDefinition.getString("pzInsKey") +" as there are no Index-Reference entries indicating interest by Declaratives or Decisions");
							}
						continue;
						}
					else if(ruleObjClass.compareToIgnoreCase("Rule-Obj-When")==0)
					    {
					    // For When rules the instance name from the key is what the manager checks
					    // for referenced properties.
					    String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(insKey);
					    if(!mManager.isAnyOtherRuleReferencedByWhen(insName, aThread))
					        {
					        if (oLog.isInfoEnabled())
			                    {
			                    oLog.info("Ignoring Rule-Obj-When rule: "+ insKey +", as there are no System-Declare-Changes entries indicating this rule references input or output properties");
			                    }
			                continue;
					        }
					    }
					}
				// The class the referenced rule applies to decides which instance's definitions
				// are searched.
				String pxRuleAppliesTo = cpDefinition.getStringIfPresent("pxRuleAppliesTo");
				boolean ruleDataPopulatedThroughAdditionalQuery = false;
				// When the rule applies to another class, its definitions come from that class's
				// instance, which the manager may have to build.
				if(!pxRuleAppliesTo.equals(mClassName))
				    {
				    // Since the current class does not match to the pxRuleAppliesTo, 
				    // the rule definition should be found in second class. 
				    
				    GlobalDeclarativeClass secondClass = mManager.getGlobalClass(aThread, pxRuleAppliesTo);
				    if (secondClass != null)
				        {
				        // Find out the rule definition 
				        currentClassRulesDef = secondClass.getRuleDefinitions();
				        }
					else
						{
						if (oLog.isInfoEnabled())
							{
							oLog.info("RR field data might be missing for " + pxRuleAppliesTo + " while loading " + mClassName + " for property - " + insKey + ". " + "Will fire an additional query.");
							}

						// Fallback path: the rule instance is opened directly by its key. A null
						// result or a DatabaseException records the class relationship and skips
						// the row.
						ruleDataPopulatedThroughAdditionalQuery = true;
						ClipboardPage ruleData = null;
						try
							{
							ruleData = aThread.getDatabase().open(insKey, false);
							if(ruleData == null)
								{
								logAndRecordRelationship(pxRuleAppliesTo);
								continue;
								}
							} 
						catch (DatabaseException e)
							{
							logAndRecordRelationship(pxRuleAppliesTo);
							continue;
							}
						// Copies the bridge properties from the opened rule into the row. The
						// lookup in mRuleDefinitions below is then bypassed.
						populateRuleProps(cpDefinition, ruleData);
						}
				    }
                // Unless the additional query already populated the rule data, take it from the loaded rule definitions
				if(!ruleDataPopulatedThroughAdditionalQuery && !populateRuleProps(cpDefinition, currentClassRulesDef,ruleObjClass,insKey))
					{
					// The relationship between the other class and this class is noted in the
					// global cache even when the row is skipped for lack of a definition.
					logAndRecordRelationship(pxRuleAppliesTo);
					continue;
					}

				// Rows with change type "RReq" become required-rule references grouped by purpose;
				// every other change type becomes an atomic change reference grouped by property.
				if (cpDefinition.getString("pxChangeType").equals("RReq"))
					{
					// this is a required rule reference
					RequiredRuleReference rrrEntry = new RequiredRuleReference(cpDefinition);
					if (mapRequiredRules == null)
						{
						mapRequiredRules = new HashMap<String, List<RequiredRuleReference>>();
						}
					String sPurposeName = rrrEntry.getRequiredRulePurpose();
					List<RequiredRuleReference> lstEntriesForPurpose = (List<RequiredRuleReference>) mapRequiredRules.get(sPurposeName);
					if (lstEntriesForPurpose == null)
						{
						// The lists are synchronized, while the outer map is later wrapped as
						// unmodifiable, so only list contents can change after construction.
						lstEntriesForPurpose = Collections.synchronizedList(new ArrayList<RequiredRuleReference>());
						mapRequiredRules.put(sPurposeName, lstEntriesForPurpose);
						}
					// Duplicate detection relies on RequiredRuleReference.equals. A duplicate is
					// neither added nor counted.
					if (!lstEntriesForPurpose.contains(rrrEntry))
						{
						lstEntriesForPurpose.add(rrrEntry);
						mNumRuleReferences++;
						if (oLog.isDebugEnabled())
							{
							oLog.debug("Adding Required Rule Entry: " + rrrEntry.toString());
							}
						}
					// Required-rule rows stop here and never create an atomic change reference.
					continue;
					}
				AtomicChangeReferenceImpl acrEntry = null;
				if (mapAtomicChanges == null)
					{
					 mapAtomicChanges = new HashMap<String, List<AtomicChangeReferenceImpl>>();
					}
				try
					{
					// Construction can fail with DatabaseException. That row is logged and skipped
					// while the other rows continue.
					acrEntry = new AtomicChangeReferenceImpl(aThread,cpDefinition, mManager);
					}
				catch (DatabaseException dbEx)
					{
					oLog.error("Error preparing change tracking information for: " + cpDefinition.getString("pxRuleKey"), dbEx);
					continue;
					}
				// Update global cache with relationship information which can be used to handle version changes.
				String sRuleOnClass = acrEntry.getRule().getAppliesTo();
				// Records that the class the rule applies to feeds this class, so the global cache
				// knows which classes are linked.
				mManager.getGlobalCache().noteGlobalClassRelationship(sRuleOnClass, mClassName);
				String sPropertyName = acrEntry.getChangeProperty();
				List<AtomicChangeReferenceImpl> lstEntriesForProperty = (List<AtomicChangeReferenceImpl>) mapAtomicChanges.get(sPropertyName);
				if (lstEntriesForProperty == null)
					{
					lstEntriesForProperty = Collections.synchronizedList(new ArrayList<AtomicChangeReferenceImpl>());
					mapAtomicChanges.put(sPropertyName, lstEntriesForProperty);
					}
				// As with required rules, duplicates by equals are neither added nor counted.
				if (!lstEntriesForProperty.contains(acrEntry))
					{
					lstEntriesForProperty.add(acrEntry);
					mNumChangeReferences++;
					if (oLog.isDebugEnabled())
						{
						oLog.debug("Adding Change Reference: " + acrEntry.toString());
						}
					}
				}
			if (oLog.isDebugEnabled())
				{
				oLog.debug("Change definition count : "+changeDefsCount +" for class: " + mClassName);
				}
			}
		catch (DatabaseException dbEx)
			{
			// A DatabaseException escaping the loop aborts the whole build as a PRRuntimeError.
			throw new PRRuntimeError("Unable to read Declarative Change information for: " + mClassName + "; encountered error listing references", dbEx);
			}
		// A slot stays null when no entry of its kind was produced.
		Map[] mapResults = new Map[LIST_CHANGES_SIZE];
		if (mapAtomicChanges != null)
			{
			// The wrapper blocks adding or removing properties, but the synchronized lists inside
			// remain changeable.
			mapResults[ATOMIC_CHANGES_MAP] = Collections.unmodifiableMap(mapAtomicChanges);
			}
		if (mapRequiredRules != null)
			{
			mapResults[REQUIRED_RULES_MAP] = Collections.unmodifiableMap(mapRequiredRules);
			}
		return mapResults;
		}
	
	/**
	 * Returns true only in a multi-tenant environment with the ignore setting on and a tenant id
	 * other than "shared". For example, a row with "shared" is kept, while any other id, or a
	 * missing id, is dropped.
	 */
	private boolean ignoreThisRule(StringMap cpDefinition)
	    {
	    if(PREngineProvider.getData().isMultiTenantEnvironment() && ignoreTenantSpecificDeclaratives){
	        String tenantId = cpDefinition.getString("pzTenantId");
	        if("shared".equals(tenantId)){
	            return false;
	            }
	        return true;
	        }
            // Outside multi-tenant environments, or with the setting off, no row is ignored.
            return false;
	    }
	
	/**
	 * <p>
	 * <b>DESCRIPTION</b>
	 * <br/>
	 * This method fetches the custom declarative rule definitions or Decision rule definitions for any
	 * rule class and add the fetched definitions in rule Defintion along-with the Standard rule definitions.
	 * Decision rule classes are only included when allowDecisionAsCustom is set.
	 * Property definitions are fetched unless property change tracking is ignored.
	 */
    private void fetchCustomRuleDefinitions(IPRThread aThread, String ruleObjClass, String insKey)
        {
        // Whatever is fetched replaces any existing entry for ruleObjClass in mRuleDefinitions. A
        // null result leaves the map unchanged.
        Map<String, Map<String, BaseRuleImpl>> customRuleDefs = null;
        // The flag is read once, the first time the holder class is touched, so later changes to
        // the setting are not seen.
        Boolean allowDecisionAsCustom = DecisionCustomRuleEnvironmentVariable.isDecisionCustomRule;
        if (customDeclarativeRule.isDebugEnabled())
            {
            customDeclarativeRule.debug(String.format("Allow Decision as Custom Rule : %s", allowDecisionAsCustom));
            }
        // Fetch custom rule definitions and their associated data
        if ("Rule-Obj-Property".equals(ruleObjClass))
            {
            // Fetch the associated properties only if the property change tracking is enabled
            if (!DeclarativeCommonImpl.getInstance().ignoreAutoPopulatePropertyChangeTracking())
                {
                customRuleDefs = listCustomRuleDefinitions(aThread, ruleObjClass, mQuery_propertyRuleDefs);
                }
            }
        else if (checkIfDecisionRule(ruleObjClass, allowDecisionAsCustom))
            {
            if (customDeclarativeRule.isDebugEnabled())
                {
                customDeclarativeRule.debug(String.format("AppliesTo : %s. Custom Declarative Rule class : %s. InsKey : %s", mClassName, ruleObjClass, insKey));
                }
            // Add found out custom rule class to the list of rules-generate-declare-changes cache.
            mManager.getDeclareChangesHelper().getClassesThatGenerateDeclareChanges().add(ruleObjClass);
            // The add just above registers the class in the helper's set of classes that generate
            // declare changes before its definitions are loaded with a query built for that class.
            customRuleDefs = listCustomRuleDefinitions(aThread, ruleObjClass,GlobalDeclarativeClassUtil.getQueryForAllCustomRuleDefs(ruleObjClass));
            }
        else if(customDeclarativeRule.isDebugEnabled())
            {
            customDeclarativeRule.debug(String.format("AppliesTo : %s. %s is not Custom Rule class. Inskey : %s", mClassName, ruleObjClass, insKey));
            }
        // Custom rule definitions will be stored in rule definition cache 
        if (customRuleDefs != null)
            {
            // This runs during construction, under the constructor's lock, so readers that
            // synchronize on this instance do not see the insert happen part-way.
            mRuleDefinitions.put(ruleObjClass, customRuleDefs);
            if (customDeclarativeRule.isDebugEnabled())
                {
                customDeclarativeRule.debug(String.format("AppliesTo : %s. Adding Custom Declarative Rule definitions for: %s. Size : %s", mClassName, ruleObjClass, customRuleDefs.size()));
                }
            }
        }

    /**
     * Holder class whose static field is initialized only when it is first accessed, which delays
     * reading the setting until a custom rule lookup needs it.
     */
    private static class DecisionCustomRuleEnvironmentVariable
        {
        public static final boolean isDecisionCustomRule = Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic(OWNING_RULESET, ALLOW_DECISION_AS_CUSTOM));
        }

    /**
     * Returns true for any class when the flag is set; otherwise it returns true only for classes
     * that are not decision classes. For example, with the flag off a decision class gives false
     * and is not fetched.
     */
    private boolean checkIfDecisionRule(String ruleObjClass, boolean allowDecisionAsCustom)
        {
        if (allowDecisionAsCustom)
            {
            return true;
            }
        return !DeclarativeCommonImpl.getInstance().isDecisionClass(ruleObjClass);
        }
    
    /**
     * Builds a transient list page that asks for rows of ruleObjClass; getAllRuleDefinitions uses
     * it as the list criteria.
     */
    private ClipboardPage createPageForDefinitions(String ruleObjClass)
        {
        ClipboardPage listPage = ClipboardPageFactory.acquire();
        listPage.putString("pxObjClass", "Code-Pega-List");
        listPage.putString("pyMaxRecords", "0");
        listPage.putString("pyObjClass", ruleObjClass);
        return listPage;
        }
    
    /**
     * Returns true when the class is not among the helper's standard change-generating classes.
     */
    private boolean isCustomDeclarativeRule(String ruleObjClass)
        {
        return !(mManager.getDeclareChangesHelper().getStandardClassesThatGenerateDeclareChanges().contains(ruleObjClass));
        }


	
	/**
	 * Chains a query for the class's rows with the build of its instance-name to handle to rule
	 * map. It returns null when the query finds no rows of that class.
	 */
	private Map<String,Map<String,BaseRuleImpl>> listCustomRuleDefinitions(IPRThread aThread, String aRuleObjClass, SQLSelectQueryCreator aQuery_customRuleDefs)
        {
        ClipboardPage aListPage_customDefs = createPageForDefinitions(aRuleObjClass);
        List<String> customRuleDefs = getAllRuleDefinitions(aThread, aListPage_customDefs, aQuery_customRuleDefs,aRuleObjClass);
        if (customRuleDefs == null)
            {
            return null;
            }
        return listRuleDefinitions(aThread, customRuleDefs,aRuleObjClass);
        }
	/**
	 * Logs the skip at info level and still notes the class relationship in the global cache.
	 */
	private void logAndRecordRelationship(String secondClass)
	    {
	    if (oLog.isInfoEnabled()) 
            {
            oLog.info(String.format("Issues while trying to fetch the ruleInfo from second class: %s and the current class is %s. Ignoring and continuing.",secondClass, mClassName));
            }
        mManager.getGlobalCache().noteGlobalClassRelationship(secondClass,mClassName);
	    }
	
    /**
     * Looks up the rule by type, then by instance name from the key, then by the full key. On a
     * hit it copies the rule's start, end and availability, circumstance fields, hiding flag and
     * sort flag into the row and returns true. It returns false when the type does not generate
     * changes or when any level is missing.
     */
    private boolean populateRuleProps(ClipboardPage aCpDefinition, Map<String, Map<String, Map<String, BaseRuleImpl>>> aRulesDef,String aRuleObjClass,String aRuleKey) throws BadClassDefinitionException
        {
       
		String pxInsName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(aRuleKey);
	    
		if (mManager.getDeclareChangesHelper().doesClassGenerateDeclareChanges(aRuleObjClass))
	    {
        	Map<String, BaseRuleImpl>decRule = null;
        	// The containsKey guard protects the first level only; get(pxInsName) can still return
        	// null, which the check below handles.
        	decRule = aRulesDef.containsKey(aRuleObjClass)?(Map<String,BaseRuleImpl>)aRulesDef.get(aRuleObjClass).get(pxInsName):null;
        	if(null != decRule)
        	   {
        	    BaseRuleImpl theRule = (BaseRuleImpl)(decRule.get(aRuleKey));
            	if(theRule!=null){
	             	// Dates are written as formatted timestamp strings, so the row carries them as
	             	// text.
	             	aCpDefinition.putString(".pyRuleStarts", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getStartDate()));
	            	aCpDefinition.putString(".pyRuleAvailable",theRule.getAvailability());
	             	aCpDefinition.putString(".pyRuleEnds", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getEndDate()));
	             	aCpDefinition.putString(".pyCircumstanceProp",theRule.getCircumstanceProperty());
	             	aCpDefinition.putString(".pyCircumstanceVal", theRule.getCircumstanceVal());
	             	aCpDefinition.putString(".pyCircumstanceDateProp",theRule.getCircumstanceDateProperty());
	             	aCpDefinition.putString(".pyCircumstanceDate",PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getCircumstanceDate()));
	             	aCpDefinition.putString(".pyBaseRule",Boolean.toString(theRule.isHidingRule()));
	             	aCpDefinition.putString(".pyCircumstanceType", theRule.getCircumstanceType().name());
	             	aCpDefinition.putString(".pySortDateCircumWithinRSMajor",Boolean.toString(theRule.sortDateCircumstanceWithinMajorVersion()));
	            	return true;
            	}
       	   }
	    }
		return false;
        }
    /**
     * When the rule definition is fetched from second class, few fields are not populated for the current class. 
     * To populate those fields, a additional query is fired to fetch those properties from second class. and those properties 
     * are copied to current rule definition.
     */
    private void populateRuleProps(ClipboardPage aCpDefinition, ClipboardPage aRuleData) 
        {
        // Copies each name in GlobalCache's bridge property list from the opened rule into the
        // row, overwriting any value already there.
        if (aRuleData != null & aCpDefinition != null)
            {
            for (String rrProp : GlobalCache.oPropertiesForBaseRuleCandidateBrdige)
                {
                aCpDefinition.putString(rrProp, aRuleData.getString(rrProp));
                }
            }
        }
    
	@Override
	public final String getDigestedKey()
	{
		return "";
	}
	

    /**
     * Returns the upper-cased ancestor name taken in the constructor, or null when the class has
     * none.
     */
    String getAncestor()
    {
        return mUpperCasedAncestorClassName;
    }

    @Override
	public String getClassName()
    {
        return mClassName;
    }
    
    /**
     * Reads the flag under the instance lock.
     */
    public boolean isValid()
        {
        synchronized (this)
            {
            return mIsValid;
            }
        }
    
    /**
     * The lock makes the flag change and the reporting atomic for readers. Every innermost key
     * set, meaning the full rule handles, is passed to the global cache for invalidation; the maps
     * here are not cleared.
     */
    public void invalidate()
        {
        synchronized (this)
            {
            mIsValid = false;
            mManager.recordGlobalClassInvalidation();
            // Inform the global cache rules that are known to be associated with this class
            Iterator iterMapsOfRules;
            Iterator iterRuleMaps = getRuleDefinitions().values().iterator();
            while (iterRuleMaps.hasNext())
                {
                Map mapEntries = (Map)iterRuleMaps.next();
                iterMapsOfRules = mapEntries.values().iterator();
                while (iterMapsOfRules.hasNext())
                    {
                    Map mapKeysToRules = (Map)iterMapsOfRules.next();    
                    mManager.getGlobalCache().invalidateRules(mapKeysToRules.keySet());
                    }
                }
            }
        }

    /**
     * Returns the BaseRule with the specific key if the global cache holds it.
     * @return may return null if the rule is not available.
     */
	public BaseRule getRule(String aInsKey)
	    {
	    // The lookup goes to the manager's global cache, not to this instance's maps, so it can
	    // return rules that are not held here.
	    return mManager.getGlobalCache().getRuleIfPresent(aInsKey);
	    }

	/**
	 * Filters rows of one rule type and resolves each to a shared BaseRuleImpl from the global
	 * cache, grouped by instance name. It returns null when the class is undefined, when the
	 * helper is disabled, or when no row passes the tenant check.
	 */
	private Map<String, Map<String, BaseRuleImpl>> listRuleDefinitions(IPRThread aThread, List aThisTypeList, String aClassName)
		{
		String declClass = aClassName;
		// A type with no class definition is left out of the network entirely.
		if (aThread.getDatabase().getClassDef(declClass) == null)
			{
			if (oLog.isInfoEnabled())
				{
				oLog.info("Declarative/Decision class " + declClass + " not defined and will not be incorporated into the network.");
				}
			if (customDeclarativeRule.isDebugEnabled())
			    {
			    customDeclarativeRule.debug(String.format("AppliesTo : %s. Declarative/Decision class %s not defined and will not be incorporated into the network.", mClassName, declClass));
			    }
			return null;
			}

		//check if DDB is off..no pr_sys_declchg table to read from in that case.
		if (!mManager.getDeclareChangesHelper().isEnabled())
			{
			if (customDeclarativeRule.isDebugEnabled())
			    {
			    customDeclarativeRule.debug(String.format("AppliesTo : %s. Change helper is disabled. No pr_sys_decchg to read from!", mClassName));
			    }
			return null;
			}

		if (oLog.isDebugEnabled())
			{
			oLog.debug("Found: " + aThisTypeList.size() + " declarative rules of type: " + declClass + " for class: " + mClassName);
			}
		if (customDeclarativeRule.isDebugEnabled())
		    {
		    customDeclarativeRule.debug(String.format("AppliesTo : %s. Found: %s declarative rules of type: %s",mClassName, aThisTypeList.size(), declClass));
		    }
		Map<String, Map<String, BaseRuleImpl>> mapResults = null;
		try
			{
			Iterator iter = aThisTypeList.iterator();
			StringMap cpDefinition;
			Map<String, BaseRuleImpl> mapSimilarKeys;
			String handle;
			int nTotalDecisionCount = 0;
			int nActualSelectedDecisionCount = 0;
			while (iter.hasNext())
				{
				cpDefinition = (StringMap) iter.next();
				// Tenant-filtered rows are always warned about, whatever the log level.
				if(ignoreThisRule(cpDefinition))
	                {
	                oLog.warnForced(String.format("There is a tenant specific rule : %s and the prconfig %s is set to true. This rule will be ignored", cpDefinition.getString("pzInsKey"),"declaratives/ignoretenantspecificdeclartatives"));
	                continue;
	                }
				
				BaseRuleImpl brImpl = null;
				// The map is created on the first row that passes the tenant check. If every later
				// row is filtered, an empty map is returned rather than null.
				if (mapResults == null)
					{
					mapResults = new HashMap<String, Map<String, BaseRuleImpl>>();
					}
				handle = cpDefinition.getString("pzInsKey");
				String familyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(handle);
				String objClass = cpDefinition.getString("pxObjClass");
				String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(handle);
				// Decision rules are kept only when the manager finds declarative interest; When
				// rules also need referenced properties. Both counters feed the filtering log
				// below.
				if (DeclarativeCommonImpl.getInstance().isDecisionClass(objClass))
					{
					nTotalDecisionCount++;
					if(!mManager.isDecisionInstanceReferencedByDeclaratives(objClass, familyName,aThread))
						{
						if (oLog.isInfoEnabled())
							{
							oLog.info("Ignoring decision rule: "+ handle + ", as there are no Index-Reference entries indicating interest by Declaratives or Decisions");
							}
						continue;
						}
					else if(objClass.compareToIgnoreCase("Rule-Obj-When")==0 && !mManager.isAnyOtherRuleReferencedByWhen(insName,aThread))
					    {
						if (oLog.isInfoEnabled())
	                        {
	                        oLog.info("Ignoring Rule-Obj-When rule: "+ handle + ", as there are no System-Declare-Changes entries indicating this rule references input or output properties");
	                        }
	                    continue;
					    }
					// Only decision rules that pass both checks are counted as selected.
					nActualSelectedDecisionCount++;
					}

				try
					{
					// The global cache returns a shared instance per rule, so several classes can
					// hold the same BaseRuleImpl.
					brImpl = mManager.getGlobalCache().getOrCreateRule(aThread, cpDefinition);
					}
				catch (DatabaseException dbEx)
					{
					oLog.error("Error preparing declarative rule definition: " + cpDefinition.getString("pzInsKey") + "; this rule will not be available at runtime", dbEx);
					continue;
					}
				if (brImpl == null)
					{
					oLog.error("Unable to load declarative rule: " + cpDefinition.toString());
					continue;
					}
				if (oLog.isDebugEnabled())
					{
					oLog.debug("Added rule: " + brImpl.getHandle());
					}
				// Handles that share one instance name are stored together in one inner map keyed
				// by handle.
				mapSimilarKeys = (Map<String, BaseRuleImpl>) mapResults.get(insName);
				if (mapSimilarKeys == null)
					{
					mapSimilarKeys = new HashMap<String, BaseRuleImpl>();
					mapResults.put(insName, mapSimilarKeys);
					}
				mapSimilarKeys.put(brImpl.getHandle(), brImpl);
				}
			if(oLog.isInfoEnabled())
				{
				if(nTotalDecisionCount == 0)
					{
					oLog.debug("No decisions to screen");
					}
				else
					{
					// For example, 10 decisions with 4 selected give 6 removed, a ratio of 0.6,
					// logged as "6/10 (60.0%) removed".
					float fPurged = (nTotalDecisionCount - nActualSelectedDecisionCount) / (float)nTotalDecisionCount;
					oLog.info("Index-Reference Decision Filtering: " + (nTotalDecisionCount - nActualSelectedDecisionCount) + "/" + nTotalDecisionCount + " (" + (fPurged * 100) + "%) removed");
					}
				}
			}
		catch (Exception Ex)
			{
			// Any exception, including runtime ones from the global cache, aborts the build as a
			// PRRuntimeError.
			throw new PRRuntimeError("Unable to read Declarative Change information for: " + mClassName + "; encountered error listing references", Ex);
			}
		if (mapResults == null)
		    {
		    return null;
		    }
		if (customDeclarativeRule.isDebugEnabled())
		    {
		    customDeclarativeRule.debug(String.format("AppliesTo : %s. Declarative class : %s, No of Rule definition : %s",mClassName, aClassName, mapResults.size()));
		    }
		return mapResults;
		}
	
    /**
     * Returns the instance-name keys held for a rule type. With no configuration it returns all of
     * them; otherwise it returns only the keys where at least one rule's ruleset is in the
     * configuration, ignoring version. An unknown type gives the shared empty array.
     */
    public Object[] getPossibleRuleKeys(String aRuleClass, /*nullable*/RulesetList aConfiguration)
    	{
		Object[] objFilter = null;
    	ArrayList alResult;
		synchronized (this)
			{
			if (!getRuleDefinitions().containsKey(aRuleClass))
				{
				return oEmptyArray;
				}
			if (aConfiguration == null)
				{
				// toArray copies the keys, so the caller never holds a live view of the map.
				return ((Map) getRuleDefinitions().get(aRuleClass)).keySet().toArray();
				}
			// This process must be done in a copying fashion to avoid contention with the
			// invalidation thread.
			objFilter = ((Map)getRuleDefinitions().get(aRuleClass)).entrySet().toArray();
			alResult = null;
			}
		BaseRule brEntry;
		for (int i = 0; i < objFilter.length; i++)
			{
			Map.Entry meKeyRules = (Map.Entry) objFilter[i];
			boolean bFoundMatch = false;
			// The inner loop stops at the first matching rule, so each key is added at most once.
			for (Iterator iterRules = ((Map) meKeyRules.getValue()).values().iterator(); !bFoundMatch && iterRules.hasNext();)
				{
				brEntry = (BaseRule) iterRules.next();
				if (aConfiguration.containsIgnoreVersion(brEntry.getRuleSetName()))
					{
					bFoundMatch = true;
					if (alResult == null)
						{
						alResult = new ArrayList();
						}
					alResult.add(meKeyRules.getKey());
					}
				}
			}
		if (alResult == null)
			{
			return oEmptyArray;
			}
		return alResult.toArray();
    	}

	/**
	 * A null field yields a new mutable empty map on each call, so changes a caller makes to it do
	 * not reach this instance.
	 */
	Map<String, List<AtomicChangeReferenceImpl>> getChangeReferences()
    {
        // Since mAtomicChangeRefs is set during construction only, we can get away with it just like this without sync.
        return (mAtomicChangeRefs == null) ? new HashMap() : mAtomicChangeRefs;
    }
    
	/**
	 * As with getChangeReferences, a null field yields a new empty map, while a present map is the
	 * unmodifiable one built at construction.
	 */
	public Map getRequiredRuleReferences()
    {
        return (mRequiredRuleRefs == null) ? new HashMap() : mRequiredRuleRefs;
    }
    
    /**
     * Lists each type's instance names with their handles and ruleset versions, then the watched
     * properties with the rule keys that watch them, then the required-rule purposes. All of it is
     * read under the instance lock.
     */
    @Override
    public final String toString()
    {
        StringBuilder sbReport = new StringBuilder(1024);
        sbReport.append("GlobalDeclarativeClass for ").append(mClassName).append('\n');
        sbReport.append("Rules Defined: \n");
        Iterator iterKeysAndRules;
        Iterator iterRules;
        synchronized (this)
            {
            Iterator iterRuleMaps = getRuleDefinitions().values().iterator();
            while(iterRuleMaps.hasNext())
                {
                Map mapEntries = (Map)iterRuleMaps.next();
                iterKeysAndRules = mapEntries.entrySet().iterator();
                while( iterKeysAndRules.hasNext() )
                    {
                    Map.Entry meKeyAndRules = (Map.Entry)iterKeysAndRules.next();
                    sbReport.append('\t').append(meKeyAndRules.getKey()).append('\n');
                    Map mapRules = (Map)meKeyAndRules.getValue();
                    iterRules = mapRules.values().iterator();
                    while( iterRules.hasNext() )
                        {
                        BaseRuleImpl brEntry = (BaseRuleImpl)iterRules.next();
                        sbReport.append("\t\t").append(brEntry.getHandle()).append(" [").append(brEntry.getRuleSetName()).append(':').append(brEntry.getRuleSetVersion()).append("]\n");
                        }
                    }
                }
    
            sbReport.append("Properties watched:\n");
            if (mAtomicChangeRefs != null)
                {
                Iterator iterAtomChanges = mAtomicChangeRefs.entrySet().iterator();
                while( iterAtomChanges.hasNext() ) {
                    Map.Entry meRef = (Map.Entry)iterAtomChanges.next();
                    sbReport.append('\t').append((String)meRef.getKey()).append('\n');
                    List lstWatchers = (List)meRef.getValue();
                    for (int i = 0; i < lstWatchers.size(); i++)
                        {
                        AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl)lstWatchers.get(i);
                        sbReport.append("\t\tWatched by: ").append(acrEntry.getRuleInsKey()).append('\n');
                        }
                    }
                }
            
            sbReport.append("Required Rule Entries:\n");
            if( mRequiredRuleRefs != null )
                {
                Iterator iterReqRules = mRequiredRuleRefs.entrySet().iterator();
                while( iterReqRules.hasNext() ) {
                    Map.Entry meRef = (Map.Entry)iterReqRules.next();
                    sbReport.append('\t').append((String)meRef.getKey()).append('\n');
                    sbReport.append("\tFIXME\n");
                   }
                }
            }
        return sbReport.toString();
    }
    
	/**
	 * Counts innermost entries, meaning rule handles. For example, one type with {X: {k1, k2}} and
	 * another with {Y: {k3}} gives 3.
	 */
	@Override
	public int getRuleCount()
        {
        int nResult = 0;
        Map mapRulesWithSimilarKeys;
        synchronized (this)
            {
            Iterator iterRuleMaps = getRuleDefinitions().values().iterator();
            Iterator iterMapsOfRules;
            Map mapEntries;
            while(iterRuleMaps.hasNext())
                {
                mapEntries = (Map)iterRuleMaps.next();
                if (mapEntries != null)
                    {
                    iterMapsOfRules = mapEntries.values().iterator();
                    while( iterMapsOfRules.hasNext() )
                        {
                        mapRulesWithSimilarKeys = (Map)iterMapsOfRules.next();
                        nResult += mapRulesWithSimilarKeys.size();
                        }
                    }
                }
            }
        return nResult;
        }
    
	/**
	 * Counts distinct watched properties, not the references on them.
	 */
	@Override
	public int getPropertyCount()
	    {
	    int nResult = 0;
	    synchronized (this)
	        {
            if (mAtomicChangeRefs != null)
                {
                nResult = mAtomicChangeRefs.size();
                }
	        }
	    return nResult;
	    }

	/**
	 * Counts purposes, not individual required-rule references.
	 */
	@Override
	public int getRequiredRulesCount()
        {
	    int nResult = 0;
        synchronized (this)
            {
	        if( mRequiredRuleRefs != null )
	            {
	            nResult = mRequiredRuleRefs.size();
	            }
            }
        return nResult;
        }
    
	/**
	 * Collects every rule handle across all types and instance names, in map iteration order.
	 */
	@Override
	public List getRuleKeys()
    {
        ArrayList alResults = new ArrayList();
        Iterator iterRules;
        Iterator iterMapsOfRules;
        Map mapEntries;
        Map mapRulesWithSimilarKeys;
        BaseRuleImpl brEntry;
        synchronized (this)
            {
            Iterator iterRuleMaps = getRuleDefinitions().values().iterator();
            while(iterRuleMaps.hasNext())
                {
                mapEntries = (Map)iterRuleMaps.next();
                if (mapEntries != null)
                    {
                    iterMapsOfRules = mapEntries.values().iterator();
                    while( iterMapsOfRules.hasNext() )
                        {
                        mapRulesWithSimilarKeys = (Map)iterMapsOfRules.next();
                        iterRules = mapRulesWithSimilarKeys.values().iterator();
                        while (iterRules.hasNext())
                            {
                            brEntry = (BaseRuleImpl)iterRules.next();
                            alResults.add(brEntry.getHandle());
                            }
                        }
                    }
                }
            }
        return alResults;
    }
    
	/**
	 * Not synchronized; it relies on the field being final and its map unmodifiable after
	 * construction. The keys are copied into a new list.
	 */
	@Override
	public List getWatchedProperties()
        {
        List alResult = new ArrayList();
		if (mAtomicChangeRefs != null)
			{
			alResult.addAll(mAtomicChangeRefs.keySet());
			}
		return alResult;
        }
    
	/**
	 * Returns the rule keys of the references watching the property, or an empty list for a
	 * property that is not watched.
	 */
	@Override
	public List getRulesForWatchedProperty(String aPropertyName)
        {
        ArrayList alResults = new ArrayList();
		AtomicChangeReferenceImpl acrEntry;
		List lstChangeRefs;
		if (mAtomicChangeRefs != null)
			{
			lstChangeRefs = (List)mAtomicChangeRefs.get(aPropertyName);
			if (lstChangeRefs != null)
				{
				for (int i = 0; i < lstChangeRefs.size(); i++)
					{
					acrEntry = (AtomicChangeReferenceImpl)lstChangeRefs.get(i);
					alResults.add(acrEntry.getRuleInsKey());
					}
				}
			}
		return alResults;
        }
    
	/**
	 * Flattens every purpose's list into one new list, so references are no longer grouped by
	 * purpose.
	 */
	@Override
	public List getRequiredRules()
    {
        ArrayList alResults = new ArrayList();
        if( mRequiredRuleRefs != null )
            {
            Iterator iterRefLists = mRequiredRuleRefs.values().iterator();
            while( iterRefLists.hasNext() ) {
                List lstRefs = (List)iterRefLists.next();
                alResults.addAll(lstRefs);
            }
        }
        return alResults;
    }
   
    /**
     * This count and the one below are set only during construction and are read without locking.
     */
    int getNumRuleReferences()
    {
        return mNumRuleReferences;
    }
    
    int getNumChangeReferences()
    {
        return mNumChangeReferences;
    }

	/**
	 * Sums estimator figures for this object's fields, its two names, both reference maps with
	 * their entries, and the three-level rule map. The result is an estimate built from the
	 * estimator's overhead figures, not a measured size.
	 */
	public int estimateSize()
	{
		int size = 0;
		// A fixed allowance of eight field slots is charged for the object itself.
		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 8; // for the object's fields
		
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mClassName,true,false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUpperCasedAncestorClassName,true,false);
		
		if (mAtomicChangeRefs != null)
		{
			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
			for (Map.Entry<String, List<AtomicChangeReferenceImpl>> entry : mAtomicChangeRefs.entrySet())
			{
				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(),true,false);
				size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
				for(AtomicChangeReference acr : entry.getValue())
				{
					size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
					size += ((AtomicChangeReferenceImpl)acr).estimateSize();
				}
			}
		}
		
		if (mRequiredRuleRefs != null)
		{
			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
			for (Map.Entry<String, List<RequiredRuleReference>> entry : mRequiredRuleRefs.entrySet())
			{
				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(),true,false);
				size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
				for (RequiredRuleReference rrr : entry.getValue())
				{
					size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
					size += ((RequiredRuleReference)rrr).estimateSize();
				}
			}
		}
		
		if (getRuleDefinitions() != null)
		{
	        // Per rule type it charges one field slot and a map overhead. Per instance name it
	        // charges an entry, the key string and the inner map overhead. Per handle it charges
	        // an entry, the key and the rule's estimated data size.
	        for (Map<String, Map<String, BaseRuleImpl>> map1 : getRuleDefinitions().values()) 
	        {
	        	size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField();
	        	if (map1 != null)
	        	{
	        		size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
	        		for (Map.Entry<String, Map<String, BaseRuleImpl>> entry1 : map1.entrySet())
	        		{
	        			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
	        			size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(),true,false);
	        			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
	        			for (Map.Entry<String, BaseRuleImpl> entry2 : entry1.getValue().entrySet())
	        			{
	        				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
	        				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(),true,false);
	        				size += entry2.getValue().estimateDataSize();
	        			}
	        		}
	        	}
	        }
		}
		
		return size;
	}
    /**
     * Forms the instance-name key by upper-casing this class name joined with aInsId; for example
     * "Data-X" and "abc" give "DATA-XABC". It returns a new HashSet copy of the rules under that
     * key, or an empty set when the type or key is missing.
     */
    public Collection<RuleCandidate> getAllRuleCandidatesForInsId(String aInstanceClass, String aInsId)
        {
        String insName = StringUtils.toUpperCase(null, mClassName + aInsId);
        
        synchronized (this)
            {
            if (getRuleDefinitions().get(aInstanceClass) != null)
                {
                Map<String, BaseRuleImpl> insKeyToBaseRules = getRuleDefinitions().get(aInstanceClass).get(insName);
                if (insKeyToBaseRules != null)
                    return new HashSet<>(insKeyToBaseRules.values());
                }
            return Collections.emptySet();
            }
        }

    /**
     * Returns the live map itself, not a copy; the callers in this class synchronize on the
     * instance before iterating it.
     */
    private Map<String, Map<String, Map<String, BaseRuleImpl>>> getRuleDefinitions()
        {
        return mRuleDefinitions;
        }
    
    /**
     * The key set is a live view backed by mRuleDefinitions and is returned without locking, so it
     * reflects later inserts by fetchCustomRuleDefinitions.
     */
    public Set<String> getAllDeclarativeRuleClasses(){
	return mRuleDefinitions.keySet();
	}
}
