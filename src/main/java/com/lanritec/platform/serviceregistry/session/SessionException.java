/*
 * Checked exception declared by Session.update() for a failed session update, built only from a
 * message and a cause.
 */
package com.lanritec.platform.serviceregistry.session;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SessionException extends Exception
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 3530632453535418416L;

  public SessionException(String message, Throwable cause)
  {

    super(message, cause);
  }

}
