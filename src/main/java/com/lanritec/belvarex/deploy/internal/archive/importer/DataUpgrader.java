/*
 * Imports each bundle step's archive through the factory's data-upgrade importer, with all steps
 * sharing one rollback state saver. finishUpgrade then finalizes that saver, so the upgrade is
 * recorded only once.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.archive.IApplicationBundle;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.internal.archive.FinalizablePreImportCommand;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * A data-only upgrade: the archives are imported keeping history and, through the rollback state
 * saver, the former content of every instance written, so that the upgrade can be rolled back;
 * the saver records the upgrade once all steps are done.
 */
public class DataUpgrader extends Upgrader
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(DataUpgrader.class);

    private FinalizablePreImportCommand mRollbackStateSaver;

    public DataUpgrader(IApplicationBundle aBundle, ImporterFactory aFactory, boolean aForceInstallBehaviorForAdminOp,
            String aAdminPassword)
    {
        super(aBundle, aFactory, aForceInstallBehaviorForAdminOp, aAdminPassword);
    }

    @Override
    protected void importStep(IApplicationStep aStep, IPegaArchive aArchive) throws PRException
    {
        // The saver is created on the first step and then kept, so all steps write under one
        // upgrade ID and one install-order sequence.
        if (mRollbackStateSaver == null)
            mRollbackStateSaver = mFactory.getRollbackStateSaverForDataUpgrade();
        int count = mFactory.getUpgradeDataArchiveImporter(aStep, mBundle.getApplicationProperties(), mRollbackStateSaver, true,
                mUpgradeFromVersion).importArchive(aArchive);
        oLog.infoForced("Data upgrade step " + aStep.getStepNumber() + " (" + aStep.getName() + "): " + count + " instances");
    }

    @Override
    protected void finishUpgrade() throws PRException
    {
        // If no step was imported, the saver was never created, so no product record is written.
        if (mRollbackStateSaver != null)
            mRollbackStateSaver.finalizeCommand();
    }
}
