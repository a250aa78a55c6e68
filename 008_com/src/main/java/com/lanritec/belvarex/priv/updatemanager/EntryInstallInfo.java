package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * State information about the results of a hotfix installation.
 * <p>
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface EntryInstallInfo extends Serializable
{
  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: EntryInstallInfo.java 124092 2015-02-11 18:07:16Z JaneDoe $");

  /** Returns the status of this rule.
   */
  public HotfixInstallStatus.HotFixEntryInstallStatus getStatus ();

  /** Returns the ID of the hotfix that we are installing.
   */
  public String getID();

  /** Returns the update date of this rule.
   */
  public Date getUpdateDateTime ();

  /** Returns the save date of this rule.
   */
  public Date getSaveDateTime ();

   /** Handy method, returns true if this entry has been successfully installed.
    *  The method will return true if the status is SAVED or PLACED.
    */
   public boolean isValidForScanner();

   /** Returns the status reason that this rule was committed in the status. Will return null if
    * this instance was not involved in a status transaction
    * @return
    */
   public String getStatusReason();

   /** Sets the status reason that this rule has been committed. It is used to indicate if a rule was committed during
    * a checkpoint or batch or final commit
    * @param sStatusReason the reason that this entry of the hotfix was committed
    */
   public void setStatusReason(String sStatusReason);

}
