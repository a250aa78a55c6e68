/*
 * Checked exception for a DL that fails validation, the type InstallerAPI.validateDL declares. It
 * carries only a message and an optional cause.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DLValidationException extends Exception
{
  private static final long serialVersionUID = -2509884799350377210L;

  private static final LogHelper oLog = new LogHelper(DLValidationException.class);

  public static final String COPYRIGHT = "Copyright (c) 2015 Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DLValidationException.java 0 2019-10-10 14:59:52Z - $");

  public DLValidationException(String sMessage)
  {
    // Passes a null cause, so getCause returns null for exceptions built this way.
    this(sMessage, null);
  }
  
  public DLValidationException(String aMessage, Throwable aThrowable)
  {
    super(aMessage, aThrowable);
  }
}
