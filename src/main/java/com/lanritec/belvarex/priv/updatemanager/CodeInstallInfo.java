package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Describes a code fragment, either a class or a JAR, inside a hotfix, together with its current
 * status in the system.
 */
public interface CodeInstallInfo extends EntryInstallInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: CodeInstallInfo.java 0 2019-10-10 14:59:52Z - $");

  public String getJar();
  public String getClassName();
  public String getPackageName();
  /**
   * True when the entry is a whole JAR rather than a single class.
   */
  public boolean isJar();

  /**
   * @return the JAR/module inside which the fragment exists.
   */
  public String getModule();

  /**
   * @return the last modified date/time of the fragment.
   */
  public Date getLastModified();

  /**
   * @return the hash of the fragment's contents, used to tell whether the contents have changed.
   */
  public String getHash();
}
