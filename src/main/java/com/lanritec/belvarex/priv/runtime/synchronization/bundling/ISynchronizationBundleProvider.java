package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * This API is used to access the temporary location for a bundle.
 */
public interface ISynchronizationBundleProvider
{
  /**
   * Return the file structure for the given application bundle .
   * @param parameters the bundle parameters
   * @return the file structure capable of storing a bundle
   * @throws SynchronizationBundleException 
   */
  public ISynchronizationBundle provide(SynchronizationBundleParameters parameters) throws SynchronizationBundleException;
}
