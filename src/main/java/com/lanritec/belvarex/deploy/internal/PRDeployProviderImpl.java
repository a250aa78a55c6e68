/*
 * Public entry point of the deploy subsystem. Most getters return a shared singleton or build a
 * new helper on each call. Each upgrade method wraps the database in a data-context saver, wraps
 * that in a DeployDataModelImpl with a new ApplicationVersionUtility, and hands the model to a
 * ContextUpgrader or ZosDatabaseSettingsCreator that does one step. Methods that take an
 * isDataOnly flag use the restorable saver for data-only runs; the others always use the
 * non-restorable one. The class also decides whether a rule page gets a history snapshot and works
 * out which tenant the current thread belongs to.
 */
package com.lanritec.belvarex.deploy.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.Installer;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils;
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
import com.lanritec.belvarex.deploy.internal.appconfig.AppConfigManagerImpl;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.DataUpgrader;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterFactory;
import com.lanritec.belvarex.deploy.internal.archive.importer.Upgrader;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistorySaver;
import com.lanritec.belvarex.deploy.internal.restorepoint.MigrationDaemonImpl;
import com.lanritec.belvarex.deploy.internal.settings.ZosDatabaseSettingsCreator;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.ApplicationVersionUtility;
import com.lanritec.belvarex.deploy.internal.util.CodeExporter;
import com.lanritec.belvarex.deploy.internal.util.ContextUpgrader;
import com.lanritec.belvarex.deploy.internal.util.DataContextSaver;
import com.lanritec.belvarex.deploy.internal.util.DeployDataModel;
import com.lanritec.belvarex.deploy.internal.util.DeployDataModelImpl;
import com.lanritec.belvarex.deploy.internal.util.ExportImpl;
import com.lanritec.belvarex.deploy.internal.util.ExposeCols;
import com.lanritec.belvarex.deploy.internal.util.FilterUtility;
import com.lanritec.belvarex.deploy.internal.util.InstalledHotFixMgmtImpl;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.NonRestorableDataContextSaver;
import com.lanritec.belvarex.deploy.internal.util.ResaveImpl;
import com.lanritec.belvarex.deploy.internal.util.RestorableDataContextSaver;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.application.ApplicationUtils;
import com.lanritec.belvarex.priv.application.ApplicationUtilsImpl;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtils;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtilsImpl;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtils;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtilsImpl;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeOptions;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.jarexport.JarCodeExporter;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The PRDeployProvider provides public access to deployment functions.
 * 
 */
public class PRDeployProviderImpl extends SubsystemProviderImpl implements PRDeployProvider
{
    /**
     * Nothing to set up when the subsystem starts.
     */
    public void initialize() {}

    private static final String VERSION = ModuleVersion.register("$Id: PRDeployProviderImpl.java 201079 2016-06-29 05:15:55Z DevUserA $");


    /**
     * Each thread gets its own deploy thread state object.
     */
    @Override
    public final PRThreadState ctorPRThreadState(IPRThread aThread)
    {
        return new PRDeployThreadStateImpl(aThread);
    }


    /**
     * The passivated context is passed to the constructor, which receives it as a parameter.
     */
    @Override
    public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        return new PRDeployRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    /**
     * Same as ctorPRRequestorState but builds the variant used for synchronous requestors.
     */
    @Override
    public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        return new SyncPRDeployRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    /**
     * Returns a shared instance, not a new one for each call.
     */
    @Override
    public final IExport.IClassListHelper getClassListHelper()
    {
        return ExportImpl.ClassListHelper.getInstance();
    }

    @Override
    public final ParUtils getParUtils()
    {
        return ParUtilsImpl.getInstance();
    }

    @Override
	public final PRRuleMgmtUtils getRuleMgmtUtils() {

		return PRRuleMgmtUtilsImpl.getInstance();
	}

    @Override
    public final RecordGenerationUtils getRecordGenerationUtils() {
        return RecordGenerationUtilsImpl.getInstance() ;
    }

    @Override
    public final ValidationGridUtils getValidationGridUtils() {
        return ValidationGridUtilsImpl.getInstance() ;
    }

    @Override
    public final ApplicationUtils getApplicationUtils() {
        return ApplicationUtilsImpl.getInstance() ;
    }


    /**
     * Each call makes a new exposer that writes its output to the given stream.
     */
    @Override
    public final IExpose ctorExpose(OutputStream os, ReindexAndExposeOptions options) throws IOException, DatabaseException {
        return new ExposeCols(os, options) ;
    }


    /**
     * Each call makes a new resave helper that writes to the given stream.
     */
    @Override
    public final IResave ctorResave(OutputStream os) throws IOException {
        return new ResaveImpl(os) ;
    }

    
    public IApplicationBundle getApplicationBundle(PRFile aBundle) throws PRException {
        return new ApplicationBundle(aBundle);
    }
    
    /**
     * Same as the one-argument form, but remapTables is passed to the bundle.
     */
    public IApplicationBundle getApplicationBundle(PRFile aBundle, boolean remapTables) throws PRException {
        return new ApplicationBundle(aBundle, remapTables);
    }

