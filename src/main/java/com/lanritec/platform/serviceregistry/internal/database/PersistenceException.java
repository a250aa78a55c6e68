/*
 * Checked exception for storage failures. Its only constructor takes both a message and a cause,
 * so instances are built with both.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PersistenceException extends Exception {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 362284756310336850L;

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
