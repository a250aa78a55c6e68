package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * This object contains the results of a hotfix installation for a Java class in the PrBASE or PrWORK directory.
 *
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface CodeInstallInfo extends EntryInstallInfo
{
  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: CodeInstallInfo.java 131147 2015-04-08 19:54:54Z JaneDoe $");

  /** Returns the name of the jar that we are updating with this class.
   */
  public String getJar();

  /** Returns the name of the class that we are updating.
   */
  public String getClassName();

  /** Returns the name of the package that we are updating.
   */
  public String getPackageName();

  /** Returns whether we are doing jar update or installing a class.
   */
  public boolean isJar();

  /** Returns the module that we are installing.
   */
  public String getModule();

  /** Returns modification date from the hotfix.
   */
  public Date getLastModified();

  /** Returns hash value for code change
   */
  public String getHash();
}
