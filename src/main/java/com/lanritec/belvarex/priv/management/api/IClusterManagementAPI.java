package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Map;

/**
 * The interface provides various options to manage a cluster.
 */
public interface IClusterManagementAPI {


	    /**
	     * The revision string is registered with ModuleVersion when the interface is initialised.
	     */
	    String VERSION = ModuleVersion.register("$Id: IClusterManagementAPI.java 206583 2016-08-03 09:35:04Z JordanSample $");

	    /**
         * Gets the cluster information.
         *
         * @return the cluster information
         */
        public Map<String,String> getClusterInformation();


	/**
	 * Gets the complete node info.
	 *
	 * @param systemId the system id
	 * @return the complete node info
	 */
	String getCompleteNodeInfo(String systemId);


	/**
	 * The enum ClusterMgmt.
	 * Privilege can be configured to allow role/user to invoke the particular cluster API.
	 */
	public static enum ClusterMgmt implements SystemOperation{


		/** Manage the cluster. */
		manageCluster("pzSystemInfoObserver","pzClusterObserver"),

		/**
		 * To get the cluster information
		 */
		getClusterInformation("pzSystemInfoObserver","pzClusterObserver"),

		/**
		 * To get the complete info of a node
		 */
		getCompleteNodeInfo("pzSystemInfoObserver"),
		
		/**
		 * list of nodes associated with the cluster
		 */
		getNodesInCluster("pzSystemInfoObserver","pzClusterObserver"),
		
		/**
		 * To get the system state
		 */
		getSystemState("pzSystemInfoObserver","pzClusterObserver"),
		
		/**
		 * To get the total HTTP session count across all nodes
		 */
		getHTTPSessionsCount("pzRequestorObserver","pzClusterObserver"),

		/**
		 * To get the system state bytes from the database for a node by state name
		 */
		getNodeStateFromDatabase("pzSystemInfoObserver"),
		
		/**
		 * To get the system state bytes for the cluster by state name
		 */
		getClusterStateFromDatabase("pzSystemInfoObserver");

		/** The penultimate name of the privilege to access the cluster operation on current node. */
		String mPrivilegeName;
		
		/** The penultimate name of the cluster privilege to access the operation on all nodes in the cluster */
		String mClusterPrivilegeName;

		/** Penultimate name of the system info observer privilege */

		private static final String SYSTEMINFO_OBSERVER_PRIVILEGE = "pzSystemInfoObserver";
		
		/** Penultimate name of the requestor observer privilege */

		private static final String REQUESTOR_OBSERVER_PRIVILEGE = "pzRequestorObserver";

		
		/**
		 * Instantiates a new operation.
		 *
		 * @param privilegeName the privilege name
		 */
		private ClusterMgmt(String privilegeName) {

			// Entries such as getCompleteNodeInfo and the two database-state reads give only a
			// node privilege, so the cluster privilege is null for them.
			this.mPrivilegeName = privilegeName;
			this.mClusterPrivilegeName = null;
		}
		
		/**
		 * Instantiates a new operation.
		 *
		 * @param privilegeName the privilege name
		 * @param clusterPrivilegeName the cluster privilege name
		 */
		private ClusterMgmt(String privilegeName, String clusterPrivilegeName) {

			// The observer pair used here grants read access on the current node and, through
			// pzClusterObserver, on peer nodes.
			this.mPrivilegeName = privilegeName;
			this.mClusterPrivilegeName = clusterPrivilegeName;
		}

		/**
		 * ClusterMgmt does not override disableDuringUpgrade, so its value comes from the
		 * SystemOperation interface for every cluster operation.
		 */
		@Override
		public String getPrivilegeName() {
			
			return mPrivilegeName;
		}
		
		/**
		 * Null when the constant was built with a single privilege name.
		 */
		@Override
		public String getClusterPrivilegeName() {
			
			return mClusterPrivilegeName;
		}
	};
	
	/**
	 * Get list of nodes that are part of the cluster 
	 * @return Map of nodeId and nodeName
	 */
	public Map<String, String> getNodesInCluster();
	
	/**
	 * OOTBXML Requires privilege: pzClusterObserver
	 * Gets the state from the current node , across ASE's on the current node
	 * @param clusterName - name of the cluster to which the state needs to 
	 * 					  - retrieved
	 * @return PegaManagementBytesResult contains the state as bytes
	 */
	public PegaManagementBytesResult getSystemState(String clusterName);
	
	/**
	 * Gets the state across all ASE's present on the current node
	 * @param clusterName - name of the cluster to which the state needs to 
	 * 					  - retrieved
	 * @return PegaManagementBytesResult contains the state as bytes
	 */
	public PegaManagementBytesResult getEnhancedSystemState(String clusterName);
	
	/**
	 * Get the count of sessions associated on the whole cluster
	 * @return -PegaManagementStringResult with getResult().getMessage()
	 *         returning the number of http sessions accross all nodes
	 */
	public PegaManagementStringResult getHTTPSessionsCount();
	
	/**
	 * OOTBXML Requires privilege: pzSystemInfoObserver
	 * Gets the state stored in the RULE_UTILITY_BLOBS table
	 * @param stateName The state name
	 * @param nodeId The node id to which the state belongs to
	 * @return The byte[] of state data if it exists
	 */
	public byte[] getNodeStateFromDatabase(String stateName, String nodeId);
	
	/**
	 * OOTBXML Requires privilege: pzSystemInfoObserver
	 * Gets the state stored in the RULE_UTILITY_BLOBS table
	 * @param stateName The state name
	 * @return The byte[] of state data if it exists
	 */
	public byte[] getClusterStateFromDatabase(String stateName);
	
	/**
	 * Persist cluster state
	 */
	public boolean persistClusterState();
	
	/**
	 * Persist node state
	 */
	public boolean persistNodeState();

}
