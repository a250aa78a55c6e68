/*
 * Installs hotfixes from a distribution file (mDL) and reports their status. The constructor
 * validates the file and takes its parent hotfix IDs as the default selection. runScan checks the
 * selected hotfixes, with their dependencies, against the installed products.
 * installSelectedHotfixes can first commit earlier hotfixes. It then scans, and for each hotfix
 * collects rollback data, imports the archive and saves a rollback record. If any import fails, it
 * rolls back everything done since the run started. Schema DDL is handled apart from the import
 * through a lazily filled cache, applyDDL runs it, and close ends the import-in-progress state on
 * the file.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.archive.IApplicationBundle;
import com.lanritec.belvarex.deploy.external.util.IInstalledProdsMgmtEngine;
import com.lanritec.belvarex.deploy.internal.importable.ImportFactory;
import com.lanritec.belvarex.deploy.internal.loaders.StagingArchiveLoader;
import com.lanritec.belvarex.deploy.internal.log.HotfixLogger;
import com.lanritec.belvarex.deploy.internal.log.LogBase;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.InstalledHotFixMgmtImpl;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.RestorableComponentFactoryImpl;
import com.lanritec.belvarex.deploy.internal.util.StagingAPI;
import com.lanritec.belvarex.deploy.internal.util.StagingAPIImpl;
import com.lanritec.belvarex.deploy.internal.util.upgrade.BundleHotfixSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.RestorableComponentFactory;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.DLValidationException;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.api.CatalogManager;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.comparator.ResourceFilterImpl;
import com.lanritec.belvarex.updatemanager.installer.InstallerUtils;
import com.lanritec.belvarex.updatemanager.scan.HotFixInstallInfo;
import com.lanritec.belvarex.updatemanager.scan.ScannerResult;
import com.lanritec.belvarex.updatemanager.scan.ScannerService;
import com.lanritec.belvarex.updatemanager.scan.ScannerServiceFactory;
import com.lanritec.belvarex.updatemanager.util.ClipboardUtils;
import com.lanritec.belvarex.updatemanager.util.Constants;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Progress is reported through the tracked steps of LogBase. The fields that cannot be serialized
 * are rebuilt after deserialization.
 */
@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
public class InstallerAPIImpl extends LogBase implements InstallerAPI, Constants {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("ConstantName")
	private static final String VERSION = ModuleVersion.register("$Id: InstallerAPIImpl.java 178003 2016-02-24 12:14:18Z builduser $");
	private static final LogHelper oLog = new LogHelper(InstallerAPIImpl.class);

	// Source of the hotfix archives, statuses, readmes and dependency lists; every hotfix lookup
	// in this class goes through it.
	private final IDLFile mDL;
	// Selected parent hotfix IDs only; dependencies are added when the install order is built.
	// setSelectedHotfixes clears and refills this same list, so the list from getParentHotfixIDs
	// must be mutable.
	private List<String> mSelectedHotfixes = null;
	private boolean mAutoCommit;
	private boolean mCommitPrevious;
	// Recomputed from the initial scan of each install run and passed to the import as its
	// compile-libraries flag.
	private boolean mCompileLibrariesDefault = true;
	private boolean mCodeChangesInInstalled = false;
	// Unless setPatchDate was called, getFormattedPatchDate replaces this with the current time
	// for every hotfix installed.
	private Date mPatchDate = null;
	private boolean mPatchDateSetManually;
	// Maps a rule utility library or function name to the distinct rule sets it appears in, filled
	// by getCompileLibrariesDefault.
	private Map<String, List<String>> mRuleUtilLibsToCompile = new Hashtable<>();
	// Lazy cache of schema changes for the current selection; null means it has not been read yet.
	// It is reset by setSelectedHotfixes and applyDDL, and it is null after deserialization.
	private transient List<? extends IDDLExecutionWrapper> mSchemaChanges = null;
	// Shared by every import of a run; installHotfix fails when its error count is above zero, so
	// errors from one hotfix also fail the hotfixes after it.
	private transient IMgmtLog mMoveLog = null;
	// The two counters give the fraction used for the Install progress step.
	private int mCountHotfixesToInstall = 0;
	private int mCountHotfixesInstalled = 0;
	// Holds the final scan of the last successful install run; it is null until such a run
	// finishes.
	private volatile List<HotfixStatus> mInstallResult = null;
	// These names are used both as progress step keys and as scanner listener IDs.
	private static final String LOG_INITIAL_SCAN = "InitialScan";
	private static final String LOG_FINAL_SCAN = "FinalScan";
	private static final String LOG_INSTALL = "Install";

