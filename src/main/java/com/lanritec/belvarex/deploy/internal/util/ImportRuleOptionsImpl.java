/*
 * Holds the settings that steer one import run: behaviour flags, an import mode, credentials, a
 * property set, an optional custom archive loader, an optional custom synchronizer and the object
 * that collects the run's output. Most setters only store their value, but a few keep rules across
 * fields: setting both skip and override clears both, CUSTOM mode is refused until a synchronizer
 * is present, setCustomSynchronizer switches the mode to CUSTOM itself, and insert mode forces a
 * commit count of 1. copy() hands out an independent options object through clone().
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.internal.importable.ImportOutput;
import com.lanritec.belvarex.deploy.internal.importable.ImportOutputImpl;
import com.lanritec.belvarex.deploy.internal.loaders.CustomArchiveLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.deploy.importable.ImportUpdateDependentApplicationsFlag;

import java.util.Optional;
import java.util.Properties;

/**
 * Implementing Cloneable is what lets the clone() call in copy() succeed instead of throwing
 * CloneNotSupportedException.
 */
public class ImportRuleOptionsImpl extends AbstractRuleOptions implements IImportRuleOptions, Cloneable
{
  private static final long serialVersionUID = 1L;
  /**
   * The revision string is registered with ModuleVersion as a side effect of class initialisation;
   * nothing in this class reads the field afterwards.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ImportOptions.java 207461 2016-08-09 14:48:23Z jdoe $");

  /**
   * Shared by all instances; used here only to report a conflicting skip and override request.
   */
  private static final LogHelper oLog = new LogHelper(ImportRuleOptionsImpl.class);

  private boolean bNoIndexing;
  private boolean bSetUpdate;
  private boolean bInsertOnly;
  private boolean bOverride;
  private boolean bSkip;

  /**
   * Default value false.
   * Set to true if and only if the caller of the import does NOT want to create a save point (aka restore point)
   * and history records in the database tables.
   */
  private boolean bSkipRestorePointAndHistorySaving = false;

  private boolean bInferenceEngineDisabled;
  private boolean bClearConclusionCache;
  /**
   * Migration, library compilation, remapping, system cache update, the NRR and dependency checks,
   * log persistence, operator securing, post-import column population and queued migration all
   * default to true, so callers must switch them off explicitly.
   */
  private boolean bMigrateInstances = true;
  private boolean mCompileLibraries = true;
  private String mTransactionID;
  private boolean bUseInstallArchive;
  private boolean bShouldRemap = true;
  private TableRemapUtil remapUtil;
  private boolean mInitDefaultExecutionContext;
  /**
   * A fresh options object imports in IMPORT mode until setMode or setCustomSynchronizer changes
   * it.
   */
  private ImportMode mMode = ImportMode.IMPORT;
  private boolean mVerifyInstancesAreNotCorruptInDatabase;
  private boolean mForce;
  private boolean updateSystemCache = true;
  private boolean checkforMissingNRRs = true;
  private boolean checkforMissingProductAndHotfixDependencies = true;
  private boolean allowImportWithMissingProductAndHotfixDependencies = false;
  private boolean bSetSecureOOTBOperators;
  private boolean isInsertMode;
  private boolean shouldPersistLog = true;
  /**
   * Username and password are held exactly as passed in and returned unchanged by their getters.
   */
  private String username;
  private String password;
  private Properties propFile;
  private CustomArchiveLoader customArchiveLoader;
  private boolean secureOperatorsOnImport = true;

  /**
   * Starts as SELECTED unless a caller picks another dependent-application setting.
   */
  private ImportUpdateDependentApplicationsFlag importUpdateDependentApplicationsFlag =
    ImportUpdateDependentApplicationsFlag.SELECTED;
  private boolean mInstallApplicationHotfixes = false;
  private boolean mPerformPostImportColumnPopulation = true;
  private boolean nonBelvaRexOnlyImport = false;
  private boolean oopUpgradeInProgress = false;
  private boolean allowInheritedDADNs = false;
  private boolean queueMigration = true;
  /**
   * Stays null until setCustomSynchronizer is called; setMode checks it before accepting CUSTOM.
   */
  private CustomSynchronizer sync;
  /**
   * Created once per instance and never replaced, so every call to getImportOutput on the same
   * object returns the same collector.
   */
  private final ImportOutput output = new ImportOutputImpl();
  
