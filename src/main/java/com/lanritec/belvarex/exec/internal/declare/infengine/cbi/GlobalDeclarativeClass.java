package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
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
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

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
 * This class represents the rules and dependencies for a specific concrete
 * class. The GDCM is a dependency graph for database contents. An *action* on
 * the database (insert, update, or delete) affects this cache *only* if a class
 * in the cache depends upon property values from the instance in question.
 * Hence, this class is careful in enumerating its dependencies, so that the
 * entire graph may be rebuilt if "any" change occurs.
 */
public class GlobalDeclarativeClass extends EagerDeclarativeCacheManagerMember
		implements ICacheClassDetails
{
	/** CVS Information */
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Corp.",
			VERSION = ModuleVersion.register("$Id: GlobalDeclarativeClass.java 0 2019-10-10 14:59:00Z - $");

	private static final LogHelper oLog = new LogHelper(GlobalDeclarativeClass.class);
	public static final LogHelper customDeclarativeRule = new LogHelper("CustomDeclarativeRule");

	private static final Object[] oEmptyArray = new Object[0];

	// Slots within the array returned by listChangeDefinitions
	private static final int ATOMIC_CHANGES_MAP = 0,
			REQUIRED_RULES_MAP = 1,
			LIST_CHANGES_SIZE = 2;

	// A.k.a. the class that we handle rules for...
	private final String mClassName;

	private final Map<String, Map<String, Map<String, BaseRuleImpl>>> mRuleDefinitions = new HashMap<>();

	/** A mapping of modified properties -> rules to execute */
	private final Map<String, List<AtomicChangeReferenceImpl>> mAtomicChangeRefs;

	private final Map<String, List<RequiredRuleReference>> mRequiredRuleRefs;

	/**
	 * This class is only *valid* if the cached definitions represent a
	 * completely processed tree. If new rule definitions are added, or changes
	 * to the existing ones are seen - then this is no longer true. Any
	 * operations while the tree is invalid, must take substantial effort to
	 * avoid underlying NPE's, etc.
	 */
	private boolean mIsValid;

	/**
	 * The immediate super class (Including Work-) This parameter is used for
	 * invalidation reasons, HasA-Based storage
	 */
	private final String mUpperCasedAncestorClassName;

	/**
	 * This number is used for statistics reporting if enabled.
	 */
	private int mNumRuleReferences = 0;
	/**
	 * This number is used for statistics reporting if enabled.
	 */
	private int mNumChangeReferences = 0;

	private SQLSelectQueryCreator mQuery_propertyRuleDefs;

	/**
	 * Constructor for the cache class. <br>
	 * 1) assemble data for declarative rule definitions <br>
	 * 2) assemble data for all class *definitions* <br>
	 *
	 * @param aThread
	 *            - the thread for retrieving properties and diving into
	 *            data-beans
	 * @param aClassDef
	 *            - the class definition to assemble a tree for
	 * @param aManager
	 *            - the global cache class that handles the manipulation of this
	 *            sub-portion (for concurrency)
	 */
	public GlobalDeclarativeClass(IPRThread aThread, ClassDefinition aClassDef,
			DeclarativeCacheManagerImpl aManager, ClipboardPage aListPage_decRuleDefs, ClipboardPage aListPage_properyDefs,
			SQLSelectQueryCreator aQuery_declRuleDefs, SQLSelectQueryCreator aQuery_ruleDeclExpDefs,
			SQLSelectQueryCreator aQuery_propertyRuleDefs)
	{
		super(aManager);

		// The InferenceEngine flag must be reset on thread for everything
		// inside here. Save then modify.
		boolean bOrigValue = aThread.getInferenceEngineEnabled();
		// The flag is restored in the finally block, so the caller's setting survives even when
		// the build throws.
		try {
			// Inference stays off for the whole build, so reading rule and change definitions
			// below cannot fire declaratives on the same thread.
			aThread.setInferenceEngineEnabled(false);
			mClassName = aClassDef.getName();
			mQuery_propertyRuleDefs = aQuery_propertyRuleDefs;
			Iterator infAncestor = aClassDef.getAncestorIter();
			if (infAncestor.hasNext()) {
				// Only the first ancestor the iterator yields is kept, stored upper-cased; with no
				// ancestors the field is null.
				mUpperCasedAncestorClassName = ((EngineClassDefinition.I) infAncestor.next()).getUCName();
			}
			else {
				mUpperCasedAncestorClassName = null;
			}

			CpuTimer ctStart = null;
			if (oLog.isInfoEnabled()) {
				ctStart = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
			}

			// The rule maps and the valid flag are filled under the instance lock, the same lock
			// the readers take, so no reader sees a half-built tree.
			synchronized (this) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Building Global declarative network for class '" + mClassName + "' : \n"
							+ StackTrace.getStackTrace());
				}

				// Both queries share one list page and return null when nothing matches, so the
				// merge below has to cope with either side being null.
				Map<String, List> allRuleDefs =
						getAllDeclRuleDefinitions(aThread, aListPage_decRuleDefs, aQuery_declRuleDefs);
				Map<String, List> allruleDeclExpDefs =
						getAllDeclRuleDefinitions(aThread, aListPage_decRuleDefs, aQuery_ruleDeclExpDefs);

				// merge
				if (allruleDeclExpDefs != null && allRuleDefs != null) {
					// When a rule class comes back from both queries, the second query's list
					// replaces the first one's for that class rather than being appended to it.
					allRuleDefs.putAll(allruleDeclExpDefs);
				}
				else if (allRuleDefs == null && allruleDeclExpDefs != null) {
					allRuleDefs = allruleDeclExpDefs;
				}

				if (allRuleDefs != null)
				{
					// Rule classes whose definitions are not defined, or that are switched off,
					// map to null here. Later code that walks these values must allow for null
					// entries.
					for (String className : allRuleDefs.keySet()) {
						// need to pass class name to listRuleDefinitions for
						// cases like rule-obj-activity
						// where classname varies while handling rules
						mRuleDefinitions.put(className, listRuleDefinitions(aThread, allRuleDefs.get(className), className));
					}
				}

				// This must run after mRuleDefinitions is filled, because the change definitions
				// are matched against those rules to copy their resolution fields. When declare
				// changes are disabled, both slots come back null.
				Map[] mapResults = listChangeDefinitions(aThread);
				mAtomicChangeRefs = mapResults[ATOMIC_CHANGES_MAP];
				mRequiredRuleRefs = mapResults[REQUIRED_RULES_MAP];

				// The tree is marked valid only after both the rule maps and the change maps have
				// been assigned.
				mIsValid = true;
			}
			if (oLog.isInfoEnabled()) {
				CpuTimer ctEnd = CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
				CpuTimer ctDelta = CpuTimerFactory.acquire(false);
				ctDelta.delta(ctEnd, ctStart);

				oLog.info("GDC Load (Class: " + mClassName + "): " + ctDelta.formatWall(false));

				CpuTimerFactory.release(ctStart);
				CpuTimerFactory.release(ctEnd);
				CpuTimerFactory.release(ctDelta);
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug(toString());
			}
		}
		finally {
			aThread.setInferenceEngineEnabled(bOrigValue);
		}
	}

	/**
	 * Groups the rows from one query by rule class (pxObjClass) and drops classes that generate no
	 * declare changes. Returns null instead of an empty map when no row is kept, so callers must
	 * check for null.
	 */
	private Map<String, List> getAllDeclRuleDefinitions(IPRThread aThread, ClipboardPage aListPage_decRuleDefs, SQLSelectQueryCreator aQuery_declRuleDefs)
	{
		//Scan for declare rules for this class based on ACC setting.
		Map<String,List> allRuleDefs = new HashMap<>();
		if (oLog.isDebugEnabled()) {
			oLog.debug("Getting all Declare Rule Definitions for '" + mClassName);
		}

		// The temporary query page is removed again in the finally block, whether the listing
		// succeeds or fails.
		ClipboardPage queryPage = aThread.createPage("","pyGdcGadrdQueryPage");
		queryPage.putString("pxObjClass", mClassName);


		// Create a list specification,
		SQLListSpecification listSpec = null;
		try {
			listSpec = PREngineProvider.getData().createSQLListSpec(aListPage_decRuleDefs, aThread.getDatabase(), aQuery_declRuleDefs);
		}
		catch (DatabaseException Ex) {
			throw new PRRuntimeError("Failed to create list specification for reading declarative rules for: " + mClassName + ", ", Ex);
		}
		ResultSetPackager packager = listSpec.getResultSetPackager();

		int totalRules = 0;
		try {
			// native class list, not a lightweight list spec
			((PegaDatabase) aThread.getDatabase()).list(listSpec, packager);

			ResultSetIterator iter = packager.getResults();
			String thisRuleType ="";
			while (iter.hasNext()) {
				StringMap rdef = iter.next();
				thisRuleType = rdef.getString("pxObjClass");
				// Skip rule types that do not generate declare changes.
				if(!mManager.getDeclareChangesHelper().doesClassGenerateDeclareChanges(thisRuleType)){
					continue;
				}
				if (!allRuleDefs.containsKey(thisRuleType)){
					allRuleDefs.put(thisRuleType, new ArrayList());
				}
				allRuleDefs.get(thisRuleType).add(rdef);
				totalRules++;
			}

			if (oLog.isDebugEnabled()) {
				// thisRuleType holds only the class of the last row read, not every class that was
				// found.
				oLog.debug("Found " + totalRules + " declarative rules for applies to : " + mClassName + " ruleObjClass:" + thisRuleType);
			}
		}
		catch (DatabaseException Ex) {
			throw new PRRuntimeError("Failed to list declarative rules for: "
					+ mClassName + ", ", Ex);
		}
		finally {
			// Cleanup packagers
			try {
				// A failure to close is logged, not thrown, so it cannot hide an exception already
				// raised in the try block.
				packager.close();
			}
			catch (DatabaseException dbEx) {
				oLog.error("Unable to close result set after obtaining pages", dbEx);
			}
			queryPage.removeFromClipboard();
		}

		return totalRules > 0? allRuleDefs : null;
	}

	/**
	 * Lists rows through the given query and keeps only those whose pxObjClass equals
	 * aClassOfTheRule. Returns null when none match.
	 */
	private List getAllRuleDefinitions(IPRThread aThread,
			ClipboardPage aListPage_properyDefs, SQLSelectQueryCreator aQuery_propertyRuleDefs, String aClassOfTheRule) throws PRRuntimeError
	{
		List propDefs = null;
		int totalRules = 0;
		if (oLog.isDebugEnabled()) {
			oLog.debug("Getting all Rule Definitions for '" + mClassName);
		}

		ClipboardPage queryPage = aThread.createPage("", "pyGdcGadrdQueryPage");
		queryPage.putString("pxObjClass", mClassName);

		// Create a list specification
		SQLListSpecification listSpec = null;
		try{
			listSpec = PREngineProvider.getData().createSQLListSpec(aListPage_properyDefs, aThread.getDatabase(), aQuery_propertyRuleDefs);
		}
		catch (DatabaseException Ex) {
			throw new PRRuntimeError("Failed to create list specification for reading rules for: " + mClassName + ", ", Ex);
		}
		ResultSetPackager packager = listSpec.getResultSetPackager();
		try {
			// native class list, not a lightweight list spec
			((PegaDatabase) aThread.getDatabase()).list(listSpec, packager);

			ResultSetIterator iter = packager.getResults();
			while (iter.hasNext())
			{
				StringMap rdef = iter.next();
				String thisRuleType = rdef.getString("pxObjClass");
				// Only keep rules of the requested rule class.
				if (!aClassOfTheRule.equals(thisRuleType)) {
					continue;
				}
				if (propDefs == null) {
					propDefs = new ArrayList();
				}
				propDefs.add(rdef);
				totalRules++;
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("Found " + totalRules + " rules for class: " + mClassName);
			}
		}
		catch (DatabaseException Ex) {
			throw new PRRuntimeError("Failed to list rules for: "
					+ mClassName + ", ", Ex);
		}
		finally {
			// Cleanup packagers
			try {
				packager.close();
			}
			catch (DatabaseException dbEx) {
				oLog.error("Unable to close result set after obtaining pages", dbEx);
			}
			queryPage.removeFromClipboard();
			// The results are removed from the list page, so a page that is passed in again does
			// not carry over rows from an earlier call.
			aListPage_properyDefs.remove("pxResults");
		}

		return totalRules > 0? propDefs : null;
	}

	/**
	 * This method returns a dual-array of GDCM-based data for the lists of:
	 * 1) Atomic Changes and 2) Non-Atomic Required Rule References
	 *
	 * @param aThread
	 * @return - Two length array with all header data for all members
	 */
	private Map<String, List>[] listChangeDefinitions(IPRThread aThread)
	{
		// When declare changes are disabled, both slots of the returned array are null, and the
		// accessors then hand out empty maps.
		if(!mManager.getDeclareChangesHelper().isEnabled()){
			Map[] newMapResults = new Map[LIST_CHANGES_SIZE];
			return newMapResults;
		}

		ClipboardPage queryPage = aThread.createPage("", "pyGdcLcdQueryPage");
		queryPage.putString("pxObjClass", mClassName);

		// In a multi-tenant setup the query page carries the tenant hash. An empty or missing hash
		// falls back to the shared default tenant name.
		if (PREngineProvider.getData().isMultiTenantEnvironment()) {
			String tenantHash = aThread.getRequestor().getTenantIdentifier().getTenantHash();
			if ((tenantHash == null) || tenantHash.equals("")) {
				tenantHash = TenantIdentifier.oDefaultShared.getTenantName();
			}
			queryPage.putString("pzTenantIdHash", tenantHash);
		}

		Map<String, List<AtomicChangeReferenceImpl>> mapAtomicChanges = (Map<String, List<AtomicChangeReferenceImpl>>) null;
		Map<String, List<RequiredRuleReference>> mapRequiredRules = (Map<String, List<RequiredRuleReference>>) null;

		EngineDatabase dataBase = (EngineDatabase) aThread.getDatabase();
		BasicListSpecification listChangeDefsSpec = null;
		try {
			listChangeDefsSpec = PREngineProvider.getData().ctorBasicListSpecification(
					"System-Declare-Changes", null, false, false, dataBase);
		}
		catch (BadClassDefinitionException ce) {
			oLog.error("Invalid class : System-Declare-Changes", ce);
			// Returning null here means the constructor fails with an exception when it reads the
			// result slots.
			return null;
		}
		// Only the columns listed in gSystemDeclareChangesColumns are fetched for each change row.
		listChangeDefsSpec.setOutputProperties(GlobalCache.gSystemDeclareChangesColumns
				.toArray(new String[GlobalCache.gSystemDeclareChangesColumns.size()]));
		listChangeDefsSpec.addEqualsCondition("pxChangeClass", mClassName);

		// Get a result packager for the change definitions
		ResultIteratorResultPackager packager = listChangeDefsSpec.getResultIteratorPackager();

		try {
			int changeDefsCount = 0;// Debugging
			dataBase.list(listChangeDefsSpec, packager);
			ResultPageIterator listChangeDefsIter = packager.getResultIter();
			while (listChangeDefsIter.hasNext()) {
				changeDefsCount++;
				ClipboardPage cpDefinition = (ClipboardPage) listChangeDefsIter.next();

				String ruleObjClass = cpDefinition.getString("pxRuleObjClass");

				String insKey = cpDefinition.getString("pxRuleKey") ;
				// Rule classes not loaded for this class, such as property rules or custom rule
				// types, are loaded on demand the first time a change row names them.
				if(!mRuleDefinitions.containsKey(ruleObjClass)){
					fetchCustomRuleDefinitions(aThread, ruleObjClass);
				}
				Map<String, Map<String, Map<String, BaseRuleImpl>>> currentClassRulesDef = mRuleDefinitions;

				// Decision-style rule watches are dropped unless some declarative or decision
				// refers to their family. When rules are, a further check requires them to
				// reference other rules as well.
				if (!ruleObjClass.equals("Rule-Obj-Property") &&
						DictionaryName.oDeclarativeKeyNames.containsKey(ruleObjClass)) {
					String familyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(insKey);
					if (!mManager.isDecisionInstanceReferencedByDeclaratives(ruleObjClass, familyName, aThread)) {
						if(oLog.isInfoEnabled()){
							oLog.info("Ignoring decision rule watch: " + cpDefinition.getString("pzInsKey")
							+ " as there are no Index-Reference entries indicating interest by Declaratives or Decisions");
						}
						continue;
					}
					// The comparison ignores case, so "rule-obj-when" also takes this branch.
					if(ruleObjClass.compareToIgnoreCase("Rule-Obj-When")==0){
						String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(insKey);
						if(!mManager.isAnyOtherRuleReferencedByWhen(insName, aThread)){
							if(oLog.isInfoEnabled()){
								oLog.info("Ignoring Rule-Obj-When rule: "
										+ insKey +", as there are no System-Declare-Changes"
										+ " entries indicating this rule references input or output properties");
							}
							continue;
						}
					}
				}
				String pxRuleAppliesTo = cpDefinition.getStringIfPresent("pxRuleAppliesTo");
				boolean ruleDataPopulatedThroughAdditionalQuery = false;
				// If the rule applies to another class, its resolution data is read from that
				// class's cache. If that class has no cache object, the rule instance is opened
				// directly from the database.
				if (!pxRuleAppliesTo.equals(mClassName)) {
					GlobalDeclarativeClass secondClass = mManager.getGlobalClass(aThread, pxRuleAppliesTo);
					if (secondClass != null) {
						currentClassRulesDef = secondClass.getRuleDefinitions();
					}
					else {
						// The class the rule applies to is not available, so
						// fetch the missing rule data with an additional query.
						if (oLog.isInfoEnabled()) {
							oLog.info("RR field data might be missing for " + pxRuleAppliesTo + " while loading " + mClassName
									+ " for property - " + insKey + ". Will fire an additional query.");
						}

						ruleDataPopulatedThroughAdditionalQuery = true;
						ClipboardPage ruleData = null;
						try {
							ruleData = aThread.getDatabase().open(insKey, false);
							if(ruleData == null){
								// Whenever a row is skipped, the class relationship is still
								// recorded so the two classes stay linked for invalidation.
								logAndRecordRelationship(pxRuleAppliesTo);
								continue;
							}
						}
						catch (DatabaseException e) {
							logAndRecordRelationship(pxRuleAppliesTo);
							continue;
						}
						populateRuleProps(cpDefinition, ruleData);
					}
				}
				// This copies the rule's resolution fields onto the change row. A rule that is not
				// found in the cached definitions causes the row to be skipped.
				if (!ruleDataPopulatedThroughAdditionalQuery && !populateRuleProps(cpDefinition, currentClassRulesDef, ruleObjClass, insKey)) {
					logAndRecordRelationship(pxRuleAppliesTo);
					continue;
				}
				// Rows of change type "RReq" become required-rule references grouped by purpose.
				// Every other change type becomes an atomic change grouped by property.
				if (cpDefinition.getString("pxChangeType").equals("RReq")) {
					RequiredRuleReference rrrEntry = new RequiredRuleReference(cpDefinition);

					if (mapRequiredRules == null) {
						mapRequiredRules = new HashMap<>();
					}

					String sPurposeName = rrrEntry.getRequiredRulePurpose();
					List<RequiredRuleReference> lstEntriesForPurpose = mapRequiredRules.get(sPurposeName);
					if (lstEntriesForPurpose == null) {
						// The lists are synchronized, because the maps are later exposed read-only
						// while the lists themselves can still change.
						lstEntriesForPurpose = Collections
								.synchronizedList(new ArrayList<RequiredRuleReference>());
						mapRequiredRules.put(sPurposeName, lstEntriesForPurpose);
					}

					// Entries equal to one already present are ignored, so the counter counts
					// distinct references only.
					if (!lstEntriesForPurpose.contains(rrrEntry)) {
						lstEntriesForPurpose.add(rrrEntry);
						mNumRuleReferences++;
						if (oLog.isDebugEnabled()) {
							oLog.debug("Adding Required Rule Entry: " + rrrEntry.toString());
						}
					}
				}
				else {
					AtomicChangeReferenceImpl acrEntry = null;
					if (mapAtomicChanges == null) {
						mapAtomicChanges = new HashMap<>();
					}

					try {
						acrEntry = new AtomicChangeReferenceImpl(aThread, cpDefinition,	mManager);
					}
					catch (DatabaseException dbEx) {
						oLog.error("Error preparing change tracking information for: "
								+ cpDefinition.getString("pxRuleKey"), dbEx);
						// One bad change row is logged and skipped; it does not abort the whole
						// build.
						continue;
					}

					String sRuleOnClass = acrEntry.getRule().getAppliesTo();
					// Record that this class depends on the class the rule applies to, so
					// invalidating that class also reaches this one.
					mManager.getGlobalCache().noteGlobalClassRelationship(sRuleOnClass, mClassName);

					String sPropertyName = acrEntry.getChangeProperty();
					List<AtomicChangeReferenceImpl> lstEntriesForProperty = mapAtomicChanges.get(sPropertyName);
					if (lstEntriesForProperty == null) {
						lstEntriesForProperty = Collections
								.synchronizedList(new ArrayList<AtomicChangeReferenceImpl>());
						mapAtomicChanges.put(sPropertyName, lstEntriesForProperty);
					}

					if (!lstEntriesForProperty.contains(acrEntry)) {
						lstEntriesForProperty.add(acrEntry);
						mNumChangeReferences++;
						if (oLog.isDebugEnabled()) {
							oLog.debug("Adding Change Reference: "+ acrEntry.toString());
						}
					}
				}
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("Change definition count : " + changeDefsCount + " for class: " + mClassName);
			}
		}
		catch (DatabaseException dbEx) {
			throw new PRRuntimeError("Unable to read Declarative Change information for: " + mClassName
					+ "; encountered error listing references", dbEx);
		}
		finally {
			// Clear associated pages
			queryPage.removeFromClipboard();

			// Close packager - must occur when finished with result iterator
			try{
				packager.close();
			}
			catch(DatabaseException e){
				// Unlike the other list readers, a failure to close here is thrown. That can
				// replace an exception already in flight from the try block.
				throw new PRRuntimeError("Error while reading Declarative Change information for: " + mClassName
					+ "; encountered error closing packager", e);

			}
		}

		Map[] mapResults = new Map[LIST_CHANGES_SIZE];

		if (mapAtomicChanges != null) {
			// Both maps are wrapped read-only, and a slot stays null when no row of that kind was
			// found.
			mapResults[ATOMIC_CHANGES_MAP] = Collections.unmodifiableMap(mapAtomicChanges);
		}

		if (mapRequiredRules != null) {
			mapResults[REQUIRED_RULES_MAP] = Collections.unmodifiableMap(mapRequiredRules);
		}

		return mapResults;
	}

	/**
	 * Loads definitions for a rule class that is not yet in mRuleDefinitions. Nothing is stored
	 * when the query returns no rules.
	 */
	private void fetchCustomRuleDefinitions(IPRThread aThread, String ruleObjClass) {
		Map<String, Map<String, BaseRuleImpl>> customRuleDefs = null;
		if ("Rule-Obj-Property".equals(ruleObjClass)) {
			// An ACC setting can turn off auto-population of properties into change tracking
			if(!DeclarativeCommonImpl.getInstance().ignoreAutoPopulatePropertyChangeTracking()) {
				customRuleDefs = listCustomRuleDefinitions(aThread, ruleObjClass, mQuery_propertyRuleDefs);
			}
		}
		else
		{
	        //We are fetching all custom rule definition and for such we have to register the RuleObjClasses in the ACC settings.
			mManager.getDeclareChangesHelper().getClassesThatGenerateDeclareChanges().add(ruleObjClass);
			customRuleDefs = listCustomRuleDefinitions(aThread, ruleObjClass, GlobalDeclarativeClassUtil.getQueryForAllCustomRuleDefs(ruleObjClass));
		}

		if (customRuleDefs != null) {
			mRuleDefinitions.put(ruleObjClass, customRuleDefs);
		}
	}

	private ClipboardPage createPageForDefinitions(String ruleObjClass) {
		ClipboardPage listPage = ClipboardPageFactory.acquire();
		listPage.putString("pxObjClass", "Code-Pega-List");
		// A maximum of "0" records is passed as the list limit.
		listPage.putString("pyMaxRecords", "0");
		listPage.putString("pyObjClass", ruleObjClass);

		return listPage;
	}

	private boolean isCustomDeclarativeRule(String ruleObjClass) {
		return !mManager.getDeclareChangesHelper().getStandardClassesThatGenerateDeclareChanges().contains(ruleObjClass);
	}

	private Map<String, Map<String, BaseRuleImpl>> listCustomRuleDefinitions(IPRThread aThread,
			String aRuleObjClass, SQLSelectQueryCreator aQuery_customRuleDefs) {
		ClipboardPage aListPage_customDefs = createPageForDefinitions(aRuleObjClass);

		List<String> customRuleDefs = getAllRuleDefinitions(aThread, aListPage_customDefs, aQuery_customRuleDefs,
				aRuleObjClass);
		if (customRuleDefs == null) {
			return null;
		}

		return listRuleDefinitions(aThread, customRuleDefs, aRuleObjClass);
	}

	private void logAndRecordRelationship(String secondClass) {
		if (oLog.isInfoEnabled()) {
			oLog.info(String.format(
					"Issues while trying to fetch the ruleInfo from second class: %s and the current class is %s. Ignoring and continuing.",
					secondClass, mClassName));
		}
		mManager.getGlobalCache().noteGlobalClassRelationship(secondClass, mClassName);
	}

	/**
	 * Copies the rule's resolution fields onto the change row. Returns false when the rule class
	 * is not tracked, or when no rule matches both the instance name and the full key.
	 */
	private boolean populateRuleProps(ClipboardPage aCpDefinition, Map<String, Map<String, Map<String, BaseRuleImpl>>> aRulesDef, String aRuleObjClass, String aRuleKey) throws BadClassDefinitionException {
		String pxInsName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(aRuleKey);
		if (!mManager.getDeclareChangesHelper().doesClassGenerateDeclareChanges(aRuleObjClass)) {
			return false;
		}
		Map<String, BaseRuleImpl> decRule = null;
		if (aRulesDef.get(aRuleObjClass) != null) {
			decRule = aRulesDef.get(aRuleObjClass).get(pxInsName);
		}
		if (decRule != null) {
			BaseRuleImpl theRule = decRule.get(aRuleKey);
			if(theRule!=null) {
					aCpDefinition.putString(".pyRuleStarts", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getStartDate()));
					aCpDefinition.putString(".pyRuleAvailable", theRule.getAvailability());
					aCpDefinition.putString(".pyRuleEnds", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getEndDate()));
					aCpDefinition.putString(".pyCircumstanceProp", theRule.getCircumstanceProperty());
					aCpDefinition.putString(".pyCircumstanceVal", theRule.getCircumstanceVal());
					aCpDefinition.putString(".pyCircumstanceDateProp", theRule.getCircumstanceDateProperty());
					aCpDefinition.putString(".pyCircumstanceDate", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(theRule.getCircumstanceDate()));
					aCpDefinition.putString(".pyBaseRule", Boolean.toString(theRule.isHidingRule()));
					aCpDefinition.putString(".pyCircumstanceType", theRule.getCircumstanceType().name());
					aCpDefinition.putString(".pySortDateCircumWithinRSMajor", Boolean.toString(theRule.sortDateCircumstanceWithinMajorVersion()));
					return true;
			}
		}
		return false;
	}

	private void populateRuleProps(ClipboardPage aCpDefinition, ClipboardPage aRuleData) {
		// The non-short-circuit & evaluates both null checks; the result is the same as with &&.
		if (aRuleData != null & aCpDefinition != null) {
			for (String rrProp : GlobalCache.oPropertiesForBaseRuleCandidateBrdige) {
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
	 * Accessor function for members to locate their parent chain
	 *
	 * @return - class name (upper-cased)
	 */
	String getAncestor()
	{
		return mUpperCasedAncestorClassName;
	}

	/**
	 * Accessor function for members to determine if they are a member of this
	 * class
	 *
	 * @return - class name
	 */
	@Override
	public String getClassName()
	{
		return mClassName;
	}

	/**
	 * Accessor for internally controlling the correctness of this class
	 * definition.
	 *
	 * @return - TRUE, if this cache is in a State for use within a thread
	 */
	public boolean isValid()
	{
		synchronized (this) {
			return mIsValid;
		}
	}

	/**
	 * Invalidates a GDCM member thoroughly
	 */
	public void invalidate()
	{
		synchronized (this) {
			// The flag is cleared first, and then every rule handle cached for this class is
			// invalidated in the global cache.
			mIsValid = false;

			mManager.recordGlobalClassInvalidation();

			// The values here may be null for rule classes that loaded nothing, and such entries
			// are skipped.
			for (Map<String, Map<String, BaseRuleImpl>> mapEntries: getRuleDefinitions().values()) {
				if (mapEntries == null) {
					continue;
				}
				Iterator<Map<String, BaseRuleImpl>> iterMapsOfRules = mapEntries.values().iterator();
				while (iterMapsOfRules.hasNext()) {
					Map<String, BaseRuleImpl> mapKeysToRules = iterMapsOfRules.next();
					mManager.getGlobalCache().invalidateRules(mapKeysToRules.keySet());
				}
			}
		}
	}

	/**
	 * Accessor for sub-classes and other members in locating this definition
	 * object.
	 *
	 * @param aInsKey
	 *            - the instance key to a rule (as defined by AtomicChange)
	 * @return - A reference to one of the contained definitions
	 */
	public BaseRule getRule(String aInsKey)
	{
		return mManager.getGlobalCache().getRuleIfPresent(aInsKey);
	}

	/**
	 * Given a list of definitions, create and store the DefinitonObject
	 * instances
	 *
	 * @param aThread
	 * @param aThisTypeList
	 * @param aClassName
	 * @return - map of instance name to rules keyed by handle, or null if none
	 */
	private Map<String, Map<String, BaseRuleImpl>> listRuleDefinitions(IPRThread aThread,
			List aThisTypeList, String aClassName)
	{
		String declClass = aClassName;

		// Rule classes with no class definition, and all rules while declare changes are disabled,
		// are left out of the network and yield null.
		if (aThread.getDatabase().getClassDef(declClass) == null) {
			if (oLog.isInfoEnabled()) {
				oLog
				.info("Declarative/Decision class " + declClass
						+ " not defined and will not be incorporated into the network.");
			}
			return null;
		}

		if (!mManager.getDeclareChangesHelper().isEnabled()) {
			return null;
		}


		if (oLog.isDebugEnabled()) {
			oLog.debug("Found: " + aThisTypeList.size() + " declarative rules of type: " + declClass
					+ " for class: " + mClassName);
		}

		Map<String, Map<String, BaseRuleImpl>> mapResults = null;
		try {
			Iterator iter = aThisTypeList.iterator();

			// Metrics for decisions incorporated into the network.
			int nTotalDecisionCount = 0;
			int nActualSelectedDecisionCount = 0;

			while (iter.hasNext()) {
				StringMap cpDefinition = (StringMap) iter.next();
				BaseRuleImpl brImpl = null;

				if (mapResults == null) {
					mapResults = new HashMap<>();
				}
				// Rules are grouped by instance name and then keyed by their full handle, so
				// several versions or circumstanced variants of one rule share a group.
				String handle = cpDefinition.getString("pzInsKey");
				String familyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(handle);
				String objClass = cpDefinition.getString("pxObjClass");
				String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(handle);
				if(DeclarativeCommonImpl.getInstance().isDecisionClass(objClass)){
						nTotalDecisionCount++;
						// Filter out decisions NOT referenced by Declares or Decisions.

						if (!mManager.isDecisionInstanceReferencedByDeclaratives(objClass, familyName, aThread)) {
							if (oLog.isInfoEnabled())
								oLog.info("Ignoring decision rule: " + handle
										+ ", as there are no Index-Reference"
										+ " entries indicating interest by Declaratives or Decisions");
							continue;
						}

						// Filter out Rule-Obj-When rules which don't actually reference any
						// properties in its conditions or actions.
						if ((objClass.compareToIgnoreCase("Rule-Obj-When") == 0)
								&& !mManager.isAnyOtherRuleReferencedByWhen(insName, aThread)){
							if (oLog.isInfoEnabled())
								oLog.info("Ignoring Rule-Obj-When rule: "
										+ handle+ ", as there are no System-Declare-Changes"
										+ " entries indicating this rule references input or output properties");
							continue;
						}
						nActualSelectedDecisionCount++;
				}

				try {
					// A rule that fails to load, or comes back null, is logged and skipped, and
					// the rest of the list still loads.
					brImpl = mManager.getGlobalCache().getOrCreateRule(aThread, cpDefinition);
				}
				catch (DatabaseException dbEx) {
					oLog.error("Error preparing declarative rule definition: "
							+ cpDefinition.getString("pzInsKey") + "; this rule will not be available at runtime", dbEx);
					continue;
				}

				if (brImpl == null) {
					oLog.error("Unable to load declarative rule: " + cpDefinition.toString());
					continue;
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("Added rule: " + brImpl.getHandle());
				}

				Map<String, BaseRuleImpl> mapSimilarKeys = mapResults.get(insName);
				if (mapSimilarKeys == null) {
					mapSimilarKeys = new HashMap<>();
					mapResults.put(insName, mapSimilarKeys);
				}

				mapSimilarKeys.put(brImpl.getHandle(), brImpl);
			}

			// Metrics for purged decisions.
			if (oLog.isInfoEnabled()) {
				if ( nTotalDecisionCount == 0)
					oLog.debug("No decisions to screen");
				else {
					// Share of screened decisions that were dropped, e.g. 10 total and 7 kept
					// gives 0.3, logged as 30.0%.
					float fPurged =(float)(nTotalDecisionCount - nActualSelectedDecisionCount) / nTotalDecisionCount ;
				oLog.info("Index-Reference Decision Filtering: "
						+ (nTotalDecisionCount - nActualSelectedDecisionCount) + "/" + nTotalDecisionCount
						+ " (" + (fPurged*100.0F) + "%) removed");
				}
			}
		}
		catch (Exception Ex) {
			throw new PRRuntimeError("Unable to read Declarative Change information for: " + mClassName
					+ "; encountered error listing references", Ex);
		}
		if (mapResults == null) {
			return null;
		}
		else {
			return mapResults;
		}
	}

	/**
	 * This method returns the list of keys that can be associated with a
	 * specific "rule class". It also checks a rule configuration if provided to
	 * filter the change rules
	 *
	 * @param aRuleClass
	 *            - class of rule that is interesting for cross-check
	 * @param aConfiguration
	 *            - the rule configuration to match if defined.
	 * @return - zero or more
	 */
	public Object[] getPossibleRuleKeys(String aRuleClass, RulesetList aConfiguration)
	{
		Object[] objFilter = null;
		ArrayList alResult = null;
		synchronized (this) {
			// The lookup runs under the lock, while the filtering works on a snapshot copy taken
			// outside it. Only instance names with at least one rule in a ruleset from
			// aConfiguration are returned, with the version ignored.
			if (getRuleDefinitions().get(aRuleClass) == null) {
				return oEmptyArray;
			}

			if (aConfiguration == null) {
				// With no configuration, every instance name for that rule class is returned,
				// unfiltered.
				return getRuleDefinitions().get(aRuleClass).keySet().toArray();
			}

			objFilter = getRuleDefinitions().get(aRuleClass).entrySet().toArray();
		}

		for (int i = 0; i < objFilter.length; i++) {
			Map.Entry<String, Map<String, BaseRuleImpl>> meKeyRules = (Map.Entry<String, Map<String, BaseRuleImpl>>) objFilter[i];
			boolean bFoundMatch = false;

			Iterator<BaseRuleImpl> iterRules = meKeyRules.getValue().values().iterator();
			while (!bFoundMatch && iterRules.hasNext()) {
				BaseRuleImpl brEntry = iterRules.next();
				if (aConfiguration.containsIgnoreVersion(brEntry.getRuleSetName())) {
					bFoundMatch = true;
					if (alResult == null) {
						alResult = new ArrayList();
					}

					alResult.add(meKeyRules.getKey());
				}
			}
		}

		if (alResult == null) {
			return oEmptyArray;
		}
		return alResult.toArray();
	}

	/**
	 * Accessor for all *changes* for which an interest exists for this class.
	 *
	 * @return - An array of atomic change references.
	 */
	Map<String, List<AtomicChangeReferenceImpl>> getChangeReferences()
	{
		// A fresh empty map is returned when no atomic changes exist, so callers never get null.
		return mAtomicChangeRefs == null ? new HashMap<String, List<AtomicChangeReferenceImpl>>() : mAtomicChangeRefs;
	}

	/**
	 * Accessor for all *rules* defined that may be *referenced* by other
	 * objects. (these are not *action* rules.)
	 *
	 * @return - An array of complex rule references.
	 */
	public Map getRequiredRuleReferences()
	{
		return mRequiredRuleRefs == null ? new HashMap<String, List<RequiredRuleReference>>() : mRequiredRuleRefs;
	}

	/**
	 * This method generates a textual report (primarily for debugging and
	 * ascertaining network correctness) and returns it, in a human readable
	 * format.
	 */
	@Override
	public final String toString()
	{
		StringBuilder sbReport = new StringBuilder(1024);
		sbReport.append("GlobalDeclarativeClass for ").append(mClassName).append('\n');

		sbReport.append("Rules Defined: \n");

		synchronized (this) {
			for (Map<String, Map<String, BaseRuleImpl>> mapEntries : getRuleDefinitions().values()) {
				if (mapEntries == null) {
					continue;
				}
				Iterator<Map.Entry<String, Map<String, BaseRuleImpl>>> iterKeysAndRules = mapEntries.entrySet().iterator();
				while (iterKeysAndRules.hasNext()) {
					Map.Entry<String, Map<String, BaseRuleImpl>> meKeyAndRules = iterKeysAndRules.next();
					sbReport.append('\t').append(meKeyAndRules.getKey()).append('\n');
					Map<String, BaseRuleImpl> mapRules = meKeyAndRules.getValue();
					Iterator<BaseRuleImpl> iterRules = mapRules.values().iterator();
					while (iterRules.hasNext()) {
						BaseRuleImpl brEntry = iterRules.next();
						sbReport.append("\t\t").append(brEntry.getHandle()).append(" [")
						.append(brEntry.getRuleSetName()).append(':').append(brEntry.getRuleSetVersion()).append("]\n");
					}
				}
			}

			sbReport.append("Properties watched:\n");
			if (mAtomicChangeRefs != null) {
				Iterator<Map.Entry<String, List<AtomicChangeReferenceImpl>>> iterAtomChanges = mAtomicChangeRefs.entrySet().iterator();
				while (iterAtomChanges.hasNext()) {
					Map.Entry<String, List<AtomicChangeReferenceImpl>> meRef = iterAtomChanges.next();
					sbReport.append('\t').append(meRef.getKey()).append('\n');
					List<AtomicChangeReferenceImpl> lstWatchers = meRef.getValue();
					for (int i = 0; i < lstWatchers.size(); i++) {
						AtomicChangeReferenceImpl acrEntry = lstWatchers.get(i);
						sbReport.append("\t\tWatched by: ").append(acrEntry.getRuleInsKey()).append('\n');
					}
				}
			}

			sbReport.append("Required Rule Entries:\n");
			if (mRequiredRuleRefs != null) {
				Iterator<Map.Entry<String, List<RequiredRuleReference>>> iterReqRules = mRequiredRuleRefs.entrySet().iterator();
				while (iterReqRules.hasNext()) {
					Map.Entry<String, List<RequiredRuleReference>> meRef = iterReqRules.next();
					sbReport.append('\t').append(meRef.getKey()).append('\n');
					sbReport.append("\tFIXME\n");
				}
			}
		}

		String sReturn = sbReport.toString();
		return sReturn;
	}

	/**
	 * Counts the rules defined for this class.
	 *
	 * @return - The number of rules defined for this class
	 */
	@Override
	public int getRuleCount()
	{
		int nResult = 0;
		synchronized (this) {
			for (Map<String, Map<String, BaseRuleImpl>> mapEntries: getRuleDefinitions().values()) {
				if (mapEntries != null) {
					Iterator<Map<String, BaseRuleImpl>> iterRuleMaps = mapEntries.values().iterator();
					while (iterRuleMaps.hasNext()) {
						Map<String, BaseRuleImpl> mapRulesWithSimilarKeys = iterRuleMaps.next();
						nResult += mapRulesWithSimilarKeys.size();
					}
				}
			}
		}

		return nResult;
	}

	/**
	 * Accessor for all *changes* for which an interest exists for this class.
	 *
	 * @return - The number of watched properties
	 */
	@Override
	public int getPropertyCount()
	{
		int nResult = 0;
		synchronized (this) {
			if (mAtomicChangeRefs != null) {
				nResult = mAtomicChangeRefs.size();
			}
		}

		return nResult;
	}

	/**
	 * Accessor for all *rules* defined that may be *champions* by other
	 * objects.
	 *
	 * @return - The number of complex rules referenced by this class
	 */
	@Override
	public int getRequiredRulesCount()
	{
		int nResult = 0;
		synchronized (this) {
			if (mRequiredRuleRefs != null) {
				nResult = mRequiredRuleRefs.size();
			}
		}

		return nResult;
	}

	/**
	 * Accessor for the RULE keys present in this entry. This is done via the
	 * rule list.
	 *
	 * @return - A list of zero-many rule handles
	 */
	@Override
	public List getRuleKeys()
	{
		ArrayList alResults = new ArrayList();
		synchronized (this) {
			for (Map<String, Map<String, BaseRuleImpl>> mapEntries: getRuleDefinitions().values()) {
				if (mapEntries != null) {
					Iterator<Map<String, BaseRuleImpl>> iterRuleMaps = mapEntries.values().iterator();
					while (iterRuleMaps.hasNext()) {
						Map<String, BaseRuleImpl> mapRulesWithSimilarKeys = iterRuleMaps.next();
						Iterator<BaseRuleImpl> iterRules = mapRulesWithSimilarKeys.values().iterator();
						while (iterRules.hasNext()) {
							BaseRuleImpl brEntry = iterRules.next();
							alResults.add(brEntry.getHandle());
						}
					}
				}
			}
		}

		return alResults;
	}

	/**
	 * Accessor for all *properties* for which an interest exists for this
	 * class.
	 *
	 * @return - A set of interesting properties
	 */
	@Override
	public List getWatchedProperties()
	{
		List alResult = new ArrayList();

		if (mAtomicChangeRefs != null) {
			alResult.addAll(mAtomicChangeRefs.keySet());
		}

		return alResult;
	}

	/**
	 * Accessor for all *rules* defined that may exist for a single change.
	 *
	 * @param aPropertyName
	 *            - The simple property name
	 * @return - A list of rule instance keys
	 */
	@Override
	public List getRulesForWatchedProperty(String aPropertyName)
	{
		ArrayList alResults = new ArrayList();

		if (mAtomicChangeRefs != null) {
			List lstChangeRefs = mAtomicChangeRefs.get(aPropertyName);
			if (lstChangeRefs != null) {
				for (int i = 0; i < lstChangeRefs.size(); i++) {
					alResults.add(((AtomicChangeReferenceImpl) lstChangeRefs.get(i)).getRuleInsKey());
				}
			}
		}

		return alResults;
	}

	/**
	 * Accessor for all *rules* defined that may exist that are referenced by
	 * this class
	 *
	 * @return - A list of required rule references
	 */
	@Override
	public List getRequiredRules()
	{
		ArrayList alResults = new ArrayList();
		if (mRequiredRuleRefs != null) {
			Iterator<List<RequiredRuleReference>> iterRefLists = mRequiredRuleRefs.values().iterator();
			while (iterRefLists.hasNext()) {
				List lstRefs = (List) iterRefLists.next();
				alResults.addAll(lstRefs);
			}
		}

		return alResults;
	}

	/**
	 * This function provides (non-accurate) statistics for debugging and
	 * background reasoning. It should never be used for runtime activity.
	 *
	 * @return - The number of rules processed when loading class
	 */
	int getNumRuleReferences()
	{
		return mNumRuleReferences;
	}

	/**
	 * This function provides (non-accurate) statistics for debugging and
	 * background reasoning. It should never be used for runtime activity.
	 *
	 * @return - The approximate number of change references contained in the
	 *         agent
	 *
	 */
	int getNumChangeReferences()
	{
		return mNumChangeReferences;
	}

	/**
	 * This function attempts to estimate the current data size that is
	 * contained within this agent. There is some allowable error here... Again,
	 * this should NEVER be called within real runtime. The *best* use is by the
	 * facade for dumping statistics.
	 *
	 * @return - An approximate size in bytes
	 */
  public int estimateSize()
  {
    int size = 0;

    // Adds eight field slots for this object's fields. The figure is an estimate only.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 8;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mClassName, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUpperCasedAncestorClassName, true, false);
    if (mAtomicChangeRefs != null) {
    	size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
    	for (Map.Entry<String, List<AtomicChangeReferenceImpl>> entry : mAtomicChangeRefs.entrySet()) {
    		size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(), true, false);
    		size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
    		for (AtomicChangeReference acr : entry.getValue()) {
    			size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
    			size += ((AtomicChangeReferenceImpl)acr).estimateSize();
    		}
    	}
    }
    if (mRequiredRuleRefs != null) {
    	size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
    	for (Map.Entry<String, List<RequiredRuleReference>> entry : mRequiredRuleRefs.entrySet()) {
    		size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(), true, false);
    		size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
    		for (RequiredRuleReference rrr : entry.getValue()) {
    			size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
    			size += rrr.estimateSize();
    		}
    	}
    }
    // Entries in the rule-definition map may be null, so each value is checked before it is
    // walked.
    if(getRuleDefinitions() != null) {
    	for (Map<String, Map<String, BaseRuleImpl>> map1 : getRuleDefinitions().values()) {
    		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField();
    		if (map1 != null) {
    			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
    			for (Map.Entry<String, Map<String, BaseRuleImpl>> entry1 : map1.entrySet()) {
    				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
    				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
    				for (Map.Entry<String, BaseRuleImpl> entry2 : entry1.getValue().entrySet()) {
    					size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    					size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);
    					size += entry2.getValue().estimateDataSize();
    				}
    			}
    		}
    	}
    }
    return size;
  }

  public Collection<RuleCandidate> getAllRuleCandidatesForInsId(final String aInstanceClass,
			final String aInsId) {
		// The lookup key is the class name joined to the id and upper-cased, e.g. class "A" and id
		// "b" give "AB". It has to match the instance-name keys built in listRuleDefinitions.
		String insName = StringUtils.toUpperCase(null, mClassName + aInsId);
		synchronized (this) {
			if (getRuleDefinitions().get(aInstanceClass) != null) {
				final Map<String, BaseRuleImpl> insKeyToBaseRules = getRuleDefinitions().get(aInstanceClass)
						.get(insName);
				if (insKeyToBaseRules != null) {
					// A copy is returned, so callers can change it without touching the cache.
					return new HashSet<>(insKeyToBaseRules.values());
				}
			}
			return Collections.emptySet();
		}
	}

	/**
	 * Map from rule objclass to instance name to rule handle to rule
	 */
	private Map<String, Map<String, Map<String, BaseRuleImpl>>> getRuleDefinitions() {
		return mRuleDefinitions;
	}

	public Set<String> getAllDeclarativeRuleClasses(){
		// This returns the live key set of the map, not a copy, and it is read without the lock.
		return mRuleDefinitions.keySet();
	}
}