	private InstallMode mode = InstallerAPI.InstallMode.STANDARD;

	public InstallerAPIImpl(IDLFile dl, PRThread thread) throws InstallException {
		this(dl, thread, null);
	}

	// A null log argument makes the constructor create a new management log. The log is created
	// before the thread check, so it exists even when the constructor throws.
	public InstallerAPIImpl(IDLFile dl, PRThread thread, MgmtLog mMoveLog) throws InstallException {
		// The step weights add up to 100: 10 for the initial scan, 40 for the final scan and 50
		// for the installs.
		addTrackedStep(LOG_INITIAL_SCAN, 10);
		addTrackedStep(LOG_FINAL_SCAN, 40);
		addTrackedStep(LOG_INSTALL, 50); // for each hotfix
		mDL = dl;
		mAutoCommit = false;
		if (mMoveLog == null) {
			this.mMoveLog = (IMgmtLog) PREngineProvider.getDeploy().getRuleMgmtUtils().createManagementLog(null);
		} else {
			this.mMoveLog = (IMgmtLog) mMoveLog;
		}
		if (thread == null) {
			throw new InstallException("thread cannot be null"); //$NON-NLS-1$
		}
		// The file must be initialized and valid before its parent IDs are read. The import flag
		// set after this stays on until close().
		mDL.initializeAndValidate();
		mSelectedHotfixes = mDL.getParentHotfixIDs();
		mDL.setImportInProgress(true);
	}

	@Override
	public void validateDL(PRThread aThread) throws DLValidationException {
		try {
			mDL.validate(CatalogManager.getCatalogInstance(), aThread);
		} catch (IOException e) {
			throw new DLValidationException("Unable to read the serialized Catalog file.", e);
		} catch (PRException e) {
			throw new DLValidationException("Unable to convert the serialized Catalog into a Java object.", e);
		}
	}

	@Override
	public List<HotfixStatus> getHotfixList() throws InstallException {
		List<HotfixStatus> aStatusList = mDL.getHotfixStatusList();
		List<HotfixStatus> aUpdatedList = new ArrayList<>();
		try {
			Catalog c = CatalogManager.getCatalogInstance();
			for (HotfixStatus parent : aStatusList) {
				IHotfixStatus iParent = (IHotfixStatus) parent;
				iParent.setDescription(c.getDescription(iParent.getID()));
				iParent.setTargetProduct(c.getTargetProduct(iParent.getID()));
				iParent.setTargetRelease(c.getTargetRelease(iParent.getID()));
				for (HotfixStatus child : iParent.getDependencies()) {
					((IHotfixStatus) child).setDescription(c.getDescription(child.getID()));
					((IHotfixStatus) child).setTargetProduct(c.getTargetProduct(child.getID()));
					((IHotfixStatus) child).setTargetRelease(c.getTargetRelease(child.getID()));
				}
				aUpdatedList.add(iParent);
			}

			return aUpdatedList;
		} catch (Exception e) {
			throw new InstallException("Exception caught reading the catalog: " + e.getMessage(), e);
		}
	}

	@Override
	public void setSelectedHotfixes(List<String> aHotfixList) {
		mSelectedHotfixes.clear();
		mSelectedHotfixes.addAll(aHotfixList);
		this.mSchemaChanges = null;
	}

	public List<String> getSelectedHotfixes() {
		return mSelectedHotfixes;
	}

	@Override
	public List<HotfixStatus> runScan(PRThread thread) throws InstallException {
		return runScan(thread, null);
	}

