package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The Interface IRequestorPoolManagementAPI.
 * Provides various functions to manage a requestor pools across the cluster.
 */
public interface IRequestorPoolManagementAPI {
    /**
     * The revision keyword is registered with ModuleVersion when the interface is initialised.
     */
    String VERSION = ModuleVersion.register("$Id$");
    /**
     * A shared label for "all nodes"; it is a plain String constant, so any code that compares
     * against it must use the exact same text.
     */
    String ALL_NODES = "All Nodes";

    /**
     * get list of requestor pool views page list
     *
     * @param sortBy sort criteria
     * @return clipoard pagelist of requestor pool info 
     */
    ClipboardPage getRequestorPoolInfo(String sortBy);

    /**
     * clear the requestor pools
     *
     * @param viewsPageList pagelist of requestor pool view entry 
     */
    ClipboardPage clearRequestorPools(ClipboardPage viewsPageList);

    /**
     * get all requestor pools used
     * @param nodeId id of the node
     * @return String containing all requestor pools
     */
    PegaManagementStringResult getAllRequestorPools(String nodeId);


    /**
     * Clear a requestor pool.
     * @param nodeId id of the node
     * @param requestorPool name of the pool to clear
     * @return status
     */
    PegaManagementStringResult clearRequestorPool(String nodeId, String requestorPool);

    /**
     * Clear a requestor pool on all nodes.
     * @param requestorPool name of the pool to clear
     * @return status
     */
    PegaManagementStringResult clearRequestorPoolOnAllNodes(String requestorPool);


    /**
     * clears all requestor pools from the current node
     * @param nodeId id of the node on which the requestor pool needs to be cleared
     * @return PegaManagementStringResult containing the success message of the operation, the message will contain the success or fail of each cleared pool
     */
    PegaManagementStringResult clearAllRequestorPools(String nodeId);

    /**
     * The enum RequestorPoolMgmt.
     * Privilege can be configured to allow role/user to invoke the particular requestor pool operations.
     */
    public static enum RequestorPoolMgmt implements SystemOperation{

        /**
         * manage requestor pools.
         * Operations available: View consolidated information about all the requestor pools in the current cluster
        */
        manageRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"),

        /**
         * get requestor pool views
         */
        getRequestorPoolInfo("pzRequestorPoolObserver", "pzClusterObserver"),
      
        /**
         * get all requestor pools from current node.
         */
        getAllRequestorPools("pzRequestorPoolObserver", "pzClusterObserver"),

        /**
         * Clear the given requestor pools.
         */
        clearRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator"),

        /**
         * Clear a particular requestor pool for the given node.
         */
        clearRequestorPool("pzRequestorPoolAdministrator", "pzClusterAdministrator"),

        /**
         * Clear a particular requestor pool in the entire cluster.
         */
        clearRequestorPoolOnAllNodes("pzRequestorPoolAdministrator", "pzClusterAdministrator"),

        /**
         * Clear all requestor pools for the given node.
         */
        clearAllRequestorPools("pzRequestorPoolAdministrator", "pzClusterAdministrator"),

        
        /**
         * The lone semicolon ends the constant list after the trailing comma, which Java accepts,
         * so new constants can be added above it without editing this line.
         */
        ;
        
        /** The penultimate name of the privilege to access the requestor pool operation on current node. */
        String mPrivilegeName;

        
        /** The penultimate name of the cluster privilege to access the operation on all nodes in the cluster */
        String mClusterPrivilegeName;

        /** Penultimate names of the administrator privilege to the requestor pool management operations */
        private static final String REQUESTORPOOL_ADMIN_PRIVILEGE = "pzRequestorPoolAdministrator";

        /** Penultimate names of the observer privilege to the requestor pool management operations */
        private static final String REQUESTORPOOL_OBSERVER_PRIVILEGE = "pzRequestorPoolObserver";
        
        /**
         * instantiate the privilege with privilege name.
         *
         * @param privilegeName the privilege name
         */
        private RequestorPoolMgmt(String privilegeName) {

            // No constant in this enum uses this constructor; every requestor pool operation
            // supplies a cluster privilege.
            this.mPrivilegeName = privilegeName;
            this.mClusterPrivilegeName = null;
        }

        /**
         * instantiate the privilege with privilege and cluster privilege name.
         *
         * @param privilegeName the privilege name
         * @param clusterPrivilegeName the cluster privilege name
         */
        private RequestorPoolMgmt(String privilegeName, String clusterPrivilegeName) {

            // Observer operations pair with pzClusterObserver and administrator operations with
            // pzClusterAdministrator.
            this.mPrivilegeName = privilegeName;
            this.mClusterPrivilegeName = clusterPrivilegeName;
        }
        
        /**
         * returns the penultimate privilege name.
         *
         * @return the privilege name
         */
        @Override
        public String getPrivilegeName(){
            // Returns the node-level privilege fixed when the constant was declared.
            return mPrivilegeName;
        }

        /**
         * get the penultimate cluster priviilege name.
         */
        @Override
        public String getClusterPrivilegeName() {

            // Never null in this enum, since every constant passes two privilege names; upgrade
            // behaviour comes from the SystemOperation interface because disableDuringUpgrade is
            // not overridden.
            return mClusterPrivilegeName;
        }
    };
}
