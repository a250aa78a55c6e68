package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Map;

public interface IClusterManagementAPI
{
    public final static String VERSION          = ModuleVersion.register("$Id: IClusterManagementAPI.java 0 2019-10-10 14:59:46Z - $");

    /**
     * Defines the enumeration for cluster management for authorization of API's
     * getClusterInformation - pzSystemInfoObserver
     * getNodesInCluster - pzSystemInfoObserver
     * getSystemState - pzSystemInfoObserver
     * getCompleteNodeInfo - pzSystemInfoObserver
     */
    public static enum ClusterMgmt implements SystemOperation
    {
        /**
         * Cluster-wide reads need pzClusterObserver. getCompleteNodeInfo and the two database
         * getters have no cluster privilege, so getClusterPrivilegeName returns null for them.
         */
        manageCluster(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE, "pzClusterObserver"),

        getClusterInformation(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE, "pzClusterObserver"),

        getCompleteNodeInfo(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE),

        getNodesInCluster(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE, "pzClusterObserver"),

        getSystemState(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE, "pzClusterObserver"),

        /**
         * Unlike the other constants, counting HTTP sessions uses the requestor observer privilege
         * rather than the system info one.
         */
        getHTTPSessionsCount(ClusterMgmt.REQUESTOR_OBSERVER_PRIVILEGE, "pzClusterObserver"),

       getNodeStateFromDatabase(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE),

       getClusterStateFromDatabase(ClusterMgmt.SYSTEMINFO_OBSERVER_PRIVILEGE);

       String mPrivilegeName;


       String mClusterPrivilegeName;

       /**
        * These names cannot be referenced unqualified from the constant list above, which is why
        * the constants use ClusterMgmt.-prefixed names.
        */
       private static final String SYSTEMINFO_OBSERVER_PRIVILEGE = "pzSystemInfoObserver";
       private static final String REQUESTOR_OBSERVER_PRIVILEGE = "pzRequestorObserver";

       private ClusterMgmt(String permission)
       {
           mPrivilegeName = permission;
           mClusterPrivilegeName = null;
       }

       private ClusterMgmt(String privilegeName, String clusterPermission)
       {
           mPrivilegeName = privilegeName;
           mClusterPrivilegeName = clusterPermission;
       }

       @Override
       public String getPrivilegeName()
       {
           return mPrivilegeName;
       }

       @Override
       public String getClusterPrivilegeName()
       {
           return mClusterPrivilegeName;
       }

   }

    /**
     * Gets the cluster information
     *
     * @return a map of name value pairs
     */
    public Map<String, String> getClusterInformation();

    /**
     * Returns complete node info for a given node
     * @param nodeId name of the node
     */
    public String getCompleteNodeInfo(String nodeId);

    /**
     * Gets the details of all the nodes in a cluster
     *
     * @return node id's for each node in the cluster
     */
    public Map<String, String> getNodesInCluster();

    /**
     * Gets the system state and returns the result as {@link PegaManagementBytesResult}
     *
     * @param nodeId
     *            name of the node
     *
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult getSystemState(String nodeId);

    /**
     * Gets the enhanced system state and returns the result as {@link PegaManagementBytesResult}
     *
     * @param nodeId
     *            name of the node
     *
     * @return {@link PegaManagementBytesResult}
     */
    public PegaManagementBytesResult getEnhancedSystemState(String nodeId);

    /**
     * Returns the HTTP number of sessions in each node of the cluster
     */
    public PegaManagementStringResult getHTTPSessionsCount();

    /**
     * Get the node state from the database
     * @param nodeId, the node id
     * @param fileName, the file name
     */
    public byte[] getNodeStateFromDatabase(String nodeId, String fileName);


    /**
     * Get the cluster state from the database
     * @param fileName, the file name
     */
    public byte[] getClusterStateFromDatabase(String fileName);

    /**
     * Persists the cluster state to the database.
     * @return @Boolean, confirmation of the function call.
     */
    public boolean persistClusterState();

    /**
     * Persists the node state to the database.
     * @return @Boolean, confirmation of this function call
     */
    public boolean persistNodeState();

}