	// A listener is attached only for a non-empty ID, which lets install runs report scan progress
	// under their step name. Each scanner result becomes a new HotfixStatusImpl with details,
	// description, FNIBUM flag, product and release copied from the scan.
	public List<HotfixStatus> runScan(PRThread thread, String listenerID) throws InstallException {
		List<HotfixStatus> oStatusList = new ArrayList<>();
		ScannerService scanner = null;
		try {
			scanner = ScannerServiceFactory.createScannerService();
		} catch (Exception e) {
			oLog.error("Error creating Scanner Service", e);
			throw new InstallException(e.getMessage(), e);
		}

		if (!Strings.isNullOrEmpty(listenerID)) {
			scanner.setListener(this, listenerID);
		}

		// Dependencies come before their parents here, so the scanner sees the same order the
		// install uses.
		Set<String> oHotfixSet = getHotfixesToInstallInOrder();
		scanner.setProductInfoList(ProductInfoReader.getProductInstallInfoList(thread.getDatabase()));
		ScannerResult result = scanner.performSystemScan(oHotfixSet);
		Iterator<HotFixInstallInfo> oScanResultIter = result.iterator();
		while (oScanResultIter.hasNext()) {
			HotFixInstallInfo oInfo = oScanResultIter.next();
			HotfixInstallStatus.HotFixInstallStatus oInstallStatus = oInfo.getStatus();
			IHotfixStatus oStatus = new HotfixStatusImpl(oInfo.getID(), oInstallStatus, "", null);
			oStatus.readDetails(oInfo);
			oStatus.setDescription(oInfo.getDescription());
			if (oInfo.isFNIBUM()) {
				oStatus.setIsFNIBUM();
			}
			oStatus.setTargetProduct(oInfo.getProductName());
			oStatus.setTargetRelease(oInfo.getProductVersion());
			oStatusList.add(oStatus);
		}

		return oStatusList;
	}

	@Override
	public List<HotfixStatus> installSelectedHotfixes(PRThread thread) throws InstallException {
		// User ID and name are taken from the thread's pxRequestor page.
		return installSelectedHotfixes(thread, thread.getPage("pxRequestor").getString("pxUserIdentifier"), thread.getPage("pxRequestor").getString("pxUserName"));
	}

