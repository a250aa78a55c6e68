package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Cache clearing scoped by application name, either on one tier or on every tier.
 */
public interface IAppCentricCacheManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:  $");

  /**
   * Method to clear cache on single tier
   *
   * @param appNames
   * @return result holding the execution status
   */
  public PegaManagementStringResult clearCache(String appNames);

  /**
   * Method for Clearing the cache on each tier.
   *
   * @return result holding the execution status
   */
  public PegaManagementStringResult clearCacheOnAllNodes();
}
