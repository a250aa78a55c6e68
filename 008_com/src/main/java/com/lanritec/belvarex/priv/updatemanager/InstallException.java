package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checked exception for failures while retrieving, scanning or installing hotfixes; it carries
 * only a message and an optional cause.
 */
public class InstallException extends Exception
{

  /**
   * A fixed serialVersionUID keeps serialized instances compatible; keep it unless the serialized
   * form changes on purpose.
   */
  private static final long serialVersionUID = -3375382816417763582L;

  private static final LogHelper oLog = new LogHelper(InstallException.class);

  private static final String VERSION = ModuleVersion.register("$Id: InstallException.java 111861 2014-11-05 20:08:56Z JaneDoe $");

  /**
   * Class Constructor.
   *
   * @param   aMessage    the message to display
   */

  public InstallException(String aMessage)
  {
    // A null cause leaves getCause() returning null, the same as having no wrapped exception.
    this(aMessage, null);
  }

  /**
   * Class Constructor.
   *
   * @param   aMessage    the message to display
   * @param aThrowable    the exception to wrap
   */

  public InstallException(String aMessage, Throwable aThrowable)
  {
    super(aMessage, aThrowable);
  }
}
