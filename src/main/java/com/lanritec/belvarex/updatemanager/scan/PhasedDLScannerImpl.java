/*
 * Builds a PhasedDLScanResult by opening each given file as a DL, running the installer's scan on
 * it and keeping the statuses that are neither installed nor superseded. One installer is created
 * and closed per file, and the context thread is fetched once and shared by all of them.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.install.DLFileImpl;
import com.lanritec.belvarex.updatemanager.install.IDLFile;
import com.lanritec.belvarex.updatemanager.install.InstallerAPIImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Scans each DL file against the system, on the current thread: the hotfixes of a DL that are
 * neither installed nor superseded are the ones to install.
 */
public class PhasedDLScannerImpl implements PhasedDLScanner
{
  @Override
  public PhasedDLScanResult getScanResult(Collection<PRFile> files) throws InstallException
  {
    PRThread thread = ThreadContainer.get();
    // A missing context thread fails the whole scan before any file is read.
    if (thread == null)
      throw new InstallException("thread cannot be null");
    PhasedDLScanResult result = new PhasedDLScanResult();
    for (PRFile file : files)
    {
      IDLFile dl = new DLFileImpl(file.getAbsolutePath());
      InstallerAPIImpl installer = new InstallerAPIImpl(dl, thread);
      try
      {
        List<HotfixStatus> toInstall = new ArrayList<>();
        for (HotfixStatus status : installer.runScan(thread))
        {
          // Every status other than these two is kept as one to install.
          if (status.getInstallStatus() != HotfixInstallStatus.HotFixInstallStatus.INSTALLED
              && status.getInstallStatus() != HotfixInstallStatus.HotFixInstallStatus.SUPERSEDED)
            toInstall.add(status);
        }
        // A DL whose hotfixes are all installed or superseded gives an empty list and is dropped
        // by addDL.
        result.addDL(dl, toInstall);
      }
      finally
      {
        // The installer that reads the DL again expands it again.
        installer.close();
      }
    }
    // With no files the result is empty, which the phased installer treats as no action.
    return result;
  }
}
