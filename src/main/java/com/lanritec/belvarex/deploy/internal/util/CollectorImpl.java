/*
 * Gathers database instances for an export into one of two inventories: a search-and-replace
 * inventory when the collector is built with search strings, otherwise a ParInventory. Product,
 * application, ruleset, class and key requests become list queries or key lookups
 * (addSpecInstances, addKey). Most resulting instances pass through addPage, which filters them,
 * stores them with putPage and then pulls in link pages, application metadata and, when enabled,
 * work-related instances. Per-ruleset list templates are rebuilt by clearTemplates and filled by
 * loadTemplates before a ruleset's classes are listed. Include flags and the exclusion set are
 * shared fields that product and application steps override and restore, while export metadata
 * accumulates across calls.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.PageListSpecification;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.deploy.external.util.ICollector;
import com.lanritec.belvarex.deploy.internal.export.ListViewProcessor;
import com.lanritec.belvarex.deploy.internal.export.ReportDefinitionProcessor;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.deploy.internal.inventory.SearchInventoryImpl;
import com.lanritec.belvarex.deploy.internal.revalidate.export.CaptureRevalidateMetadata;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.ExportMetadataImpl;
import com.lanritec.belvarex.priv.rulemgmt.HFixMetadata;
import com.lanritec.belvarex.priv.rulemgmt.IExportMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.ProductMetadata;
import com.lanritec.belvarex.priv.rulemgmt.UpdateDependentAppsMetadata;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collects instances for export, either into a search inventory (search and
 * replace) or into a ParInventory.
 */

public class CollectorImpl implements ICollector {
	private static final String VERSION = ModuleVersion.register(
			"$Id: CollectorImpl.java 185062 2016-04-01 08:49:49Z builder $");
	/**
	 * Protected, static logger created for this class, so subclasses log under the same name.
	 */
	protected static final LogHelper oLog = new LogHelper(CollectorImpl.class);

	/**
	 * Fixed by the constructor from whether a search object was given. It selects the inventory
	 * that putPage writes to and getInventory returns, and it makes shouldSkipClass skip History-
	 * classes. Only the matching one of mSearchInventory and mParInventory is created; the other
	 * stays null.
	 */
	private boolean isSearchInventory;
	/**
	 * List-specification templates rebuilt by clearTemplates. mSpecForAll carries no ruleset
	 * criteria and serves non-rule classes, mSpecForRule is filtered by ruleset name, and
	 * mSpecForRuleResolved by ruleset name plus the version range added by loadTemplates. addClass
	 * uses them only when called with useTemplates.
	 */
	private ClipboardPage mSpecForAll = null;
	private ClipboardPage mSpecForRule = null;
	private ClipboardPage mSpecForRuleResolved = null;
	private EngineDatabase mDB;
	/**
	 * Keys of link pages already stored. addPage consults it, so each link instance is put once
	 * for the life of the collector, however many pages refer to it.
	 */
	private Set<String> mLinks = null;
	/**
	 * Keys of application metadata pages already stored, used by addPage in the same once-only way
	 * as mLinks.
	 */
	private Set<String> mDRAMs = null;
	/**
	 * Upper-cased class names filled by excludeClasses and checked by shouldSkipClass.
	 * addClassPageList restores a copy after a descendant walk, so row-specific exclusions
	 * disappear afterwards.
	 */
	private HashSet mExclusionSet = new HashSet();

	private ParInventory mParInventory = null;
	private SearchInventoryImpl mSearchInventory = null;
	/**
	 * Name and padded version range of the ruleset whose templates are loaded; all three are null
	 * after clearTemplates. addClass compares the name with a non-rule class's ruleset, and
	 * addSpecInstances uses the range to drop Rule-RuleSet-Version pages outside it.
	 */
	private String mRuleSetName = null;
	private String mMinVersion = null;
	private String mMaxVersion = null;
	private boolean mForceDescendingSearch = false;
	/**
	 * Parallel lists used only in search mode: the string at index i of mReplaceStrings replaces
	 * the one at index i of mSearchStrings.
	 */
	private ArrayList mSearchStrings = null;
	private ArrayList mReplaceStrings = null;
	private boolean mIncludeRelatedWorkClasses = false;
	private boolean mExcludeNonRuleResolvedRules = false;
	private boolean mIncludeVersionsOutsideRange = false;
	/**
	 * Class names from the product's pyNonVersionedRulesExcluded list. addProduct appends to it
	 * and nothing in this class removes entries; addPage consults it only while
	 * mHonorGlobalExclusions is set.
	 */
	private List<String> mNonVersionedGlobalExclusionRules = new ArrayList<String>();
	/**
	 * Set by addProduct for its application and included-ruleset phases and cleared after them.
	 * While it is set, addPage skips pages whose class is in mNonVersionedGlobalExclusionRules.
	 */
	private boolean mHonorGlobalExclusions = false;
	/**
	 * True only while addProduct adds its applications. It makes addPage record globally excluded
	 * pages in the metadata, and makes delta ruleset lists capture the versions they leave out.
	 */
	private boolean mIsExportByApplication = false;
	/**
	 * Cleared by setSkipLoggingOfMissingInstances. When false, addKey stays silent about missing
	 * keys and clears the thread's step status after a failed open.
	 */
	private boolean logErrorsForMissingInstances = true;
	/**
	 * Accumulates dependency, deployment, dependent-application and non-versioned-rule metadata
	 * for the whole export; getExportMetadata hands out this same object.
	 */
	private IExportMetadata mExportMetadata = new ExportMetadataImpl();
	/**
	 * Counts list specifications whose execution or iteration threw inside addSpecInstances; other
	 * failures are only logged.
	 */
	private int mErrorCount = 0;

	/**
	 * Include flags read by addRuleSet and addApplication. Product rows and system-specific
	 * rulesets override them for one step and then restore the earlier values, so setters called
	 * before addProduct still apply after it.
	 */
	private boolean mIncludeAssociatedData = false;
	private boolean mScanForTemplates = false;
	private boolean mIncludeRuleHistory = false;
	private boolean mIncludeDataTables = false;
	/**
	 * Application in name:version form while addApplication runs, or while an included ruleset row
	 * names an application context. getPrerequisiteRuleSets then reads the application's rulesets
	 * instead of the ruleset's prerequisites.
	 */
	private String currentApplicationContext = null;

	/**
	 * Any non-null search object, even an empty collection, selects search mode; mapOrder is
	 * passed only to the ParInventory. clearTemplates runs last so that the three list templates
	 * exist before any add call.
	 */
	private CollectorImpl(final EngineDatabase database, final Object search,
			final int mapOrder) {
		mDB = database;
		isSearchInventory = (search != null);
		if (isSearchInventory) {
			mSearchInventory = new SearchInventoryImpl();
			mSearchStrings = new ArrayList();
			mReplaceStrings = new ArrayList();
		} else {
			mParInventory = new ParInventory(mapOrder);
		}
		mLinks = new HashSet();
		mDRAMs = new HashSet();
		clearTemplates();// Clear and load the templates for retrieving all the
							// instances of a class
	}

	/**
	 * Uses 200 as the ParInventory map order when none is given.
	 */
	private CollectorImpl(final EngineDatabase database, final Object search) {
		this(database, search, 200);
	}

	/**
	 * A null replaceString pairs the search string with itself, so matches are found but left
	 * unchanged. A null searchString selects ParInventory mode, and nothing is stored in the
	 * search lists.
	 */
	public CollectorImpl(final EngineDatabase database,
			final String searchString, final String replaceString) {
		this(database, searchString);
		if (isSearchInventory) {
			mSearchStrings.add(searchString);
			if (replaceString == null) {
				mReplaceStrings.add(searchString);
			} else {
				mReplaceStrings.add(replaceString);
			}
			// initialize runs only after both lists are filled, because it pairs them by index.
			initialize();
		}
	}

	/**
	 * With null replaceStrings the search strings double as their own replacements. Otherwise
	 * replaceStrings needs at least as many elements as searchStrings, because initialize reads
	 * both lists by the same index and casts each element to String.
	 */
	public CollectorImpl(final EngineDatabase database,
			final Collection searchStrings, final Collection replaceStrings) {
		this(database, searchStrings);
		if (isSearchInventory) {
			mSearchStrings.addAll(searchStrings);
			if (replaceStrings == null) {
				mReplaceStrings.addAll(searchStrings);
			} else {
				mReplaceStrings.addAll(replaceStrings);
			}
			initialize();
		}
	}

	/**
	 * Builds a ParInventory collector whose map order is parInvSeq.
	 */
	public CollectorImpl(final EngineDatabase database, final int parInvSeq) {
		this(database, null, parInvSeq);
	}

	/**
	 * Builds a ParInventory collector with the default map order.
	 */
	public CollectorImpl(final EngineDatabase database) {
		this(database, null);
	}

	/**
	 * For search and replace string pairs, initialize adds an underscore
	 * variant for every search string that contains dashes.
	 */
	private void initialize() {
		// The bound is re-read on each pass, so appended pairs are visited too; they hold no
		// dashes and add nothing more. For example "my-app" to "new-app" appends "my_app" to
		// "new_app", while "a-b" to "c" appends "a_b" to "c" with the replacement unchanged.
		for (int i = 0; i < mSearchStrings.size(); i++) {
			String aSearchString = (String) mSearchStrings.get(i);
			String aReplaceString = (String) mReplaceStrings.get(i);
			if (aSearchString.indexOf('-') >= 0) {
				aSearchString = aSearchString.replace('-', '_');
				if (aReplaceString.indexOf('-') >= 0) {
					aReplaceString = aReplaceString.replace('-', '_');
				}
				mSearchStrings.add(aSearchString);
				mReplaceStrings.add(aReplaceString);
			}
		}
	}

	/**
	 * Delegates with includeOnlyDelta false, so every version from each ruleset's major version up
	 * to the listed one is exported.
	 */
	@Override
	public boolean addApplication(final String aName, final String aVersion,
			final boolean includeCustomRuleSets,
			final boolean includeSharedRuleSets) {
		return addApplication(aName, aVersion, includeCustomRuleSets,
				includeSharedRuleSets, false);
	}

	/**
	 * Public form that records updateDependentApps as false in the metadata; only
	 * addApplicationPageList passes a row's own setting.
	 */
	@Override
	public boolean addApplication(final String aName, final String aVersion,
			final boolean includeCustomRuleSets,
			final boolean includeSharedRuleSets, final boolean includeOnlyDelta) {
		return addApplication(aName, aVersion, includeCustomRuleSets,
				includeSharedRuleSets, includeOnlyDelta, false);
	}

	/**
	 * Opens the application instance and adds, in order: its mobile assets, a
	 * dependent-application metadata entry, its ruleset lists (custom and shared lists only when
	 * asked) and, when mIncludeDataTables is set, the classes named by its application metadata.
	 * Returns true for a blank name. Returns false when the instance cannot be opened or any
	 * ruleset or class addition fails.
	 */
	private boolean addApplication(final String aName, final String aVersion,
			final boolean includeCustomRuleSets,
			final boolean includeSharedRuleSets, final boolean includeOnlyDelta,
			final boolean updateDependentApps) {
		try {
			// Set before any check so getPrerequisiteRuleSets sees it during the ruleset
			// additions; the finally block clears it on every exit, including the early returns.
			currentApplicationContext = aName + ":" + aVersion;

			ClipboardPage aInstancePage = ClipboardPageFactory.acquire();
			boolean result = true;

			// A null or empty name is treated as nothing to add rather than as an error.
			if (Strings.isNullOrEmpty(aName)) {
				return true;
			}

			aInstancePage.putString("pxObjClass", "Rule-Application");
			aInstancePage.putString("pyProductName", aName);
			aInstancePage.putString("pyProductVersion", aVersion);

			try {
				// The page carries only the class and the product name and version as keys. open
				// replaces it with the stored instance, or with null when none exists.
				aInstancePage = mDB.open(aInstancePage, false);
			} catch (final DatabaseException e) {
				oLog.error("The collector was unable to add the application "
						+ aName + " " + aVersion, e);
				return false;
			}

			if (aInstancePage == null) {
				oLog.warnForced("The application " + aName + " " + aVersion
						+ " does not exist, it was not added to the collection.");
				return false;
			}

			addMobileAssets(aInstancePage);
			mExportMetadata
					.addUpdateDependentAppsMetadata(new UpdateDependentAppsMetadata(
							aName, aVersion, updateDependentApps));
			// Each list result is and-ed in, so a failed ruleset does not stop the others but
			// still makes the call return false.
			result &= addRuleSetPropertyList(aInstancePage, "pyRuleSetList",
					includeOnlyDelta);
			if (includeCustomRuleSets) {
				result &= addRuleSetPropertyList(aInstancePage,
						"pyProdRuleSetList", includeOnlyDelta);
			}
			if (includeSharedRuleSets) {
				result &= addRuleSetPropertyList(aInstancePage,
						"pyCmpShrRuleSetsList", includeOnlyDelta);
			}
			if (mIncludeDataTables) {
				StringMap smDRAM = null;
				String dataClassName = null;

				// Application metadata is looked up by the opened application's pzInsKey. Each
				// entry's pyMetadataKey is taken as a data class, and its own instances are added
				// without descendants.
				final Iterator iter = getDataRuleAppMetadatas(
						aInstancePage.getString("pzInsKey")).iterator();

				while (iter.hasNext()) {
					smDRAM = (StringMap) iter.next();

					// get instances for the data tables
					// belonging to the application being exported
					dataClassName = smDRAM.getString("pyMetadataKey");
					result &= addClass(dataClassName, false);
				}
			}
			return result;
		} finally {
			currentApplicationContext = null;
		}
	}

