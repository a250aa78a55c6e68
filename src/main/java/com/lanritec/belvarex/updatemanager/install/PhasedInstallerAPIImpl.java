/*
 * Drives a phased install: the scanner decides which DLs have hotfixes still to install and what
 * kinds of change they carry, that choice sets the installer mode and the resulting status, and
 * every scanned DL is then installed with the same installer. The data model acts as the shared
 * transaction: it is committed once after the last DL and rolled back when any DL fails. The
 * result carries the chosen status and all hotfix statuses in DL order.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.PhasedInstallerAPI;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScanResult;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Installs DL files in as many phases as their hotfixes need:
 * <ul>
 * <li>nothing new to install: no action;</li>
 * <li>only rule and data changes: everything now, no restart;</li>
 * <li>only code and schema changes: everything now, one restart to load the code;</li>
 * <li>code or schema changes with rule or data changes: code and schema now with the rules staged,
 * and after the restart the staged DLs' rules and data (UpdateManagerAPI's second phase).</li>
 * </ul>
 * The DLs are installed together: committed when all went in, rolled back when one fails.
 */
public class PhasedInstallerAPIImpl implements PhasedInstallerAPI
{
  private static final LogHelper oLog = new LogHelper(PhasedInstallerAPIImpl.class);

  private final Collection<PRFile> mDLFiles;

  private final PhasedDLScanner mScanner;

  private final DLInstallerFactory mInstallerFactory;

  private final PhasedDataModel mDataModel;

  public PhasedInstallerAPIImpl(Collection<PRFile> aDLFiles, PhasedDLScanner aScanner, DLInstallerFactory aInstallerFactory, PhasedDataModel aDataModel)
  {
    mDLFiles = aDLFiles;
    mScanner = aScanner;
    mInstallerFactory = aInstallerFactory;
    mDataModel = aDataModel;
  }

  @Override
  public PhasedInstallResult performInstallation() throws InstallException
  {
    PhasedDLScanResult scan = mScanner.getScanResult(mDLFiles);
    // The scan keeps only DLs with hotfixes to install, so an empty scan means no installer is
    // created and the status list is empty.
    if (!scan.hasHotfixesToInstall())
      return new Result(PhasedInstallStatus.NO_ACTION, Collections.<HotfixStatus>emptyList());

    final DLInstaller installer;
    final PhasedInstallStatus status;
    // Example: a scan with a code change and a rule change fails both of the first two tests and
    // gets the code and schema only installer with the two phase status; a scan with only rule
    // changes takes the first branch.
    if (!scan.hasCodeOrSchemaChanges())
    {
      installer = mInstallerFactory.createStandardInstaller();
      status = PhasedInstallStatus.INSTALLED_NO_RESTART_REQUIRED;
    }
    else if (!scan.hasRuleOrDataChanges())
    {
      installer = mInstallerFactory.createStandardInstaller();
      status = PhasedInstallStatus.INSTALLED_RESTART_REQUIRED_ONE_PHASE;
    }
    else
    {
      installer = mInstallerFactory.createCodeAndSchemaOnlyInstaller();
      status = PhasedInstallStatus.INSTALLED_RESTART_REQUIRED_TWO_PHASE;
    }

    List<HotfixStatus> statuses = new ArrayList<>();
    try
    {
      for (IDLFile dl : scan.getDLFiles())
        statuses.addAll(installer.install(dl));
      // Reached only when every DL installed without throwing, so a partial install is never
      // committed.
      mDataModel.commitHotfixes();
    }
    catch (InstallException | DatabaseException | RuntimeException e)
    {
      // A failed rollback is only logged, so the original failure, not the rollback error, reaches
      // the caller.
      try
      {
        mDataModel.rollbackHotfixes();
      }
      catch (DatabaseException e2)
      {
        oLog.error("Error rolling back the hotfixes of the phased install: " + e2.getMessage(), e2);
      }
      // An InstallException is rethrown as is; database and runtime failures are wrapped with the
      // original as cause.
      if (e instanceof InstallException)
        throw (InstallException) e;
      throw new InstallException("Phased install failed: " + e.getMessage(), e);
    }
    return new Result(status, statuses);
  }

  private static final class Result implements PhasedInstallResult
  {
    private final PhasedInstallStatus mStatus;

    private final List<HotfixStatus> mHotfixStatus;

    Result(PhasedInstallStatus aStatus, List<HotfixStatus> aHotfixStatus)
    {
      mStatus = aStatus;
      mHotfixStatus = aHotfixStatus;
    }

    @Override
    public PhasedInstallStatus getOverallStatus()
    {
      return mStatus;
    }

    @Override
    public List<HotfixStatus> getHotfixStatus()
    {
      return mHotfixStatus;
    }
  }
}
