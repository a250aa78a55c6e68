package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The Interface IListenerManagementAPI.
 * Provides common operations to manage the listeners running a JVM.
 */
public interface IListenerManagementAPI {

    /**
     * The "$Id$" keyword is registered as it stands, with no revision detail.
     */
    String VERSION = ModuleVersion.register("$Id$");

    /**
     * Add the listeners for the given node type.
     *
     * @param thePRThread the pr thread
     * @param nodeTypeStr The nodetype for which the available listeners needs to be added
     * @param serviceListenerRequestPage the service listener request page
     */
    void addListenersForNodeType(PRThread thePRThread, String nodeTypeStr, ClipboardProperty serviceListenerRequestPage) throws DatabaseException;

    /*
     * To get the list of available listeners
     */
     ClipboardPage getAvailableListeners();
    

  /**
    * To get the list of listeners the current node/service can run from node classification 
 * @param nodeId - node id - may be across the cluster or across the node/service on the current node
   * @return ClipboardPage - the enabled listeners
   */
    public ClipboardPage getEnabledListeners(String nodeId);


    /**
     * Returns the available listeners types allowed to run on this node
     * <p>
     * @return ClipboardPage - listeners types available on the node
     */
   
   ClipboardPage getAvailableListenerTypes();

   /**
    * Returns list of listeners running on the current node/ service
    * @return ClipboardPage - the running listeners
    */
   ClipboardPage  getRunningListeners(String operationType);
    
  /* For a listeners list , stop the listeners running on the node/service
   * @param listenerDetails - the ClipboardPage containing the list of listeners running on the node
   * @return ClipboardPage - the result of the operation
   */
   ClipboardPage stopListeners(ClipboardPage listenerDetails);
    
    /**
     * Stop all listeners of the given type
     * @param listenerType - type of listener that needs to be stopped
     * @return ClipboardPage - the result of the operation
     */
    ClipboardPage stopAllListeners(String listenerType);

    /*
     * Stop the listeners of the given type on the given node
     * @return ClipboardPage - the result of the operation
     */
    ClipboardPage stopListenersByType(String nodeId, String listenerType);
        
    /**
     * Method to start the listeners.
     *
     * @param aListenerName the listener name
     * @param aListenerType the listener type
     * @param nodeIdStr the current node ids
     * @param aRuleSetName the a rule set name
     * @param nodeType the node type of the service where listener needs to run
     * @return the listeners status for the current node
     */
    ClipboardPage startListener(String aListenerName, String aListenerType, String nodeIdStr, String aRuleSetName, String nodeType);
    
    /*
     * For a particular listeners list , restart the listeners running on the node/service
     * @param listenerDetails
     * @return ClipboardPage
     */
    ClipboardPage restartListeners(ClipboardPage listenerDetails);

   
    /*
     * Restart the listeners of the given type on the given node
     * @return ClipboardPage - the result of the operation
     */
    ClipboardPage restartListenersByType(String nodeId, String listenerType, String nodeType);

   /**
    * restartAllListeners method
    *
    * @param nodeIdStr the node id on which the listeners are restarted
    *
    * @return ClipboardPage the result of the operation
    *
    */
    ClipboardPage restartAllListeners(String nodeIdStr);

    /**
     * To retrieve the current threads PRInternalNode ID for a service from another nodes perspective
     * @param nodeId the node id
     * @param serviceName the service name
     * @return the page holding the key
     */
    ClipboardPage getPzInsKeyOfSeviceForListener(String nodeId, String serviceName);
    
    /**
	 * Remove trace for a service from the node stored in Dynamic system settings.
	 * @param nodeId the node id
	 * @param serviceName the service name
	 */
    ClipboardPage terminateTraceForServiceOnNode(String nodeId, String serviceName);
    
    /**
     * Remove trace for a service across the cluster stored in Dynamic system settings.
     * @param serviceName the service name
     */
    ClipboardPage terminateTraceForServiceInCluster(String serviceName);
    
