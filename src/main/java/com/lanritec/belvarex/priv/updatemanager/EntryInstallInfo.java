/*
 * Serializable read view of one hotfix entry's install state, shared by CodeInstallInfo and
 * RuleInstallInfo, which both extend it.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.io.Serializable;
import java.util.Date;

public interface EntryInstallInfo extends Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: EntryInstallInfo.java 0 2019-10-10 14:59:52Z - $");

  public HotfixInstallStatus.HotFixEntryInstallStatus getStatus();

  public String getID();

  public Date getUpdateDateTime();
  
  public Date getSaveDateTime();

  public boolean isValidForScanner();
  
  /**
   * The status reason is the only value this view lets callers change, through setStatusReason.
   */
  public String getStatusReason();

  public void setStatusReason(String aStr);
}
