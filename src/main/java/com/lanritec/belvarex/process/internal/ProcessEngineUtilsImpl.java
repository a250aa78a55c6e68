package com.lanritec.belvarex.process.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.priv.processengine.ServiceLevelUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.context.IRuleApplicationConclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The adapter class implementation for ProcessEngineUtils interface.
 */
public class ProcessEngineUtilsImpl implements ProcessEngineUtils {
	private static final String VERSION = ModuleVersion
			.register("$Id: ProcessEngineUtilsImpl.java 194407 2016-05-25 09:22:07Z DevUserThree $");

	private ProcessEngineUtilsImpl() {
	}

	/**
	 * General logger; starting-flow flush messages go to the separate category logger below so
	 * they can be enabled on their own.
	 */
	private static final LogHelper oLog = new LogHelper(ProcessEngineUtilsImpl.class);

	private static final LogHelper oLogStartingFlows = new LogHelper("com.lanritec.belvarex.bpm.startingflows");

	/**
	 * Eagerly built singleton; the private constructor keeps it the only instance.
	 */
	private static final ProcessEngineUtilsImpl gInstance = new ProcessEngineUtilsImpl();

	/**
	 * Returns a reference to the Process class manager.
	 *
	 * @return Returns a reference to the Process class manager.
	 */
	public static final ProcessEngineUtilsImpl getInstance() {
		return gInstance;
	}

	/**
	 * Get the conclusion data for the given application and the category
	 *
	 * @param aAppName
	 *            application name
	 * @param aAppVersion
	 *            application version
	 * @param WorkPool
	 *            work pool name
	 * @param type
	 *            is it starting flow or Lock Information
	 * @return page containing the starting flows or properties for a given WorkPool
	 */
	private ClipboardPage getFromConclusion(String aAppName, String aAppVersion, String WorkPool, String type) {
		// Get the application and the applications it depends on
		HashMap<String, Set> theApplicationList = new HashMap<String, Set>();

		// Fills the map with one entry per application in the dependency chain, keyed
		// "NAME!VERSION" in upper case; if the database open fails, the map stays empty and no
		// conclusions are read.
		getApplicationRuleSetList(aAppName, aAppVersion, theApplicationList);
		boolean tmpCustom = false;
		PRThread thread = ThreadContainer.get();
		ClipboardPage cpConclusionData = null;
		// Only STARTINGFLOWS, LOCKTIMEOUT and LOCKINGMODE create a page; any other type returns
		// null from this method.
		if (type.equalsIgnoreCase("STARTINGFLOWS")) {
			cpConclusionData = thread.createPage("Code-Pega-List", "cpStartingFlows");
			// Caps the result list at 1000 records for the list page.
			cpConclusionData.putString("pyMaxRecords", "1000");
		} else if (type.equalsIgnoreCase("LOCKTIMEOUT") || type.equalsIgnoreCase("LOCKINGMODE")) {
			cpConclusionData = thread.createPage("Code-Pega-List", "");
		}

		if (theApplicationList != null) {
			// for each of these applications,

			Iterator<String> iter = theApplicationList.keySet().iterator();
			// Collects instance handles of matched flows; it is filled but not read after the
			// loop.
			Set sTempList = new HashSet();

			while (iter.hasNext()) {
				String sAppInsId = iter.next();

				// get the conclusion for the application
				IRuleApplicationConclusion iracApp = PREngineProvider.getProcess().getRuleApplicationConclusion(
						((IPRRequestor) thread.getRequestor()).getTenantIdentifier(), sAppInsId);

				if (iracApp != null) {
					HashMap<String, Map<String, String>> tempMap = iracApp.getStartingFlowsFromConclusion(
							((IPRRequestor) thread.getRequestor()).getTenantIdentifier(), sAppInsId);

					if (type.equalsIgnoreCase("STARTINGFLOWS")) {
						if (tempMap != null) {
							Iterator<String> iterator = tempMap.keySet().iterator();
							while (iterator.hasNext()) {
								String sKey = iterator.next();
								// Keys have the form "prefix:pool"; the work pool is everything
								// after the first colon, and a key with no colon is compared whole
								// because indexOf gives -1 and the substring starts at 0.
								String sWorkPool = sKey.substring(sKey.indexOf(":") + 1, sKey.length());
								if ((sWorkPool.equals(WorkPool))) {
									Map sStartingFlows = tempMap.get(sKey);
									Object insKey = sStartingFlows.get("pxInsHandle");
									sTempList.add(insKey);
									// Appends one result page per matching flow, so flows from
									// several applications in the chain are all listed.
									cpConclusionData
											.getProperty(".pxResults(<append>)")
											.getPageValue()
											.putAll(sStartingFlows);
								}
							}
						}
					} else if (type.equalsIgnoreCase("LOCKTIMEOUT")) {
						// The first application in the chain with a custom timeout decides;
						// tmpCustom stops later ones from being checked. HashMap key order is not
						// defined, but the result only records that one exists.
						if (!tmpCustom && iracApp.isCustomLockTimeoutSet()) {
							cpConclusionData.putString("lockTimeout", "true");
							tmpCustom = true;
						}
					} else if (type.equalsIgnoreCase("LOCKINGMODE")) {
						if (!tmpCustom && iracApp.isCustomLockingModeSet()) {
							cpConclusionData.putString("lockingMode", "true");
							tmpCustom = true;
						}
					}
				}
			}
		}
		return cpConclusionData;
	}

