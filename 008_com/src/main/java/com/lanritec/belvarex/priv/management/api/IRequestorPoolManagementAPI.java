package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The public API interface for use by the HTML and packaged API's used to execute the management
 * logic to manage requestor pools.
 * 
 */
public interface IRequestorPoolManagementAPI
{
  /**
   * Registered with ModuleVersion when the interface is first initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * A node name used to mean every node. Any comparison against it depends on the exact text,
   * including the space and the capitals.
   */
  public static final String ALL_NODES = "All Nodes";

  /**
   * Method to get all requestor pool information from all the nodes in the System
   * 
   * @param requestorBindingName
   * @return All requestor pool details for all the nodes
   */
  public ClipboardPage getRequestorPoolInfo(String requestorBindingName);

  /**
   * Call this method to stop/clear all requestors in a requestor pool.
   * 
   * @param pages ClipboardPage list having nodeId and Binding-name as properties
   */
  public ClipboardPage clearRequestorPools(ClipboardPage pages);

  /**
   * Method to get requestor pool information
   * 
   * @param nodeId
   * @return requestor pool details
   */
  public PegaManagementStringResult getAllRequestorPools(String nodeId);

  /**
   * Call this method to stop/clear all requestors in a requestor pool.
   * 
   * @param nodeId
   * @param bindingName
   */
  public PegaManagementStringResult clearRequestorPool(String nodeId, String bindingName);
  
  /**
   * Call this method to stop/clear all requestors in a requestor pool across all nodes.
   * 
   * @param bindingName
   */
  public PegaManagementStringResult clearRequestorPoolOnAllNodes(String bindingName);

  /**
   * Call this method to stop/clear all requestors in each requestor pool.
   * 
   * @param nodeId
   */
  public PegaManagementStringResult clearAllRequestorPools(String nodeId);

  /**
   * Different operations supported by the Requestor Pool management system.
   * 
   */
  public enum RequestorPoolMgmt implements SystemOperation
  {

    /**
     * Every operation here supplies both a pool privilege and a cluster privilege, so
     * getClusterPrivilegeName() is never null for this enum. Observer privileges guard the reads,
     * and administrator privileges guard the clearing operations.
     */
    manageRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"),
    getRequestorPoolInfo("pzRequestorPoolObserver", "pzClusterObserver"),
    getAllRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"),
    /**
     * Each constant has the same identifier as the interface method it guards, except
     * manageRequestorPools, which has no such method.
     */
    clearRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator"),
    clearRequestorPool("pzRequestorPoolAdministrator", "pzClusterAdministrator"),
    clearRequestorPoolOnAllNodes("pzRequestorPoolAdministrator", "pzClusterAdministrator"),
    clearAllRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator");

    /**
     * This is the single-privilege form, which leaves the cluster privilege null.
     */
    RequestorPoolMgmt(String privilegeName)
    {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    /**
     * All declared constants are built with this two-argument form.
     */
    RequestorPoolMgmt(String privilegeName, String clusterAdministratorPrivilege)
    {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterAdministratorPrivilege;
    }


    /**
     * @return the privilege name that must be granted to the requestor to run the operation
     */
    public String getPrivilegeName()
    {
      return mPrivilegeName;
    }

    /**
     * @return the cluster privilege name that must be granted to the requestor to run the operation
     */
    public String getClusterPrivilegeName()
    {
      return mClusterPrivilegeName;
    }

    /** The privilege required to run the operation */
    String mPrivilegeName;

    /** The cluster privilege required to run the operation */
    String mClusterPrivilegeName;

    private static final String REQUESTORPOOL_ADMIN_PRIVILEGE = "pzRequestorPoolAdministrator";

    private static final String REQUESTORPOOL_OBSERVER_PRIVILEGE = "pzRequestorPoolObserver";
  }
}