    @Override
    public IInstalledProdsMgmtEngine getHotFixProdsMgmt() {
        return new InstalledHotFixMgmtImpl() ;
    }


    @Override
    public IInstalledProdsMgmtEngine getHotFixProdsMgmt(MgmtLog movelog) {
        return new InstalledHotFixMgmtImpl(movelog) ;
    }

    public IFilterUtility getFilterUtility(){
        return new FilterUtility();
    }
    
    public List<ProductReleasePair> getInstalledProducts(Database aDB){
        // Read straight from the given database each time; no result is cached.
        return ProductInfoReader.getProductInstallInfoList(aDB);
    }
    
    public List<ProductReleasePair> getInstalledApplications(Database aDB){
        return ProductInfoReader.getApplicationsInstallInfoList(aDB);
    }
    
    
    @Override
    public void configureSettingsOnUpgrade(PRThread aThread, boolean isDataOnly) throws PRException {
        // Data-only runs use the restorable saver; full runs use the non-restorable one.
        DataContextSaver savedContext = isDataOnly
                ? new RestorableDataContextSaver((EngineDatabase) aThread.getDatabase())
                : new NonRestorableDataContextSaver((EngineDatabase) aThread.getDatabase()); 
        DeployDataModel model = new DeployDataModelImpl(savedContext)
        .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        upgrader.clearLastDownloadSetting();
    }

    @Override
    public TenantIdentifier getDeployTenantForThread() {
        if (PREngineProvider.getData().isMultiTenantEnvironment() == false) {
            return null; //single tenant environment
        }
        PRThread thread = ThreadContainer.get();
        if (thread == null) {
            // Work done outside any thread, such as at startup, is assigned to the shared tenant.
            return TenantIdentifier.oDefaultShared; //no thread? use the shared tenant.
        }

        ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache()
                .getInfoFromHash(((IPRRequestor) thread.getRequestor()).getTenantIDHash());
        // A hash with no cache entry gives null, the same value as the single-tenant case.
        return tenantInfo == null ? null : tenantInfo.getTenantIdentifier();
    }
    
    @Override
    public IUpgrader getUpgrader(IApplicationBundle bundle, boolean dataOnly, 
            boolean forceInstallBehaviorForAdminOp, String adminPassword) {
        // Data-only upgrades use DataUpgrader; others use Upgrader. Each one gets its own new
        // ImporterFactory plus the admin options.
        return dataOnly ? new DataUpgrader(bundle, new ImporterFactory(), forceInstallBehaviorForAdminOp, adminPassword)
                : new Upgrader(bundle, new ImporterFactory(), forceInstallBehaviorForAdminOp, adminPassword);
    }

