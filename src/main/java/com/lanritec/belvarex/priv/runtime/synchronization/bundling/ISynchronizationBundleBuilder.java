package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * The API for building the bundle.
 */
public interface ISynchronizationBundleBuilder
{
  /**
   * Build the binary data/bundle.
   * @param rulesetName the ruleset name
   * @param rulesetVersion the ruleset version
   * @param bundleLabel the label/name of the bundle
   * @param sourceDir the source path where the bundle resource and contents
   * are located
   * @param destDir the location to store the bundle
   * @throws SynchronizationBundleException 
   */
  public void build(final String rulesetName, final String rulesetVersion, final String bundleLabel, final String sourceDir, final String destDir) throws SynchronizationBundleException;
}