	private RuleApplicationConclusion getConclsuion(String appId, TenantIdentifier tiRef) {
		RuleApplicationConclusion.StaticHelper helper = new RuleApplicationConclusion.StaticHelper();
		RuleApplicationConclusion conclusion = helper.get();
		// Conclusion-cache keys are upper case, so the id is normalized before lookup; the tenant
		// argument is not used in the lookup.
		appId = appId.toUpperCase();

		RuleApplicationConclusion resultConc = (RuleApplicationConclusion) PREngineProvider.getExec()
				.getConclusionCache().get(conclusion.getTypeID(), appId, conclusion.getVersion());

		return resultConc;

	}

	/**
	 * Checks if a custom locking mode is set for an app or not
	 *
	 * @param aAppName
	 *            application name
	 * @param aAppVersion
	 *            application version
	 * @return isCustomLockingModeSet
	 */
	@Override
	public boolean isCustomLockingModeSet(String aAppName, String aAppVersion, PRThread thread) {
		// Application ids take the form "name!version", for example "MyApp!01.01.01".
		String appId = aAppName + "!" + aAppVersion;
		PRThread localThread = ThreadContainer.get();
		// The thread bound to the current context wins over the passed-in thread; the parameter is
		// used only when none is bound.
		if (localThread != null) {
			thread = localThread;
		}
		TenantIdentifier tiRef = ((IPRRequestor) thread.getRequestor()).getTenantIdentifier();
		RuleApplicationConclusion resultConc = getConclsuion(appId, tiRef);

		if (resultConc != null) {
			return resultConc.isCustomLockingModeSet();
		} else {
			// Cache miss: this rebuilds the answer by walking the application chain. An absent or
			// empty "lockingMode" value means false.
			ClipboardPage cpConclusiondata = getFromConclusion(aAppName, aAppVersion, null, "LOCKINGMODE");
			boolean bCustLockMode = false;
			String sLockMode = cpConclusiondata.getString("lockingMode");
			if (sLockMode != null && sLockMode.length() > 0) {
				bCustLockMode = Boolean.parseBoolean(sLockMode);
			}
			return bCustLockMode;
		}

	}

	/**
	 * Checks if the Custom lock timeout is set for an app or not
	 *
	 * @param aAppName
	 *            application name
	 * @param aAppVersion
	 *            application version
	 * @return isCustomLockTimeoutSet()
	 */