	@Override
	public List<HotfixStatus> installSelectedHotfixes(PRThread thread, String userID, String userName) throws InstallException {
		List<HotfixStatus> oStatusList = new ArrayList<>();
		// Seconds are multiplied by 1000 because Date takes milliseconds. This start time is the
		// point the whole run is rolled back to if an install fails.
		Date startTime = new Date(RestorableComponentFactoryImpl.uniqueCurrentTimeInSeconds() * 1000L);

		try {
			reset();
			if (mCommitPrevious) {
				try {
					PREngineProvider.getDeploy().getHotFixProdsMgmt().commit();
				} catch (DatabaseException e) {
					throw new InstallException("Error committing previous hotfixes: " + e.getMessage(), e);
				}
			}

			HotfixLogger logger = ScannerServiceFactory.getLogger(thread);

			List<String> oRollbackIds = new ArrayList<>();

			oStatusList = runScan(thread, LOG_INITIAL_SCAN);

			// This total is the divisor for the Install progress percentage.
			mCountHotfixesToInstall = oStatusList.size();
			mCompileLibrariesDefault = getCompileLibrariesDefault(oStatusList);

			// Collectors.toMap throws IllegalStateException if the scan returns one ID twice.
			Map<String, HotfixStatus> statusMap = oStatusList.stream().collect(Collectors.toMap(HotfixStatus::getID, Function.identity()));
			Set<String> hotfixesToInstall = getHotfixesToInstallInOrder();
			// The scan must cover exactly the install set. For example, expecting {A, B} but
			// getting {A, C} fails the containsAll test, and three results for two hotfixes fail
			// the size test.
			if (hotfixesToInstall.size() != oStatusList.size() || !statusMap.keySet().containsAll(hotfixesToInstall)) {
				throw new IllegalStateException("Scanner did not return results for all hotfixes.  Expected " + hotfixesToInstall + " but got " + statusMap.keySet());
			}

			for (String sCurrentHotfix : hotfixesToInstall) {
				// The patch date is taken anew for each hotfix, so hotfixes in one run can get
				// different dates unless one was set manually.
				Date oPatchDate = getFormattedPatchDate();
				HotfixStatus oStatus = statusMap.get(sCurrentHotfix);
				// Installed and superseded hotfixes are skipped, but they still get rollback data
				// and a saved rollback record.
				boolean alreadyInstalled = oStatus.getInstallStatus() == HotfixInstallStatus.HotFixInstallStatus.INSTALLED || oStatus.getInstallStatus() == HotfixInstallStatus.HotFixInstallStatus.SUPERSEDED;

				ScannerService scanner = null;
				Catalog cat;
				try {
					scanner = ScannerServiceFactory.createScannerService();
					cat = null;
				} catch (Exception e) {
					throw new InstallException("Error creating scanner service", e);
				}
				try {
					cat = CatalogManager.getCatalogInstance();
				} catch (Exception e) {
					throw new InstallException("Error getting catalog instance", e);
				}

				// The catalog and a new scanner for this hotfix go into the rollback object, whose
				// type depends on the install mode and on whether the hotfix is skipped.
				HotfixRollbackInfo rollbackInfo = createHotfixRollbackInfo(thread, userID, userName, oPatchDate, sCurrentHotfix, scanner, cat, alreadyInstalled);
				try {
					// Rollback data is collected before the import so that it holds the state
					// before the change.
					rollbackInfo.collect();
				} catch (DatabaseException e) {
					throw new InstallException("Error collecting rollback data for " + sCurrentHotfix + ": " + e.toString(), e);
				}

				if (alreadyInstalled) {
					mMoveLog.logMessage(sCurrentHotfix + " will not be installed as the status is " + oStatus.getInstallStatus().getValue());
				} else {
					try {
						installHotfix(sCurrentHotfix, oPatchDate, rollbackInfo, userID, userName);
						logInstall(logger, sCurrentHotfix, cat.getDescription(sCurrentHotfix), userID, userName);
						setProgress(LOG_INSTALL, (float) ++mCountHotfixesInstalled / (float) mCountHotfixesToInstall * 100.0F);
					} catch (Exception e) {
						oLog.error("Could not install hotfix " + sCurrentHotfix);
						try {
							oRollbackIds.add(rollbackInfo.save());
						} catch (PRException ex) {
							oLog.error("Error saving rollback information after install failure: " + ex.getMessage(), ex);
						}
						if (!oRollbackIds.isEmpty()) {
							try {
								PREngineProvider.getDeploy().getHotFixProdsMgmt().rollback(startTime);
							} catch (DatabaseException e2) {
								oLog.error("Error rolling back installed hotfixes: " + e2.getMessage(), e2);
							}
						}
						throw new InstallException("Could not install hotfix " + sCurrentHotfix + " : " + e.getMessage());
					}
				}

				try {
					// A failed save here is only a warning, so the hotfix stays installed without
					// a rollback record.
					oRollbackIds.add(rollbackInfo.save());
				} catch (Exception e) {
					oLog.warn("Could not save rollback information for an installed hotfix: " + e.getMessage(), e);
				}

				mMoveLog.logMessage("Finished Install of " + sCurrentHotfix);
			}

			try {
				// Only the rollback records saved in this run are committed; the set drops any
				// repeated IDs.
				if (mAutoCommit) {
					Set<String> idSet = new HashSet<>(oRollbackIds);
					PREngineProvider.getDeploy().getHotFixProdsMgmt().commit(idSet, thread);
				}
			} catch (DatabaseException ex) {
				throw new InstallException("Could not automatically commit hotfixes: " + ex.getMessage(), ex);
			}

			mInstallResult = runScan(thread, LOG_FINAL_SCAN);
			logComplete();
			return mInstallResult;
		} catch (InstallException | RuntimeException ex) {
			logFailure(ex);
			throw ex;
		}
	}

	// RULES_AND_DATA_ONLY always gets the rule-only type, even for skipped hotfixes. In
	// CODE_AND_SCHEMA_ONLY, the skipped or normal type is also marked schema-and-code only.
	private HotfixRollbackInfo createHotfixRollbackInfo(PRThread thread, String userID, String userName, Date oPatchDate, String sCurrentHotfix, ScannerService scanner, Catalog cat, boolean alreadyInstalled) {
		HotfixRollbackInfo rollback;
		if (InstallerAPI.InstallMode.RULES_AND_DATA_ONLY.equals(mode)) {
			rollback = new RuleOnlyHotfixRollbackInfo(sCurrentHotfix, oPatchDate, scanner, cat, thread, userID, userName);
		} else if (alreadyInstalled) {
			rollback = new SkippedHotfixRollbackInfo(sCurrentHotfix, oPatchDate, scanner, cat, thread, userID, userName);
		} else {
			rollback = new HotfixRollbackInfo(sCurrentHotfix, oPatchDate, scanner, cat, thread, userID, userName);
		}
		if (InstallerAPI.InstallMode.CODE_AND_SCHEMA_ONLY.equals(mode)) {
			rollback.setSchemaAndCodeOnly();
		}
		return rollback;
	}