	/**
	 * Adds each application row of pyApplicationsIncluded using that row's flags. The three
	 * include fields are saved before each row and restored after it, so one row's settings reach
	 * neither the next row nor the later steps of addProduct.
	 */
	private boolean addApplicationPageList(final ClipboardPage aInstancePage) {
		boolean result = true;
		final ClipboardProperty aInstancePageList = aInstancePage
				.getProperty("pyApplicationsIncluded");
		final Iterator aInstanceListIter = aInstancePageList.iterator();

		while (aInstanceListIter.hasNext()) {
			final ClipboardPage aPage = ((ClipboardProperty) aInstanceListIter
					.next()).getPageValue();
			final String aName = aPage.getString("pyApplicationName")
					.trim();
			final String aVersion = aPage
					.getString("pyApplicationVersion");
			// Only the text true, in any case, enables a flag; empty or other values disable it.
			final boolean includeCustomRuleSets = "true"
					.equalsIgnoreCase(aPage
							.getString("pyIncludeCustomRuleSets"));
			final boolean includeSharedRuleSets = "true"
					.equalsIgnoreCase(aPage
							.getString("pyIncludeSharedRuleSets"));
			final boolean includeOnlyDelta = "true".equalsIgnoreCase(aPage
					.getString("pyIncludeOnlyDelta"));

			final boolean temp = mIncludeAssociatedData;
			final boolean tmpIncludeRuleHistory = mIncludeRuleHistory;
			final boolean tmpIncludeDataTables = mIncludeDataTables;

			// use the settings of the included application
			mIncludeAssociatedData = "true".equalsIgnoreCase(aPage
					.getString("pyIncludeAssociatedRuleSetData"));
			mIncludeRuleHistory = "true".equalsIgnoreCase(aPage
					.getString("pyIncludeRuleHistory"));
			mIncludeDataTables = "true".equalsIgnoreCase(aPage
					.getString("pyIncludeDataTableInstances"));
			boolean updateDependencyApps = "true".equalsIgnoreCase(aPage
					.getString("pyUpdateDependencyApps"));
			// Rows pass their own update-dependent-applications setting, unlike the public
			// addApplication overloads.
			result &= addApplication(aName, aVersion, includeCustomRuleSets,
					includeSharedRuleSets, includeOnlyDelta,
					updateDependencyApps);

			// restore the original values
			mIncludeAssociatedData = temp;
			mIncludeRuleHistory = tmpIncludeRuleHistory;
			mIncludeDataTables = tmpIncludeDataTables;
		}
		return result;
	}

	/**
	 * Lists every instance of the class (and of its descendants when asked) with a fresh
	 * unfiltered spec rather than the ruleset templates.
	 */
	@Override
	public boolean addClass(final String aClass,
			final boolean includeDescendants) {
		return addClass(aClass, includeDescendants, false);
	}

	private boolean addClass(final String aClass,
			final boolean includeDescendants, final boolean useTemplates) {
		return addClass(aClass, includeDescendants, useTemplates, null);
	}

	/**
	 * Walks the class and then, when includeDescendants is set, each descendant from an iterator
	 * taken up front. Returns false only when the starting class has no definition. Skipped
	 * classes and listing failures leave the result true; listing failures are counted in
	 * mErrorCount.
	 */
	private boolean addClass(final String aClass,
			final boolean includeDescendants, final boolean useTemplates,
			final String aWhenFilter) {
		ClassDefinition aClassDefn = PREngineProvider.getData().getClass(
				aClass);
		final Iterator descendantIter;

		if (aClassDefn == null) {
			oLog.error("Could not get class definition for : " + aClass);
			return false;
		}

		descendantIter = aClassDefn.getDescendantIter();
		while (aClassDefn != null) {
			// A skipped class does not stop the walk; its descendants are still checked one by
			// one.
			if (!shouldSkipClass(aClassDefn.getName())) {
				boolean isRule = aClassDefn.isRule();
				// Without templates each class gets a new spec page and the when filter applies;
				// the template branches below ignore aWhenFilter.
				if (!useTemplates) {
					addSpecInstances(aClassDefn,
							createSpecPage(aClassDefn.getName()), aWhenFilter,
							false);
				}
				else if (isRule) {
					oLog.debug("Adding instances of " + aClassDefn.getName());

					/*
					 * Rules using rule resolution are limited to the version
					 * range of the ruleset
					 */
					if (aClassDefn.usesRuleResolution()) {
						addSpecInstances(aClassDefn, mSpecForRuleResolved,
								false);
					} else {
						// Rules without rule resolution are filtered by ruleset name only, so
						// instances of every version of the ruleset are listed.
						addSpecInstances(aClassDefn, mSpecForRule, false);
					}
				} else {
					/* Non-Rules only add if ruleSetName matches what we log */
					if (null == mRuleSetName) {
						// With no ruleset loaded, every instance of the class is listed through
						// the unfiltered template.
						oLog.debug("Adding instances of "
								+ aClassDefn.getName());
						addSpecInstances(aClassDefn, mSpecForAll, false);
					} else if (mRuleSetName.equals(aClassDefn.getRuleSetName())) {
						oLog.debug("Adding instances of "
								+ aClassDefn.getName()
								+ " (Class defn belongs to " + mRuleSetName
								+ ")");
						addSpecInstances(aClassDefn, mSpecForAll, false);
					} else {
						// Marking the class as a rule also keeps the related work and data step
						// below from running for a class outside the ruleset.
						isRule = true; // just so the log doesn't say we are
										// also processing DataInstances
						oLog.debug("Bypassing " + aClassDefn.getName()
								+ " (Class defn does not belong to "
								+ mRuleSetName + ")");
					}
				}

				/*
				 * for concrete non-rule classes, also add the related work or
				 * data instances
				 */
				if (mIncludeRelatedWorkClasses && !isRule
						&& aClassDefn.isConcrete()) {
					// Only concrete non-rule classes reach here. Work- descendants pull their
					// assignments, links and index instances by class; Data- descendants pull
					// their direct instances by pxObjClass.
					if (mDB.getClassDef("Work-").isAncestorOf(
							aClassDefn.getName())) {
						addWorkRelatedClasses(aClassDefn.getName());
					} else if (mDB.getClassDef("Data-").isAncestorOf(
							aClassDefn.getName())) {
						addInstances(aClassDefn.getName(),
								"pxObjClass", aClassDefn.getName(), "=");
					}
				}
			}

			// Without includeDescendants the loop ends after the first class.
			if (includeDescendants && descendantIter.hasNext()) {
				aClassDefn = (ClassDefinition) descendantIter.next();
			} else {
				aClassDefn = null;
			}
		}
		return true;
	}

	/**
	 * Adds each class in sorted order and returns false if any addClass call failed, which happens
	 * only for an unknown class.
	 */
	@Override
	public boolean addClass(final SortedSet<String> classList,
			final boolean includeDescendants) {
		boolean hasErrors = false;
		final Iterator<String> aIter = classList.iterator();

		if (oLog.isDebugEnabled()) {
			oLog.debug("Exporting specification");
		}
		while (aIter.hasNext()) {
			hasErrors |= !addClass(aIter.next(), includeDescendants);
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Added ClassList");
		}
		return !hasErrors;
	}

	/**
	 * For each pyStartingData row, a report definition filter takes precedence over a list view
	 * filter, which takes precedence over a plain class listing with the row's when filter. A row
	 * with an empty class adds nothing.
	 */
	private boolean addClassPageList(final ClipboardPage aInstancePage) {
		HashSet tempSet = null;
		boolean result = true;
		final ClipboardProperty aClassPageList = aInstancePage
				.getProperty("pyStartingData");
		final Iterator aClassListIter = aClassPageList.iterator();

		while (aClassListIter.hasNext()) {
			final ClipboardPage aPage = ((ClipboardProperty) aClassListIter
					.next()).getPageValue();
			final String aClass = aPage.getString("pyDataClass");
			final String aWhenFilter = aPage
					.getString("pyWhenFilter");
			final String aListFilter = aPage
					.getString("pyListFilter");
			final String aRDFilter = aPage
					.getString("pyReportDefinitionFilter");
			final boolean includeDescendants = aPage.getString(
					"pyIncludeDescendants")
					.equalsIgnoreCase("true");

			// Row exclusions apply only to descendant walks, and a shallow copy of the current set
			// is restored after the row. A null pyExcludeClasses empties the set for this row; the
			// restore then undoes that.
			if (includeDescendants) { // back up the previous exclude list for
										// later resetting
				tempSet = (HashSet) mExclusionSet.clone();
				excludeClasses(aPage
						.getString("pyExcludeClasses"));
			}

			if (!aClass.isEmpty()) {
				if (!aRDFilter.isEmpty()) {
					result &= addReportDefinition(aClass, aRDFilter);
				} else {
					if (aListFilter.isEmpty()) {
						result &= addClass(aClass, includeDescendants, false,
								aWhenFilter);
					} else {
						result &= addListView(aClass, aListFilter);
					}
				}
			}
			if (includeDescendants) { // set the Exclude list back to the old
										// version where we haven't added this
										// clients excludeClass
				mExclusionSet = tempSet;
			}
		}
		return result;
	}

	/**
	 * Adds each instance key listed in pyDataInstancesIncluded; empty keys are skipped.
	 */
	private boolean addInstancePageList(final ClipboardPage aInstancePage) {
		boolean result = true;
		final ClipboardProperty aInstancePageList = aInstancePage
				.getProperty("pyDataInstancesIncluded");
		final Iterator aInstanceListIter = aInstancePageList.iterator();

		while (aInstanceListIter.hasNext()) {
			final ClipboardPage aPage = ((ClipboardProperty) aInstanceListIter
					.next()).getPageValue();
			final String aKey = aPage
					.getString("pyDataInstanceInsKey");
			// Database table instances also record the table in the ParInventory's ordered list.
			// The recorded name is everything after the first space, so "DATA-ADMIN-DB-TABLE T!X"
			// records "T!X". This writes to mParInventory, so it needs ParInventory mode.
			if (aKey.startsWith("DATA-ADMIN-DB-TABLE ")) {
				mParInventory.addClassToOrderedTableList(aKey
						.substring(aKey.indexOf(' ') + 1));
			}
			if (!aKey.isEmpty()) {
				result &= addKey(aKey);
			}
		}
		return result;
	}

	/**
	 * Adds a prepared code page through addPage without pulling in work-related classes.
	 */
	public boolean addCode(final ClipboardPage aPage) {
		return addPage(aPage, false);
	}

	/**
	 * addCodePageList: Add the third-party jars listed in pyCodeIncluded to
	 * the inventory.
	 * 
	 * @param aCodePage
	 *            is the source page.
	 */
	protected boolean addCodePageList(final ClipboardPage aCodePage) {
		// The key is the jar, codeset and codeset version joined by spaces, for example "lib.jar
		// CS 01-01-01". A row with any of the three empty is skipped silently. The page is
		// assembled here rather than read from the database.
		boolean result = true;
		final ClipboardProperty aCodePageList = aCodePage
				.getProperty("pyCodeIncluded");
		final Iterator aCodeListIter = aCodePageList.iterator();
		while (aCodeListIter.hasNext()) {
			final ClipboardPage codeInstance = ((ClipboardProperty) aCodeListIter
					.next()).getPageValue();
			final String sJarName = codeInstance.getProperty("pyJar")
					.toString();
			final String sCodeset = codeInstance.getProperty("pyCodeset")
					.toString();
			final String sCodesetVersion = codeInstance.getProperty(
					"pyCodesetVersion").toString();
			String sKey = null;
			if (!"".equals(sJarName) && !"".equals(sCodeset)
					&& !"".equals(sCodesetVersion)) {
				sKey = sJarName + ' ' + sCodeset + ' ' + sCodesetVersion;
			}
			if (sKey != null) {

				ClipboardPage codePage = ClipboardPageFactory.acquire();
				codePage.putString("pzInsKey", sKey);
				codePage.putString("pyRuleSet", sCodeset);
				codePage.putString("pyRuleSetVersion", sCodesetVersion);
				codePage.putString("pxObjClass",
						"Code-ThirdParty-Jar");
				codePage.putString("pyRuleName", sJarName);
				codePage.putString("pyJar", sJarName);
				codePage.putString("pyCodeset", sCodeset);
				codePage.putString("pyCodesetVersion", sCodesetVersion);

				result &= addCode(codePage);
			}
		}
		return result;
	}

	/**
	 * addInstances: Add all instances of a class that match a particular
	 * property/value combination. This is used to build work related instance
	 * lists.
	 * 
	 * @param aClass
	 *            is the class to search
	 * @param aProperty
	 *            is the property to search against
	 * @param aValue
	 *            is the value to test for
	 * @param anOperation
	 *            is the operator (=, like, etc.) to use
	 */
	private void addInstances(final String aClass, final String aProperty,
			final String aValue, final String anOperation) {
		// A class without a definition is skipped silently, so the work-related helpers can name
		// classes that may not exist.
		final ClassDefinition aClassDefn = PREngineProvider.getData()
				.getClass(aClass);

		if (aClassDefn == null) {
			return;
		}

		// The spec is created without a class because addSpecInstances sets pyObjClass from
		// aClassDefn.
		final ClipboardPage aSpecPage = createSpecPage(null);
		PREngineProvider.getData().getLister()
				.addListCriterion(aProperty, anOperation, aValue, null, aSpecPage);
		addSpecInstances(aClassDefn, aSpecPage, false);
	}