	@Override
	public boolean isCustomLockTimeOutSet(String aAppName, String aAppVersion, PRThread thread) {
		String appId = aAppName + "!" + aAppVersion;

		PRThread localThread = ThreadContainer.get();
		if (localThread != null) {
			thread = localThread;
		}

		TenantIdentifier tiRef = ((IPRRequestor) thread.getRequestor()).getTenantIdentifier();
		RuleApplicationConclusion resultConc = getConclsuion(appId, tiRef);

		if (resultConc != null) {
			return resultConc.isCustomLockTimeoutSet();
		} else {
			// Same fallback as for locking mode, reading the "lockTimeout" flag instead.
			ClipboardPage cpConclusiondata = getFromConclusion(aAppName, aAppVersion, null, "LOCKTIMEOUT");
			boolean bCusttimeOut = false;
			String sTimeOut = cpConclusiondata.getString("lockTimeout");
			if (sTimeOut != null && sTimeOut.length() > 0) {
				bCusttimeOut = Boolean.parseBoolean(sTimeOut);
			}
			return bCusttimeOut;
		}
	}

	/**
	 * Get the starting flows for the given pool and the Application
	 *
	 * @param aAppName
	 *            application name
	 * @param aAppVersion
	 *            application version
	 * @param WorkPool
	 *            name to get starting flows for
	 * @return list of starting flows for the work pool if available by querying
	 *         the conclusion cache
	 */
	@Override
	public ClipboardPage getStartingFlows(String aAppName, String aAppVersion, String WorkPool) {
		// Returns null only when the type string is unrecognized, which cannot happen with this
		// constant.
		ClipboardPage cpStartingFlows = getFromConclusion(aAppName, aAppVersion, WorkPool, "STARTINGFLOWS");
		// Getting the required Properties in the above application based on the
		// category

		return cpStartingFlows;
	}

