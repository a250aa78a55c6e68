package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Node listing across the cluster.
 */
public interface IClusterMembersManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:$");

  
  /**
   * Retrieves list of all the nodes in cluster
   *
   * @return PegaManagementStringResult containing list of nodes or error message if operation 
   *         was unsuccessful.
   */
  public PegaManagementStringResult getListOfAllNodes();
  
}
