/*
 * Builds the archive importers for installs, upgrades and data upgrades, and hands out new helper
 * objects for the steps around them. Every importer goes through newImporter. It takes the
 * database of the calling thread from ThreadContainer, so it must be built on a thread that has
 * one. The public methods differ only in the ImportRuleOptionsImpl they fill and in the hotfix
 * mode they pass. The generator getters keep no state: each call returns a new object.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.util.InstallOptions;
import com.lanritec.belvarex.deploy.internal.ApplicationIndicesGenerator;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.FinalizablePreImportCommand;
import com.lanritec.belvarex.deploy.internal.archive.PreImportCommand;
import com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.util.IImportRuleOptions;
import com.lanritec.belvarex.deploy.internal.util.ImportRuleOptionsImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collections;
import java.util.Properties;

/**
 * The importers of installs, upgrades and data upgrades and the generators around them. An
 * importer synchronizes the archive with the database of the current thread and loads it there;
 * a clear-first step empties the classes of its archive before. Installs keep no history or
 * restore records; a data upgrade keeps them when rollback is enabled.
 */
public class ImporterFactory implements IImporterFactory, DataUpgradeImporterFactory
{
    public final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The cast fails with a ClassCastException when the thread's database is not an
     * EngineDatabase. The importer keeps this database, so it stays bound to the thread that
     * created it.
     */
    private EngineDatabase getDatabase()
    {
        return (EngineDatabase) ThreadContainer.get().getDatabase();
    }

    private ArchiveImporterImpl newImporter(IApplicationStep appStep, IImportRuleOptions options, boolean hotfixMode)
    {
        EngineDatabase db = getDatabase();
        // The synchronizer starts with two empty sets. Only the hotfix mode and the operator
        // securing vary, and both come from the caller, so each public method controls them
        // through the options and the flag it passes.
        ImportSynchronizer synchronizer = new ImportSynchronizer(Collections.<String>emptySet(), Collections.<String>emptySet(), hotfixMode);
        synchronizer.setSecureOperators(options.getSecureOperatorsOnImport());
        ArchiveImporterImpl importer = new ArchiveImporterImpl(synchronizer, LoaderFactory.getPegaArchiveLoader(options, db),
                new ImporterDataModelImpl(db));
        // A null step never clears first. Otherwise the step's own flag decides.
        importer.setClearFirst(appStep != null && appStep.isClearFirst());
        return importer;
    }

    /**
     * @param codeArchiveDir not used by rule archives: their code is loaded by the code import
     */
    @Override
    public ArchiveImporter<PegaArchive> getImporter(IApplicationStep appStep, Properties params, boolean forceImport,
            String codeArchiveDir)
    {
        ImportRuleOptionsImpl options = new ImportRuleOptionsImpl();
        options.setForce(forceImport);
        options.setPropFile(params);
        return newImporter(appStep, options, isHotfix(appStep));
    }

    /** A hotfix step keeps the instances the database holds in a newer version. */
    private static boolean isHotfix(IApplicationStep aStep)
    {
        // Only ApplicationStep carries a hotfix flag. Any other IApplicationStep, or a null step
        // (instanceof is false for null), gives false.
        return aStep instanceof ApplicationStep && ((ApplicationStep) aStep).isHotfix();
    }

    /**
     * The importer of an upgrade: the existing operators are kept (secured) unless the admin
     * operator is to be installed as on a new system, with the password given.
     */
    public ArchiveImporter<PegaArchive> getUpgradeImporter(IApplicationStep appStep, Properties params,
            boolean forceInstallBehaviorForAdminOp, String adminPassword)
    {
        ImportRuleOptionsImpl options = new ImportRuleOptionsImpl();
        options.setPropFile(params);
        // Both securing flags are the inverse of the admin flag. For example, true turns securing
        // off for the import and for the out-of-the-box operators, and false turns both on.
        options.setSecureOperatorsOnImport(!forceInstallBehaviorForAdminOp);
        options.setSecureOOTBOperators(!forceInstallBehaviorForAdminOp);
        // With a null password the options keep their default password.
        if (adminPassword != null)
            options.setPassword(adminPassword);
        return newImporter(appStep, options, isHotfix(appStep));
    }

    @Override
    public ArchiveImporter<PegaArchive> getImporterForInstall(IApplicationStep appStep, InstallOptions inInstallOptions)
    {
        // An install always forces, never saves restore points or history, and never runs in
        // hotfix mode, even for a hotfix step. The install options are not read.
        ImportRuleOptionsImpl options = new ImportRuleOptionsImpl();
        options.setForce(true);
        options.setSkipRestorePointAndHistorySaving(true);
        return newImporter(appStep, options, false);
    }

    @Override
    public ArchiveImporter<PegaArchive> getUpgradeDataArchiveImporter(IApplicationStep appStep, Properties params,
            PreImportCommand preImportCmd, boolean isRollbackEnabled, String upgradeFromVersion)
    {
        ImportRuleOptionsImpl options = new ImportRuleOptionsImpl();
        options.setPropFile(params);
        // Restore points and history are saved only when rollback is enabled. For example,
        // isRollbackEnabled true sets skip to false.
        options.setSkipRestorePointAndHistorySaving(!isRollbackEnabled);
        // With no pre-import command the options keep none. The upgrade-from version parameter is
        // not used in building the importer.
        if (preImportCmd != null)
            options.addPreImportCommand(preImportCmd);
        return newImporter(appStep, options, isHotfix(appStep));
    }

    @Override
    public FinalizablePreImportCommand getRollbackStateSaverForDataUpgrade()
    {
        // If reading the version fails with a DatabaseException, the saver is built with null
        // rather than failing the upgrade. The version read can also be null by itself when no
        // product records one.
        ProductInfoGenerator info = getProductInfoGenerator();
        try
        {
            return new DataUpgradeRollbackStateSaver(info.getUpgradeFromVersion());
        }
        catch (com.lanritec.belvarex.pub.database.DatabaseException e)
        {
            return new DataUpgradeRollbackStateSaver(null);
        }
    }

    /**
     * Each getter here returns a fresh instance, so callers share no state through this factory.
     */
    @Override
    public ProductInfoGenerator getProductInfoGenerator()
    {
        return new ProductInfoGeneratorImpl();
    }

    @Override
    public ResumePropertyHandler getResumePropertyHandler()
    {
        return new ResumePropertyHandler();
    }

    @Override
    public ApplicationIndicesGenerator getApplicationIndicesGenerator(ProviderFactory providerFactory)
    {
        return new ApplicationIndicesGenerator(providerFactory);
    }

    @Override
    public SystemGenerator getSystemGenerator()
    {
        return new SystemGenerator();
    }

    @Override
    public UpgradeClassMapSeeder getClassMapSeeder()
    {
        return new UpgradeClassMapSeeder();
    }
}