	/**
	 * Method to get all the rule sets in an application, including dependent
	 * rule sets.
	 * 
	 * @param sApplicationName
	 *            application to search for
	 * @param sApplicationVersion
	 *            version of the application to search for
	 * @param aApplicationList
	 *            list of rulesets in the application
	 */
	public void getApplicationRuleSetList(String sApplicationName, String sApplicationVersion,
			HashMap<String, Set> aApplicationList) {
		// The memo check stops repeated work and ends recursion when an application is reached a
		// second time; the keys match the upper-cased "NAME!VERSION" form stored once it is opened.
		if (aApplicationList
				.containsKey(sApplicationName.toUpperCase() + "!" + sApplicationVersion.toUpperCase())) {
			return;
		}
		PRThread thread = ThreadContainer.get();

		Set sRSList = new HashSet();

		ClipboardPage pgApplication = thread.createPage("Rule-Application", "");
		pgApplication.putString("pyProductName", sApplicationName);
		pgApplication.putString("pyProductVersion", sApplicationVersion);

		ClipboardPage pgOpenResult = null;
		ClipboardPage dpApplication = null;
		try {
			// The second argument is false; if the application is not found, the result is null
			// and nothing is added to the map.
			pgOpenResult = thread.getDatabase().open(pgApplication, false);
		} catch (DatabaseException dbEx) {
			oLog.error("Unable to open user's application", dbEx);
			return;
		}

		if (pgOpenResult != null) {
			ClipboardProperty aRuleset = null;
			aRuleset = pgOpenResult.getProperty(".pyRuleSetList");
			Iterator iter = aRuleset.iterator();
			while (iter.hasNext()) {
				String strRuleSetVersion = ((ClipboardProperty) iter.next()).getStringValue();
				// Only entries that contain a colon after position 0, such as "MyRules:01-01", are
				// kept; a bare ruleset name is skipped.
				if (!strRuleSetVersion.equals("") && strRuleSetVersion != null) {
					int nColon = strRuleSetVersion.lastIndexOf(":");
					if (nColon > 0) {
						sRSList.add(strRuleSetVersion);

					}
				}

			}

			aRuleset = pgOpenResult.getProperty(".pyProdRuleSetList");
			iter = aRuleset.iterator();
			while (iter.hasNext()) {
				String strRuleSetVersion = ((ClipboardProperty) iter.next()).getStringValue();
				if (!strRuleSetVersion.equals("") && strRuleSetVersion != null) {
					int nColon = strRuleSetVersion.lastIndexOf(":");
					if (nColon > 0) {
						sRSList.add(strRuleSetVersion);

					}
				}
			}

			aRuleset = pgOpenResult.getProperty(".pyCmpShrRuleSetsList");
			iter = aRuleset.iterator();
			while (iter.hasNext()) {
				String strRuleSetVersion = ((ClipboardProperty) iter.next()).getStringValue();
				if (!strRuleSetVersion.equals("") && strRuleSetVersion != null) {
					int nColon = strRuleSetVersion.lastIndexOf(":");
					if (nColon > 0) {
						sRSList.add(strRuleSetVersion);

					}
				}
			}

			aApplicationList.put(
					sApplicationName.toUpperCase() + "!" + sApplicationVersion.toUpperCase(), sRSList);
			// If the application lists more than one parent application
			// then we would not look for pyDependsOnName/pyDependsOnVersion
			// Else, we will look for it.
			ClipboardProperty depApplicationList = pgOpenResult.getProperty(".pyDependsOnList");
			// A single parent from pyDependsOnName/pyDependsOnVersion is used only when
			// pyDependsOnList is empty.
			if (depApplicationList == null || depApplicationList.isEmpty()) {
				Set dependAppSet = new HashSet();

				String strParentAppName = pgOpenResult.getString("pyDependsOnName");
				String strParentAppVersion = pgOpenResult.getString("pyDependsOnVersion");

				if (strParentAppName.length() > 0 && strParentAppVersion.length() > 0) {
					// This skips a parent already in the map, including one still being built
					// higher up in a cycle.
					if (!aApplicationList.containsKey(strParentAppName.toUpperCase() + "!"
							+ strParentAppVersion.toUpperCase())) {
						getApplicationRuleSetList(strParentAppName, strParentAppVersion,
								aApplicationList);
					}
					// The parent's rulesets are merged in, so each map entry holds its own
					// rulesets plus those of all its ancestors.
					dependAppSet = aApplicationList.get(strParentAppName.toUpperCase() + "!"
							+ strParentAppVersion.toUpperCase());
					if (null != dependAppSet) {
						sRSList.addAll(dependAppSet);
					}
				}
			} else {
				Set parentRuleSetList = new HashSet();
				Iterator appIter = depApplicationList.iterator();
				while (appIter.hasNext()) {
					dpApplication = ((ClipboardProperty) appIter.next()).getPageValue();
					String strParentAppName = dpApplication.getString("pyAppName");
					String strParentAppVersion = dpApplication.getString("pyAppVersion");
					if (strParentAppName.length() > 0 && strParentAppVersion.length() > 0) {
						if (!aApplicationList.containsKey(strParentAppName.toUpperCase() + "!"
								+ strParentAppVersion.toUpperCase())) {
							getApplicationRuleSetList(strParentAppName, strParentAppVersion,
									aApplicationList);
						}
						parentRuleSetList = aApplicationList.get(strParentAppName.toUpperCase() + "!"
								+ strParentAppVersion.toUpperCase());
						if (null != parentRuleSetList) {
							sRSList.addAll(parentRuleSetList);
						}
					}
				}
			}
			// Stored again after the parents; the same set was entered before them, so a cycle
			// between applications ends at the check at entry.
			aApplicationList.put(
					sApplicationName.toUpperCase() + "!" + sApplicationVersion.toUpperCase(), sRSList);
		}

	}

	// flush conclusion
	@Override
	public void flushConclusion(String aInsId) {
		if (oLogStartingFlows.isDebugEnabled()) {
			oLogStartingFlows.debug("flushConclusion(): " + aInsId);
		}
		String upperCaseKey = aInsId.toUpperCase();
		// Cache keys are upper case, so the id is normalized to match the key used when storing.
		PREngineProvider.getExec().getConclusionCache().flushApplicationConclusion(upperCaseKey, true);
	}

