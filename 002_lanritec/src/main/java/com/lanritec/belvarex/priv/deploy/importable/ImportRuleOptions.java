/*
 * Declares the switches for a rule import as pairs of setters and queries: mostly boolean flags,
 * plus a transaction ID, a properties file, a username, a password and an ImportMode. The
 * interface adds these to BaseRuleOptions and is Serializable, so implementations can travel with
 * a serialized import. Nothing here fixes an order of calls or how one flag affects another.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Properties;

public interface ImportRuleOptions
  extends BaseRuleOptions, Serializable
{
  /**
   * Registered with ModuleVersion when the interface is initialised; the constant holds whatever
   * register returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ImportRuleOptions.java 0 2019-10-10 14:59:43Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor";
  
  /**
   * Each boolean setter has its own query further down, and names don't always match:
   * setupdateSystemCache pairs with updateSystemCache, setUpdate with isUpdateSet, and
   * setSkipRestorePointAndHistorySaving with shouldSkipRestorePointAndHistorySaving. Match them by
   * flag, not by a get or is prefix.
   */
  public abstract void setAllowImportWithMissingDependencies(boolean paramBoolean);
  
  public abstract void setSkipRestorePointAndHistorySaving(boolean paramBoolean);
  
  public abstract void setSecureOOTBOperators(boolean paramBoolean);
  
  public abstract void setNoIndexing(boolean paramBoolean);
  
  public abstract void setUpdate(boolean paramBoolean);
  
  public abstract void setOverride(boolean paramBoolean);
  
  public abstract void setSkip(boolean paramBoolean);
  
  public abstract void setInferenceEngineDisabled(boolean paramBoolean);
  
  public abstract void setClearConclusionCache(boolean paramBoolean);
  
  public abstract void setMigrateInstances(boolean paramBoolean);
  
  /**
   * setInsertOnly and setInsertMode below are separate flags, read back through isInsertOnly and
   * isInsertMode.
   */
  public abstract void setInsertOnly(boolean paramBoolean);
  
  public abstract void setCompileLibraries(boolean paramBoolean);
  
  public abstract void setTransactionID(String paramString);
  
  public abstract void setUseInstallArchive(boolean paramBoolean);
  
  public abstract void setShouldRemap(boolean paramBoolean);
  
  public abstract void setInitDefaultExecutionContext(boolean paramBoolean);
  
  public abstract void setVerifyInstancesAreNotCorruptInDatabase(boolean paramBoolean);
  
  public abstract void setForce(boolean paramBoolean);
  
  public abstract void setupdateSystemCache(boolean paramBoolean);
  
  public abstract void setCheckforMissingNRRs(boolean paramBoolean);
  
  public abstract void setCheckforMissingDependencies(boolean paramBoolean);
  
  public abstract void setPropFile(Properties paramProperties);
  
  public abstract void setPassword(String paramString);
  
  public abstract void setUsername(String paramString);
  
  /**
   * Read back through shouldPersistLog; the parameter's name does not change what the flag is
   * called elsewhere.
   */
  public abstract void setShouldPersistLog(boolean isRestApi);
 
  public abstract String getPassword();
  
  public abstract String getUsername();
  
  public abstract Properties getPropFile();
  
  public abstract boolean isSkip();
  
  public abstract boolean isOverride();
  
  public abstract boolean shouldSkipRestorePointAndHistorySaving();
  
  public abstract void setInsertMode(boolean paramBoolean);
  
  public abstract boolean checkforMissingNRRs();

  public abstract boolean updateSystemCache();
  
  public abstract boolean isForce();
  
  public abstract boolean verifyInstancesAreNotCorruptInDatabase();
  
  /**
   * Declared apart from getMode, which returns the ImportMode given to setMode rather than a
   * String.
   */
  public abstract String getModeName();
  
  public abstract boolean initDefaultExecutionContext();
  
  public abstract boolean useInstallArchive();
  
  public abstract String getTransactionID();
  
  public abstract boolean compileLibraries();
  
  public abstract boolean migrateInstances();
  
  public abstract boolean shouldClearConclusionCache();
  
  public abstract boolean isInferenceEngineDisabled();

  public abstract boolean isInsertOnly();
  
  public abstract boolean isUpdateSet();
 
  public abstract boolean isNoIndexing();
  
  public abstract boolean isInsertMode();
  
  public abstract boolean shouldPersistLog();
  
  public abstract boolean shouldRemap();
  
  public abstract boolean allowImportWithMissingDependencies();
  
  public abstract boolean checkforMissingDependencies();
  
  /**
   * getSecureOOTBOperators and getSecureOperatorsOnImport are distinct flags with their own
   * setters. The rule import inspector shows its operator-security screen only when a
   * getSecureOperatorsOnImport call returns true and the archive holds OPERATORS instances.
   */
  public abstract boolean getSecureOOTBOperators();

  void setMode(ImportMode importMode);

  ImportMode getMode();

  void setSecureOperatorsOnImport(boolean b);

  boolean getSecureOperatorsOnImport();

  void setAllowInheritedDADNs(boolean b);
  
  boolean allowInheritedDADNs();

  /**
   * The rule import inspector copies a value read through this query into pyScheduleRDIs on the
   * component page.
   */
  boolean isPerformPostImportColumnPopulation();

  void setPerformPostImportColumnPopulation(boolean b);
  
  void setOOPUpgrade(boolean b); 
  
  boolean isOOPUpgrade(); 
  
  boolean getQueueMigration();
  
  void setQueueMigration(boolean flag);
}