	// Returns false when some hotfix that is not yet installed or superseded has code changes and
	// also changes a rule utility library or function. For example, key "RULE-UTILITY-LIBRARY
	// MyLib" in rule set RS1 gives {MyLib: [RS1]} and false. Both side fields are reset first, so
	// each call reflects only the given list.
	public boolean getCompileLibrariesDefault(List<HotfixStatus> aStatusList) {

		boolean bCompLibDefault = true;
		String[] parseFlds;
		mCodeChangesInInstalled = false;
		mRuleUtilLibsToCompile.clear();
		for (HotfixStatus aStatus : aStatusList) {
			if (aStatus.getInstallStatus() != HotfixInstallStatus.HotFixInstallStatus.INSTALLED && aStatus.getInstallStatus() != HotfixInstallStatus.HotFixInstallStatus.SUPERSEDED && !aStatus.getCodeChanges().isEmpty()) {
				// This hotfix has code changes. Rule archive from that hotfix must have compile false.
				// Also only those Rule Utility Library or Rule Utility Function needs to be added for compilation from hotfix rule archive.
				mCodeChangesInInstalled = true;
				for (RuleInstallInfo ruleInfo : aStatus.getRuleChanges()) {
					// The prefixes are upper-cased, so keys must be upper case to match. The
					// second space-separated field of the key is taken as the rule name, which
					// needs at least one space in the key.
					if (ruleInfo.getKey().startsWith("Rule-Utility-Library".toUpperCase()) || ruleInfo.getKey().startsWith("Rule-Utility-Function".toUpperCase())) {
						parseFlds = ruleInfo.getKey().split(" ");
						// First element is the rule class and second one is the rule name.
						List<String> rulRulesetList = mRuleUtilLibsToCompile.get(parseFlds[1]);
						if (rulRulesetList == null) {
							rulRulesetList = new ArrayList<>();
						} else {
							// It means another rule utility library or rule utility function being considered with same name.
							// The rule's ruleset should be compared.
							if (rulRulesetList.contains(ruleInfo.getRuleSet())) {
								// A name already recorded for this rule set is skipped. The result
								// is already false, because recording it the first time set that.
								continue;
							}
						}
						rulRulesetList.add(ruleInfo.getRuleSet()); // to save rule set.
						mRuleUtilLibsToCompile.put(parseFlds[1], rulRulesetList); // to save rule utility library name & rule set.
						bCompLibDefault = false;
					}
				}
			}
		}
		return bCompLibDefault;
	}

	@Override
	public Map<String, List<String>> getRuleUtilityLibrariesToCompile() {
		return mRuleUtilLibsToCompile;
	}

