package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable view of one hotfix and its install status. Every list it exposes must hold
 * serializable elements.
 */
public interface HotfixStatus extends Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: HotfixStatus.java 0 2019-10-10 14:59:52Z - $");

  public String getID();

  public HotfixInstallStatus.HotFixInstallStatus getInstallStatus();

  public String getReadMe();

  public String getTargetProduct();

  public String getTargetRelease();

  /**
   * Dependencies are themselves HotfixStatus objects, so a caller can walk the dependency chain
   * through this list.
   */
  public List<HotfixStatus> getDependencies();

  public String getDescription();

  public boolean isFNIBUM();

  /**
   * @return The change list of code changes from the file(s) being installed, and their current status in the system.
   */
  public List<CodeInstallInfo> getCodeChanges();
  
  /**
   * @return The change list of rule changes from the file(s) being installed, and their current status in the system.
   */
  public List<RuleInstallInfo> getRuleChanges();

  /**
   * @return The change list of schema changes from the file(s) being installed, and their current status in the system.
   */
  public List<RuleInstallInfo> getSchemaChanges();

  /**
   * @return The change list of data or nrr rule changes from the file(s) being installed, and their current status in the system.
   */
  public List<RuleInstallInfo> getDataNRRChanges();

  /**
   * @return The ClipboardPage representation of the hotfix
   */
  public ClipboardPage getPageValue();
}