    @Override
    public int upgradeAccessGroups(PRThread thread, String aUpgradeFromVersion, boolean isDataOnly)
            throws DatabaseException {
        // Same saver choice as configureSettingsOnUpgrade: restorable only when isDataOnly is
        // true.
        DataContextSaver savedContext = isDataOnly
                ? new RestorableDataContextSaver((EngineDatabase) thread.getDatabase())
                : new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase());
        DeployDataModel model = new DeployDataModelImpl(savedContext)
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        // The int comes straight from ContextUpgrader.updateAccessGroups.
        return upgrader.updateAccessGroups(aUpgradeFromVersion);
    }

    @Override
    public void upgradeApplications(PRThread thread, String aUpgradeFromVersion,
            List<ApplicationInfo> applications) throws DatabaseException {
        // No data-only flag here, so the non-restorable saver is always used.
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase()))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        upgrader.updateApplications(aUpgradeFromVersion, applications);
    }

    @Override
    public void upgradeApplications(PRThread thread, String aUpgradeFromVersion,
            List<ApplicationInfoWithVersion> applications, MgmtLog mgmtLog) throws DatabaseException {
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase()))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        // This overload takes applications with versions and reports progress to mgmtLog.
        upgrader.updateApplications(aUpgradeFromVersion, applications, mgmtLog);
    }

    @Override
    public void upgradeAdminOperatorIfNeeded(PRThread thread, boolean isDataOnly) throws DatabaseException {
        DataContextSaver savedContext = isDataOnly
                ? new RestorableDataContextSaver((EngineDatabase) thread.getDatabase())
                : new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase());
        DeployDataModel model = new DeployDataModelImpl(savedContext)
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        // The upgrader decides whether the admin operator needs changes; this method only builds
        // its model.
        upgrader.updateAdminOperatorIfNeeded();
    }

    @Override
    public int upgradeAutopopulateProperties(PRThread thread, String aUpgradeFromVersion) throws DatabaseException {
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase()))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        // Result passed through from the upgrader for the given source version.
        return upgrader.upgradeAutopopulateProperties(aUpgradeFromVersion);
    }

    @Override
    public int upgradeCustomerApplications(PRThread aThread, String aUpgradeFromVersion) throws DatabaseException {
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) aThread.getDatabase()))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        return upgrader.upgradeCustomerApplications(aUpgradeFromVersion);
    }

    @Override
    public void convertCORSSettings(PRThread thread, String upgradeFromVersion) throws PRException {
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) thread.getDatabase()))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        // The source version is passed so the upgrader can decide whether a CORS conversion
        // applies.
        upgrader.convertCORSSettings(upgradeFromVersion);
    } 

    @Override
    public boolean saveHistoryIfRequired(PRThread aThread, ClipboardPage pageToSave, ClassDefinition classDef,
                                         String defaultAction, boolean checkSecurity, boolean withErrors, 
                                         boolean forceHistorySnapshot) {
        // A null saver makes the full overload build its own HistorySaver.
        return saveHistoryIfRequired(aThread, pageToSave, classDef, defaultAction, checkSecurity, 
                                     withErrors, forceHistorySnapshot, null);
    }

    @VisibleForTesting
    public boolean saveHistoryIfRequired(PRThread aThread, ClipboardPage pageToSave, ClassDefinition classDef,
            String defaultAction, boolean checkSecurity, boolean withErrors, 
            boolean forceHistorySnapshot, HistorySaver saver) {
        String ruleSet = pageToSave.getString("pyRuleSet");
        // isEmpty is called directly on the value, so pages must carry a non-null pyRuleSet. An
        // empty value skips the personal check.
        if (!ruleSet.isEmpty() && isPersonalRuleSet(ruleSet)) {
            return false;
        }
        String action = pageToSave.getString("pxInstanceSaveAction");
        action = Strings.isNullOrEmpty(action) ? defaultAction : action;
        saver = saver != null ? saver 
                : new HistorySaver(action, aThread, pageToSave, null, "", checkSecurity, true, forceHistorySnapshot);
        // The class definition is set on both injected and built savers.
        saver.setClassDef(classDef);
        String historyKey = saver.saveRestorableHistoryPage(withErrors);

        return !Strings.isNullOrEmpty(historyKey);
    }
    
    @VisibleForTesting
    public boolean isPersonalRuleSet(String ruleSet) {
        // Any "@" marks a personal rule set: "Base@dev" is personal, "Base" is not.
        return ruleSet.contains("@");
    }

    @Override
    public Installer getRuleInstaller(InstallOptions options) {
        // Each installer gets new importer and provider factories.
        return new InstallerImpl(options, new ImporterFactory(), new ProviderFactory());
    }

    @Override
    public void setStorageVersionIfNotSet(Database aDB) throws PRException {
        // A null product version is passed on to the upgrader.
        setStorageVersionIfNotSet(aDB, null);
    }

    @Override
    public void setStorageVersionIfNotSet(Database aDB, String aProductVersion) throws PRException {
        // The Database is cast to EngineDatabase, so only engine databases may be passed.
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) aDB))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        ContextUpgrader upgrader = new ContextUpgrader(model);
        upgrader.setStorageVersionIfNotSet(aProductVersion);
    }

    @Override
    public void setZosDatabaseSettings(Database aDB, Map<String, String> aTableMap, Set<String> aTableRuleSetPrefixes) {
        DeployDataModel model = new DeployDataModelImpl(new NonRestorableDataContextSaver((EngineDatabase) aDB))
                .withApplicationVersionUtility(new ApplicationVersionUtility());
        // Uses the same model setup, but a z/OS settings creator does the work instead of
        // ContextUpgrader.
        ZosDatabaseSettingsCreator upgrader = new ZosDatabaseSettingsCreator(model);
        upgrader.createSettings(aTableMap, aTableRuleSetPrefixes);
    }

    @Override
    public ApplicationConfigurationManager getApplicationConfigurationManager() {
        return new AppConfigManagerImpl();
    }

    @Override
    public RepositoryManager getRepositoryManager() {
        // The cast assumes the integration engine is a PRIntegrationEngineProvider.
        PRIntegrationEngineProvider integrationEngine = (PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine();
        return integrationEngine.getServiceUtilsPriv().getRepositoryManager();
    }
    
    @Override
    public JarCodeExporter getCodeExporter() {
        // There is no null check on ThreadContainer.get(), so a thread must be bound when this is
        // called. The exporter uses that thread's database and a MoveLog built with null.
        return new CodeExporter( ThreadContainer.get().getPublicAPI().getDatabase(), new MoveLog(null) );
    }
    
    public MigrationDaemon getMigrationDaemon() {
        // Shared daemon instance, not a new one for each call.
        return MigrationDaemonImpl.getInstance();
    }

    @Override
    public boolean isFlagSetToDisableBackgroundProcesses() throws DatabaseException {
        // Delegates to SystemManagementUtils; no state is kept here.
        return SystemManagementUtils.isFlagSetToDisableBackgroundProcesses();
    }

    @Override
    public void setFlagToDisableBackgroundProcesses(boolean disableBackgroundProcesses) throws DatabaseException {
        SystemManagementUtils.setFlagToDisableBackgroundProcesses(disableBackgroundProcesses);
    }
}
