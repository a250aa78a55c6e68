package com.lanritec.belvarex.priv.runtime;

/**
 * The packaging configuration of a data synchronization: whether packages are cached, and which
 * data pages go into the cached package.
 */
public interface IPackageConfig
{
  /**
   * @return true when packaged content is cached and shared between synchronizations
   */
  public boolean isCachingOn();

  /**
   * @param aDataPageName the name of a data page
   * @return true when the data page is packaged into the cached package
   */
  public boolean checkIfShouldBeCached(String aDataPageName);
}