	@Override
	public void setInstallMode(InstallMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean hasCodeChangesInInstalled() {
		return mCodeChangesInInstalled;
	}

	@Override
	public void close() {
		mDL.setImportInProgress(false);
		mDL.close();
	}

	public boolean getAutoCommit() {
		return mAutoCommit;
	}

	@Override
	public void setAutoCommit(boolean aAutoCommit) {
		mAutoCommit = aAutoCommit;
	}

	// A manual date is kept for every later hotfix, because getFormattedPatchDate overwrites only
	// dates that were not set manually.
	public void setPatchDate(Date date) {
		mPatchDate = date;
		mPatchDateSetManually = true;
	}

	// Passes the date through InstallerUtils formatting; a ParseException from it becomes
	// InstallException.
	private Date getFormattedPatchDate() throws InstallException {
		if (!mPatchDateSetManually) {
			mPatchDate = new Date();
		}
		try {
			return InstallerUtils.getFormattedPatchDate(mPatchDate);
		} catch (ParseException e) {
			throw new InstallException("Exception caught parsing date " + mPatchDate, e);
		}
	}

	// Each catalog entry lists jar replacements as "old:new". For "a.jar:b.jar", a.jar is marked
	// for removal in the entry's codeset and version. Values that do not split into exactly two
	// parts are logged and ignored.
	private List<JarToRemove> getJarsToDeleteForHotfix(String aHotfixId) throws InstallException {
		Catalog c = null;
		try {
			c = CatalogManager.getCatalogInstance();
		} catch (Exception e) {
			throw new InstallException(e.getMessage(), e);
		}
		Set<JarToRemove> set = new HashSet<>();
		for (HotFixEntry entry : c.getHotFixEntries(aHotfixId)) {
			List<String> jarsToRemove = entry.getJarsToRemove();
			if (!jarsToRemove.isEmpty()) {
				for (String jarToRemove : jarsToRemove) {
					String[] parts = jarToRemove.split(":");
					if (parts.length != 2) {
						oLog.error(aHotfixId + " specified invalid jar replacement '" + jarToRemove + "'");
					} else {
						set.add(new JarToRemove(parts[0], entry.getCodeDetails().getCodeset(), entry.getCodeDetails().getCodesetVersion()));
						oLog.warnForced("Jar file " + parts[0] + " will be replaced by " + parts[1] + " per " + aHotfixId);
					}
				}
			}
		}
		return new ArrayList<>(set);
	}

	private void deleteJarFromDB(String aJarName, String codeset, String codesetVersion) throws InstallException {
		try {
			InstallerUtils.removeJarFile(aJarName, codeset, codesetVersion);
		} catch (Exception e) {
			throw new InstallException(e.getMessage(), e);
		}
	}

	// Order matters: the archive is imported, the shared log's error count is checked, then
	// override jars are stored as empty jars and added to the rollback, and only after that are
	// replaced jars removed from the database.
	private void installHotfix(String aHotfixId, Date aPatchDate, HotfixRollbackInfo rollbackInfo, String userID, String userName) throws PRException, InstallException {
		PRFile oHotfixJar = mDL.getHotFix(aHotfixId);

		IImportOptions opts = createImportOptions(aHotfixId, aPatchDate, userID, userName);

		if (!mCompileLibrariesDefault) {
			oLog.warnForced(aHotfixId + ": This hot fix contains both a rule archive with Rule-Utility- instances and a code archive. Setting Compile: false");
			oLog.warnForced(aHotfixId + ": The Rule-Utility- instances will compile at start-up when you recycle PRPC to activate the code archive changes.");
		}
		ImportFactory.createNonInteractiveImportProcessManager(oHotfixJar, opts).doImport();

		if (mMoveLog.getErrorCount() > 0) {
			throw new InstallException("Installation failed due to previous errors");
		}

		// The bundle settings are read from the options only after doImport has run with them.
		BundleHotfixSettings settings = opts.getBundleHotfixSettings().get();
		for (String jarName : settings.getJarOverrides()) {
			try {
				InstallerUtils.saveEmptyJar(jarName, settings.getBundleCodeSet(), settings.getBundleCodeSetVersion(), aPatchDate);
				rollbackInfo.addJarOverride(jarName, settings.getBundleCodeSet(), settings.getBundleCodeSetVersion());
			} catch (Exception e) {
				throw new InstallException(e.getMessage(), e);
			}
		}

		for (JarToRemove jarToRemove : getJarsToDeleteForHotfix(aHotfixId)) {
			deleteJarFromDB(jarToRemove.getJarName(), jarToRemove.getCodesetName(), jarToRemove.getCodesetVersion());
		}
	}

	// Builds a non-interactive hotfix import. Schema is always skipped because DDL goes through
	// applyDDL, extension points are off, and restore points are skipped because this class keeps
	// its own rollback records.
	private IImportOptions createImportOptions(String aHotfixId, Date aPatchDate, String userID, String userName) throws DatabaseException {
		ImportOptionsImpl opts = new ImportOptionsImpl();
		opts.setMode(ImportMode.HOTFIX);
		opts.getCodeOptions().setResourceFilter(new ResourceFilterImpl());
		opts.setSkipSchema(true);
		opts.setImportChannel(ImportChannel.HOTFIX_MANAGER);
		opts.getCodeOptions().setPatch(true);
		opts.getCodeOptions().setPatchDate(InstallerUtils.PATCH_DATE_FORMAT.format(aPatchDate));
		opts.setRunPostImportExtensionPoints(false);
		opts.setRunPreImportExtensionPoints(false);
		opts.setAllowImportWithMissingDependencies(true);
		opts.setFailOnMTValidationErrorsImmediately(false);
		opts.setSkipRestorePointAndHistorySaving(true);
		opts.setMoveLog((MoveLog) mMoveLog);
		opts.setFailOnError(true);
		// CODE_AND_SCHEMA_ONLY sends rules to a staging loader instead of installing them;
		// RULES_AND_DATA_ONLY skips code.
		if (mode == InstallMode.CODE_AND_SCHEMA_ONLY) {
			StagingAPI api = constructStagingAPI(aHotfixId, userID, userName);
			opts.getRuleOptions().setCustomLoader(new StagingArchiveLoader(api));
		} else if (mode == InstallMode.RULES_AND_DATA_ONLY) {
			opts.setSkipCode(true);
			opts.setSkipSchema(true);
		}
		opts.getRuleOptions().setCompileLibraries(mCompileLibrariesDefault);
		return opts;
	}

	// Creates and saves a staging product page for the hotfix under a new unique ID, then wraps it
	// in the staging API that the rule loader uses.
	private StagingAPI constructStagingAPI(String aHotfixId, String userID, String userName) throws DatabaseException {
		IInstalledProdsMgmtEngine hfixMgmt = PREngineProvider.getDeploy().getHotFixProdsMgmt();
		HotfixStatus status = mDL.getHotfixStatus(aHotfixId);
		RestorableComponentFactory factory = hfixMgmt.getRestorableComponentFactory();
		ClipboardPage productPage = factory.getHotFixStagingProductPage(InstalledHotFixMgmtImpl.getUniqueId(), aHotfixId, status.getTargetProduct(), status.getTargetRelease(), status.getDescription(), mDL.getDLFileName(), userID, userName);
		ThreadContainer.get().getDatabase().save(productPage, true, false);
		return new StagingAPIImpl(productPage);
	}

	// A failure to write install history is only logged, so the install itself still counts as
	// successful.
	private void logInstall(HotfixLogger log, String hotfixID, String hotfixDescription, String userID, String userName) {
		try {
			log.logInstalled(hotfixID, hotfixDescription, new Date(), userID, userName);
		} catch (DatabaseException e) {
			oLog.error("Exception caught saving hotfix history for " + hotfixID, e);
		}
	}

	@Override
	public boolean applyDDL(PRThread aThread) throws InstallException {
		if (aThread == null) {
			throw new InstallException("thread is null");
		}
		EngineDatabase oDB = (EngineDatabase) aThread.getDatabase();
		String sDBObjectName = "";
		// Make sure we have schema changes to execute
		if (hasSchemaChanges(aThread)) {
			try {
				// getSchemaChanges fills the cache if it is empty, so the mSchemaChanges passed
				// below is not null.
				Iterator oSqlIter = getSchemaChanges(aThread).iterator();
				String sDatabaseName = "";
				while (oSqlIter.hasNext()) {
					IDDLExecutionWrapper oDDL = (IDDLExecutionWrapper) oSqlIter.next();
					sDatabaseName = oDDL.getDatabaseName();
					sDBObjectName = oDDL.getTableName();
					if (!(oDDL.isRequiredChange() && (oDB.getDBInfo(sDatabaseName).getDatabaseType() == 3))) {
						if (!oDDL.isTypeChange()) {
							oDDL.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());
						} else {
							oLog.error("The following SQL statement will fail because type changes are not allowed.  Please consult your System Administrator or DBA for next steps.");
							oLog.error("     " + oDDL.getStatement());
						}
					} else {
						oLog.error("The following statement contains a column requirement change.  Please consult your DBA or System Administrator.");
						oLog.error("     " + oDDL.getStatement());
					}
				}
				// The database name passed in is the one from the last statement in the loop.
				oDB.executeDBSchemaDDL((List) mSchemaChanges, sDatabaseName, null, null);
				mMoveLog.incrementRecordsMovedCount(oDB, sDBObjectName);
			} catch (DatabaseException e) {
				mMoveLog.logFatalError(oDB, "There are problems applying changes to the database object: " + sDBObjectName + " SQL: " + e.getSQL() + " ERROR: " + e.getMessage());
				oLog.error("There are problems applying changes to the database object: " + sDBObjectName);
				oLog.error("SQL : " + e.getSQL(), e);
				throw new InstallException("There are problems applying changes to the database object: " + sDBObjectName, e);
			} finally {
				// The cache is cleared whether the DDL succeeds or fails, so a retry reads the
				// schema archives again.
				mSchemaChanges = null;
			}
		} else {
			oLog.infoForced("No Schema changes for this hotfix");
			mMoveLog.logSkip("No Schema changes for this hotfix");
		}
		mSchemaChanges = null;
		return true;
	}

