package com.lanritec.belvarex.deploy.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.deploy.external.archive.IApplicationBundle;
import com.lanritec.belvarex.deploy.external.archive.IUpgrader;
import com.lanritec.belvarex.deploy.external.archive.ParUtils;
import com.lanritec.belvarex.deploy.external.restorepoint.MigrationDaemon;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfo;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfoWithVersion;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.external.util.IExpose;
import com.lanritec.belvarex.deploy.external.util.IFilterUtility;
import com.lanritec.belvarex.deploy.external.util.IInstalledProdsMgmtEngine;
import com.lanritec.belvarex.deploy.external.util.IResave;
import com.lanritec.belvarex.deploy.external.util.InstallOptions;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.application.ApplicationUtils;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtils;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtils;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeOptions;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.jarexport.JarCodeExporter;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* A <code>SubsystemProvider</code> suited to the needs of <code>deploy</code>.
*/
public interface PRDeployProvider extends SubsystemProvider
{

    /**
     * Interface fields are implicitly static and final, so this registration runs once, when the
     * interface is first initialized.
     */
    String VERSION = ModuleVersion.register("$Id: PRDeployProvider.java 201079 2016-06-29 05:15:55Z DeveloperOne $");

    /**
    * Get an IClassListHelper used to extend the collection process.
    */
    public IExport.IClassListHelper getClassListHelper();

    /**
     * Returns the deploy-side ParUtils, which tells PAR, export and schema archives apart before
     * import.
     */
    public ParUtils getParUtils();

    /**
     * The returned utilities extend RuleMgmtUtils with deploy-only operations such as embedded
     * library compilation and synchronized import.
     */
    PRRuleMgmtUtils getRuleMgmtUtils();

    RecordGenerationUtils getRecordGenerationUtils();

    ValidationGridUtils getValidationGridUtils();

    ApplicationUtils getApplicationUtils();
    /**
    * Create an IImportable instance from inputFile (must be readable):
    * Can throw InvalidStreamError (not found instead)
    */
    public IApplicationBundle getApplicationBundle(PRFile inputFile) throws com.lanritec.belvarex.pub.PRException;

    /**
    * Create an IImportable instance from inputFile (must be readable):
    * Can throw InvalidStreamError (not found instead)
    */
    public IApplicationBundle getApplicationBundle(PRFile inputFile, boolean allowNonPARs) throws com.lanritec.belvarex.pub.PRException;

    /**
     * Builds an expose run that writes its progress to outputStream; the caller owns the stream
     * and must close it.
     */
    IExpose ctorExpose(OutputStream outputStream, ReindexAndExposeOptions option) throws IOException, DatabaseException;
    /**
     * Builds a resave run that logs to os; the stream is not closed by this factory call.
     */
    IResave ctorResave(OutputStream os) throws IOException;
    /**
     * Returns the engine that manages installed hotfix products, using its default logging.
     */
    IInstalledProdsMgmtEngine getHotFixProdsMgmt();
    /**
     * Same as the no-argument form, but routes lifecycle log output through the given MgmtLog
     * wrapper.
     */
    IInstalledProdsMgmtEngine getHotFixProdsMgmt(MgmtLog LifeCycleManagerLogWrapperObj);
    IFilterUtility getFilterUtility();

    /**
     * Lists the product and release pairs recorded as installed in the given database.
     */
    public List<ProductReleasePair> getInstalledProducts(Database database);

    /**
     * Lists the application and release pairs recorded as installed, read separately from the
     * product list.
     */
    public List<ProductReleasePair> getInstalledApplications(Database database);

    /**
     * The flag tells this call whether it runs during an application PAR import, so upgrade-time
     * settings can differ from a full system upgrade.
     */
    public void configureSettingsOnUpgrade( com.lanritec.belvarex.pub.context.PRThread thread, boolean isOnImportOfApplicationPAR) throws PRException;

    /**
     * Returns the tenant under which deploy work on the current thread should run.
     */
    public TenantIdentifier getDeployTenantForThread();

    /**
     * Gets upgrader instance.
     *
     * @param appBundle
     *            application bundle
     * @param skipChecks
     *            whether to skip pre-processing checks
     * @param fastInstall
     *            whether to perform a fast install
     * @param overrideVersion
     *            application version
     * @return upgrader instance
     */
    IUpgrader getUpgrader (IApplicationBundle appBundle, boolean skipChecks, boolean fastInstall,
                        String overrideVersion);

    /**
     * Fills in missing Legacy Encryption flags for implicit DE overrides. Does
     * nothing if the flags are already filled in.
     *
     * @param thread
     *            PRThread
     * @param currentAppRuleset
     *            The name of the current application ruleset
     * @param includeDECustomization
     *            Whether or not to fix customized DE instances
     * @return The number of records that were updated if the flags were
     *         missing, 0 otherwise
     * @throws DatabaseException
     */
    public int upgradeAccessGroups (PRThread thread, String currentAppRuleset,
                                boolean includeDECustomization) throws DatabaseException;

