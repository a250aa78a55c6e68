package com.lanritec.platform.pegamanagement.healthmonitor.internal.exception;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unchecked, so callers that register health checks are not forced to declare it.
 */
public class HealthCheckRegistrationException extends RuntimeException
{

  private static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Generated serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor that takes a message string.
   *
   * @param message The nature of this exception.
   */
  public HealthCheckRegistrationException(String message)
  {
    super(message);
  }

  /**
   * Constructor that takes a message string.
   *
   * @param aMessage The nature of this exception.
   * @param aCause   The cause that started this exception.
   */
  public HealthCheckRegistrationException(String aMessage,
      Throwable aCause)
  {
    super(aMessage, aCause);
  }

}
