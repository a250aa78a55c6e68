/*
 * Contract for one installation mode: an implementation takes a DL file and returns the per-hotfix
 * statuses produced by installing it.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;

import java.util.List;

/**
 * Installs the hotfixes of a DL file in one of the installer's modes (see DLInstallerFactory).
 */
public interface DLInstaller
{
  /**
   * Revision marker string; nothing in this interface reads it.
   */
  public static final String VERSION = "$Id: $";

  /**
   * Installs the DL's selected hotfixes on the current thread and returns their status after the
   * install.
   */
  public List<HotfixStatus> install(IDLFile aDL) throws InstallException;
}