    /**
     * Adds missing Application records for current and previous versions for
     * Customer and pxRules applications, if there are no other Application
     * records.
     *
     * @param thread
     *            PRThread
     * @param currentAppRuleset
     *            The name of the current application ruleset
     * @param customerApps
     *            List of customer applications to upgrade
     * @throws DatabaseException
     */
    public void upgradeApplications (PRThread thread, String currentAppRuleset, 
            List<ApplicationInfo> customerApps) throws DatabaseException;

    /**
     * Adds missing Application records for current and previous versions for
     * Customer and pxRules applications, if there are no other Application
     * records.
     *
     * @param thread
     *            PRThread
     * @param currentAppRuleset
     *            The name of the current application ruleset
     * @param customerApps
     *            List of customer applications to upgrade
     * @throws DatabaseException
     */
    public void upgradeApplications (PRThread thread, String currentAppRuleset, 
            List<ApplicationInfoWithVersion> customerApps, MgmtLog ucdLogger) throws DatabaseException;

    /**
     * When shouldAlwaysUpgrade is false, the admin operator is changed only if it is judged to
     * need it.
     */
    public void upgradeAdminOperatorIfNeeded (PRThread thread, boolean shouldAlwaysUpgrade) throws DatabaseException;

    /**
     * Fills in missing PropertyDefinitions if the Earliest version is less than
     * 5.3. Uses fully qualified class names.
     *
     * @param thread
     *            PRThread
     * @param currentAppRuleset
     *            The name of the current application ruleset
     * @return The number of records that were updated
     * @throws DatabaseException
     */
    public int upgradeAutopopulateProperties (PRThread thread, String currentAppRuleset) throws DatabaseException;

    /**
     * Convert CORS settings from properties at the time of upgrade.
     *
     * @param thread 
     *            PRThread
     * @param patchDate
     *            the date of the upgrade
     * @throws PRException
     */
    public void convertCORSSettings (PRThread thread, String patchDate) throws PRException;

    /**
     * Fills in missing properties for Customer applications, such as
     * pxCreateOperator.
     *
     * @param thread
     *            PRThread
     * @param currentAppRuleset
     *            The name of the current application ruleset
     * @return The number of records that were updated
     * @throws DatabaseException
     */
    public int upgradeCustomerApplications (PRThread thread, String currentAppRuleset) throws DatabaseException;

    /**
     * Returns whether a history record was saved; the flags give the save context: locking, new
     * instance or deletion.
     */
    public boolean saveHistoryIfRequired(PRThread thread, ClipboardPage page, ClassDefinition classDef, String keyText, boolean lockInUse, boolean isNew, boolean isDeleted);
    
    /**
     * Returns an Installer configured from options; nothing is installed until run() is called.
     */
    Installer getRuleInstaller(InstallOptions options);
    
    /**
     * Sets the storage version if it's unset already.
     * 
     * @param database
     * @throws PRException
     */
    public void setStorageVersionIfNotSet(Database database) throws PRException;
    
    /**
     * Sets the storage version.
     * 
     * @param database Database
     * @param storageVersionStr New storage version.
     * @throws PRException
     */
    public void setStorageVersionIfNotSet(Database database, String storageVersionStr) throws PRException;
    /**
     * Applies overrideProperties and the given zOS override codes to the database settings.
     */
    public void setZosDatabaseSettings(Database database, Map<String, String> overrideProperties, Set<String> zosOverrideCodes);
    
    /**
     * Returns an instance of <code>ApplicationConfigurationManager</code>.
     * 
     * @return
     */
    ApplicationConfigurationManager getApplicationConfigurationManager();
    
    /**
     * Returns the RepositoryManager instance.
     */
    RepositoryManager getRepositoryManager();

    /**
     * Returns the exporter used to write generated code out as jar content.
     */
    JarCodeExporter getCodeExporter();

    /**
     * Returns the daemon that drives restore-point migration.
     */
    MigrationDaemon getMigrationDaemon();
    
    /**
     * Return true if either background processing system properties is set to false or
     * Stanza property pxMuteAllSmartShapes value is set to true and old system properties
     * pxMuteAutomaticARProcessing, pxMuteAllAdvancement, pxMuteAllActivities and pxSuppressDeadlines 
     * are not set to false.
     * 
     * @return boolean
     * @throws DatabaseException
     */
    boolean isFlagSetToDisableBackgroundProcesses() throws DatabaseException;

    /**
     * Sets the flag at JVM level to disable background processing.
     * 
     * @param flag
     * @throws DatabaseException
     */
    void setFlagToDisableBackgroundProcesses(boolean flag) throws DatabaseException;
}
