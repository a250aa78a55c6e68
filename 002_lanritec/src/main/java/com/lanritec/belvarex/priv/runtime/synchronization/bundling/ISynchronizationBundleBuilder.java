package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * Interface that provides bundle building functionality
 */
public interface ISynchronizationBundleBuilder
{
  /**
   * Builds the bundle for the given access group.
   *
   * @param accessGroup
   * @param dir
   */
  public void build(String accessGroup, String dir);
}
