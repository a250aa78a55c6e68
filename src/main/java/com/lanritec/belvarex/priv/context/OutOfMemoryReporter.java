package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * OutOfMemoryReporter is a hook for reporting out-of-memory errors.
 */
public class OutOfMemoryReporter
{
  public final static String VERSION = ModuleVersion.register ("$Id: OutOfMemoryReporter.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public final static String COPYRIGHT = "Copyright (c) 2009 Example Corp.";

  public final static LogHelper oLog = new LogHelper (OutOfMemoryReporter.class);

  /**
   * Holds no state; reporting goes through the static method.
   */
  public OutOfMemoryReporter ()
  {
  }

  /**
   * Currently does nothing.
   * @param aErr the error to report
   */
  public static void reportIfOutOfMemory (Throwable aErr)
  {

  }
}
