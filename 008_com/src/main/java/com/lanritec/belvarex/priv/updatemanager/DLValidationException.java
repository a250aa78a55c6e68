package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checked exception raised while validating a hotfix DL; it carries only a message and an optional
 * cause.
 */
public class DLValidationException extends Exception

{

  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds; change it only if
   * the serialized form changes on purpose.
   */
  private static final long serialVersionUID = -2509884799350377210L;

  private static final LogHelper oLog = new LogHelper(DLValidationException.class);

  private static final String VERSION = ModuleVersion.register("$Id: DLValidationException.java 127306 2015-03-09 18:47:14Z JaneDoe $");

  /**
   * Class Constructor.
   *
   * @param   sMessage    the message to display
   */

  public DLValidationException(String sMessage)

  {

    // A null cause leaves getCause() returning null, which is the same as having no wrapped
    // exception.
    this(sMessage, null);

  }

  /**
   * Class Constructor.
   *
   * @param   sMessage    the message to display
   * @param aThrowable    the exception to wrap
   */

  public DLValidationException(String sMessage, Throwable aThrowable)

  {

    super(sMessage, aThrowable);

  }
}
