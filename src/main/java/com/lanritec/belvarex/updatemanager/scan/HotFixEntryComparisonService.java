/*
 * Works out the install status of one hotfix entry by comparing it against an Inventory or a
 * CodeInventory; Java picks the overload from the argument's declared type at compile time.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;

public interface HotFixEntryComparisonService {

  @SuppressWarnings("unused")
  public final static String VERSION = ModuleVersion.register("$Id: HotFixEntryComparisonService.java 102755 2014-08-27 16:59:57Z jdoe $");

  public abstract HotfixInstallStatus.HotFixEntryInstallStatus getInstallStatus(HotFixEntry hotFix, Inventory inv);

  public abstract HotfixInstallStatus.HotFixEntryInstallStatus getInstallStatus(HotFixEntry hotFix, CodeInventory inv);

}