  /*
   * OVERRIDE and SKIP are mutually exclusive; when both are set, both are cleared.
   */
  private void detectSkipAndOverride()
  {
    // Runs after either flag changes. For example, setSkip(true) followed by setOverride(true)
    // leaves both false and logs a warning, so the later call does not win; the caller must clear
    // one flag before setting the other.
    if (this.bSkip && this.bOverride)
    {
      bSkip = false;
      bOverride = false;
      oLog.warnForced("Skip and override may not both be set, these parameters will be ignored.");
    }
  }
  
    
  @Override
  public int getCommitAfterCount()
  {
    // compensate for forcing insert mode
    if (isInsertMode)
    {
      // Insert mode reports a commit after every single record, whatever count was stored in the
      // inherited mCommitAfterCount.
      return 1;
    }
    else
    {
      return this.mCommitAfterCount;
    }
  }
  
  @Override
  public boolean isNoIndexing()
  {
    return bNoIndexing;
  }
  
  @Override
  public void setNoIndexing(boolean bNoIndexing)
  {
    this.bNoIndexing = bNoIndexing;
  }
  
  @Override
  public boolean isUpdateSet()
  {
    return bSetUpdate;
  }
  
  @Override
  public void setUpdate(boolean bSetUpdate)
  {
    this.bSetUpdate = bSetUpdate;
  }
  
  @Override
  public boolean isInsertOnly()
  {
    return bInsertOnly;
  }
  
  @Override
  public void setInsertOnly(boolean bInsertOnly)
  {
    this.bInsertOnly = bInsertOnly;
  }

  @Override
  public boolean isOverride()
  {
    return bOverride;
  }
  
  @Override
  public void setOverride(boolean bOverride)
  {
    this.bOverride = bOverride;
    // The check runs after the assignment so it sees the new override value together with the
    // current skip value.
    detectSkipAndOverride();
  }
      
  @Override
  public boolean isSkip()
  {
    return bSkip;
  }
  
  @Override
  public void setSkip(boolean bSkip)
  {
    this.bSkip = bSkip;
    // Same order as setOverride: store first, then clear both if they now conflict.
    detectSkipAndOverride();
  }
  
  @Override
  public boolean isInferenceEngineDisabled()
  {
    return bInferenceEngineDisabled;
  }
  
  @Override
  public void setInferenceEngineDisabled(boolean bInferenceEngineDisabled)
  {
    this.bInferenceEngineDisabled = bInferenceEngineDisabled;
  }
    
  @Override
  public boolean shouldClearConclusionCache()
  {
    return bClearConclusionCache;
  }
  
  @Override
  public void setClearConclusionCache(boolean bClearConclusionCache)
  {
    this.bClearConclusionCache = bClearConclusionCache;
  }
  
  @Override
  public boolean migrateInstances()
  {
    return bMigrateInstances;
  }
  
  @Override
  public void setMigrateInstances(boolean bMigrateInstances)
  {
    this.bMigrateInstances = bMigrateInstances;
  }

  @Override
  public boolean compileLibraries()
  {
    return mCompileLibraries;
  }

  @Override
  public void setCompileLibraries(boolean mCompileLibraries)
  {
    this.mCompileLibraries = mCompileLibraries;
  }

  @Override
  public String getTransactionID()
  {
    return mTransactionID;
  }

  @Override
  public void setTransactionID(String mTransactionID)
  {
    this.mTransactionID = mTransactionID;
  }

  @Override
  public boolean useInstallArchive()
  {
    return bUseInstallArchive;
  }

  @Override
  public void setUseInstallArchive(boolean bUseInstallArchive)
  {
    this.bUseInstallArchive = bUseInstallArchive;
  }

  @Override
  public boolean shouldRemap()
  {
    return bShouldRemap;
  }

  @Override
  public void setShouldRemap(boolean bShouldRemap)
  {
    this.bShouldRemap = bShouldRemap;
  }
  
  @Override
  public TableRemapUtil getRemapUtil()
  {
    return remapUtil;
  }
  
  @Override
  public void setCustomLoader(final CustomArchiveLoader customLoader) {
   this.customArchiveLoader = customLoader;
  }
  
  @Override
  public Optional<CustomArchiveLoader> getCustomLoader() {
    // An empty Optional means no custom loader was supplied, so callers do not have to test for
    // null.
    return Optional.ofNullable(customArchiveLoader);
  }
  
