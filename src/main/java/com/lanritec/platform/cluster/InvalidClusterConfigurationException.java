/*
 * Unchecked exception that the cluster code throws when a setting is unknown, conflicting or
 * missing, optionally keeping the underlying cause.
 */
package com.lanritec.platform.cluster;

/**
 * The cluster settings cannot be used to join or start a cluster.
 */
public class InvalidClusterConfigurationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public InvalidClusterConfigurationException(String aMessage)
  {
    super(aMessage);
  }

  public InvalidClusterConfigurationException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
