/*
 * Runs an upgrade over a bundle's steps in sorted order, importing each eligible rule archive
 * while its class definitions are seeded into the class map. Progress is saved through the resume
 * handler after each step, so a run that fails midway repeats the failed step and skips the ones
 * before it. The resume record is cleared only after all steps, finishUpgrade and the product info
 * save. Subclasses can change the per-step import and the closing work through the protected
 * hooks.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.archive.IApplicationBundle;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.external.archive.IUpgrader;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Upgrades the system with the rule archives of a bundle: the version upgraded from is read
 * first, then each archive step (in step order; bootstrap-only and install-only steps are not
 * part of an upgrade) is imported with the class map seeded by the archive's class definitions.
 * The last completed step is kept, so that an upgrade run again resumes after it; at the end the
 * upgrade is recorded in the product information.
 */
public class Upgrader implements IUpgrader
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(Upgrader.class);

    protected final IApplicationBundle mBundle;
    protected final ImporterFactory mFactory;
    protected final boolean mForceInstallBehaviorForAdminOp;
    protected final String mAdminPassword;
    protected String mUpgradeFromVersion;

    public Upgrader(IApplicationBundle aBundle, ImporterFactory aFactory, boolean aForceInstallBehaviorForAdminOp,
            String aAdminPassword)
    {
        mBundle = aBundle;
        mFactory = aFactory;
        mForceInstallBehaviorForAdminOp = aForceInstallBehaviorForAdminOp;
        mAdminPassword = aAdminPassword;
    }

    @Override
    public void runUpgrade() throws PRException
    {
        ProductInfoGenerator productInfo = mFactory.getProductInfoGenerator();
        // Read before any step is imported and handed to the bundle, so every step sees the
        // version that was installed when the upgrade began.
        mUpgradeFromVersion = productInfo.getUpgradeFromVersion();
        mBundle.setUpgradeFromVersion(mUpgradeFromVersion);
        ResumePropertyHandler resume = mFactory.getResumePropertyHandler();
        int lastCompleted = resume.getLastCompletedStep(mBundle.getName());
        if (lastCompleted > 0)
            oLog.infoForced("Resuming the upgrade with " + mBundle.getName() + " after step " + lastCompleted);
        // Sorted on a copy, so the bundle's own array keeps its order.
        IApplicationStep[] steps = mBundle.getApplicationSteps().clone();
        Arrays.sort(steps);
        for (IApplicationStep step : steps)
        {
            // Skips steps already done (number at or below the saved one), bootstrap-only and
            // install-only steps, and any step that is not a rule archive; for example, with
            // lastCompleted 3, steps 1 to 3 are passed over.
            if (step.getStepNumber() <= lastCompleted || step.isBootstrapOnly() || step.isInstallOnly()
                    || !(step instanceof ApplicationStep) || !((ApplicationStep) step).isParFile())
                continue;
            IPegaArchive archive = mBundle.getArchive(step);
            try
            {
                importStep(step, archive);
            }
            finally
            {
                // The archive is closed whether or not the import throws.
                closeArchive(archive);
            }
            // Reached only when importStep returned normally, so a failed step is not recorded and
            // is imported again on the next run.
            resume.setLastCompletedStep(mBundle.getName(), step.getStepNumber());
        }
        finishUpgrade();
        productInfo.saveUpgradeProductInfo(mUpgradeFromVersion);
        // Cleared last, after the product info is saved; a failure before this point leaves the
        // last completed step recorded.
        resume.clear(mBundle.getName());
    }

    /** Imports the archive of one step. */
    protected void importStep(IApplicationStep aStep, IPegaArchive aArchive) throws PRException
    {
        UpgradeClassMapSeeder seeder = mFactory.getClassMapSeeder();
        seeder.seed(aArchive);
        try
        {
            int count = mFactory.getUpgradeImporter(aStep, mBundle.getApplicationProperties(), mForceInstallBehaviorForAdminOp,
                    mAdminPassword).importArchive(aArchive);
            oLog.infoForced("Upgrade step " + aStep.getStepNumber() + " (" + aStep.getName() + "): " + count + " instances");
        }
        finally
        {
            // Clears the seeded definitions even when the import fails, so they do not carry over
            // into the next step.
            seeder.clear();
        }
    }

    /** Work once all steps are imported; none for a full upgrade. */
    protected void finishUpgrade() throws PRException
    {
    }

    private void closeArchive(IPegaArchive aArchive)
    {
        try
        {
            // A close failure is only logged, so it never hides an exception from the import or
            // stops the upgrade.
            aArchive.close();
        }
        catch (IOException e)
        {
            oLog.warn("Unable to close " + aArchive.getFileName() + ": " + e.getMessage());
        }
    }
}
