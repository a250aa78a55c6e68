/*
 * Declares requestor pool management. It reads pool info and lists pools per node. It clears one
 * pool on a node, all pools on a node, or one pool on every node. The nested enum records the
 * privileges each operation needs. Each constant in that enum is built with two privileges, so
 * getClusterPrivilegeName returns a non-null value for every one of them.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IRequestorPoolManagementAPI {

  static final String VERSION = ModuleVersion
      .register("$Id: IRequestorPoolManagementAPI.java 0 2019-10-10 14:59:46Z - $");
  static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  /**
   * As an interface constant it is implicitly public, static and final, so implementing classes
   * can use it unqualified.
   */
  static final String ALL_NODES = "All Nodes";
  
  ClipboardPage getRequestorPoolInfo(String node);
  
  /**
   * Takes the pool names packed in a page and answers with a page, unlike the single-pool forms,
   * which return a PegaManagementStringResult.
   */
  ClipboardPage clearRequestorPools(ClipboardPage poolNames);

  PegaManagementStringResult getAllRequestorPools(String node);
  
  PegaManagementStringResult clearRequestorPool(String node, String pool);
  
  /**
   * Takes only a pool name, with no node; compare clearRequestorPool, which targets one given
   * node.
   */
  PegaManagementStringResult clearRequestorPoolOnAllNodes(String pool);
  
  /**
   * Clears every pool on one node, while clearRequestorPoolOnAllNodes clears one pool on all
   * nodes.
   */
  PegaManagementStringResult clearAllRequestorPools(String node);

  
  public enum RequestorPoolMgmt implements SystemOperation {

    /**
     * Read operations pair pzRequestorPoolObserver with pzClusterObserver, and clearing operations
     * pair pzRequestorPoolAdministrator with pzClusterAdministrator.
     */
    manageRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"), 
    getRequestorPoolInfo("pzRequestorPoolObserver", "pzClusterObserver"), 
    getAllRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"), 
    clearRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator"), 
    clearRequestorPool("pzRequestorPoolAdministrator", "pzClusterAdministrator"),
    clearRequestorPoolOnAllNodes("pzRequestorPoolAdministrator", "pzClusterAdministrator"),
    clearAllRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator");

    String mPrivilegeName;
    String mClusterPrivilegeName;

    private static final String REQUESTORPOOL_ADMIN_PRIVILEGE = "pzRequestorPoolAdministrator";
    private static final String REQUESTORPOOL_OBSERVER_PRIVILEGE = "pzRequestorPoolObserver";

    RequestorPoolMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    RequestorPoolMgmt(String privilegeName, String clusterPrivilegeName) {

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