	@Override
	public void flushConclusionsByWorkPool(String aWorkPool) {
		if (oLogStartingFlows.isDebugEnabled()) {
			oLogStartingFlows.debug("flushConclusionsByWorkPool(): " + aWorkPool);
		}
		PREngineProvider.getExec().getConclusionCache()
				.flushRuleApplicationConclusionsByToken("Application", aWorkPool, true);
	}

	/**
	 * Builds a new map on each call through the singleton; keys are upper-cased "NAME!VERSION" ids
	 * for the application and every ancestor that was found.
	 */
	public static HashMap getAppRuleSetList(String aApplicationName, String aApplicationVersion) {
		HashMap<String, Set> theApplicationList = new HashMap<String, Set>();

		gInstance.getApplicationRuleSetList(aApplicationName, aApplicationVersion, theApplicationList);

		return theApplicationList;
	}

	// Classes marked as the default of their category
	private static final Set<String> gFirstClasses = new HashSet<String>(Arrays.asList(new String[] {
			"Rule-Obj-Property",
			"Rule-Obj-Flow",
			"Rule-Declare-DecisionTree",
			"Rule-HTML-Harness",
			"Rule-Connect-BPEL",
			"Rule-File-eForm",
			"Data-Admin-ServicePackage",
			"Rule-Service-BPEL",
			"Rule-Obj-ReportDefinition",
			"Rule-Obj-Activity",
			"Rule-Simulator-Scenario",
			"Rule-Access-Role-Name",
			"Data-Admin-Organization",
			"Rule-Obj-Class", "Rule-Application", "Rule-Method" }));

	@Override
	public void getClassesByCategory(PublicAPI aTools, ClipboardPage aDestinationPage,
			boolean aSupportDefaultClassForCategory) {
		// By default, WB-internal categories are included for users who have the PegaDeveloper
		// ruleset.
		getClassesByCategory(aTools, aDestinationPage, aSupportDefaultClassForCategory, true);
	}

