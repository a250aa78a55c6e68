package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;

import java.io.Serializable;
import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * Serializable bundle of rule, code and credential settings for one import run.
 */
public interface ImportOptions extends Serializable {
  
  /** The Constant COPYRIGHT. */
  static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";
  
  /** The Constant VERSION. */
  static final String VERSION = ModuleVersion.register("$Id: ImportOptions.java 0 2019-10-10 14:59:43Z - $");
  
  ImportRuleOptions getRuleOptions();

  void setRuleOptions(ImportRuleOptions ruleOptions);

  ImportCodeOptions getCodeOptions();

  void setCodeOptions(ImportCodeOptions codeOptions);

  /**
   * Indicates whether a username and password were supplied for this import.
   */
  boolean hasCredentials();

  String getUsername();

  String getPassword();

  void setUsername(String username);

  void setPassword(String password);
  
  public void setSkip(boolean skip);

  public void setOverride(boolean override);

  public void setShouldRemap(boolean shouldRemap);
  
  public void setAllowImportWithMissingDependencies(boolean allowImportWithMissingDependencies);
  
  /**
   * The parameter name says this setting removes limits during the import.
   */
  public void setForce(boolean noLimits);

  public void setVerifyInstancesAreNotCorruptInDatabase(boolean doCorruptionVerification);

  /**
   * Decides whether an error stops the import.
   */
  public void setFailOnError(boolean b);

  /**
   * The number of records to write between commits.
   */
  public void setCommitAfterCount(int i);

  void setMigrateInstances(boolean migrateInstances);

  public void setInitDefaultExecutionContext(boolean initDefaultExecutionContext);
  
  /**
   * Sets whether instances are imported in insert mode.
   */
  public void setInsertMode(boolean b);

  public void setMode(ImportMode mode);

  public void setCompileLibraries(boolean compileLibraries);

  public void setPropFile(Properties propFile);

  public void setSkipRestorePointAndHistorySaving(boolean skipRestorePointAndHistorySaving);

  public void setSecureOOTBOperators(boolean secureOOTBOperators);
  
  public void setSkipRules(boolean skipRules);
  
  public boolean isSkipRules();
  
  public void setSkipCode(boolean skipCode);
  
  public boolean isSkipCode();

  public void setSkipSchema(boolean skipSchema);

  public boolean isSkipSchema();

  /**
   * When set, the import only reports on its contents.
   */
  public void setReportMode(boolean reportOnly); 

  public boolean isReportMode(); 

  public void setShouldCheckForMissingProductAndHotfixDependencies(boolean checkForMissing);

  public boolean isShouldCheckForMissingProductAndHotfixDependencies();

  /**
   * Indicates whether the import may continue when product or hotfix dependencies are missing.
   */
  public boolean allowImportWithMissingProductAndHotfixDependencies(); 

  public void setInferenceEngineDisabled(boolean inferenceEngineDisabled);

  // Allows for assertion of post-import extensions on import option objects
  public void setRunPostImportExtensionPoints(boolean runPostImportExtensionPoints);
  
  public boolean isRunPostImportExtensionPoints();

  // Allows the importer to end after migration time validation is performed on all rules (quit on first detected error)
  public boolean isFailOnMTValidationErrorsImmediately();
  public void setFailOnMTValidationErrorsImmediately(boolean b);
  
  // Custom creation time for the import log file
  public void setCustomLogCreationTime(String creationTime);
  public String getCustomLogCreationTime();
  
  public boolean isRunPreImportExtensionPoints();
  public void setRunPreImportExtensionPoints(boolean b);

  // Prefix for the name of the detailed import log file
  public void setDetailLogFilePrefix(String detailLogFilePrefix);
  public String getDetailLogFilePrefix();
  
  /**
   * Records which channel started the import.
   */
  void setImportChannel(ImportChannel importChannel);
  
  ImportChannel getImportChannel();
  
  /**
   * Gets the app preferences JSON object.
   */
  public JSONObject getAppPreferences();
  /**
   * Replaces any app preferences already set.
   */
  public void setAppPreferences(JSONObject preferences);
  
  /**
   * Returns true if app preferences are set.
   */
  public boolean hasAppPreferences();
  
  /**
   * Sets the value of whether imported DADNs can be placed at runtime ruleResolution even when a DADN of the same class
   * and name already exists.
   * 
   * @param isInheritedDADNAllowed
   */
  void setAllowInheritedDADNs(boolean isInheritedDADNAllowed);
  /**
   * Returns true if imported DADNs can be placed at runtime ruleResolution even when a DADN of the same class and name
   * already exists.
   */
  boolean allowInheritedDADNs();
  
  /**
   * Determines if the UAS should automatically run on this import if there are not enough threads.
   * @param queueUASAfterImport
   */
  void setQueueUASAfterImport(boolean queueUASAfterImport);
  /**
   * Returns true if it is specified that the UAS should automatically run on this import if there are not
   * enough threads.
   * @return
   */
  public boolean isQueueUASAfterImport();


  /**
   * Determines if the import should fail when, as a result of schema changes during import, the attempt to update the database schema appears to have failed.
   * @param failOnSchemaChangeFailure
   */
  void setFailOnSchemaChangeFailure(boolean failOnSchemaChangeFailure);
  
  /**
   * Returns true if the import should fail when, as a result of schema changes during import, the attempt to update the database schema appears to have failed.
   * @return
   */
  public boolean isFailOnSchemaChangeFailure();

  /**
   * Causes the importer to queue the migration task after moving the class definitions
   * @param queueMigration
   */
  void setQueueMigration(boolean queueMigration);

}
