/*
 * Declares beginning and cancelling quiesce on a node, each returning a
 * PegaManagementStringResult. The nested enum maps every quiesce operation to the single
 * pxHighAvailabilityAdmin privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IQuiesceManagementAPI {

  static final String COPYRIGHT = "Copyright (c) 217  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: IQuiesceManagementAPI.java"
      + " 0 2019-10-10 14:59:46Z - $");


  public PegaManagementStringResult beginQuiesce(String nodeId);

  /**
   * Same node-ID signature as beginQuiesce, so both actions address a node the same way.
   */
  public PegaManagementStringResult cancelQuiesce(String nodeId);

  public enum QuiesceMgmt implements SystemOperation {

    manageQuiesce("pxHighAvailabilityAdmin"), beginQuiesce("pxHighAvailabilityAdmin"),
    cancelQuiesce("pxHighAvailabilityAdmin");


    String mPrivilegeName;
    /**
     * Only the one-argument constructor exists, so this is always null and no quiesce operation
     * carries a cluster privilege.
     */
    String mClusterPrivilegeName;

    private static final String ADMIN_PRIVILEGE = "pxHighAvailabilityAdmin";


    QuiesceMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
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