	@Override
	public boolean hasSchemaChanges(PRThread thread) throws InstallException {
		if (mSchemaChanges == null) {
			readSchemaChanges(thread);
		}
		return !mSchemaChanges.isEmpty();
	}

	// Collects schema archives of every hotfix in install order, dependencies included, and skips
	// bundles that have no schema archive. The collector builds the change list against the
	// thread's database.
	private void readSchemaChanges(PRThread thread) throws InstallException {
		try {
			HotfixSchemaCollector collector = new HotfixSchemaCollector();
			for (String hotfix : getHotfixesToInstallInOrder()) {
				IApplicationBundle bundle = PREngineProvider.getDeploy().getApplicationBundle(mDL.getHotFix(hotfix), false);
				SchemaArchive schema = bundle.getSchemaArchive();
				if (schema != null) {
					collector.addArchive(schema, hotfix);
				}
			}
			mSchemaChanges = collector.collect(thread.getDatabase());
		} catch (PRException e) {
			throw new InstallException("Exception caught reading schema archive content: " + e.getMessage(), e);
		}
	}

	@Override
	public List<? extends DDLWrapper> getSchemaChanges(PRThread thread) throws InstallException {
		if (mSchemaChanges == null) {
			readSchemaChanges(thread);
		}
		return mSchemaChanges;
	}

