/*
 * Unchecked, so start-up code can throw it without declaring it. It is built from a message, with
 * or without the underlying cause.
 */
package com.lanritec.platform.cluster;

/**
 * The clustering technology could not be started.
 */
public class ClusterInitializationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ClusterInitializationException(String aMessage)
  {
    super(aMessage);
  }

  public ClusterInitializationException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
