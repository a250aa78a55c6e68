package com.lanritec.belvarex.priv.updatemanager;

import java.util.List;

/**
 * Runs an install that may need one or two restart phases. The phase count is reported in
 * PhasedInstallStatus.
 */
public interface PhasedInstallerAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Corp.";
  
  public static final String VERSION = "$Id: PhasedInstallerAPI.java 0 2019-10-10 14:59:52Z - $";
  
  /**
   * Enumeration of all possible combinations of results a hotfix install may have.
   */
  public enum PhasedInstallStatus
  {
     /**
      * Reports whether a restart is needed and in how many phases. NO_ACTION means there was
      * nothing to do.
      */
     INSTALLED_RESTART_REQUIRED_ONE_PHASE
    ,INSTALLED_RESTART_REQUIRED_TWO_PHASE
    ,INSTALLED_NO_RESTART_REQUIRED
    ,NO_ACTION;
  }

  /**
   * Resulting data summary of the hotfix scan and install process.
   */
  public interface PhasedInstallResult
  {
    public PhasedInstallStatus getOverallStatus();
    public List<HotfixStatus> getHotfixStatus();
  }

  /**
   * Perform the hotfix install and obtain the result of the installation.
   */
  public PhasedInstallResult performInstallation() throws InstallException;
}