	@Override
	public void getClassesByCategory(PublicAPI aTools, ClipboardPage aDestinationPage,
			boolean aSupportDefaultClassForCategory, boolean aIncludeWBInternalForPegaDevelopers) {
		// Get list of rule sets so that only classes in my rulesets are
		// included -- this will suppress the rules
		// that are not included in this application.
		Set<String> rsnSet = new HashSet<String>();
		// Only classes whose ruleset is in the requestor's ruleset list are shown; names are
		// compared without versions.
		RulesetList rsl = ((IAuthorization) aTools.getAuthorizationHandle()).getRuleSets();
		for (int x = 0; x < rsl.size(); x++) {
			rsnSet.add(rsl.get(x).getName());
		}

		boolean includeWBInternal = aIncludeWBInternalForPegaDevelopers
				&& rsnSet.contains("PegaDeveloper");

		TenantIdentifier tiCurrent = ((IPRRequestor) aTools.getRequestor()).getTenantIdentifier();

		// A TreeMap with TreeSets gives sorted category labels and class entries; a leading "1"
		// sorts default classes before the others only when the rest of the entry text would not
		// already come first.
		Map<String, Set<String>> classesByCategory = new TreeMap<String, Set<String>>();

		ClassDefinition rule = aTools.getDatabase().getClassDef("Rule-");
		Iterator<ClassDefinition> childIter = rule.getDescendantIter();
		while (childIter.hasNext()) {
			ClassDefinition child = childIter.next();
			handleChild(tiCurrent, child, rsnSet, classesByCategory, includeWBInternal,
					aSupportDefaultClassForCategory, aTools);
		}

		ClassDefinition data = aTools.getDatabase().getClassDef("Data-");
		childIter = data.getDescendantIter();
		while (childIter.hasNext()) {
			ClassDefinition child = childIter.next();
			handleChild(tiCurrent, child, rsnSet, classesByCategory, includeWBInternal,
					aSupportDefaultClassForCategory, aTools);
		}

		Iterator<String> keyIter = classesByCategory.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();

			ClipboardPage catPage = aDestinationPage.getPage(".pzCategory(<append>)");

			catPage.putString("pyLabel", key);

			Set<String> s = classesByCategory.get(key);
			Iterator<String> classIter = s.iterator();

			while (classIter.hasNext()) {
				String classInfo = classIter.next();

				ClipboardPage classPage = catPage
						.getPage(".pzRuleType(<append>)");

				int tab = classInfo.indexOf('\t');
				if (tab < 0) {
					if (oLog.isDebugEnabled()) {
						oLog.error("getClassesByCategory(): Error parsing '" + classInfo + "'");
					}
					continue;
				}
				// A leading "1" marks the default class of its category and is removed from the
				// class name.
				String className = classInfo.substring(classInfo.startsWith("1") ? 1 : 0, tab);

				int endTab = classInfo.indexOf('\t', tab + 1);
				if (endTab < 0) {
					if (oLog.isDebugEnabled()) {
						oLog.error("getClassesByCategory(): Error parsing '" + classInfo + "'");
					}
					continue;
				}

				String label = classInfo.substring(tab + 1, endTab);
				// Entries are encoded as "[1]class\tlabel\tstatus", as built in handleChild;
				// malformed entries are skipped and logged only when debug is on.
				String status = classInfo.substring(endTab + 1);

				classPage.putString("pyClassName", className);
				classPage.putString("pyLabel", label);
				classPage.putString("pyMethodStatus", status);
			}
		}
	}

	private void handleChild(TenantIdentifier aForTenant, ClassDefinition child, Set<String> rsnSet,
			Map<String, Set<String>> classesByCategory, boolean includeWBInternal,
			boolean aSupportDefaultClassForCategory, PublicAPI aTools) {
		if (!child.isConcrete()) {
			return;
		}
		if (!rsnSet.contains(child.getRuleSetName())) {
			return;
		}
		// In a multi-tenant environment, skip classes that are missing from
		// the class map.
		if (PREngineProvider.getData().isMultiTenantEnvironment()
				&& PREngineProvider.getData().getClassMap().getDefOrNull(child.getName()) == null) {
			return;
		}
		String name = child.getName();

		ClassInfoConclusion.I conclusion = null;
		try {
			conclusion = PREngineProvider.getData().getDictionaryCacheStaticCaller()
					.getClassInfoConclusion(aForTenant, name);
		} catch (PRRuntimeException e) {
			// exception - in such case the conclusion is null so we fall to
			// check if there is no conclusion below.
		}
		if (conclusion != null) {
			String cat = conclusion.getCategory();
			// Classes with no category are never listed.
			if (cat == null || cat.length() == 0) {
				return;
			}
			if (cat.equalsIgnoreCase("WB-internal") && !includeWBInternal) {
				return;
			}

			String label = conclusion.getLabel();
			String methodStatus = conclusion.getMethodStatus();
			// Deprecated classes are hidden only when the pyEnableDeprecation when-rule is true;
			// it is evaluated again for each class.
			if (enableDeprecation(aTools) && "Deprecated".equals(methodStatus)) {
				return;
			}
			Set s = classesByCategory.get(cat);
			if (s == null) {
				s = new TreeSet<String>();
				classesByCategory.put(cat, s);
			}
			if (aSupportDefaultClassForCategory && gFirstClasses.contains(name)) {
				s.add("1" + name + "\t" + label + "\t" + methodStatus);
			} else {
				s.add(name + "\t" + label + "\t" + methodStatus);
			}
		}
	}

	private boolean enableDeprecation(PublicAPI tools) {
		StringMap whenParams = new HashStringMap();
		whenParams.putString("pxObjClass", "Rule-Obj-When");
		whenParams.putString("pyClassName", "@baseclass");
		whenParams.putString("pyBlockName", "pyEnableDeprecation");
		return tools.evaluateWhen(whenParams);
	}

	/**
	 * Get the Service Level Utils
	 */
	@Override
	public ServiceLevelUtils getServiceLevelUtils() {

		// The SLA queue utilities (ServiceLevelUtilsImpl) stand in no part of the build yet.
		throw new UnsupportedOperationException("com.lanritec.belvarex.process.internal.ServiceLevelUtilsImpl is not in the build");

	}

}