    /**
     * The enum listenerMgmt.
     * Privilege can be configured to allow role/user to manage listeners 
     */
    public static enum ListenerMgmt implements SystemOperation{


        /**
         * Observer for the listeners
         */
        manageListeners("pzListenerObserver", "pzClusterObserver"),
        
        /**
         * Add all available listeners onto a given node as defined
         */
        addListenersForNodeType("pzListenerObserver"),

        /**
         * Bring list of available listeners
         */
        getAvailableListeners("pzListenerObserver", "pzClusterObserver"),
        
        /**
         * operation to get the list of enabled listeners
         */
        getEnabledListeners("pzListenerObserver", "pzClusterObserver"),
        
        /**
         * Operation to bring the list of available list of listener types
         */
        getAvailableListenerTypes("pzListenerObserver"),

        /**
         * Operation to get the list of running listeners on the current node or across all ASE's on this node
         */
        getRunningListeners("pzListenerObserver", "pzClusterObserver"),

        /**
         * Operation to stop the listeners
         */
        stopListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * Operation to stop all listeners running on this node/service
         */
        stopAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * Operation to stop listeners of a particular type on this node/service
         */
        stopListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
        /**
         * Operation to Start the listeners on this node/service
         */
        startListener("pzListenerAdministrator", "pzClusterAdministrator"),

        /*
         * Operation to restart listeners on this service
         */
        restartListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        /**
         * Operation to restart listeners of a particular type
         */
        restartListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * Operation to restart all the listeners in cluster
         */
        restartAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * To trace the service on the current node.
         */
        traceServiceOnNode("pzListenerAdministrator"),
        
        /**
         * To terminate the trace for a service on the current node.
         */
        terminateTraceForServiceOnNode("pzListenerAdministrator"),
        
        /**
         * To trace the service across the cluster.
         */
        traceServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * To terminate the trace for a service across the cluster.
         */
        terminateTraceForServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
        
        /**
         * To retrieve the current threads PRInternalNode ID for a service from another nodes perspective
         */
        getPzInsKeyOfSeviceForListener("pzListenerObserver");
        
        /** Penultimate names of the administrator privilege to the listener management operations */
        private static final String LISTENER_ADMIN_PRIVILEGE = "pzListenerAdministrator";

        /** Penultimate names of the observer privilege to the listener management operations */
        private static final String LISTENER_OBSERVER_PRIVILEGE = "pzListenerObserver";
        
        
        /** The m privilege name. */
        String mPrivilegeName;
        
        /** The cluster privilege name. */
        String mClusterPrivilegeName;
        
        /**
         * instantiates a new privilege with privilege name.
         *
         * @param privilegeName the privilege name
         */
        private ListenerMgmt(String privilegeName) {

            // Single-privilege listener operations, such as addListenersForNodeType and the
            // traceServiceOnNode and terminateTraceForServiceOnNode pair, leave the cluster
            // privilege null.
            this.mPrivilegeName = privilegeName;
            this.mClusterPrivilegeName = null;
        }

        /**
         * instantiates a new privilege with privilege and cluster privilege name.
         *
         * @param privilegeName the privilege name
         * @param clusterPrivilegeName the cluster privilege name
         */
        private ListenerMgmt(String privilegeName, String clusterPrivilegeName) {

            // The administrator entries here pair with pzClusterAdministrator, and the observer
            // entries pair with pzClusterObserver.
            this.mPrivilegeName = privilegeName;
            this.mClusterPrivilegeName = clusterPrivilegeName;
        }
        
        /**
         * function to obtain the privilege name
         */
        @Override
		public String getPrivilegeName(){
            // Returns the node-level privilege given when the constant was declared.
            return mPrivilegeName;
        }
        
        /**
         * ListenerMgmt does not override disableDuringUpgrade, so no listener operation sets its
         * own upgrade behaviour.
         */
        @Override
		public String getClusterPrivilegeName() {

            // Null for operations declared with only a node privilege.
            return mClusterPrivilegeName;
        }
    };
}