	/**
	 * Opens the instance by key and hands it to addPage. Blank keys count as success; a missing
	 * instance or a database error returns false. With template scanning on, a page with a scalar
	 * value starting with the template marker is stored as a template, and that path also lets
	 * addPage pull work-related classes, which the plain path does not.
	 */
	@Override
	public boolean addKey(final String aKey) {
		StringMap aMap;

		if (StringUtils.isBlank(aKey)) {
			return true;
		}

		boolean hasErrors = false;
		try {
			aMap = mDB.open(aKey, false);
			if (aMap == null) {
				if (logErrorsForMissingInstances) {
					oLog.error("Error opening instance with key " + aKey);
				}
				hasErrors = true;
			} else if (mScanForTemplates) {
				// The scan stops at the first scalar property whose value starts with the marker;
				// list and group properties are not examined.
				boolean isTemplate = false;
				final Iterator<String> propertyIter = ((ClipboardPage) aMap)
						.keySet().iterator();

				while (propertyIter.hasNext()) {
					String propertyName = propertyIter.next();
					ClipboardProperty property = ((ClipboardPage) aMap)
							.getProperty(propertyName);
					if (property.isScalar()) {
						if (property.getStringValue().startsWith(
								"_parfile_template_")) {
							isTemplate = true;
							break;
						}
					}
				}

				addPage((ClipboardPage) aMap, true, isTemplate);
			} else {
				addPage((ClipboardPage) aMap, false);
			}
		} catch (final DatabaseException e) {
			// When missing instances are not logged, the failure is also wiped from the thread's
			// step status so it does not surface later.
			if (logErrorsForMissingInstances) {
				oLog.error("Error adding " + aKey + ". " + e.getMessage());
			} else {
				clearStepStatus();
			}
			hasErrors = true;
		}

		return !hasErrors;
	}

	// Clear the thread's step status so the failed open leaves no error
	// behind
	private void clearStepStatus() {
		if (mDB.getThread() != null && mDB.getThread().getStepStatus() != null) {
			mDB.getThread().getStepStatus().clear();
		}
	}

	@Override
	public boolean addKey(final Set keys) {
		String aKey = null;
		Iterator keyIter;

		boolean hasErrors = false;

		if (oLog.isInfoEnabled()) {
			oLog.info("Adding key collection to inventory.");
		}

		if (keys == null) {
			if (oLog.isInfoEnabled()) {
				oLog.info("No keys added: Invalid key collection");
			}
			return false;
		}

		keyIter = keys.iterator();

		while (keyIter.hasNext()) {
			aKey = (String) keyIter.next();
			hasErrors |= !addKey(aKey);
		}

		if (oLog.isInfoEnabled()) {
			oLog.info("Added handles.");
		}

		return !hasErrors;
	}

