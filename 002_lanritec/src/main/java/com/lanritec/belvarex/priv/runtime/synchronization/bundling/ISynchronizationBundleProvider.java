/*
 * Supplies the synchronization bundle for an access group, and its single lookup can fail with the
 * checked SynchronizationBundleException.
 */
package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

public interface ISynchronizationBundleProvider
{
  public ISynchronizationBundle provide(String accessGroup) throws SynchronizationBundleException;
}
