/*
 * Offers a read-only view of one synchronization bundle: its access group, status, error text,
 * content string and a long timestamp.
 */
package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * The bundle interface
 */
public interface ISynchronizationBundle
{
  public String getAccessGroup();

  public SynchronizationBundleStatus getStatus();

  public String getError();

  public String getContent();

  public long getTimestamp();
}