	/**
	 * Lists instances of the class whose pxInsName equals aInsName. Only rule classes that use
	 * rule resolution are handled; for those the call returns true whatever the list finds, and
	 * for any other or unknown class it returns false.
	 */
	@Override
	public boolean addMatchingKeys(final String aObjClass,
			final String aInsName) {
		// validate class name
		final ClassDefinition cdRef = PREngineProvider.getData().getClass(
				aObjClass);
		if (cdRef == null) {
			return false;
		}

		// build and exec an AddKey list spec against DB
		if (cdRef.isRule() && cdRef.usesRuleResolution()) {
			ClipboardPage cpAddKeySpec = ClipboardPageFactory.acquire();
			cpAddKeySpec.putString("pxObjClass", "Code-Pega-List");
			cpAddKeySpec.putString("pyMaxRecords", "0");
			PREngineProvider.getData().getLister()
					.addListCriterion("pxInsName", "=", aInsName, null, cpAddKeySpec);
			addSpecInstances(cdRef, cpAddKeySpec, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean addPage(final StringMap aMap) {
		return addPage(aMap, true, false);
	}

	public boolean addPage(final StringMap aMap,
			final boolean includeWorkInstances) {
		return addPage(aMap, includeWorkInstances, false);
	}

	/**
	 * Returns false only for a null page, a page without any key, or a store failure. Pages
	 * skipped by exclusions, and failures while adding links or metadata, still return true. After
	 * storing the page it adds link pages, then application metadata, then related work instances
	 * when mIncludeRelatedWorkClasses is set.
	 */
	protected boolean addPage(StringMap aMap,
			final boolean includeWorkInstances, final boolean isTemplate) {
		String pageKey = null;
		String pageClass = null;

		// ***********************************
		// VALIDATE PAGE
		// ***********************************
		if (aMap == null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("A page was not added because it was NULL!");
			}
			return false;
		}

		pageKey = aMap.getString("pzInsKey");
		pageClass = aMap.getString("pxObjClass");

		/*
		 * When the key or the class is missing, build a minimal page from the
		 * key (or pxInsHandle) and the class.
		 */
		if (pageKey.length() == 0 || pageClass.length() == 0) {

			// A page lacking a key or a class is replaced by a minimal page holding just pzInsKey
			// (or pxInsHandle) and pxObjClass.
			final ClipboardPage page = ClipboardPageFactory.acquire();
			if (Strings.isNullOrEmpty(pageKey)) {
				// verify that pxInsHandle wasn't provided
				pageKey = aMap.getString("pxInsHandle");
				if (Strings.isNullOrEmpty(pageKey)) {
					oLog.error("The Collector was not able to add a page because no pzInsKey or pxInsHandle were provided.");
					return false;
				}
			}

			page.putString("pzInsKey", pageKey);

			// The class is the key's first space-separated token, resolved through the class map,
			// so the key must contain a space and name an existing class. For "DATA-X ID1" the
			// token is "DATA-X", and the class definition's name replaces it.
			if (pageClass == null || pageClass.length() == 0) {
				// try and pull the pxObjClass out of the Key
				pageClass = pageKey.substring(0, pageKey.indexOf(' '));
				pageClass = PREngineProvider.getData().getClass(pageClass)
						.getName();
			}

			page.putString("pxObjClass", pageClass);
			aMap = page;
		}
		/*
		 * Skip non-versioned rule types selected for global exclusion; when
		 * exporting by application, record them in the metadata.
		 */
		if (mHonorGlobalExclusions
				&& mNonVersionedGlobalExclusionRules.contains(pageClass)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Excluding "
						+ pageKey
						+ " because it is a non rule-resolved rule selected in global exclusion list");
			}
			// In an export by application the skipped page is recorded as a non-versioned rule, so
			// the metadata lists it.
			if (mIsExportByApplication) {
				String pageInsName = aMap.getString("pxInsName");
				String pageRulesetName = aMap.getString("pyRuleSet");
				mExportMetadata.addNonVersionedRuleMetadata(pageClass,
						pageInsName, pageRulesetName, pageKey);
			}

			return true;
		}
		// An included page is no longer recorded as a non-versioned rule
		mExportMetadata.removeNonVersionedRuleMetadata(pageKey);

		// exclude auto generated stylesheets
		if (pageClass.equals("Rule-File-Text")
				&& aMap.getString("pzImplementationKey") != null
				&& !aMap.getString("pzImplementationKey").equals("")) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Excluding " + pageKey
						+ " because it's an auto generated stylesheet.");
			}
			// Returning true counts the generated page as handled, so callers do not report an
			// error.
			return true;
		}

		// exclude auto generated html
		if (pageClass.equals("Rule-Obj-HTML")
				&& aMap.getString("pzHarnessKey") != null
				&& !aMap.getString("pzHarnessKey").equals("")) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Excluding " + pageKey + " because it's an auto generated HTML.");
			}
			return true;
		}

		StringMap aLink;
		String aLinkKey;

		// ***********************************
		// PROCESS PAGE
		// ***********************************
		try {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Adding Page: " + pageKey);
			}
			// putPage logs and absorbs most failures, so this catch sees only the stream errors it
			// rethrows.
			putPage(aMap, isTemplate);

			aLink = null;
			aLinkKey = null;
		} catch (final PRException e) {
			oLog.error("Error generating InstanceInfo for Page " + pageKey
					+ " " + e.getMessage());
			return false;
		}

		try {
			// Export Links
			//
			final Iterator iter = getLinks(pageKey).iterator();
			// Each link key is stored once per collector through mLinks. Link pages go straight to
			// putPage, bypassing the filters and the link lookup above, so links of links are not
			// followed.
			while (iter.hasNext()) {
				aLink = (StringMap) iter.next();
				aLinkKey = aLink.getString("pzInsKey");

				if (!mLinks.contains(aLinkKey)) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Adding " + aLink.getString("pzInsKey"));
						oLog.debug("mLinks size: " + mLinks.size());
					}
					mLinks.add(aLinkKey);
					putPage(aLink);
				}
			}
		} catch (final PRException e) {
			oLog.error("Error generating InstanceInfo for Link " + aLinkKey
					+ " " + e.getMessage());
			// A failing link still leaves the page counted as added.
			return true;
		}

		// Handle DRAMs
		StringMap smDRAM = null;
		String sDRAMKey = null;

		try {
			// Only application keys have metadata entries; for other keys the set is empty.
			final Iterator iter = getDataRuleAppMetadatas(pageKey).iterator();

			while (iter.hasNext()) {
				smDRAM = (StringMap) iter.next();
				sDRAMKey = smDRAM.getString("pzInsKey");

				if (!mDRAMs.contains(sDRAMKey)) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Adding " + sDRAMKey);
						oLog.debug("mDRAMDs size: " + mDRAMs.size());
					}
					mDRAMs.add(sDRAMKey);
					putPage(smDRAM);
				}
			}
		} catch (final PRException e) {
			oLog.error("Error generating InstanceInfo for Data-Rule-AppMetadata "
					+ sDRAMKey + " " + e.getMessage());
			return true;
		}

		// Keys are matched against upper-cased class prefixes. A class rule for a concrete Work-
		// class adds that class's instances plus its assignments, links and index entries by
		// class; for a Data- class it adds only the instances. Work objects add their history,
		// attachments and correspondence, plus their assignments by key when includeWorkInstances
		// is set.
		if (mIncludeRelatedWorkClasses) {
			if (pageKey.startsWith("Rule-Obj-Class".toUpperCase())) {
				final String pyClassName = aMap
						.getString("pyClassName");
				// An empty pyClassName only produces a warning.
				if (pyClassName.length() != 0) {
					final ClassDefinition aClassDefn = PREngineProvider
							.getData().getClass(pyClassName);
					if (aClassDefn.isConcrete()
							&& mDB.getClassDef("Work-").isAncestorOf(
									pyClassName)) {
						addInstances(pyClassName, "pxObjClass",
								pyClassName, "=");
						addWorkRelatedClasses(pyClassName);
					} else if (aClassDefn.isConcrete()
							&& mDB.getClassDef("Data-").isAncestorOf(
									pyClassName)) {
						addInstances(pyClassName, "pxObjClass",
								pyClassName, "=");
					}
				} else {
					oLog.warnForced("Unable to include related work classes because the pyClassName was not provided.");
				}
			} else if (!(pageKey.startsWith("Rule-".toUpperCase()) || pageKey
					.startsWith("Data-".toUpperCase()))) {
				final String pxObjClass = aMap
						.getString("pxObjClass");
				final ClassDefinition aClassDefn = PREngineProvider.getData()
						.getClass(pxObjClass);

				if (aClassDefn.isConcrete()
						&& mDB.getClassDef("Work-").isAncestorOf(pxObjClass)) {
					addWorkRelatedInstances(pageKey);
					if (includeWorkInstances) {
						addWorkRelatedClasses(pxObjClass, pageKey);
					}
				}
			}
		}
		return true;
	}

	/**
	 * The page must be of the list class. Each pxResults entry goes through addPage without
	 * work-related classes. A missing pxResults adds nothing and returns true; any failed entry
	 * makes the result false.
	 */
	@Override
	public boolean addPages(final ClipboardPage resultsPage) {
		ClipboardProperty pxResults;
		ClipboardPage aPage = null;
		Iterator resultIter = null;

		boolean hasErrors = false;
		if (oLog.isDebugEnabled()) {
			oLog.debug("Adding a Code-Pega-List page.");
		}

		// Validate parameters
		if (!resultsPage.getClassName().equals("Code-Pega-List")) {
			oLog.error("The provided page is not a Code-Pega-List");
			return false;
		}

		// read page contents and add results to inventory
		pxResults = resultsPage.getIfPresent("pxResults");
		if (pxResults != null) {
			resultIter = pxResults.iterator();
			while (resultIter.hasNext()) {
				aPage = ((ClipboardProperty) resultIter.next()).getPageValue();
				if (!addPage(aPage, false)) {
					hasErrors = true;
				}

				aPage = null;

			}
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Completed adding Code-Pega-List to the inventory.");
		}

		return !hasErrors;
	}

	/**
	 * Order matters. Exclusions and metadata come first. Applications follow, with global
	 * exclusions honoured and export by application set. Included rulesets come next, with
	 * exclusions still honoured. Class, instance and code lists come last, with both flags off.
	 * Entries in the non-versioned exclusion list are appended on each call.
	 */
	@Override
	public boolean addProduct(final ClipboardPage aProductPage) {
		boolean result = true;
		setNonRuleResolvedRulesToBeExcluded(aProductPage);
		addDependencies(aProductPage);
		addDeploymentMetadata(aProductPage);

		// set the corresponding flags before adding applications
		mHonorGlobalExclusions = true;
		mIsExportByApplication = true;
		result &= addApplicationPageList(aProductPage);

		// included rulesets are not treated as an export by application
		mIsExportByApplication = false;
		result &= addRuleSetPageList(aProductPage);

		// once all includes are processed reset the above flags
		mHonorGlobalExclusions = false;

		// Clearing the range stops addSpecInstances from filtering the class lists'
		// Rule-RuleSet-Version pages by the last ruleset's range. The loaded name and templates
		// stay, but addClassPageList lists with fresh specs and does not read them.
		mMinVersion = null;
		mMaxVersion = null;

		result &= addClassPageList(aProductPage);

		result &= addInstancePageList(aProductPage);

		result &= addCodePageList(aProductPage);

		return result;
	}

	private void addDependencies(final ClipboardPage aProductPage) {
		// set dependencies metadata
		setProductDependenciesMetadata(aProductPage);
		setHFixDependenciesMetadata(aProductPage);
	}

	/**
	 * CaptureRevalidateMetadata is given the shared mExportMetadata, so what it records becomes
	 * part of the export's metadata.
	 */
	private void addDeploymentMetadata(final ClipboardPage aProductPage) {
		CaptureRevalidateMetadata crm = new CaptureRevalidateMetadata(
				mDB.getThread(), mExportMetadata, aProductPage);
		crm.setRevalidateAndSaveMetadata();
	}

	/**
	 * Clipboard list properties are indexed from 1, hence the loop from 1 to size inclusive.
	 */
	private void setNonRuleResolvedRulesToBeExcluded(
			final ClipboardPage aProductPage) {
		ClipboardProperty excludedNonVersionedRules = aProductPage
				.getProperty("pyNonVersionedRulesExcluded");
		for (int i = 1; i <= excludedNonVersionedRules.size(); i++) {
			mNonVersionedGlobalExclusionRules.add(excludedNonVersionedRules
					.getStringValue(i));
		}
	}

	/**
	 * set the hotfix ids a dependencies metadata
	 * 
	 * @param aProductPage
	 */
	private void setHFixDependenciesMetadata(final ClipboardPage aProductPage) {
		// Entries with a blank hotfix id are skipped; each other id becomes one hotfix dependency.
		ClipboardProperty hFixDependenciesList = aProductPage
				.getProperty("pyHotfixDependencies");
		Iterator iterator = hFixDependenciesList.iterator();

		while (iterator.hasNext()) {
			ClipboardPage hFixIdPage = ((ClipboardProperty) iterator.next())
					.getPageValue();

			String hotFixId = hFixIdPage
					.getString("pyHotfixID");
			if (!StringUtils.isBlank(hotFixId)) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Adding HotFix " + hotFixId + " as dependency");
				}
				mExportMetadata
						.addHFixDependencyMetadata(new HFixMetadata(hotFixId));
			}
		}
	}

	/**
	 * set the product dependencies metadata
	 * 
	 * @param aProductPage
	 */
	private void setProductDependenciesMetadata(
			final ClipboardPage aProductPage) {
		// Indexed from 1. A dependency needs a non-blank name and version, while its class may be
		// blank; incomplete entries only log a warning.
		ClipboardProperty productDependenciesList = aProductPage
				.getProperty("pyProductDependencies");
		for (int i = 1; i <= productDependenciesList.size(); i++) {
			ClipboardPage productDependency = productDependenciesList
					.getPageValue(i);

			String productName = productDependency
					.getString("pyDependentProductName");
			String productVersion = productDependency
					.getString("pyDependentProductVersion");
			String productObjClass = productDependency
					.getString("pyDependentObjClass");

			if (!StringUtils.isBlank(productName)
					&& !StringUtils.isBlank(productVersion)) {
				oLog.debug("Adding dependency metadata.." + productObjClass
						+ ":" + productName + ":" + productVersion);
				ProductMetadata productMetadata = new ProductMetadata(
						productName, productVersion, productObjClass);
				mExportMetadata.addProductDependencyMetadata(productMetadata);
			} else {
				oLog.warnForced("Not adding dependency metadata as dependent product name or version is null/empty. ProductName = "
						+ productName
						+ " ProductVersion = "
						+ productVersion);
			}
		}
	}

	/**
	 * Exports every version, because verifyRuleSet pads the empty bounds to 01-01-01 and 99-99-99.
	 * The classes are the rule classes recorded for this ruleset in the rule summary, as found by
	 * getClasses.
	 */
	@Override
	public boolean addRuleSet(final String ruleSetName) {
		return addRuleSet(ruleSetName, "", "", getClasses(ruleSetName, false),
				false); // do not exclude any system specific rules
	}

	/**
	 * Used for application ruleset lists. With excludeSystemSpecificRules, a system-specific
	 * ruleset contributes only its ruleset-name and ruleset-version instances.
	 */
	private boolean addRuleSet(final String ruleSetName,
			final String minVersion, final String maxVersion,
			final boolean excludeSystemSpecificRules) {
		return addRuleSet(ruleSetName, minVersion, maxVersion,
				getClasses(ruleSetName, excludeSystemSpecificRules), false);
	}

	@Override
	public boolean addRuleSet(final String ruleSetName,
			final String minVersion, final String maxVersion) {
		return addRuleSet(ruleSetName, minVersion, maxVersion,
				getClasses(ruleSetName, false), false);
	}

	/**
	 * Each entry must be in name:min:max form. The classes are every rule class named by a class
	 * rule, since getClasses without a ruleset reads class rules instead of the rule summary.
	 */
	@Override
	public boolean addRuleSet(final SortedSet<String> ruleSetNames) {
		return addRuleSet(ruleSetNames, getClasses(null, false), false);
	}

	/**
	 * Wraps one ruleset range and one class into sets. hashRuleSet turns null bounds into empty
	 * ones, which verifyRuleSet later pads.
	 */
	@Override
	public boolean addRuleSet(final String ruleSetName,
			final String minVersion, final String maxVersion,
			final String className, final boolean includeDescendants) {
		final TreeSet ruleSetList = new TreeSet();
		final TreeSet classList = new TreeSet();

		ruleSetList.add(hashRuleSet(ruleSetName, minVersion, maxVersion));
		classList.add(className);

		return addRuleSet(ruleSetList, classList, includeDescendants);
	}

	@Override
	public boolean addRuleSet(final String ruleSetName,
			final String minVersion, final String maxVersion,
			final TreeSet classList, final boolean includeDescendants) {
		final TreeSet ruleSetList = new TreeSet();

		ruleSetList.add(hashRuleSet(ruleSetName, minVersion, maxVersion));

		return addRuleSet(ruleSetList, classList, includeDescendants);
	}

	@Override
	public boolean addRuleSet(final SortedSet<String> ruleSetList,
			final String className, final boolean includeDescendants) {
		final SortedSet<String> classList = new TreeSet<String>();

		classList.add(className);

		return addRuleSet(ruleSetList, classList, includeDescendants);
	}

	/**
	 * For each ruleset entry the templates are rebuilt and reloaded and every class is listed
	 * through them; associated data and rule history follow when their flags are set. An invalid
	 * range or a failed class or key addition makes the result false, but the remaining entries
	 * are still processed.
	 */
	@Override
	public boolean addRuleSet(final SortedSet<String> aRuleSetList,
			final SortedSet<String> aClassList,
			final boolean aIncludeDescendants) {
		Iterator rsIter;
		Iterator cIter;

		String[] ruleset;
		String max;
		String min;
		String name;
		StringBuilder minVer;
		StringBuilder maxVer;

		boolean noErrors = true;

		rsIter = aRuleSetList.iterator();

		while (rsIter.hasNext()) {
			// Rebuilding first keeps the previous entry's criteria off this entry's templates.
			clearTemplates();
			// Missing parts become empty. "MyRS:01:" splits into two parts because split drops
			// trailing empties, giving min "01" and max ""; "MyRS" alone leaves both bounds empty.
			ruleset = ((String) rsIter.next()).split(":");
			max = ruleset.length == 3 ? ruleset[2] : "";
			min = ruleset.length >= 2 ? ruleset[1] : "";
			name = ruleset.length >= 1 ? ruleset[0] : "";

			minVer = new StringBuilder(min);
			maxVer = new StringBuilder(max);

			// verifyRuleSet pads the builders in place, so "01" and "" become "01-01-01" and
			// "99-99-99". The padded values feed the templates and the history query.
			if (!verifyRuleSet(name, minVer, maxVer)) {
				oLog.error(name + ":" + minVer + ":" + maxVer
						+ " is an invalid ruleset range!");
				noErrors = false;
			} else {
				loadTemplates(name, minVer.toString(), maxVer.toString());

				cIter = aClassList.iterator();

				while (cIter.hasNext()) {
					noErrors &= addClass((String) cIter.next(),
							aIncludeDescendants, true);
				}

				// Associated data are data instances whose table has a pyRuleSetName column equal
				// to this ruleset. They are searched in the tables of data classes that belong to
				// the ruleset or to its prerequisites.
				if (mIncludeAssociatedData) {

					// get the list of prerequisite rulesets
					Set<String> prerequisiteRuleSets = new HashSet<String>();

					try {
						getPrerequisiteRuleSets(name, minVer.toString(),
								maxVer.toString(), prerequisiteRuleSets);
					} catch (final DatabaseException dbe) {
						// A failed prerequisite lookup marks an error, but the search continues
						// with whatever names were gathered.
						noErrors = false;
					}

					// update scanning for templates flag
					final boolean temp = mScanForTemplates;
					// For this one ruleset name, keys of associated data are scanned for template
					// markers; the previous setting is restored below.
					if ("Pega-ProcessCommander".equals(name)) {
						mScanForTemplates = true;
					}

					// get all possible data table classes; look for direct
					// instances as well
					final Map<String, Set<String>> dataTableToClassMap = populateDataTableToClassMap(prerequisiteRuleSets);
					for (final Map.Entry<String, Set<String>> entry : dataTableToClassMap
							.entrySet()) {
						final Set<String> oAssociatedData = getAssociatedDataInstances(
								name, entry.getKey(), entry.getValue());

						noErrors &= addKey(oAssociatedData);
					}

					if (mScanForTemplates != temp) {
						mScanForTemplates = temp;
					}
				}

				if (mIncludeRuleHistory) {
					noErrors &= addRuleHistoryForRuleSet(name,
							minVer.toString(), maxVer.toString());
				}
			}
		}

		return noErrors;
	}

	/**
	 * get all prerequisite rulesets for the input ruleset and version range
	 * 
	 * @param name
	 *            ruleset name
	 * @param minVer
	 *            minimum version
	 * @param maxVer
	 *            maximum version
	 * @param prerequisiteRuleSets
	 *            set containing all prerequisite rulesets
	 * @throws DatabaseException
	 */
	private void getPrerequisiteRuleSets(final String name,
			final String minVer, final String maxVer,
			final Set<String> prerequisiteRuleSets) throws DatabaseException {
		// if we are exporting a ruleset from the context of an app
		// only get the app-specific ruleset-versions from the prereqs
		if (currentApplicationContext != null) {
			// The application is passed as a one-element list in name:version form, and each
			// returned entry is split at the colon.
			mDB.getRulesetsFromApplication(
					     Lists.newArrayList(currentApplicationContext),
						 true, 
						 true).forEach(s -> prerequisiteRuleSets.add(s.split(":")[0])); /* ignore versions, just add names */
		} else {
			/*
			 * For a ruleset using application based validation, set the
			 * default import context on the thread while the prerequisites are
			 * read.
			 */
			RuleSetSpecification rss = PREngineProvider
					.getExec()
					.getRuleSetSpecificationCache()
					.getInstance(name);
			// The flag is read once, so the finally block clears the context only when this call
			// set it.
			final boolean isABVRuleSet = rss.isRulesetApplicationBasedValidation();

			try {
				if (isABVRuleSet) {
					mDB.getThread()
					   .getDeclarativeContext()
					   .setAppCtxforABVRulesetforImport(PREngineProvider
					   		.getExec().getDefaultABVContextForImport());
				}
				// Each ruleset spec in the range and each of its prerequisites contributes its
				// name. Versions are dropped, so the set holds plain names.
				final Map<RuleSetSpecification, Collection<RuleSetSpecification>> rulesetAndItsPrerequisites = mDB
						.getRuleSetPrerequisites(name, minVer.toString(),
								maxVer.toString());

				for (final Map.Entry<RuleSetSpecification, Collection<RuleSetSpecification>> entry : rulesetAndItsPrerequisites
						.entrySet()) {
					prerequisiteRuleSets.add(entry.getKey().getName());
					for (final RuleSetSpecification rsSpec : entry.getValue()) {
						prerequisiteRuleSets.add(rsSpec.getName());
					}
				}
			} finally {
				if (isABVRuleSet) {
					mDB.getThread().getDeclarativeContext()
							.clearAppCtxforABVRulesetforImport();
				}
			}
		}
	}

	/**
	 * Adds each pyRuleSetsIncluded row. Each row sets mExcludeNonRuleResolvedRules and
	 * mIncludeAssociatedData for itself, and the values from before the call are restored once
	 * after the loop.
	 */
	private boolean addRuleSetPageList(final ClipboardPage aInstancePage) {
		boolean result = true;
		final boolean temp = mExcludeNonRuleResolvedRules;
		final boolean includeAssociatedData = mIncludeAssociatedData;
		final ClipboardProperty aRuleSetPageList = aInstancePage
				.getProperty("pyRuleSetsIncluded");
		final Iterator aRuleSetIter = aRuleSetPageList.iterator();

		String minVersion;
		while (aRuleSetIter.hasNext()) {
			final ClipboardPage aPage = ((ClipboardProperty) aRuleSetIter
					.next()).getPageValue();
			final String aRuleSet = aPage.getString("pyRuleSetName")
					.trim();
			final String aVersion = aPage
					.getString("pyRuleSetVersionID").trim();
			final String aMinVersion = aPage.getString(
					"pyMinRuleSetVersionID").trim();
			// Boolean.valueOf is true only for the text true in any case; null or other text gives
			// false.
			mExcludeNonRuleResolvedRules = Boolean.valueOf(aPage
					.getString("pyExcludeNonRuleResolvedRules"));

			mIncludeAssociatedData = aPage.getString(
					"pyIncludeAssociatedData").equalsIgnoreCase(
					"true");
			final String appContext = aPage
					.getString("pyAppContext");

			// A row with an empty name is skipped, but its flags stay set until the next row or
			// the restore after the loop.
			if (aRuleSet.isEmpty()) {
				continue;
			}
			try {
				if (appContext != null && !appContext.trim().equals("")) {
					// The row's context replaces any current one, so "MyApp 01.01" becomes
					// "MyApp:01.01".
					currentApplicationContext = reformatAppContext(appContext);
				}
				// For an empty or ALL version, a minimum alone gives the range from that minimum
				// up to the padded top 99-99-99; without a minimum the whole ruleset is exported.
				if (aVersion.isEmpty() || "ALL".equals(aVersion)) {
					if (!aMinVersion.isEmpty()) {
						result &= addRuleSet(aRuleSet, aMinVersion, null);
					} else {
						result &= addRuleSet(aRuleSet);
					}
				} else {
					// if a different minimum version is provided, use it
					if (!aMinVersion.isEmpty()) {
						minVersion = aMinVersion;
					} else if (aInstancePage.getString("pxObjClass")
							.equals("Rule-Admin-Product-Patch")) {
						// a patch exports only the given version
						minVersion = aVersion;
					} else {
						// Otherwise the range starts at the major version, so the version needs at
						// least two characters. For example "02-01-05" gives "02", padded to
						// "02-01-01", through "02-01-05".
						minVersion = aVersion.substring(0, 2);
					}

					result &= addRuleSet(aRuleSet, minVersion, aVersion);
				}
			} finally {
				// Clears the context set for this row so that later rows and steps do not inherit
				// it.
				if (!Strings.isNullOrEmpty(appContext)) {
					currentApplicationContext = null;
				}
			}
		}

		mExcludeNonRuleResolvedRules = temp;
		mIncludeAssociatedData = includeAssociatedData;
		return result;
	}

	/**
	 * reformat appContext to application:version
	 * 
	 * @param appContext
	 * @return reformatted app context string
	 */
	private String reformatAppContext(final String appContext) {

		// Only the first space is replaced; any further spaces stay as they are.
		return appContext.replaceFirst(" ", ":");
	}

	/**
	 * Entries are name:version strings, and entries without a colon are skipped. Returns false if
	 * any ruleset fails verification or addition.
	 */
	private boolean addRuleSetPropertyList(final ClipboardPage aInstancePage,
			final String aPropertyRef, final boolean includeOnlyDelta) {
		boolean result = true;
		final ClipboardProperty pyRuleSetList = aInstancePage
				.getProperty(aPropertyRef);
		final Iterator aRuleSetIter = pyRuleSetList.iterator();
		String minVersion;

		while (aRuleSetIter.hasNext()) {
			final String[] aRuleSetVersion = ((ClipboardProperty) aRuleSetIter
					.next()).getStringValue().split(":");
			if (aRuleSetVersion.length < 2) {
				continue;
			}
			final String maxVersion = aRuleSetVersion[1];

			// A delta export covers only the listed version, so min equals max. In an export by
			// application, versions from the major version up to but not including it are captured
			// as non-versioned metadata; for example "MyRS:02-01-05" captures versions from "02"
			// up to but not including "02-01-05".
			if (includeOnlyDelta) {
				minVersion = maxVersion;

				// check for non-versioned rules only while exporting by
				// application
				if (mIsExportByApplication
						&& !isSystemSpecficRuleset(aRuleSetVersion[0])) {
					captureExcludedRulesetVersions(aRuleSetVersion[0],
							aRuleSetVersion[1].substring(0, 2), maxVersion);
				}

			}

			else {
				// A full export starts at the major version, the first two characters, which
				// verifyRuleSet pads to the form NN-01-01.
				minVersion = aRuleSetVersion[1].substring(0, 2);
			}
			// Saved per entry because a system-specific ruleset turns these off for its own
			// addition only.
			final boolean tmpIncludeAssociatedData = mIncludeAssociatedData;
			final boolean tmpIncludeDataTables = mIncludeDataTables;
			final boolean tmpIncludeRuleHistory = mIncludeRuleHistory;
			// associated data, data tables and rule history of system
			// specific rulesets are not exported
			if (mIsExportByApplication
					&& isSystemSpecficRuleset(aRuleSetVersion[0])) {
				oLog.debug("Skipping to include Associated data instances, Data tables, Rule history to the inventory as "
						+ aRuleSetVersion[0]
						+ " is a System Specific Ruleset");
				mIncludeAssociatedData = false;
				mIncludeDataTables = false;
				mIncludeRuleHistory = false;
			}
			result &= addRuleSet(aRuleSetVersion[0], minVersion, maxVersion,
					true);
			// reset the flags once the prerequisite ruleset is added
			mIncludeAssociatedData = tmpIncludeAssociatedData;
			mIncludeRuleHistory = tmpIncludeRuleHistory;
			mIncludeDataTables = tmpIncludeDataTables;
		}

		return result;
	}

	/**
	 * Records each row of the Rule-RuleSet-Version class's table that has this ruleset name and a
	 * version in [minVersion, maxVersion) as non-versioned rule metadata. addPage removes the
	 * entry for any key that passes its global-exclusion check. Versions compare as strings, so
	 * "02" <= "02-01-01" < "02-01-05". Any failure is logged, and the metadata keeps the rows
	 * added before it.
	 */
	private void captureExcludedRulesetVersions(final String ruleSetName,
			final String minVersion, final String maxVersion) {
		DatabasePreparedStatement stmt = null;
		DatabaseConnection aConn = null;

		DatabaseResultSetAPI rs = null;
		StringBuilder sqlQuery = new StringBuilder("SELECT "
				+ "pxObjClass" + " as \"" + "pxObjClass"
				+ "\",");
		sqlQuery.append("pxInsName" + " as \"" + "pxInsName"
				+ "\",");
		sqlQuery.append("pyRuleSet" + " as \"" + "pyRuleSet" + "\"");
		sqlQuery.append(",pzInsKey" + " as \"" + "pzInsKey" + "\"");

		try {
			final String rulesetVersionTable = mDB
					.getClassDef("Rule-RuleSet-Version").getTable()
					.getFullyQualifiedTableName();
			sqlQuery.append(" from " + rulesetVersionTable + " WHERE "
					+ "pyRuleSet" + " = ? AND "
					+ "pyRuleSetVersionID" + " >= ? AND "
					+ "pyRuleSetVersionID" + " < ?");
			// The three values are bound as parameters, and the connection is returned in the
			// finally block whatever happens.
			aConn = mDB.getConnectionStore().getConnection(
					"BelvaRex");
			stmt = aConn.prepareStatement(sqlQuery.toString(), null, null,
					null);
			stmt.setString(1, ruleSetName);
			stmt.setString(2, minVersion);
			stmt.setString(3, maxVersion);

			rs = stmt.executeQuery();

			while (rs.next()) {
				mExportMetadata.addNonVersionedRuleMetadata(rs.getString(1),
						rs.getString(2), rs.getString(3), rs.getString(4));

			}

		} catch (final Exception e) {
			oLog.error("Unable to add results returned from " + sqlQuery
					+ "to metadata, because: " + e);
		} finally {
			if (aConn != null) {
				mDB.getConnectionStore().returnConnection(aConn,
						"BelvaRex");
			}
		}

	}

	/**
	 * The class comes from the page's pyObjClass. Instances go through addPage with work-related
	 * classes included.
	 */
	@Override
	public void addSpecPage(final ClipboardPage specPage) {
		final String aClass = specPage.getStringIfPresent("pyObjClass");
		ClassDefinition aClassDefn;
		if (aClass != null) {
			aClassDefn = PREngineProvider.getData().getClass(aClass);
			addSpecInstances(aClassDefn, specPage, true);
		} else {
			oLog.error("A valid class was not defined on the provided specification page.");
		}
	}

	private void addSpecInstances(final ClassDefinition aClassDefn,
			final ClipboardPage specPage, final boolean includeWorkInstances) {
		addSpecInstances(aClassDefn, specPage, null, includeWorkInstances);
	}

	/**
	 * The processor hands each result list page to addPages. The rulesets it filtered on are
	 * recorded in the ParInventory, so this needs ParInventory mode.
	 */
	private boolean addReportDefinition(final String aClassName,
			final String aRDName) {
		boolean result;
		final ReportDefinitionProcessor processor = new ReportDefinitionProcessor(
				aRDName, aClassName, mDB.getThread());
		result = processor.process(codePegaList -> addPages(codePegaList));
		mParInventory.addFilterByRuleSets(processor.getRulesetsFilteredBy());
		return result;
	}

	/**
	 * Same flow as addReportDefinition, driven by a list view instead.
	 */
	private boolean addListView(final String aClassName, final String aListView) {
		boolean result = true;
		final ListViewProcessor processor = new ListViewProcessor(
				mDB.getThread(), aClassName, aListView);
		result = processor
				.process(page -> addPages((ClipboardPage) page));
		mParInventory.addFilterByRuleSets(processor.getRulesetsFilteredBy());
		return result;
	}

	/*
	 * Adds the instances of aClassDefn listed by specPage (a page in
	 * Code-Pega-List format), optionally filtered by the when rule
	 * aWhenFilter.
	 */
	private void addSpecInstances(final ClassDefinition aClassDefn,
			final ClipboardPage specPage, final String aWhenFilter,
			final boolean includeWorkInstances) {
		String pageClass = null;
		ClipboardPage aPage = null;
		int added = 0;

		try {
			pageClass = aClassDefn.getName();
			// The class is written onto the spec page, so a shared template keeps the class that
			// was listed last; each call overwrites it.
			specPage.putString("pyObjClass", pageClass);
			final PageListSpecification listSpec = PREngineProvider.getData()
					.ctorPageListSpecification(specPage, false, false, mDB);

			ResultIteratorResultPackager packager = listSpec
					.getResultIteratorResultPackager();

			// Kept so that an error message names the last instance read before the failure.
			String lastInsKey = null;
			try {
				mDB.list(listSpec, packager);
				final ResultPageIterator resultIter = packager.getResultIter();
				while (resultIter.hasNext()) {
					aPage = (ClipboardPage) resultIter.next();
					lastInsKey = aPage.getString("pzInsKey");
					// The when rule is evaluated for each page with a new parameter page; with no
					// filter, every page is admitted.
					if (Strings.isNullOrEmpty(aWhenFilter)
							|| PREngineProvider.getExec().evaluateWhenWithNoExistingContext(
											mDB.getThread(),
											PREngineProvider.getSession()
													.ctorParameterPage(),
											aPage, aWhenFilter)) {
						if (pageClass
								.equals("Rule-RuleSet-Version")) {
							// Ruleset version pages outside the loaded range are skipped. The
							// comparison is by string and inclusive at both ends: with "01-01-01"
							// to "02-01-05", "02-01-06" is dropped and "01-05-01" is kept. No
							// range applies when either bound is null.
							if (!mIncludeVersionsOutsideRange) {
								final String aVersion = aPage
										.getString("pyRuleSetVersionID");
								if (mMinVersion != null
										&& mMaxVersion != null
										&& (aVersion.compareTo(mMinVersion) < 0 || aVersion
												.compareTo(mMaxVersion) > 0)) {
									continue;
								}
							}
						}
						// The count includes pages that addPage excluded but reported as handled.
						if (addPage(aPage, includeWorkInstances)) {
							added += 1;
						}
					}
				}
			} catch (final Exception t) {
				// Record Error
				mErrorCount += 1;

				// A failure ends the walk for this spec, so the remaining pages are not added; the
				// packager is still closed.
				oLog.error(StringUtils.concat(0, "Unable to execute the " + "provided list specification page (",
								lastInsKey, "): "), t);
			} finally {
				packager.close();
			}
		} catch (final DatabaseException e) {
			oLog.error("Unable to create a list specifcation for class:"
					+ pageClass + ": " + e.getMessage());
		}

		if (oLog.isInfoEnabled()) {
			oLog.info("Added " + Integer.toString(added) + " instances of "
					+ pageClass);
		}
	}

	/**
	 * Add the history, attachment and correspondence instances that belong to
	 * the specified work object key
	 */
	private void addWorkRelatedInstances(final String aKey) {
		// History is matched in the class group's history class by reference to the work key.
		// Attachments and correspondence are matched by a pxInsName that starts with the key
		// followed by '!'.
		String aProperty = "pxHistoryForReference";
		String op = "=";

		final String aClassGroup = PREngineProvider.getData().getInstanceName()
				.getClassGroupFromHandle(aKey);

		addInstances("History-" + aClassGroup, aProperty, aKey, op);

		aProperty = "pxInsName";
		op = "like";
		// For key K the pattern is K!%, which matches any name beginning with K!.
		final String sValue = aKey + "!" + "%";

		addInstances("Data-WorkAttach-ExtRef", aProperty, sValue, op);
		addInstances("Data-WorkAttach-File", aProperty, sValue, op);
		addInstances("Data-WorkAttach-Note", aProperty, sValue, op);
		addInstances("Data-WorkAttach-ScanDocument", aProperty, sValue, op);
		addInstances("Data-WorkAttach-ScreenShot", aProperty, sValue, op);
		addInstances("Data-WorkAttach-URL", aProperty, sValue, op);

		addInstances("Data-Corr-Email", aProperty, sValue, op);
		addInstances("Data-Corr-Fax", aProperty, sValue, op);
		addInstances("Data-Corr-ID", aProperty, sValue, op);
		addInstances("Data-Corr-Letter", aProperty, sValue, op);
		addInstances("Data-Corr-PhoneText", aProperty, sValue, op);
	}

	/*
	 * Add all the BizObject related class instances that match the specified
	 * Work Object's Class or Work Object's pzInsKey values aKey: If not-null
	 * use the value to match against the pxRefObjectKey,
	 * pxInsIndexedKey/pxLinkedRefFrom. If null, use the value of aWorkClass
	 * against pxRefObjectClass and pxInsIndexedClass/pxLinkedClassFrom.
	 */
	private void addWorkRelatedClasses(final String aWorkClass) {
		// Matches related instances by the work class rather than by a single work object.
		addWorkRelatedClasses(aWorkClass, null);
	}

	/**
	 * One value is used throughout. With aKey, assignments match pxRefObjectKey, links match
	 * pxLinkedRefFrom and the party index matches pxInsIndexedKey; without it, the corresponding
	 * class properties match aWorkClass.
	 */
	private void addWorkRelatedClasses(final String aWorkClass,
			final String aKey) {
		String aProperty = null;
		String aValue = null;
		final String op = "=";

		if (aKey != null) {
			aProperty = "pxRefObjectKey";
			aValue = aKey;
		} else {
			aProperty = "pxRefObjectClass";
			aValue = aWorkClass;
		}

		addInstances("Assign-Archive", aProperty, aValue, op);
		addInstances("Assign-Corr", aProperty, aValue, op);
		addInstances("Assign-External", aProperty, aValue, op);
		addInstances("Assign-Schedule-Future", aProperty, aValue, op);
		addInstances("Assign-Schedule-InterimResults", aProperty, aValue, op);
		addInstances("Assign-Schedule-Recurring", aProperty, aValue, op);
		addInstances("Assign-Service", aProperty, aValue, op);
		addInstances("Assign-Suspend", aProperty, aValue, op);
		addInstances("Assign-WorkBasket", aProperty, aValue, op);
		addInstances("Assign-Worklist", aProperty, aValue, op);

		if (aKey != null) {
			aProperty = "pxLinkedRefFrom";
		} else {
			aProperty = "pxLinkedClassFrom";
		}

		addInstances("Link-Attachment", aProperty, aValue, op);
		addInstances("Link-Folder", aProperty, aValue, op);
		addInstances("Link-Project", aProperty, aValue, op);

		if (aKey != null) {
			aProperty = "pxInsIndexedKey";
		} else {
			aProperty = "pxInsIndexedClass";
		}

		addInstances("Index-WorkPartyUri", aProperty, aValue, op);
	}

	/**
	 * clearTemplates: Reset the ruleset name and version range and recreate
	 * the list templates without any criteria.
	 */
	private void clearTemplates() {
		// Called from the constructor and before each ruleset entry, so criteria never pile up
		// across rulesets. The rule templates start as copies of the base page and gain criteria
		// only in loadTemplates.
		mSpecForAll = null;
		mSpecForRule = null;
		mSpecForRuleResolved = null;
		mRuleSetName = null;
		mMinVersion = null;
		mMaxVersion = null;

		/* mSpecForAll: Do not set the RuleSetVersion */
		mSpecForAll = ClipboardPageFactory.acquire();
		mSpecForAll.putString("pxObjClass", "Code-Pega-List");
		mSpecForAll.putString("pyMaxRecords", "0");

		mSpecForRule = ClipboardPageFactory.acquire();
		mSpecForRule.putAll(mSpecForAll, (byte) 1);

		mSpecForRuleResolved = ClipboardPageFactory.acquire();
		mSpecForRuleResolved.putAll(mSpecForRule,
				(byte) 1);
	}

	/**
	 * Builds a list spec for link instances whose chosen field equals the page key. The field
	 * depends on the link class and, for use-case and requirement links, on the key's class
	 * prefix.
	 */
	private ClipboardPage createLinkSpecPage(final String aPageKey, final String aLinkClass) {
		ClipboardPage specPage = null;
		specPage = createSpecPage(aLinkClass);

		final ClipboardProperty pyCondition = specPage
				.getProperty("pyCondition");
		final ClipboardPage embeddedWhen = pyCondition.getPageValue(-1);
		embeddedWhen.putString("pyConditionOperation", "=");
		embeddedWhen.putString("pyConditionValue1", aPageKey);
		if (aLinkClass.equalsIgnoreCase("Link-UseCase")) {
			// Flow keys match pyFlowKey. Other rule keys, except use-case rules, match the link
			// target; everything else matches the link source.
			if (aPageKey.startsWith("Rule-Obj-Flow".toUpperCase())) {
				embeddedWhen
						.putString("pyConditionFieldName", "pyFlowKey");
			}
			else if (aPageKey.startsWith("Rule-".toUpperCase())
					&& !aPageKey.startsWith("Rule-Application-UseCase"
							.toUpperCase())) {
				embeddedWhen.putString("pyConditionFieldName",
						"pxLinkedRefTo");
			} else {
				embeddedWhen.putString("pyConditionFieldName",
						"pxLinkedRefFrom");
			}
		} else if (aLinkClass.equalsIgnoreCase("Link-Requirement")) {
			if (aPageKey.startsWith("Rule-Application-Requirement"
					.toUpperCase())) {
				embeddedWhen.putString("pyConditionFieldName",
						"pxLinkedRefFrom");
			} else {
				embeddedWhen.putString("pyConditionFieldName",
						"pxLinkedRefTo");
			}
		} else if (aLinkClass.equalsIgnoreCase("Link-Feature")) {
			embeddedWhen.putString("pyConditionFieldName", "pyRuleKey");
		} else if (aLinkClass
				.equalsIgnoreCase("Link-Association-RRCategories")) {
			embeddedWhen.putString("pyConditionFieldName",
					"pxLinkedRefTo");
		} else if (aLinkClass
				.equalsIgnoreCase("Link-Association-Channel")) {
			// Channel links compare only the second space-separated token of the key, not the
			// whole key.
			embeddedWhen.putString("pyConditionValue1", aPageKey
					.split(" ")[1]);
			embeddedWhen.putString("pyConditionFieldName",
					"pxLinkedRefFrom");
		} else if (aLinkClass
				.equalsIgnoreCase("Link-Association-Category")) {
			embeddedWhen.putString("pyConditionFieldName",
					"pxLinkedRefTo");
		}

		return specPage;
	}

	/**
	 * With a null class no pyObjClass is set; addSpecInstances sets it later.
	 */
	private ClipboardPage createSpecPage(final String className) {
		final ClipboardPage newSpecPage = ClipboardPageFactory.acquire();
		newSpecPage.putString("pxObjClass", "Code-Pega-List");
		newSpecPage.putString("pyMaxRecords", "0");
		if (className != null) {
			newSpecPage.putString("pyObjClass", className);
		}
		return newSpecPage;
	}

	/**
	 * A null list empties the set, and an empty string changes nothing. Other lists are split on
	 * commas, and each part is upper-cased, trimmed and added to the existing entries, so "Data-A,
	 * Data-B" adds DATA-A and DATA-B.
	 */
	@Override
	public void excludeClasses(final String aClassList) {
		if (aClassList == null) {
			mExclusionSet = new HashSet();
			return;
		}
		if (aClassList.isEmpty()) {
			return;
		}

		final String[] exclusionList = aClassList.split(",");
		for (final String element : exclusionList) {
			if (!element.isEmpty()) {
				mExclusionSet.add(element.toUpperCase().trim());
			}
		}
	}

	// Doubles single quotes so the value can be placed inside an SQL string
	// literal
	private static String escapeSqlLiteral(final String value) {
		// For example O'Hara becomes O''Hara; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * With a ruleset name, returns the distinct classes recorded in the rule summary for that
	 * ruleset; without one, the classes of all class rules. Only names that begin with Rule- and
	 * pass shouldSkipClass are kept, in sorted order. Per-row failures are logged and skipped, and
	 * a query failure returns what was gathered so far.
	 */
	private TreeSet getClasses(final String aRuleSetName,
			final boolean excludeSystemSpecificRules) {
		final ClipboardPage aListPage = createSpecPage(null);

		final TreeSet classList = new TreeSet();

		String pyClassName = null;
		final boolean isSystemSpecficRuleset = isSystemSpecficRuleset(aRuleSetName);
		String aRuleSetProperty = null;

		// For system specific rulesets only Rule-RuleSet-Name and
		// Rule-RuleSet-Version are collected when system specific rules are
		// excluded.
		if (excludeSystemSpecificRules && isSystemSpecficRuleset) {
			return new TreeSet(Arrays.asList(new String[] {
					"Rule-RuleSet-Name",
					"Rule-RuleSet-Version" }));
		}

		String aClassDirective;
		final String classNameProperty;
		if (aRuleSetName != null) {
			aClassDirective = "{Class: Data-Rule-Summary}";
			// The upper-cased name serves both as the quoted alias and as the key read from each
			// row.
			classNameProperty = "pyClass".toUpperCase();
			aRuleSetProperty = "pyRuleSet".toUpperCase();
		} else {
			aClassDirective = "{Class: Rule-Obj-Class}";
			classNameProperty = "pyClassName".toUpperCase();
		}

		String aSQL = "SELECT DISTINCT " + classNameProperty + " as \""
				+ classNameProperty + "\" FROM " + aClassDirective;
		aSQL += (aRuleSetName != null) ? (" WHERE " + aRuleSetProperty + " = '"
				+ escapeSqlLiteral(aRuleSetName) + "'") : "";

		try {
			final RDBListSpecification listSpec = mDB.createRDBListSpec(aSQL,
					aListPage);
			final ResultSetPackager packager = listSpec
					.getResultSetPackager();
			try {
				mDB.list(listSpec, packager);
				final ResultSetIterator resultIter = packager.getResults();
				while (resultIter.hasNext()) {
					HashStringMap aPage = null;
					try {
						aPage = (HashStringMap) resultIter.next();
						pyClassName = aPage.getString(classNameProperty);
						if (pyClassName.startsWith("Rule-")
								&& !shouldSkipClass(pyClassName)) {
							classList.add(pyClassName);
						}
					} catch (final Exception e) {
						oLog.error("Collector failed to include " + pyClassName,
								e);
					} finally {
						aPage = null;
					}
				}
			} finally {
				packager.close();
			}
		} catch (final DatabaseException e) {
			oLog.error("Collector failed fetching classes", e);
		}

		return classList;
	}

	private boolean isSystemSpecficRuleset(final String aRuleSetName) {

		// Converts the name through the engine's static ruleset list and asks whether it is system
		// specific.
		final RuleSetSpecification rss = PREngineProvider.getExec()
				.getStaticRulesetList().convert(aRuleSetName);
		return rss.isSystemSpecific();
	}

	@Override
	public Inventory getInventory() {
		if (isSearchInventory) {
			return mSearchInventory;
		} else {
			return mParInventory;
		}
	}

	@Override
	public IExportMetadata getExportMetadata() {
		return mExportMetadata;
	}

	/**
	 * Collects link instances of each kind whose key prefix applies. The key variable is rewritten
	 * for category and settings links; once rewritten to begin with '!', it no longer matches the
	 * later RULE- checks.
	 */
	@Override
	public Set<ClipboardPage> getLinks(String aPageKey) {
		final Set<ClipboardPage> links = new HashSet<ClipboardPage>();

		String aLinkClass = "Link-UseCase";
		if (aPageKey.startsWith("Rule-".toUpperCase())
				&& !aPageKey.startsWith("Rule-Application-Requirement"
						.toUpperCase())) {
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}
		aLinkClass = "Link-Requirement";
		if (aPageKey.startsWith("Rule-Obj-Flow".toUpperCase())
				|| aPageKey.startsWith("Rule-Application"
						.toUpperCase())) {
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}

		aLinkClass = "Link-Feature";
		if (aPageKey.startsWith("Rule-".toUpperCase())) {
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}
		aLinkClass = "Link-Association-RRCategories";
		if (aPageKey.startsWith("Rule-".toUpperCase())
				&& aPageKey.contains("PYRRCATEGORY")) {
			// Runs of spaces are collapsed and the third token is prefixed with '!', so "RULE-X  A
			// B" gives "!B".
			aPageKey = "!" + aPageKey.replaceAll(" +", " ").split(" ")[2];
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}
		aLinkClass = "Link-Association-Channel";
		if (aPageKey.startsWith("Rule-".toUpperCase())
				&& aPageKey.contains("RULE-PERSONA")) {
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}
		aLinkClass = "Link-Association-Category";
		if (aPageKey
				.startsWith("Rule-Admin-System-Settings".toUpperCase())) {
			// The second and third tokens are joined by '!', so "RULE-ADMIN-SYSTEM-SETTINGS OWN
			// NAME" gives "OWN!NAME".
			aPageKey = aPageKey.split(" ")[1] + "!" + aPageKey.split(" ")[2];
			links.addAll(getLinksAsClipboardPages(aPageKey, aLinkClass));
		}
		return links;
	}

	/**
	 * Only application keys yield metadata pages; any other key returns an empty set.
	 */
	public Set getDataRuleAppMetadatas(final String aPageKey) {
		final Set<ClipboardPage> drams = new HashSet<ClipboardPage>();

		if (aPageKey.startsWith("Rule-Application".toUpperCase())) {
			drams.addAll(getDRAMsAsClipboardPages(aPageKey));
		}

		return drams;
	}

	/**
	 * Any failure discards the pages read so far and returns an empty set; the packager is closed
	 * in either case.
	 */
	private Set<ClipboardPage> getLinksAsClipboardPages(final String aPageKey,
			final String aLinkClass) {
		ClipboardPage aSpecPage;
		ResultIteratorResultPackager aPackager = null;

		final Set<ClipboardPage> links = new HashSet<ClipboardPage>();

		try {
			aSpecPage = createLinkSpecPage(aPageKey, aLinkClass);
			final PageListSpecification aListSpec = PREngineProvider.getData()
					.ctorPageListSpecification(aSpecPage, false, false, mDB);
			aPackager = aListSpec.getResultIteratorResultPackager();
			mDB.list(aListSpec, aPackager);
			final ResultPageIterator resultIter = aPackager.getResultIter();
			while (resultIter.hasNext()) {
				final ClipboardPage aLinkPage = (ClipboardPage) resultIter
						.next();
				links.add(aLinkPage);
			}
		}

		catch (final Exception e) {
			oLog.error("Unable to extract " + aLinkClass
					+ " associated with " + aPageKey + ", because: "
					+ e.getMessage());
			links.clear();
			return links;
		}

		finally {
			PRIOUtils.close(aPackager);
		}

		return links;
	}

	/**
	 * Returns every link kind from getLinks, not only use-case links.
	 */
	@Override
	@Deprecated
	public Set getUseCaseLinks(final String aPageKey) {
		return getLinks(aPageKey);
	}

	/**
	 * Null bounds become empty, so ("MyRS", null, "02") gives "MyRS::02", the form that addRuleSet
	 * splits again.
	 */
	@Override
	public String hashRuleSet(final String ruleSetName, String minVersion,
			String maxVersion) {
		minVersion = minVersion == null ? "" : minVersion;
		maxVersion = maxVersion == null ? "" : maxVersion;
		return ruleSetName + ":" + minVersion + ":" + maxVersion;
	}

	/**
	 * Adds criteria to the pages created by clearTemplates, so it must follow a clearTemplates
	 * call. Both version bounds are inclusive.
	 */
	private void loadTemplates(final String name, final String min,
			final String max) {
		mRuleSetName = name;
		mMinVersion = min;
		mMaxVersion = max;

		/* mSpecForRule: Filter the list to get the specific RuleSet Name */
		PREngineProvider.getData().getLister()
				.addListCriterion("pyRuleSet", "=", name, null, mSpecForRule);

		/*
		 * mSpecForRuleResolved: Filter the list to get the specific RuleSet
		 * Name and version range
		 */
		PREngineProvider.getData().getLister()
				.addListCriterion("pyRuleSet", "=", name, null,
						mSpecForRuleResolved);
		PREngineProvider
				.getData()
				.getLister()
				.addListCriterion("pyRuleSetVersion", ">=", min, null,
						mSpecForRuleResolved);
		PREngineProvider
				.getData()
				.getLister()
				.addListCriterion("pyRuleSetVersion", "<=", max, null,
						mSpecForRuleResolved);
	}

	private void putPage(final StringMap aMap) throws InvalidStreamError {
		putPage(aMap, false);
	}

	/**
	 * Search mode runs search and replace over clipboard pages and only logs other maps;
	 * ParInventory mode adds either kind. Stream errors propagate. Other failures are logged and
	 * swallowed, so callers treat the page as stored.
	 */
	private void putPage(final StringMap aMap, final boolean isTemplate)
			throws InvalidStreamError {
		try {
			if (isSearchInventory) {
				if (aMap instanceof ClipboardPage) {
					mSearchInventory
							.searchAndReplaceList((ClipboardPage) aMap,
									mSearchStrings, mReplaceStrings,
									mForceDescendingSearch);
				} else {
					oLog.error("Collector: Trying to provide a StringMap to a SearchInventory when expecting a ClipboardPage!");
				}
			} else {
				if (aMap instanceof ClipboardPage) {
					mParInventory.add((ClipboardPage) aMap, isTemplate);
				} else {
					mParInventory.add(aMap, isTemplate);
				}
			}
		} catch (final InvalidStreamError ise) {
			throw ise;
		} catch (final Exception e) {
			// Unable to search and replace or add
			oLog.error("Unable to search or add "
					+ aMap.getString("pzInsKey") + " because: "
					+ e.getMessage());
		}
	}

	/**
	 * addRuleSetPageList overrides this for each row and restores the value set here afterwards.
	 */
	public void setExcludeNonRuleResolvedRules(final boolean exclude) {
		mExcludeNonRuleResolvedRules = exclude;
		return;
	}

	/**
	 * Affects only the Rule-RuleSet-Version pages listed by addSpecInstances.
	 */
	@Override
	public void setIncludeVersionsOutsideRange(final boolean include) {
		mIncludeVersionsOutsideRange = include;
		return;
	}

	/**
	 * Passed to each search-and-replace call; it has no effect in ParInventory mode.
	 */
	@Override
	public void setForceDescendingSearch(final boolean force) {
		mForceDescendingSearch = force;
		return;
	}

	/**
	 * Read by addClass for concrete non-rule classes and by addPage for class rules and work
	 * objects.
	 */
	@Override
	public void setIncludeWorkRelatedClasses(final boolean include) {
		mIncludeRelatedWorkClasses = include;
		return;
	}

	/**
	 * Product rows override this temporarily and then restore it.
	 */
	@Override
	public void setIncludeAssociatedData(final boolean include) {
		mIncludeAssociatedData = include;
		return;
	}

	/**
	 * shouldSkipClass: Check for classes that should not be exported.
	 */
	protected boolean shouldSkipClass(final String aClass) {
		// Checks run in order, and the first match skips the class: unknown class; datastore
		// without export support, or a failed datastore lookup; abstract; not writable
		// (Data-Rule-Summary exempt); System- descendants outside two allowed subtrees; generated
		// activities; History- in search mode; explicitly excluded; and rules without rule
		// resolution when those are excluded.
		final EngineClassDefinition.I aClassDefn = PREngineProvider.getData()
				.getClass(aClass);

		if (aClassDefn == null) {
			oLog.error("Bypassing " + aClass + " (does not exist)");
			return true;
		}

		try {
			// Ignore classes whose datastore does not support exporting
			// records.
			if (!aClassDefn.getDataStoreInformation(mDB)
					.supportsExportingRecords()) {
				oLog.debug("Bypassing " + aClassDefn.getName()
						+ " (datastore does not support export)");
				return true;
			}
		} catch (final DatabaseException ex) {
			// cover case where a error occurs while attempting to lookup the
			// class's information
			oLog.error(
					"Unable to retrieve datastore information for class "
							+ aClassDefn.getName() + ", this class will be skipped",
					ex);
			return true;
		}

		// Ignore Abstract classes
		if (!aClassDefn.isConcrete()) {
			oLog.debug("Bypassing " + aClassDefn.getName() + " (is abstract)");
			return true;
		}

		// Ignore non-writable classes
		if (!aClass.equals("Data-Rule-Summary") && !aClassDefn.canWriteInstances()) {
			oLog.debug("Bypassing " + aClassDefn.getName() + " (not writable)");
			return true;
		}

		// Ignore System- classes
		if (PREngineProvider.getData().getClass("System-").isAncestorOf(aClassDefn)
				&& !PREngineProvider.getData().getClass("System-Declare-Changes")
						.isAncestorOf(aClassDefn)
				&& !PREngineProvider.getData().getClass("System-User-MyRules")
						.isAncestorOf(aClassDefn)) {
			oLog.debug("Bypassing " + aClassDefn.getName()
					+ " (inherits from " + "System-" + ")");
			return true;
		}

		// Ignore Rule-Generated-Activity classes
		if (PREngineProvider.getData()
				.getClass("Rule-Generated-Activity").isAncestorOf(aClassDefn)) {
			oLog.debug("Bypassing " + aClassDefn.getName()
					+ " (inherits from " + "Rule-Generated-Activity"
					+ ")");
			return true;
		}

		// Ignore History- classes for SearchInventory
		if (isSearchInventory
				&& PREngineProvider.getData().getClass("History-")
						.isAncestorOf(aClassDefn)) {
			oLog.debug("Bypassing " + aClassDefn.getName()
					+ " (inherits from " + "History-" + ")");
			return true;
		}

		// Ignore excluded classes
		if ((mExclusionSet != null) && mExclusionSet.contains(aClass.toUpperCase())) {
			oLog.debug("Bypassing " + aClass + " (excluded)");
			return true;
		}

		// Ignore non-Rule Resolution rules
		if (mExcludeNonRuleResolvedRules && aClassDefn.isRule()
				&& !aClassDefn.usesRuleResolution()) {
			oLog.debug("Bypassing " + aClass
					+ " (does not use Rule Resolution)");
			return true;
		}

		return false;
	}

	/**
	 * verifyRuleSet: Check that the specified RuleSet:RuleSetVersion:RuleSetVersion
	 * exists in the database.
	 */
	private boolean verifyRuleSet(final String ruleSetName,
			final StringBuilder minVersion, final StringBuilder maxVersion) {
		// Pads and checks the versions in place, then confirms that the ruleset, the padded
		// minimum and the padded maximum all resolve in the specification cache. Padding is
		// positional: "2" takes the tail "1-01-01" and becomes "21-01-01".
		if (Strings.isNullOrEmpty(ruleSetName)) {
			return false;
		}

		// Versions longer than eight characters do not fit the NN-NN-NN form and are refused.
		if (minVersion == null || minVersion.length() > 8 || maxVersion == null
				|| maxVersion.length() > 8) {
			return false;
		}

		StringBuilder absoluteMin = new StringBuilder("01-01-01");
		for (int i = minVersion.length(); i < absoluteMin.length(); i++) {
			minVersion.append(absoluteMin.charAt(i));
		}
		StringBuilder absoluteMax = new StringBuilder("99-99-99");
		for (int i = maxVersion.length(); i < absoluteMax.length(); i++) {
			maxVersion.append(absoluteMax.charAt(i));
		}

		// Refuses a minimum above the maximum; for example "03" and "02-05" pad to "03-01-01" and
		// "02-05-99".
		if (minVersion.toString().compareTo(maxVersion.toString()) > 0) {
			return false;
		}
		// Attempt to get the specification for each combination
		try {
			PREngineProvider.getExec().getRuleSetSpecificationCache()
					.getInstance(ruleSetName);
			PREngineProvider.getExec().getRuleSetSpecificationCache()
					.getInstance(ruleSetName + ":" + minVersion);
			PREngineProvider.getExec().getRuleSetSpecificationCache()
					.getInstance(ruleSetName + ":" + maxVersion);
		} catch (final BadRulesetException e) {
			return false;
		}

		return true;
	}

	/**
	 * Number of list executions that failed in addSpecInstances.
	 */
	@Override
	public int getErrorCount() {
		return mErrorCount;
	}

	/*
	 * populateDataTable: Compile a Map, where the key is the fully qualified
	 * table name and the value is a HashSet of pxObjClass values associated with
	 * it.
	 */
	private Map<String, Set<String>> populateDataTableToClassMap(
			final Set<String> aRuleSets) {
		// Maps each table that has a pyRuleSetName column to the concrete data classes stored in
		// it that belong to the given rulesets. Classes on datastores without an explicit schema
		// are left out. A class whose table lookup fails is skipped after the thread's step status
		// is cleared.
		final Map<String, Set<String>> dataTableToClassMap = new HashMap<String, Set<String>>();
		Set<String> set = null;
		ClassDefinition baseDataClass = null;
		Iterator iter = null;

		try {
			baseDataClass = PREngineProvider.getData().getClassMap()
					.getDef("Data-");
		} catch (final BadClassDefinitionException e) {
			oLog.error("Unable to obtain the class definition for Data-", e);
			return dataTableToClassMap;
		}

		iter = baseDataClass.getDescendantIter();

		while (iter.hasNext()) {
			final ClassDefinition childDataClass = (ClassDefinition) iter.next();

			if (!childDataClass.isConcrete()
					|| !aRuleSets.contains(childDataClass.getRuleSetName())) {
				continue;
			}

			Collection oColumns = null;
			Iterator oColumnIter = null;
			Column oColumn = null;
			EngineDatabaseTable table = null;
			DatabaseTableKey tableKey = null;
			TableInformation tableInfo = null;
			try {
				if (((EngineClassDefinition.I) childDataClass).getDataStoreInformation(
						mDB).supportsExplicitSchema()) {
					table = (EngineDatabaseTable) childDataClass.getTable();
					tableKey = new DatabaseTableKey(table);
					tableInfo = PREngineProvider.getData().getTableMap()
							.get(tableKey, mDB);
					oColumns = tableInfo.getColumnList();
				}
			} catch (final Exception dEx) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Unable to obtain table information for "
							+ childDataClass.getName(), dEx);
				} else {
					oLog.warnForced("Unable to obtain table information for "
							+ childDataClass.getName() + ": "
							+ dEx.getMessage());
				}
				// Clearing the step status keeps the lookup failure from showing as an error later
				// in the request.
				final PRThread thread = ThreadContainer.get();
				if (thread != null) {
					thread.getStepStatus().clear();
					ThreadContainer.put(thread);
				}
			}

			if ((table != null) && (oColumns != null)) {
				oColumnIter = oColumns.iterator();

				while (oColumnIter.hasNext()) {
					oColumn = (Column) oColumnIter.next();
					if (oColumn.getName().equalsIgnoreCase("pyRuleSetName")) {
						set = dataTableToClassMap.get(table
								.getFullyQualifiedTableName());
						if (set == null) {
							set = new HashSet<String>();
							dataTableToClassMap.put(
									table.getFullyQualifiedTableName(), set);
						}
						set.add(childDataClass.getName());
					}
				}
			}
		}

		return dataTableToClassMap;
	}

	/*
	 * getAssociatedDataInstances: Obtain all the instances of data instances
	 * that match the exported class and tables. The table and class portion of
	 * the criteria allows for modifiable tables, such that tables can be
	 * relocated without issue. The rule set name is used as another indicator
	 * that the data instance may match/be related to the exported rule set.
	 */
	private Set<String> getAssociatedDataInstances(
			final String aRuleSetName, final String aFullyQualifiedTableName,
			final Set<String> aClasses) {
		/*
		 * BATCH_SIZE caps the number of classes included in a single query
		 */
		final int BATCH_SIZE = 1000;
		// Keys are gathered in a TreeSet, so duplicates across batches collapse and the result is
		// sorted.
		final Set<String> subset = new TreeSet<String>();
		final Set<String> results = new TreeSet<String>();
		int index = 0;

		for (final String className : aClasses) {
			/*
			 * Skip data instances of Data-Admin-DB- classes for ruleset
			 * Pega-ProcessCommander.
			 */
			if ("Pega-ProcessCommander".equalsIgnoreCase(aRuleSetName)
					&& className.startsWith("Data-Admin-DB-")) {
				continue;
			}

			subset.add(className);
			index++;
			// index counts only the classes kept. With no skips, 2500 classes run as batches of
			// 1000, 1000 and 500, the last flushed when index reaches 2500. With skips, index
			// never reaches the set size, so the remainder is flushed after the loop.
			if (index == aClasses.size() || subset.size() == BATCH_SIZE) {
				results.addAll(getAssociatedDataInstancesBatch(aRuleSetName,
						aFullyQualifiedTableName, subset));
				subset.clear();
			}
		}

		// query the classes left over when some classes were skipped
		if (!subset.isEmpty()) {
			results.addAll(getAssociatedDataInstancesBatch(aRuleSetName,
					aFullyQualifiedTableName, subset));
			subset.clear();
		}

		return results;
	}

	/*
	 * getAssociatedDataInstancesBatch: Obtain all the instances of data
	 * instances that match the exported class and tables. The table and class
	 * portion of the criteria allows for modifiable tables, such that tables
	 * can be relocated without issue. The rule set name is used as another
	 * indicator that the data instance may match/be related to the exported
	 * rule set.
	 */
	private Set<String> getAssociatedDataInstancesBatch(
			final String aRuleSetName, final String aFullyQualifiedTableName,
			final Set<String> aClasses) {
		// aClasses must be non-empty, because the closing parenthesis of the IN list is written
		// after its last element. Values are quoted with escapeSqlLiteral, and the table name is
		// used as given. A query failure returns an empty set.
		final Set<String> oKeyList = new TreeSet<String>();
		ClipboardPage listPage = createSpecPage(null);
		final StringBuilder sql = new StringBuilder();
		Iterator iter;
		String className;
		String key;

		sql.append("SELECT ").append("pzInsKey");
		sql.append(" AS \"").append("pzInsKey").append('\"');
		sql.append(" FROM ").append(aFullyQualifiedTableName);
		sql.append(" WHERE ").append("pyRuleSetName").append(" = '")
				.append(escapeSqlLiteral(aRuleSetName)).append("'");
		sql.append(" AND ").append("pxObjClass")
				.append(" IN (");
		iter = aClasses.iterator();
		while (iter.hasNext()) {
			className = (String) iter.next();
			sql.append("'").append(escapeSqlLiteral(className)).append("'");
			if (iter.hasNext()) {
				sql.append(", ");
			} else {
				sql.append(")");
			}
		}

		try {
			oLog.debug("sSQL: " + sql);
			// Results arrive in this Data- list page's pxResults.
			listPage = createSpecPage("Data-");
			mDB.executeRDB(sql.toString(), listPage);
			final ClipboardProperty pxResults = listPage
					.getProperty("pxResults");

			for (final Iterator resultIter = pxResults.iterator(); resultIter
					.hasNext();) {
				final ClipboardPage page = ((ClipboardProperty) resultIter
						.next()).getPageValue();
				key = page.getString("pzInsKey");

				oLog.debug("Adding " + key);

				oKeyList.add(key);
			}

		} catch (final DatabaseException e) {
			oLog.error("Collector failed to query "
					+ aFullyQualifiedTableName, e);
		}

		return oKeyList;
	}

	/*
	 * getDRAMsAsClipboardPages: Generate a list specification by creating a DRAM
	 * spec page and then use it to obtain a list of DRAMs for aPageKey.
	 */
	private Set<ClipboardPage> getDRAMsAsClipboardPages(final String aPageKey) {
		// Same pattern as getLinksAsClipboardPages: any failure yields an empty set, and the
		// packager is closed.
		ClipboardPage aSpecPage;
		ResultIteratorResultPackager aPackager = null;

		final Set<ClipboardPage> drams = new HashSet<ClipboardPage>();

		try {
			aSpecPage = createDRAMSpecPage(aPageKey);
			final PageListSpecification aListSpec = PREngineProvider.getData()
					.ctorPageListSpecification(aSpecPage, false, false, mDB);
			aPackager = aListSpec.getResultIteratorResultPackager();
			mDB.list(aListSpec, aPackager);
			final ResultPageIterator resultIter = aPackager.getResultIter();
			while (resultIter.hasNext()) {
				final ClipboardPage aDRAMPage = (ClipboardPage) resultIter
						.next();
				drams.add(aDRAMPage);
			}
		}

		catch (final Exception e) {
			oLog.error("Unable to extract "
					+ "Data-Rule-AppMetadata"
					+ " instances associated with " + aPageKey
					+ ", because: ", e);
			drams.clear();
			return drams;
		}

		finally {
			PRIOUtils.close(aPackager);
		}

		return drams;
	}

	/*
	 * xformApplicationKeyToDRAMSubKey: Convert an Application key to a Data-Rule-App
	 * Metadata subkey
	 */
	private String xformApplicationKeyToDRAMSubKey(final String aPageKey) {
		// Drops the class token, turns the remaining spaces into '!' and appends '!%', so
		// "RULE-APPLICATION MYAPP 01.01" gives "DATA-RULE-APPMETADATA MYAPP!01.01!%". A key
		// without a space gives null.
		final int pos = aPageKey.indexOf(" ");
		if (pos < 0) {
			oLog.warn("Invalid " + "Rule-Application" + " '" + aPageKey
					+ "'");
			return null;
		}
		final String sAppKeySection = aPageKey.substring(pos + 1);
		return StringUtils
				.concat(0, "Data-Rule-AppMetadata".toUpperCase(), " ",
						sAppKeySection.replace(' ', '!'), "!%");
	}

	/**
	 * Matches metadata instances whose pzInsKey is like the pattern built from the application
	 * key.
	 */
	private ClipboardPage createDRAMSpecPage(final String aPageKey) {
		ClipboardPage specPage = null;
		specPage = createSpecPage("Data-Rule-AppMetadata");

		final String sDRAMPartialKey = xformApplicationKeyToDRAMSubKey(aPageKey);

		final ClipboardProperty pyCondition = specPage
				.getProperty("pyCondition");
		final ClipboardPage embeddedWhen = pyCondition.getPageValue(-1);
		embeddedWhen
				.putString("pyConditionFieldName", "pzInsKey");
		embeddedWhen.putString("pyConditionOperation", "like");
		embeddedWhen.putString("pyConditionValue1", sDRAMPartialKey);

		return specPage;
	}

	/**
	 * buildClassSelectStatement: Build a select of all exposed columns except
	 * pzPVStream for the instances of aClassName.
	 */
	String buildClassSelectStatement(final String aClassName) {
		// Selects every insert column except pzPVStream, each aliased to itself, from the class's
		// table, restricted to pxObjClass equal to aClassName. For example, columns A and B give
		// SELECT A as "A", B as "B" from {class:X} where pxObjClass='X'. Returns null after
		// logging when the column list cannot be read.
		String sSelectStmt = null;
		try {
			final ClassSQL cSQL = PREngineProvider.getData().getClassMap()
					.getSQL(aClassName, mDB.getThread());
			final List exposedCols = cSQL.getInsertColumnList();
			final List<String> selectCols = new ArrayList<String>();
			for (int i = 0; i < exposedCols.size(); i++) {
				final Column c = (Column) exposedCols.get(i);
				final String cn = c.getName();
				if (!"pzPVStream".equalsIgnoreCase(cn)) {
					selectCols.add(cn);
				}
			}
			final StringBuilder sb = new StringBuilder(512);
			sb.append("SELECT ");
			for (int i = 0; i < selectCols.size(); i++) {
				sb.append(selectCols.get(i));
				sb.append(" as \"");
				sb.append(selectCols.get(i));
				sb.append("\"");
				if (i != (selectCols.size() - 1)) {
					sb.append(", ");
				}
			}

			sb.append(" from {class:").append(aClassName)
					.append("} where ");
			sb.append("pxObjClass").append("='").append(aClassName)
					.append("'");

			sSelectStmt = sb.toString();
			oLog.debug("SELECT: " + sSelectStmt);
		} catch (final DatabaseException dbe) {
			oLog.error(
					"Encountered the following issue while attempting to retrieve the database column list: ",
					dbe);
		}
		return sSelectStmt;
	}

	/**
	 * Lists the application's mobile asset instances by pxBelongsToApplication, then adds up to
	 * four certificate and profile keys when they are present. The results of these additions are
	 * not returned.
	 */
	private void addMobileAssets(final ClipboardPage aAppInstance) {
		if (aAppInstance == null) {
			oLog.debug("Invalid application instance page.");
			return;
		}

		final String appPzInskey = aAppInstance.getString("pzInsKey");
		final String[] mobilesAssetClasses = { "Data-Content-MobileAsset",
				"Data-Mobile-AppInfo" };
		for (final String mobileAssetClass : mobilesAssetClasses) {
			final ClassDefinition aClassDefn = PREngineProvider.getData()
					.getClass(mobileAssetClass);
			ClipboardPage cpAddKeySpec = ClipboardPageFactory.acquire();
			cpAddKeySpec.putString("pxObjClass", "Code-Pega-List");
			cpAddKeySpec.putString("pyMaxRecords", "0");
			PREngineProvider
					.getData()
					.getLister()
					.addListCriterion("pxBelongsToApplication", "=",
							appPzInskey, null, cpAddKeySpec);
			addSpecInstances(aClassDefn, cpAddKeySpec, false);
		}

		String aKey = null;
		if ((aKey = aAppInstance.getStringIfPresent("pyCurrentP12iOS")) != null) {
			this.addKey(aKey);
		}

		if ((aKey = aAppInstance.getStringIfPresent("pyCurrentP12Android")) != null) {
			this.addKey(aKey);
		}

		if ((aKey = aAppInstance.getStringIfPresent("pyCurrentProvisioningProfile")) != null) {
			this.addKey(aKey);
		}

		if ((aKey = aAppInstance.getStringIfPresent("pyCurrentAPNSProductionCertificate")) != null) {
			this.addKey(aKey);
		}
	}

	@Override
	public void setIncludeRuleHistory(final boolean includeRuleHistory) {
		mIncludeRuleHistory = includeRuleHistory;
	}

	@Override
	public void setIncludeDataTables(final boolean includeDataTables) {
		mIncludeDataTables = includeDataTables;
	}

	/**
	 * Adds history rows for the ruleset and range through addPages, but only when the query
	 * reports a positive count. A database error is logged, and the result stays true.
	 */
	private boolean addRuleHistoryForRuleSet(final String ruleSetName,
			final String minRuleSetVersion, final String maxRuleSetVersion) {

		oLog.debug("Collecting History for ruleset: "
				+ ruleSetName
				+ ":"
				+ minRuleSetVersion
				+ ":"
				+ maxRuleSetVersion);

		boolean result = true;

		try {
			final ClipboardPage listPage = createSpecPage("History-Rule");
			if (0 < mDB.executeRDB(getRuleHistoryForRuleSetQuery(ruleSetName,
					minRuleSetVersion, maxRuleSetVersion), listPage)) {
				result &= addPages(listPage);
			}
		} catch (final DatabaseException e) {
			oLog.error("Could not add rule history for ruleset '" + ruleSetName
					+ "' within version range '" + minRuleSetVersion + ":"
					+ maxRuleSetVersion + "'", e);
		}

		return result;
	}

	private String getRuleHistoryForRuleSetQuery(final String ruleSetName,
			final String minRuleSetVersion, final String maxRuleSetVersion) {

		// Keeps history rows whose target ruleset matches and whose target version is either null
		// or within the inclusive range.
		final StringBuilder sql = StringBuilderFactory.acquire();
		sql.append(buildClassSelectStatement("History-Rule"))
				.append(" AND ")
				.append("pxTargetRuleSet")
				.append(" = '")
				.append(escapeSqlLiteral(ruleSetName))
				.append("' ")
				.append(" AND (")
				.append("pxTargetRuleSetVersion")
				.append(" is null ")
				.append(" OR (")
				.append("pxTargetRuleSetVersion")
				.append(" >= '")
				.append(escapeSqlLiteral(minRuleSetVersion))
				.append("' ")
				.append(" AND ")
				.append("pxTargetRuleSetVersion")
				.append(" <= '")
				.append(escapeSqlLiteral(maxRuleSetVersion))
				.append("'))");
		if (oLog.isDebugEnabled()) {
			oLog.debug("Using following SQL to collect " + "History-Rule"
					+ " instances from " + ruleSetName + ":"
					+ minRuleSetVersion + ":" + maxRuleSetVersion + " - " + sql);
		}

		return StringBuilderFactory.exchangeForString(sql);
	}

	@Override
	public void setSkipLoggingOfMissingInstances() {
		logErrorsForMissingInstances = false;
	}
}