  @Override
  public IImportRuleOptions copy() {
      try {
        // Unless AbstractRuleOptions overrides clone(), this is Object.clone, which copies fields
        // one by one; object fields such as output, remapUtil, propFile, the loader and the
        // synchronizer then refer to the same objects in both copies.
        return (IImportRuleOptions)this.clone();
      } catch (CloneNotSupportedException e) {
          // should not happen, really...
          throw new IllegalStateException(e);
      }
  }
    
  @Override
  public void setRemapUtil(TableRemapUtil remapUtil)
  {
    this.remapUtil = remapUtil;
  }

  @Override
  public boolean initDefaultExecutionContext()
  {
    return mInitDefaultExecutionContext;
  }

  @Override
  public void setInitDefaultExecutionContext(boolean mInitDefaultExecutionContext)
  {
    this.mInitDefaultExecutionContext = mInitDefaultExecutionContext;
  }

  @Override
  public ImportMode getMode()
  {
    return mMode;
  }

  @Override
  public void setSecureOperatorsOnImport(final boolean secure) {
    secureOperatorsOnImport = secure;
  }

  @Override
  public boolean getSecureOperatorsOnImport() {
    return secureOperatorsOnImport;
  }
  
  @Override
  public String getModeName() {
    // Maps each listed mode to a display name; CUSTOM has no case here, so a custom-mode import
    // reports "Unknown".
    switch(mMode) {
      case DEFAULT:
        return "Default";
      case BOOTSTRAP:
        return "Bootstrap";
      case INSTALL:
        return "Install";
      case RESTORE:
        return "Restore";
      case IMPORT:
        return "Import";
      case HOTFIX:
        return "Hotfix";
      case DELTA:
        return "Delta";
    }
    return "Unknown";
  }

  @Override
  public void setMode(ImportMode mMode)
  {
    // Calling equals on the constant keeps the test valid when mMode is null. Example: on a fresh
    // object, setMode(CUSTOM) throws because sync is still null, and mMode stays IMPORT.
    if (ImportMode.CUSTOM.equals(mMode) && sync == null) {
      throw new IllegalStateException("Custom synchronizer must be set to use custom mode");
    }
    this.mMode = mMode;
  }

  @Override
  public boolean verifyInstancesAreNotCorruptInDatabase()
  {
    return mVerifyInstancesAreNotCorruptInDatabase;
  }

  @Override
  public void setVerifyInstancesAreNotCorruptInDatabase(boolean mVerifyInstancesAreNotCorruptInDatabase)
  {
    this.mVerifyInstancesAreNotCorruptInDatabase = mVerifyInstancesAreNotCorruptInDatabase;
  }

  @Override
  public boolean isForce()
  {
    return mForce;
  }

  @Override
  public void setForce(boolean mForce)
  {
    this.mForce = mForce;
  }
  
  @Override
  public boolean updateSystemCache()
  {
    return this.updateSystemCache;
  }
  
  @Override
  public void setupdateSystemCache(boolean updateSystemCache)
  {
    this.updateSystemCache = updateSystemCache;
  }
  
  @Override
  public boolean checkforMissingNRRs()
  {
    return this.checkforMissingNRRs;
  }
  
  @Override
  public void setCheckforMissingNRRs(boolean checkforMissingNRRs)
  {
    this.checkforMissingNRRs = checkforMissingNRRs;
  }
  
  @Override
  public boolean checkforMissingDependencies()
  {
    // Reads the field that covers both product and hotfix dependencies, although the method name
    // only says dependencies.
    return this.checkforMissingProductAndHotfixDependencies;
  }
  
  @Override
  public void setCheckforMissingDependencies(boolean checkforMissingDependencies)
  {
    this.checkforMissingProductAndHotfixDependencies = checkforMissingDependencies;
  }
  
  @Override
  public boolean allowImportWithMissingDependencies()
  {
    return this.allowImportWithMissingProductAndHotfixDependencies;
  }
  
  @Override
  public void setAllowImportWithMissingDependencies(boolean allowImportWithMissingDependencies)
  {
    this.allowImportWithMissingProductAndHotfixDependencies = allowImportWithMissingDependencies;
  }

  @Override
  public void setSkipRestorePointAndHistorySaving(boolean shouldSkipRestorePointAndHistorySaving) {
    this.bSkipRestorePointAndHistorySaving = shouldSkipRestorePointAndHistorySaving;
  }
  @Override
  public boolean shouldSkipRestorePointAndHistorySaving() {
    return this.bSkipRestorePointAndHistorySaving;
  }