	@Override
	public void setCommitEarlierHotfixes(boolean commit) {
		mCommitPrevious = commit;
	}

	// The transient log is recreated after deserialization. The schema cache stays null and is
	// read again when needed.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mMoveLog = (IMgmtLog) PREngineProvider.getDeploy().getRuleMgmtUtils().createManagementLog(null);
	}

	// The LinkedHashSet keeps the first-seen order and drops repeats. For example, selecting P1
	// (depends on D1) and P2 (depends on D1, D2) gives D1, P1, D2, P2.
	private Set<String> getHotfixesToInstallInOrder() {
		Set<String> oHotfixList = new LinkedHashSet<>();
		addHotfixesToCollection(oHotfixList);
		return oHotfixList;
	}

	private void addHotfixesToCollection(Collection<String> hotfixCollection) {
		for (String parentID : mSelectedHotfixes) {
			HotfixStatus status = mDL.getHotfixStatus(parentID);
			for (HotfixStatus child : status.getDependencies()) {
				hotfixCollection.add(child.getID());
			}
			hotfixCollection.add(parentID);
		}
	}

	@Override
	public void populateHotfixDetails(ClipboardPage aHotfixInfoPage, HotfixStatus aStatus, PRThread thread) {
		aHotfixInfoPage.putString("pxHotfixID", aStatus.getID());
		aHotfixInfoPage.putString("pxHotfixDescription", aStatus.getDescription());
		aHotfixInfoPage.putString("pxHasReadme", "true");
		aHotfixInfoPage.putString("pxIsFNIBUM", Boolean.toString(aStatus.isFNIBUM()));

		aHotfixInfoPage.putString("pxProductLabel", ReleaseInformationProvider.formatReleaseForDisplay(aStatus.getTargetProduct(), aStatus.getTargetRelease()));

		for (CodeInstallInfo code : aStatus.getCodeChanges()) {
			if (code.isJar()) {
				ClipboardUtils.addJarChange(aHotfixInfoPage, code);
			} else {
				ClipboardUtils.addCodeChange(aHotfixInfoPage, code);
			}
		}
		for (RuleInstallInfo rule : aStatus.getRuleChanges()) {
			ClipboardUtils.addRuleChange(aHotfixInfoPage, rule);
		}
		for (RuleInstallInfo schema : aStatus.getSchemaChanges()) {
			ClipboardUtils.addSchemaChange(aHotfixInfoPage, schema, thread);
		}
		for (RuleInstallInfo dataNRR : aStatus.getDataNRRChanges()) {
			ClipboardUtils.addDataNRRChange(aHotfixInfoPage, dataNRR);
		}
	}

	@Override
	public String getHotfixReadme(String aId) throws InstallException {
		return mDL.getHotfixReadme(aId);
	}

	@Override
	public List<HotfixStatus> getInstallResults() {
		return mInstallResult;
	}

}
