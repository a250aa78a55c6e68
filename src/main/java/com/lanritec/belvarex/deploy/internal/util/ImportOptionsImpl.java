/*
 * Collects the options for one import run: rule-related settings live in an IImportRuleOptions
 * object and code-related settings in an IImportCodeOptions object, while schema, code and rule
 * skipping, report mode, extension points, logging, channel, preferences and failure policies are
 * held directly here. Most setters for rule behaviour just forward to whichever ruleOptions object
 * is current, so values set that way are lost if setRuleOptions later swaps in another object.
 * Callers that replace the sub-option objects should do so before applying forwarded settings.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Strings;
import com.lanritec.belvarex.deploy.internal.util.upgrade.BundleHotfixSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportCodeOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.deploy.importable.ImportRuleOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportUpdateDependentApplicationsFlag;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;

import java.util.Optional;
import java.util.Properties;

import org.json.simple.JSONObject;

public class ImportOptionsImpl
  implements IImportOptions
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Both sub-option objects are created up front so forwarding calls work on a fresh instance;
   * they stay non-null unless a setter is given null.
   */
  private IImportRuleOptions ruleOptions = new ImportRuleOptionsImpl();
  private IImportCodeOptions codeOptions = new ImportCodeOptionsImpl();
  private boolean skipSchema;
  private boolean skipCode;
  private boolean skipRules;
  private boolean isReportMode;
  /**
   * Extension points here and below, immediate MT validation failure, UAS queuing and the schema
   * failure policy all start enabled; a caller must clear them explicitly.
   */
  private boolean runPostImportExtensions = true;

  private boolean runPreImportExtensions = true;

  private boolean failOnMTValidationErrorsImmediately = true;

  private boolean forceDBNameOverrides = false;

  /**
   * An unset creation time stays null, while the detail log prefix defaults to an empty string, so
   * readers of the prefix see null only if null is passed in.
   */
  private String customLogCreateDateTime = null;

  private String customDetailLogPrefix = "";

  /**
   * Being transient, the move log is left out of default Java serialization, so a deserialized
   * copy reports an empty getMoveLog().
   */
  private transient MoveLog log;
  private BundleHotfixSettings bundleHotfixSettings;
  /**
   * Defaults to ImportChannel.NONE rather than null, so getImportChannel returns non-null until a
   * caller sets null.
   */
  private ImportChannel channel = ImportChannel.NONE;
  private JSONObject appPreferences;
  private boolean queueUASAfterImport = true;
  private boolean privilegeChecksDisabled = false;
  private boolean failOnSchemaApplicationFailure = true;
  /**
   * All defaults come from the field initializers above.
   */
  public ImportOptionsImpl()
  {
  }

  public IImportRuleOptions getRuleOptions()
  {
    return this.ruleOptions;
  }

  public void setRuleOptions(IImportRuleOptions ruleOptions)
  {
    this.ruleOptions = ruleOptions;
  }

  public void setMoveLog(MoveLog log)
  {
    this.log = log;
  }

  /**
   * Uses java.util.Optional, while the code options' resource filter uses Guava's Optional; an
   * absent log comes back as Optional.empty().
   */
  public Optional<MoveLog> getMoveLog()
  {
    return Optional.ofNullable(this.log);
  }

  public void setBundleHotfixSettings(BundleHotfixSettings settings)
  {
    this.bundleHotfixSettings = settings;
  }

  public Optional<BundleHotfixSettings> getBundleHotfixSettings()
  {
    return Optional.ofNullable(this.bundleHotfixSettings);
  }

  /**
   * The cast lets any ImportRuleOptions in, but an object that does not also implement
   * IImportRuleOptions fails here with ClassCastException; null passes through.
   */
  public void setRuleOptions(ImportRuleOptions ruleOptions) {
    this.ruleOptions = ((IImportRuleOptions) ruleOptions);
  }

  public IImportCodeOptions getCodeOptions() {
    return this.codeOptions;
  }

  /**
   * Same cast rule as setRuleOptions: the argument must also implement IImportCodeOptions.
   */
  public void setCodeOptions(ImportCodeOptions codeOptions) {
    this.codeOptions = ((IImportCodeOptions) codeOptions);
  }

  /**
   * Both the username and the password, read from the current rule options, must be non-null and
   * non-empty; a username "u" with password "" yields false.
   */
  public boolean hasCredentials() {
    return (!Strings.isNullOrEmpty(getUsername())) && (!Strings.isNullOrEmpty(getPassword()));
  }

  public String getUsername() {
    return this.ruleOptions.getUsername();
  }

  public String getPassword() {
    return this.ruleOptions.getPassword();
  }

  public void setUsername(String username) {
    this.ruleOptions.setUsername(username);
  }

  public void setPassword(String password) {
    this.ruleOptions.setPassword(password);
  }

  public void setSkip(boolean bSkip) {
    this.ruleOptions.setSkip(bSkip);
  }

  public void setOverride(boolean bOverride) {
    this.ruleOptions.setOverride(bOverride);
  }

  public void setShouldRemap(boolean bShouldRemap) {
    this.ruleOptions.setShouldRemap(bShouldRemap);
  }

  public void setAllowImportWithMissingDependencies(boolean allowImportWithMissingDependencies)
  {
    this.ruleOptions.setAllowImportWithMissingDependencies(allowImportWithMissingDependencies);
  }

  public void setForce(boolean mForce) {
    this.ruleOptions.setForce(mForce);
  }

  public void setVerifyInstancesAreNotCorruptInDatabase(boolean mVerifyInstancesAreNotCorruptInDatabase) {
    this.ruleOptions.setVerifyInstancesAreNotCorruptInDatabase(mVerifyInstancesAreNotCorruptInDatabase);
  }

  /**
   * The only setter that writes to both sub-option objects, so rule and code import share one
   * fail-on-error policy; replacing either object afterwards drops it for that side.
   */
  public void setFailOnError(boolean bIsFailOnError) {
    this.ruleOptions.setFailOnError(bIsFailOnError);
    this.codeOptions.setFailOnError(bIsFailOnError);
  }

  public void setCommitAfterCount(int mCommitAfterCount) {
    this.ruleOptions.setCommitAfterCount(mCommitAfterCount);
  }

  public void setMigrateInstances(boolean bMigrateInstances) {
    this.ruleOptions.setMigrateInstances(bMigrateInstances);
  }

  public void setInitDefaultExecutionContext(boolean mInitDefaultExecutionContext) {
    this.ruleOptions.setInitDefaultExecutionContext(mInitDefaultExecutionContext);
  }

  public void setInsertMode(boolean isInsert) {
    this.ruleOptions.setInsertMode(isInsert);
  }

  public void setMode(ImportMode mMode) {
    this.ruleOptions.setMode(mMode);
  }

  public void setCompileLibraries(boolean mCompileLibraries) {
    this.ruleOptions.setCompileLibraries(mCompileLibraries);
  }

  public void setPropFile(Properties subValues) {
    this.ruleOptions.setPropFile(subValues);
  }

  public void setSkipRestorePointAndHistorySaving(boolean shouldSkipRestorePointAndHistorySaving) {
    this.ruleOptions.setSkipRestorePointAndHistorySaving(shouldSkipRestorePointAndHistorySaving);
  }

  public void setSecureOOTBOperators(boolean aSetSecureOOTBOperators)
  {
    this.ruleOptions.setSecureOOTBOperators(aSetSecureOOTBOperators);
  }

  public boolean isSkipSchema() {
    return this.skipSchema;
  }

  public void setSkipSchema(boolean skipSchema)
  {
    this.skipSchema = skipSchema;
  }

  public boolean isSkipCode()
  {
    return this.skipCode;
  }

  public void setSkipCode(boolean skipCode)
  {
    this.skipCode = skipCode;
  }

  public boolean isSkipRules()
  {
    return this.skipRules;
  }

  public void setSkipRules(boolean skipRules)
  {
    this.skipRules = skipRules;
  }

  public boolean isReportMode()
  {
    return this.isReportMode;
  }

  public void setReportMode(boolean isReport)
  {
    this.isReportMode = isReport;
  }

  /**
   * Reads the flag from the rule options; the setter below writes the same property there.
   */
  public boolean isShouldCheckForMissingProductAndHotfixDependencies()
  {
    return this.ruleOptions.checkforMissingDependencies();
  }

  public void setShouldCheckForMissingProductAndHotfixDependencies(boolean shouldCheckForMissingProductAndHotfixDependencies)
  {
    this.ruleOptions.setCheckforMissingDependencies(shouldCheckForMissingProductAndHotfixDependencies);
  }

  public boolean allowImportWithMissingProductAndHotfixDependencies()
  {
    return this.ruleOptions.allowImportWithMissingDependencies();
  }

  public void setInferenceEngineDisabled(boolean inferenceEngineDisabled) {
    this.ruleOptions.setInferenceEngineDisabled(inferenceEngineDisabled);
  }

  public void setRunPostImportExtensionPoints(boolean runExtensions)
  {
    this.runPostImportExtensions = runExtensions;
  }

  public boolean isRunPostImportExtensionPoints()
  {
    return this.runPostImportExtensions;
  }

  public void setRunPreImportExtensionPoints(boolean runExtensions)
  {
    this.runPreImportExtensions = runExtensions;
  }

  public boolean isRunPreImportExtensionPoints()
  {
    return this.runPreImportExtensions;
  }

  public boolean isFailOnMTValidationErrorsImmediately()
  {
    return this.failOnMTValidationErrorsImmediately;
  }

  public void setFailOnMTValidationErrorsImmediately(boolean failImmediately)
  {
    this.failOnMTValidationErrorsImmediately = failImmediately;
  }

  /**
   * Stored as given with no parsing; passing null restores the unset state.
   */
  public void setCustomLogCreationTime(String logCreateTime)
  {
    this.customLogCreateDateTime = logCreateTime;
  }

  public String getCustomLogCreationTime()
  {
    return this.customLogCreateDateTime;
  }

  public void setDetailLogFilePrefix(String prefix)
  {
    this.customDetailLogPrefix = prefix;
  }

  public String getDetailLogFilePrefix()
  {
    return this.customDetailLogPrefix;
  }

  public void setImportChannel(ImportChannel channel)
  {
    this.channel = channel;
  }

  public ImportChannel getImportChannel()
  {
    return this.channel;
  }

  public JSONObject getAppPreferences()
  {
    return this.appPreferences;
  }

  public void setAppPreferences(JSONObject pref)
  {
    this.appPreferences = pref;
  }

  public boolean hasAppPreferences()
  {
    // Both null and a preferences object with no keys (JSONObject being a map) count as having
    // none.
    return (getAppPreferences() != null) && (!getAppPreferences().isEmpty());
  }

  public void setAllowInheritedDADNs(boolean allowInheritedDADNs)
  {
    this.ruleOptions.setAllowInheritedDADNs(allowInheritedDADNs);
  }

  public boolean allowInheritedDADNs()
  {
    return this.ruleOptions.allowInheritedDADNs();
  }

  public void setQueueUASAfterImport(boolean queueUAS)
  {
    this.queueUASAfterImport = queueUAS;
  }

  public boolean isQueueUASAfterImport()
  {
    return this.queueUASAfterImport;
  }

  public boolean getPrivilegeChecksDisabled()
  {
    return this.privilegeChecksDisabled;
  }

  public void setPrivilegeChecksDisabled(boolean privilegeChecksDisabled)
  {
    this.privilegeChecksDisabled = privilegeChecksDisabled;
  }

  /**
   * Stored in failOnSchemaApplicationFailure, which defaults to true.
   */
  public void setFailOnSchemaChangeFailure(boolean fail)
  {
    this.failOnSchemaApplicationFailure = fail;
  }

  public boolean isFailOnSchemaChangeFailure()
  {
    return this.failOnSchemaApplicationFailure;
  }

  public void setQueueMigration(boolean queueMigration)
  {
    this.ruleOptions.setQueueMigration(queueMigration);
  }

  /**
   * The dependent-applications flag lives only in the rule options; this object keeps no copy of
   * its own.
   */
  public ImportUpdateDependentApplicationsFlag getImportUpdateDependentApplicationFlag()
  {
    return this.ruleOptions.getImportUpdateDependentApplicationsFlag();
  }

  public void setImportUpdateDependentApplicationFlag(ImportUpdateDependentApplicationsFlag flag)
  {
    this.ruleOptions.setImportUpdateDependentApplicationsFlag(flag);
  }

  /**
   * One-way switch: nothing here resets forceDBNameOverrides to false once set.
   */
  public void setForceDADBNOverrides()
  {
    this.forceDBNameOverrides = true;
  }

  public boolean shouldForceDADBNOverrides()
  {
    return this.forceDBNameOverrides;
  }
}
