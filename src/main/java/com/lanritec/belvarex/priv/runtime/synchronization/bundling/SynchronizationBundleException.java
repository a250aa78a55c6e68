/*
 * A checked exception that always carries a cause, because its only constructor requires one.
 */
package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * Raised when a synchronization bundle cannot be built or provided.
 */
public class SynchronizationBundleException extends Exception
{
  /**
   * Fixed so that the serialized form of the exception stays stable.
   */
  private static final long serialVersionUID = 1L;

  public SynchronizationBundleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