  @Override
  public void setSecureOOTBOperators(boolean aSetSecureOOTBOperators)
  {
    this.bSetSecureOOTBOperators = aSetSecureOOTBOperators;
  }

  @Override
  public boolean getSecureOOTBOperators()
  {
    return this.bSetSecureOOTBOperators;
  }

  @Override
  public boolean isInsertMode()
  {
    return this.isInsertMode;
  }

  @Override
  public void setInsertMode(boolean isInsert)
  {
    // Turning this on also changes getCommitAfterCount to return 1.
    this.isInsertMode = isInsert;
  }
  
  @Override
  public String getUsername() {
    return username;
  }
  
  @Override
  public void setUsername(final String username) {
    this.username = username;
  }
  
  @Override
  public String getPassword() {
    return password;
  }
  
  @Override
  public void setPassword(final String password) {
    this.password = password;
  }
  
  @Override
  public Properties getPropFile() {
    return propFile;
  }
  
  @Override
  public void setPropFile(final Properties subValues) {
    // The Properties object itself is stored, so later changes the caller makes to it are visible
    // through getPropFile.
    this.propFile = subValues;
  }
  
  @Override
  public boolean shouldPersistLog() {
    return shouldPersistLog;
  }

  @Override
  public void setShouldPersistLog(final boolean shouldUseMoveLog) {
    // The stored value decides whether shouldPersistLog reports true; it defaults to true.
    this.shouldPersistLog = shouldUseMoveLog;
  }

  @Override
  public boolean isInstallApplicationHotfixes()
  {
    return mInstallApplicationHotfixes;
  }

  @Override
  public void setInstallApplicationHotfixes(boolean aInstallApplicationHotfixes)
  {
    this.mInstallApplicationHotfixes = aInstallApplicationHotfixes;
  }

  @Override
  public void setPerformPostImportColumnPopulation(boolean shouldPerform)
  {
    this.mPerformPostImportColumnPopulation = shouldPerform;
  }

  @Override
  public boolean isPerformPostImportColumnPopulation()
  {
    return mPerformPostImportColumnPopulation;
  }

  /**
   * Returns the output of the import operation.
   */
  @Override
  public ImportOutput getImportOutput() {
    return output;
  }
  
  @Override
  public void setAllowInheritedDADNs(boolean allowInheritedDADNs) {
    this.allowInheritedDADNs = allowInheritedDADNs;
  }

  @Override
  public boolean allowInheritedDADNs() {
    return allowInheritedDADNs;
  }

  @Override
  public void setCustomSynchronizer(CustomSynchronizer sync) {
    // The synchronizer is stored before the mode changes so the null check in setMode sees it.
    // Passing null stores null and then setMode throws IllegalStateException, leaving the previous
    // mode in place.
    this.sync = sync;
    setMode(ImportMode.CUSTOM);
  }

  @Override
  public CustomSynchronizer getCustomSynchronizer() {
    return sync;
  }

  @Override
  public void setImportUpdateDependentApplicationsFlag(ImportUpdateDependentApplicationsFlag flag) {
    // Stored as given; no check is made here, so a null flag is accepted.
    this.importUpdateDependentApplicationsFlag = flag;
  }

  @Override
  public ImportUpdateDependentApplicationsFlag getImportUpdateDependentApplicationsFlag() {
    return this.importUpdateDependentApplicationsFlag;
  }

  @Override
  public void setOOPUpgrade(boolean usingOOPUpgradeSchema) {
    // Only records the value; nothing else in this class reads it.
    this.oopUpgradeInProgress = usingOOPUpgradeSchema;
  }
  
  @Override
  public boolean isOOPUpgrade() {
    return this.oopUpgradeInProgress;
  }

  @Override
  public boolean getQueueMigration() {
    // Defaults to true, so migration is queued unless a caller turns it off.
    return queueMigration;
  }

  @Override
  public void setQueueMigration(boolean queueMigration) {
    this.queueMigration = queueMigration;
  }
  
  @Override
  public void setImportNonBelvaRexOnly(boolean nonBelvaRexOnlyImport) {
    // A plain stored flag with a default of false; no other setting here depends on it.
    this.nonBelvaRexOnlyImport = nonBelvaRexOnlyImport;
  }
  
  @Override
  public boolean isImportNonBelvaRexOnly() {
    return this.nonBelvaRexOnlyImport;
  }
}
