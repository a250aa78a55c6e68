package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;

import java.io.Serializable;
import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * Top-level import settings; rule and code options are held as separate objects.
 */
public interface ImportOptions extends Serializable {

	static final String VERSION = ModuleVersion.register(
	        "$Id:$");
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  
	public ImportRuleOptions getRuleOptions();
	public void setRuleOptions(ImportRuleOptions ruleOptions); 
	public ImportCodeOptions getCodeOptions();
	public void setCodeOptions(ImportCodeOptions  codeOptions);
	/**
	 * True when a username and password were supplied.
	 */
	public boolean hasCredentials();
	public String getUsername();
	/**
	 * The password is kept as a plain string inside a serializable object, so it goes wherever
	 * these options are serialized.
	 */
	public String getPassword();
	public void setUsername(String userName);
	public void setPassword(String password);
		
	public void setSkip(boolean _Skip);
	public void setOverride(boolean _Override);
	public void setShouldRemap(boolean _shouldRemap);
	public void setAllowImportWithMissingDependencies(boolean _allowImportWithMissingDependencies);
	/**
	 * These setters repeat ones in ImportRuleOptions; how the two are kept in step is left to the
	 * implementation.
	 */
	public void setForce(boolean _Force);

  public void setVerifyInstancesAreNotCorruptInDatabase(boolean _VerifyInstancesAreNotCorruptInDatabase);
	/**
	 * Same meaning as in BaseRuleOptions: false logs errors and carries on.
	 */
	public void setFailOnError (boolean failOnError);
	public void setCommitAfterCount(int commitAfterCount);
  public void setMigrateInstances(boolean _migrateInstances);
  public void setInitDefaultExecutionContext(boolean _initDefaultExecutionContext);
  public void setInsertMode(boolean _insertMode);
  /**
   * Sets the mode as an enum; use ImportMode.getModeFromString to turn text into a mode.
   */
  public void setMode(ImportMode _mode);
  public void setCompileLibraries(boolean _compileLibraries);
  public void setPropFile(Properties _propFile);
  public void setSkipRestorePointAndHistorySaving(boolean _skipRestorePointAndHistorySaving);
  public void setSecureOOTBOperators(boolean _secureOOTBOperators);  
  /**
   * The three skip flags each turn off one kind of content (rules, code, schema) on their own.
   */
  public void setSkipRules(boolean _skipRULES);
  public boolean isSkipRules();
  public void setSkipCode(boolean _skipCode);
  public boolean isSkipCode();
  public void setSkipSchema(boolean _skipSchema);
  public boolean isSkipSchema();
  /**
   * Report mode flag, read back with isReportMode.
   */
  public void setReportMode(boolean _reportMode);
  public boolean isReportMode() ;
  
  /**
   * Do generate product and hotfix dependencies
   * 
   * @param _ShouldCheckForMissingProductAndHotfixDependencies - Do generate product and hotfix dependencies
   * 
   * **/
  public void setShouldCheckForMissingProductAndHotfixDependencies(
          boolean _ShouldCheckForMissingProductAndHotfixDependencies);

  /**
   * @return Do generate product and hotfix dependencies
   */
  public boolean isShouldCheckForMissingProductAndHotfixDependencies(); 
  
  /**
   * 
   * @return Do allow import with missing products and hotfix dependencies
   * 
   * **/
  public boolean allowImportWithMissingProductAndHotfixDependencies();  
  
  /**
   * Turning off inference engine
   * 
   * 
   * @param _isInferenceEngineDisabled - set the value of _inferenceEngineDisabled
   * 
   * **/
  public void setInferenceEngineDisabled(boolean _isInferenceEngineDisabled);
  
  
  /**
   * Executes import extension points
   * 
   * 
   * @param _runPostImportExtensionPoints - set the value to run the extension points for post import
   * 
   * **/  
  public void setRunPostImportExtensionPoints(boolean _runPostImportExtensionPoints);
  
  /**
   * @return Executes import extension points: true or false
   */  
  public boolean isRunPostImportExtensionPoints();
  
  /**
   * see getter
   * @param _FailOnMTValidationErrorsImmediately
   */
  public void setFailOnMTValidationErrorsImmediately(boolean _FailOnMTValidationErrorsImmediately); 
         
  
  /**
   * @return Whether the import fails immediately on MT validation errors
   */
  public boolean isFailOnMTValidationErrorsImmediately();

  /**
   * Kept as text; the expected format is set by the implementation.
   */
  public void setCustomLogCreationTime(String _customLogCreationTime);

  public String getCustomLogCreationTime();
  
  /**
   * Executes import extension points
   * 
   * 
   * @param _runPreImportExtensionPoints - set the value to run the extension points for only Pre import
   * 
   * **/  
  public void setRunPreImportExtensionPoints(boolean _runPreImportExtensionPoints);
  
  /**
   * @return Executes import extension points true or false for pre import
   */  
  public boolean isRunPreImportExtensionPoints();

  /**
   * Sets the log file prefix for the detail log.
   * 
   * @param _DetailLogFilePrefix
   *          User defined log prefix if present
   */
  public void setDetailLogFilePrefix(String _DetailLogFilePrefix);

  /**
   * Gets the log file prefix for the detail log.
   * 
   * @return Log file prefix
   */
  public String getDetailLogFilePrefix();

  public void setImportChannel(ImportChannel _IChannel);

  public ImportChannel getImportChannel();

  /**
   * May be null; check hasAppPreferences first.
   */
  public JSONObject getAppPreferences();

  public void setAppPreferences(JSONObject _AppPref);

  public boolean hasAppPreferences();

  public void setAllowInheritedDADNs(boolean _AllowInheritedDADNs);

  public boolean allowInheritedDADNs();

  public void setQueueUASAfterImport(boolean _QueueUASAfterImport);

  public boolean isQueueUASAfterImport();

  /**
   * When true, a failed schema change fails the import.
   */
  public void setFailOnSchemaChangeFailure(boolean _FailOnSchemaChangeFailure);

  public boolean isFailOnSchemaChangeFailure();
  
  /**
   * Queue the mirgrations of the instances from one table to another
   * 
   * @param _queueMigration
   *          - queue the mirgrations of the instances from one table to
   *          another
   */
  public void setQueueMigration(boolean _queueMigration);

  /**
   * @return Which dependent applications to update
   */
  public ImportUpdateDependentApplicationsFlag getImportUpdateDependentApplicationFlag();

  /**
   * Sets which dependent applications to update
   * 
   * @param _UpdateDependentApplicationFlag
   *          - which dependent applications to update
   */
  public void setImportUpdateDependentApplicationFlag(ImportUpdateDependentApplicationsFlag _UpdateDependentApplicationFlag);

  /**
   * Takes no argument; the flag can only be switched on here.
   */
  public void setForceDADBNOverrides();

  public boolean shouldForceDADBNOverrides();
}
