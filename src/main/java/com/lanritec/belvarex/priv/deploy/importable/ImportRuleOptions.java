/*
 * Declares the rule-import settings, on top of the commit-count and fail-on-error options it
 * inherits. It covers the import mode, username, password, property file, transaction ID, and many
 * boolean switches for skipping, overriding, insert and update behavior, indexing, caching,
 * dependency and NRR checks, migration, operator securing and log persistence. Most switches have
 * a setter and a matching getter, but the getter names take several forms (is, should, get, or a
 * bare verb), so look up each pair rather than assuming a pattern. Because it extends
 * Serializable, a full option set can be stored or passed as serialized data.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Properties;

public interface ImportRuleOptions extends BaseRuleOptions, Serializable {
  
  
  static final String VERSION = ModuleVersion.register(
          "$Id: $");
  
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	
	public void setAllowImportWithMissingDependencies(boolean allowImportWithMissingDependencies);
	public void setSkipRestorePointAndHistorySaving(boolean skipRestorePointAndHistorySaving);
	public void setSecureOOTBOperators(boolean secureOOTBOperators);
	public void setNoIndexing(boolean NoIndexing);
  /**
   * Read back through isUpdateSet, not isUpdate.
   */
  public void setUpdate(boolean update);
	public void setOverride(boolean _Override);
	public void setSkip(boolean _Skip);
	public void setInferenceEngineDisabled(boolean _isInferenceEngineDisabled);
  public void setClearConclusionCache(boolean clearConclusionCache);
  public void setMigrateInstances(boolean migrateInstances);
  public void setInsertOnly(boolean insertOnly);
  public void setCompileLibraries(boolean compileLibraries);  
  public void setTransactionID(String transactionID);		
  public void setUseInstallArchive(boolean useInstallArchive);
  public void setShouldRemap(boolean shouldRemap);
  public void setInitDefaultExecutionContext(boolean initDefaultExecutionContext);
  public void setVerifyInstancesAreNotCorruptInDatabase(boolean _VerifyInstancesAreNotCorruptInDatabase);
  public void setForce(boolean _Force);
  /**
   * Lower-case "u" after "set"; the value is read back through updateSystemCache().
   */
  public void setupdateSystemCache(boolean _updateSystemCache);
  /**
   * Read back through checkforMissingNRRs(), with the same lower-case "f".
   */
  public void setCheckforMissingNRRs(boolean _CheckforMissingNRRs);
  public void setCheckforMissingDependencies(boolean _CheckforMissingDependencies);
  public void setPropFile(Properties _propFile);
  public void setPassword(String _password);
  public void setUsername(String _userName);
  /**
   * Read back through shouldPersistLog().
   */
  public void setShouldPersistLog(boolean shouldPersistLog);
  
  /**
   * @param _oopUpgrade - set the value to upgrade from OOP
   */
  public void setOOPUpgrade(boolean _oopUpgrade);
  
	public String getPassword();
	public String getUsername();
	public Properties getPropFile();
	public boolean isSkip();
	public boolean isOverride();
	public boolean shouldSkipRestorePointAndHistorySaving();
	/**
	 * Insert mode and insert-only are separate switches, read through isInsertMode and
	 * isInsertOnly respectively.
	 */
	public void setInsertMode(boolean _insertMode);
  public boolean checkforMissingNRRs();
  public boolean updateSystemCache();
  public boolean isForce();
  public boolean verifyInstancesAreNotCorruptInDatabase();
  /**
   * Returns a String, while getMode returns the ImportMode itself; nothing in the interface ties
   * the two together.
   */
  public String getModeName();
  public boolean initDefaultExecutionContext();
  public boolean useInstallArchive();
  public String getTransactionID();
  /**
   * Read-side partner of setCompileLibraries, named as a bare verb; migrateInstances,
   * initDefaultExecutionContext and useInstallArchive follow the same form.
   */
  public boolean compileLibraries(); 
  public boolean migrateInstances();
  public boolean shouldClearConclusionCache();
  public boolean isInferenceEngineDisabled();
	public boolean isInsertOnly();
	public boolean isUpdateSet();
	public boolean isNoIndexing();
	public boolean isInsertMode();
	public boolean shouldPersistLog();
	public boolean shouldRemap();
  public boolean allowImportWithMissingDependencies();
  public boolean checkforMissingDependencies();
  public boolean getSecureOOTBOperators();
  /**
   * ImportMode.getModeFromString turns a case-insensitive name into the value expected here, and
   * throws on null or unknown names.
   */
  public void setMode(ImportMode mode);
  public ImportMode getMode();
  /**
   * A separate switch from setSecureOOTBOperators, with its own getter getSecureOperatorsOnImport.
   */
  public void setSecureOperatorsOnImport(boolean _secureOperatorsOnImport);
  public boolean getSecureOperatorsOnImport();
  
  public void setAllowInheritedDADNs(boolean _AllowInheritedDADNs);

  public boolean allowInheritedDADNs();
  
  /**
   * Do PerformPostImportColumnPopulation
   * 
   * 
   * @param _PerformPostImportColumnPopulation - do PerformPostImportColumnPopulation
   * 
   * **/
  public void setPerformPostImportColumnPopulation(boolean _PerformPostImportColumnPopulation);
  
  /**
   * @return Do PerformPostImportColumnPopulation
   */
  public boolean isPerformPostImportColumnPopulation();
	
  /**
   * Gets if import from OOP
   * 
   */

  public boolean isOOPUpgrade();
  
  /**
   * Queue the mirgrations of the instances from one table to another
   * 
   * @param _queueMigration - queue the mirgrations of the instances from one table to another
   */
  public void setQueueMigration(boolean _queueMigration);
  /**
   * @return Queue the mirgrations of the instances from one table to another: true or false
   */
  public boolean getQueueMigration();
  
  
    /*
    * import only non-BelvaRex instances
    */
   public void setImportNonBelvaRexOnly(boolean _importNonBelvaRexOnly);
   
   /*
    * check if import should only import non-BelvaRex instances
    */
   public boolean isImportNonBelvaRexOnly();
}
