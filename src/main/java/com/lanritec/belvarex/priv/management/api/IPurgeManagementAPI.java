/*
 * Declares reading a summary of purge results, either for a given node or with no node argument.
 * The nested enum lists the privileges for each purge operation.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IPurgeManagementAPI {

  static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: IPurgeManagementAPI.java"
      + " 0 2019-10-10 14:59:46Z - $");


  public PegaManagementStringResult getSummaryofPurgeResults(String nodeId);

  /**
   * Overload without a node ID; both overloads map to the one getSummaryofPurgeResults enum
   * constant.
   */
  public PegaManagementStringResult getSummaryofPurgeResults();
  

  public enum PurgeMgmt implements SystemOperation {

    managePurge("pzPurgeObserver"),
    getSummaryofPurgeResults("pzPurgeObserver"),
    /**
     * Enum constant names must be unique, so the cluster variant has its own suffixed name. It is
     * the only constant in this enum with a cluster privilege.
     */
    getSummaryofPurgeResults_Cluster("pzPurgeObserver", "pzClusterAdministrator");


    String mPrivilegeName;
    String mClusterPrivilegeName;

    private static final String PURGE_OBSERVER_PRIVILEGE = "pzPurgeObserver";

    /**
     * Leaves the cluster privilege null, as for managePurge and getSummaryofPurgeResults.
     */
    PurgeMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    PurgeMgmt(String privilegeName, String clusterPrivilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
    }

    @Override
    public String getPrivilegeName() {

      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }
  }
}
