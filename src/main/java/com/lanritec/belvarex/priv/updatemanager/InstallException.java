/*
 * Checked exception through which the scanner, installer and update manager interfaces report
 * install failures. It carries a message and an optional cause.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class InstallException extends Exception
{
  private static final long serialVersionUID = -3375382816417763582L;

  private static final LogHelper oLog = new LogHelper(InstallException.class);
  
  public static final String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: InstallException.java 0 2019-10-10 14:59:52Z - $");

  public InstallException(String aMessage)
  {
    // Delegates with a null cause, which leaves getCause null.
    this(aMessage, null);
  }
  
  public InstallException(String aMessage, Throwable aThrowable)
  {
    super(aMessage, aThrowable);
  }
}
