package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Map;

/**
 * Read-only cluster and node state queries, plus persisting that state to the database.
 */
public interface IClusterManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id: IClusterManagementAPI.java 206583 2016-08-03 09:35:04Z DevUserOne $");

  /** The ClusterMgmt enum defines the mapping of each API call to a privilege name. */
  public enum ClusterMgmt implements SystemOperation {
    /**
     * Every entry needs a node observer privilege; the two-argument entries also need
     * pzClusterObserver for cluster-wide calls.
     */
    manageCluster("pzSystemInfoObserver", "pzClusterObserver"),
    getClusterInformation("pzSystemInfoObserver", "pzClusterObserver"),
    getCompleteNodeInfo("pzSystemInfoObserver"),
    getNodesInCluster("pzSystemInfoObserver", "pzClusterObserver"),
    getSystemState("pzSystemInfoObserver", "pzClusterObserver"),
    /**
     * Session counts are checked against the requestor observer privilege, not the system info
     * one.
     */
    getHTTPSessionsCount("pzRequestorObserver", "pzClusterObserver"),
    getNodeStateFromDatabase("pzSystemInfoObserver"),
    getClusterStateFromDatabase("pzSystemInfoObserver"),
    ;

    String mPrivilegeName;
    String mClusterPrivilegeName;
    /**
     * These private constants are not referenced by the entries, which repeat the literals.
     */
    private static final String SYSTEMINFO_OBSERVER_PRIVILEGE = "pzSystemInfoObserver";
    private static final String REQUESTOR_OBSERVER_PRIVILEGE = "pzRequestorObserver";

    /**
     * Leaves the cluster privilege null, so the operation has no cluster-level check.
     */
    ClusterMgmt(String privilegeName) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    ClusterMgmt(String privilegeName, String clusterPrivilegeName) {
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

  /**
   * @return Map containing version info or error message
   */
  public Map<String, String> getClusterInformation();

  /**
   * Returns a report in the form of a XML String That contains information about the cluster.
   *
   * @param tableId holds the information of the node from where the method has been called.
   * @return XML String containing complete details of the cluster.
   */
  public String getCompleteNodeInfo(String tableId);

  /**
   * Returns a list of all the member nodes in the cluster, with PzInsKeys as key and Node URL as a
   * value, of the map
   *
   * @return NodeIdentifier list
   */
  public Map<String, String> getNodesInCluster();

  /**
   * Returns system state containing details about the node.
   *
   * @param pzInsKey of the node.
   * @return System state as a bytes result.
   */
  public PegaManagementBytesResult getSystemState(String pzInsKey);
  
  /**
   * Takes the same node key as getSystemState.
   */
  public PegaManagementBytesResult getEnhancedSystemState(String pzInsKey);
  
  public PegaManagementStringResult getHTTPSessionsCount();


  /**
   * Returns raw bytes instead of a management result wrapper, so any error handling is left to the
   * caller.
   */
  public byte[] getNodeStateFromDatabase(String nodePzInsKey, String systemId);

  public byte[] getClusterStateFromDatabase(String systemId);
  
  /**
   * The returned flag tells whether the state was persisted.
   */
  public boolean persistClusterState();

  public boolean persistNodeState();
 

}
