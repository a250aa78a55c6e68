/*
 * run gathers the files to install, builds the substitution properties once, and passes each file
 * to install. install dispatches on the Importable that readArchive returns and always closes it.
 * Bundles go through installBundle, which sorts the steps, skips those already done or not for
 * this path, imports the rest, and records progress in the resume handler after each step. Once
 * every file is processed, the system instance, the built-on index and the install product record
 * are generated in that fixed order, on the database of the thread from the provider factory.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.deploy.external.Installer;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.external.util.InstallOptions;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterFactory;
import com.lanritec.belvarex.deploy.internal.archive.importer.ResumePropertyHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Installs rules on a new system from the import source: one archive, or each archive of a
 * directory in name order. A rule archive is imported as it is; a bundle step by step (its rule
 * archive steps, bootstrap-only steps left to the bootstrap; a run again resumes after the last
 * completed step). Other archives (code, schema) are left to their own loaders. Template
 * instances take the install's ruleset and version ({RuleSet}, {RuleSetVersion}). Then the
 * system instance, the application built-on index and the install product record are written.
 */
public class InstallerImpl implements Installer
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(InstallerImpl.class);

    private final InstallOptions mOptions;
    private final ImporterFactory mFactory;
    private final ProviderFactory mProviderFactory;

    public InstallerImpl(InstallOptions aOptions, ImporterFactory aFactory, ProviderFactory aProviderFactory)
    {
        mOptions = aOptions;
        mFactory = aFactory;
        mProviderFactory = aProviderFactory;
    }

    @Override
    public void run() throws PRException
    {
        PRFile source = new PRFile(mOptions.getImportSource());
        // A missing source fails before anything is read or written.
        if (!source.exists())
            throw new PRException("The import source " + mOptions.getImportSource() + " does not exist");
        List<PRFile> files = new ArrayList<PRFile>();
        if (source.isDirectory())
        {
            PRFile[] children = source.listFiles();
            // Sorting by name makes the order repeatable, so "01-base.zip" installs before
            // "02-app.zip". Subdirectories are skipped and not searched.
            Arrays.sort(children, Comparator.comparing(PRFile::getName));
            for (PRFile child : children)
                if (child.isFile())
                    files.add(child);
        }
        else
        {
            files.add(source);
        }
        Properties substitutions = new Properties();
        // A substitution is set only when its option is given, so nothing is supplied here for an
        // option that is unset.
        if (mOptions.getRuleSet() != null)
            substitutions.setProperty("RuleSet", mOptions.getRuleSet());
        if (mOptions.getRuleSetVersion() != null)
            substitutions.setProperty("RuleSetVersion", mOptions.getRuleSetVersion());
        for (PRFile file : files)
            install(file, substitutions);

        // These steps run once after all files, even when a directory holds none. An exception
        // from any install stops the run before they are reached.
        Database db = mProviderFactory.getThreadFromContainer().getDatabase();
        mFactory.getSystemGenerator().generate(db, mProviderFactory.getSessionProvider().getNodeContainer().getSystemName());
        mFactory.getApplicationIndicesGenerator(mProviderFactory).generate();
        mFactory.getProductInfoGenerator().saveInstallProductInfo();
    }

    private void install(PRFile aFile, Properties aSubstitutions) throws PRException
    {
        Importable importable = PRRuleMgmtUtilsImpl.getInstance().readArchive(aFile, aSubstitutions);
        try
        {
            // A bundle is installed step by step; a plain rule archive is imported in a single
            // call with no step passed to the importer.
            if (importable instanceof ApplicationBundle)
                installBundle((ApplicationBundle) importable);
            else if (importable instanceof PegaArchive)
                report(aFile.getName(), mFactory.getImporterForInstall(null, mOptions).importArchive((PegaArchive) importable));
            else
                oLog.infoForced("Not a rule archive, left to its own loader: " + aFile.getName());
        }
        finally
        {
            try
            {
                // Closing in finally releases the archive even when the import throws. A failure
                // to close is only logged, so it neither hides the import's own exception nor
                // fails an otherwise good install.
                importable.close();
            }
            catch (IOException e)
            {
                oLog.warn("Unable to close " + aFile.getName() + ": " + e.getMessage());
            }
        }
    }

    private void installBundle(ApplicationBundle aBundle) throws PRException
    {
        ResumePropertyHandler resume = mFactory.getResumePropertyHandler();
        // Steps numbered at or below the recorded number were completed by an earlier run. For
        // example, with last completed 2 and steps 1 to 4, only steps 3 and 4 are imported.
        int lastCompleted = resume.getLastCompletedStep(aBundle.getName());
        // The array is cloned before sorting so the bundle's own array keeps its order; the sort
        // uses the steps' natural ordering.
        IApplicationStep[] steps = aBundle.getApplicationSteps().clone();
        Arrays.sort(steps);
        for (IApplicationStep step : steps)
        {
            // The cast requires every step to be an ApplicationStep. Steps that are not rule
            // archive files are left to their own loaders.
            if (step.getStepNumber() <= lastCompleted || step.isBootstrapOnly() || !((ApplicationStep) step).isParFile())
                continue;
            IPegaArchive archive = aBundle.getArchive(step);
            try
            {
                report(aBundle.getName() + " step " + step.getStepNumber(), mFactory.getImporterForInstall(step, mOptions).importArchive(archive));
            }
            finally
            {
                try
                {
                    archive.close();
                }
                catch (IOException e)
                {
                    oLog.warn("Unable to close " + archive.getFileName() + ": " + e.getMessage());
                }
            }
            // Progress is recorded only after the import has returned and the archive is closed.
            // If the import throws, the step stays unrecorded and runs again on the next attempt.
            resume.setLastCompletedStep(aBundle.getName(), step.getStepNumber());
        }
        // After the last step the marker is cleared, so installing the same bundle again starts
        // from its first step.
        resume.clear(aBundle.getName());
    }

    private void report(String aWhat, int aCount)
    {
        oLog.infoForced("Installed " + aCount + " instances from " + aWhat);
    }
}
