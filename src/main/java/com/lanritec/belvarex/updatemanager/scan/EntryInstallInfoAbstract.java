/*
 * Base for the install result of one hotfix entry. The id, status, scanner flag and both
 * timestamps are fixed at construction, while the status reason can be set later. Subclasses such
 * as CodeInstallInfoImpl pass these values up and add their own details.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.EntryInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.util.Date;

public abstract class EntryInstallInfoAbstract implements EntryInstallInfo {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 8736143006002162517L;

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: EntryInstallInfoAbstract.java 124092 2015-02-11 18:07:16Z jdoe $");

  private final HotfixInstallStatus.HotFixEntryInstallStatus status;
  private final String id;
  private String supersededBy;
  /**
   * Comes from the subclass; CodeInstallInfoImpl sets it to false for class names containing '$'.
   */
  private final boolean isValidForScanner;
  private final Date updateDateTime;
  private final Date saveDateTime;
  /**
   * Null until setStatusReason is called; it is the only field here that a setter changes.
   */
  private String statusReason;

  /**
   * 
   * @param id
   * @param status
   * @param isValidForScanner
   *          If the classname of this enity is in a format that can actually be scanned the scanner. In ex: class name
   *          containing $
   * @param updateDateTime
   * @param saveDateTime
   */
  public EntryInstallInfoAbstract(String id, HotfixInstallStatus.HotFixEntryInstallStatus status, boolean isValidForScanner, Date updateDateTime, Date saveDateTime) {
    // The Date arguments are stored as given, so the getters return the same objects the caller
    // passed in.
    this.id = id;
    this.status = status;
    this.isValidForScanner = isValidForScanner;
    this.updateDateTime = updateDateTime;
    this.saveDateTime = saveDateTime;
  }

  @Override
  public HotfixInstallStatus.HotFixEntryInstallStatus getStatus() {
    return status;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public boolean isValidForScanner() {
    return isValidForScanner;
  }

  @Override
  public Date getUpdateDateTime() {
    return updateDateTime;
  }

  @Override
  public Date getSaveDateTime() {
    return saveDateTime;
  }

  @Override
  public String getStatusReason() {
    return statusReason;
  }

  @Override
  public void setStatusReason(String aStatusReason) {
    this.statusReason = aStatusReason;
  }
}
