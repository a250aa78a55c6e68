package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents the set of Hotfixes found by a scan. The method
 * getHotFixInformation returns an instance of the HotfixInstallInfo class,
 * which provides details about the installation details of that Hotfix.
 */
public interface ScannerResult extends Iterable<HotFixInstallInfo>  {
  /** Standard "Version" member. */
  String VERSION = ModuleVersion.register("$Id: ScannerResult.java 99719 2014-07-30 19:18:27Z PatLee $");

  /**
   * Retrieve a hotfix element from the current result set.  
   * @param aHfxID - the hotfix identification.
   * @return the requested hotfix or null if that hotfix is unavailable.
   */
  HotFixInstallInfo getHotFixInformation(String aHfxID);

}
