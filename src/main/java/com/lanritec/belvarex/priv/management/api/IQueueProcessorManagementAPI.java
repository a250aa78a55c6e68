package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The interface provides operations available to functionality provides CRUD operations on queue processor rules used by the Queue Processor Management functions.
 */
public interface IQueueProcessorManagementAPI {
	/**
	 * A plain literal, not registered with ModuleVersion.
	 */
	String VERSION = "$Id:$";

	/**
	 * To get the summary of all queueprocessor on the current node.
	 *
	 * @param executeActivity activity to invoke each queueprocessor summary page
	 * @param parentPage parent page to populate
	 */
	void getAllQueueProcessorSummary(PublicAPI executeActivity, ClipboardPage parentPage);

	
	/**
	 * requueueBrokenMessages for all the shards for the current node or cluster.
	 *
	 * @param lockName the lock name
	 * @param nodeId the node id
	 * @param executeActivity the execute activity
	 * @throws DatabaseException the database exception
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	void requeueAllBrokenMessages(String lockName, String nodeId, PublicAPI executeActivity) throws DatabaseException, QueueProcessorManagementOperationsException;
	
	/**
	 * requeue broken messages for the given messages.
	 *
	 * @param brokenMessageQueue the broken message queue
	 * @param requeueActivity the requeue activity
	 * @param vFs the message ids
	 * @throws DatabaseException the database exception
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	void requeueBrokenMessages(String brokenMessageQueue, PublicAPI requeueActivity, String... vFs) throws DatabaseException, QueueProcessorManagementOperationsException;
	
	/**
	 * Remove all broken messages.
	 *
	 * @param lockName the lock name
	 * @param nodeId the node id
	 * @param executeActivity the execute activity
	 * @throws DatabaseException the database exception
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	void removeAllBrokenMessages(String lockName, String nodeId, PublicAPI executeActivity) throws DatabaseException, QueueProcessorManagementOperationsException;
	
	/**
	 * remove broken messages for the given message ids.
	 *
	 * @param removeActivity the remove activity
	 * @param vFs the message ids
	 * @throws DatabaseException the database exception
	 */
	void removeBrokenMessages(PublicAPI removeActivity, String... vFs) throws DatabaseException;

	/**
	 * trace working queue processor.
	 *
	 * @param activityName The activity name which needs to be traced
	 * @param activity the activity
	 * @return the trace result
	 * @throws QueueProcessorTraceException the queue processor trace exception
	 */
	String traceDedicatedQueueProcessor(String activityName, PublicAPI activity) throws QueueProcessorTraceException;

	/**
	 * trace the instance of a particular class for a particular activity.
	 *
	 * @param activityClass the activity class
	 * @param activity the activity
	 * @return the trace result
	 * @throws QueueProcessorTraceException the queue processor trace exception
	 */
	String traceStandardQueueProcessor(String activityClass, PublicAPI activity) throws QueueProcessorTraceException;
	
	/**
	 * stop the trace of a queue processor.
	 *
	 * @param instanceId the instance id
	 */
	void stopTraceRequest(String instanceId);

	/**
	 * Defer the messages.
	 *
	 * @param executeActivity the execute activity
	 * @param vFs the message ids
	 * @throws DatabaseException the database exception
	 */
	void defer(PublicAPI executeActivity, String... vFs) throws DatabaseException;

	/**
	 * Defer all.
	 *
	 * @param executeActivity the execute activity
	 * @param baseTableStr the base table str
	 * @throws DatabaseException the database exception
	 */
	void deferAll(PublicAPI executeActivity, String baseTableStr) throws DatabaseException;

	/**
	 * remove messages from the table.
	 *
	 * @param executeActivity the execute activity
	 * @param vFs the message ids
	 * @throws DatabaseException the database exception
	 */
	void removeDelayedMessages(PublicAPI executeActivity, String ...vFs) throws DatabaseException;
	
	
	/**
	 * Removes all the delayed messages for the queue processor.
	 *
	 * @param baseTableStr the base table str
	 * @param executeActivity the execute activity
	 * @throws DatabaseException the database exception
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	void removeAllDelayedMessages(String baseTableStr, PublicAPI executeActivity) throws DatabaseException, QueueProcessorManagementOperationsException;
	
	
	/**
	 * stop a queue processor on a given node.
	 *
	 * @param executeActivity the execute activity
	 * @param nodeId the node id
	 * @return true, if successful
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	boolean stopQueueProcessor(PublicAPI executeActivity, String nodeId) throws QueueProcessorManagementOperationsException;
	
	/**
	 * start a queue processor on a given node.
	 *
	 * @param executeActivity the execute activity
	 * @param nodeId the node id
	 * @return true, if successful
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	boolean startQueueProcessor(PublicAPI executeActivity, String nodeId) throws QueueProcessorManagementOperationsException;
	
	/**
	 * get the status of the queue processor on a given node.
	 * @param executeActivity the execute activity
	 * @param nodeId the node id
	 * @return the queue processor status
	 * @throws QueueProcessorManagementOperationsException the queue processor management operations exception
	 */
	String getQueueProcessorStatus(PublicAPI executeActivity, String nodeId) throws QueueProcessorManagementOperationsException;
	
    /**
     * checks if the stream servie is available.
     *
     * @param executeActivity the execute activity
     * @return true, if is stream service available
     */
    boolean isStreamServiceAvailable(PublicAPI executeActivity);
    
    
    /**
	 * Gets the queue processor details.
	 *
	 * @param executeActivity the execute activity
	 * @param scopeType the scope type
	 * @return the queue processor details
	 */
	ClipboardPage getQueueProcessorDetails(PublicAPI executeActivity, String scopeType);
	
	 /**
 	 * Gets the alert default config.
 	 *
 	 * @param queueProcessorType the queue processor type for which the default config needs to be fetched
 	 * @return the alert default config
 	 */
 	AlertConfig getAlertDefaultConfig(String queueProcessorType);

    /**
     * The enum QueueProcessorMgmt.
     */
    public static enum QueueProcessorMgmt implements SystemOperation {

    	/**
    	 * manage qp.
    	 */
    	manageQueueProcessors("pzQueueProcessorObserver"),
    	
    	/**
    	 * get all qp summaries.
    	 */
    	getAllQueueProcessorSummary("pzQueueProcessorObserver", "pzClusterObserver"),
    	
    	/**
    	 * get qp details.
    	 */
    	getQueueProcessorDetails("pzQueueProcessorObserver", "pzClusterObserver"),
    	
    	/**
    	 * requeue all broken messages in a queue.
    	 */
    	requeueAllBrokenMessages("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * requeue broken messages in queue.
    	 */
    	requeueBrokenMessages("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Remove all broken messages.
    	 */
    	removeAllBrokenMessages("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Remove broken message selected.
    	 */
    	removeBrokenMessages("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Trace standard queue processor.
    	 */
    	traceStandardQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    	
    	/**
    	 * Trace dedicated queue processor.
    	 */
    	traceDedicatedQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    	
    	/**
    	 * stop trace request.
    	 */
    	stopTraceRequest("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    	
    	/**
    	 * Defer specific messages.
    	 */
    	defer("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Defer all the messages.
    	 */
    	deferAll("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Remove specific delayed messages.
    	 */
    	removeDelayedMessages("pzQueueProcessorAdministrator"),

    	/**
    	 * Remove all delayed messages for the queueProcessor.
    	 */
    	removeAllDelayedMessages("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Start a qp on a particular node.
    	 */
    	startQueueProcessor("pzQueueProcessorAdministrator", null, true),

    	/**
    	 * Stop a qp on a particular node.
    	 */
    	stopQueueProcessor("pzQueueProcessorAdministrator"),
    	
    	/**
    	 * Get the status of a qp on a particular node.
    	 */
    	getQueueProcessorStatus("pzQueueProcessorObserver"),
    	
    	/**
    	 * Stream service is available.
    	 */
    	isStreamServiceAvailable("pzClusterObserver"),
    	
    	/**
    	 * View DF work oject.
    	 */
    	viewDFWorkObject("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    	
    	/**
    	 * Get alert default config.
    	 */
    	getAlertDefaultConfig("pzQueueProcessorObserver");


    	/** The m privilege name. */
    	String mPrivilegeName;
    	
    	/** The cluster privilege name. */
    	String mClusterPrivilegeName;
    	
    	/**
    	 * if true, operation should be disabled during Upgrades
    	 */
    	private boolean disabledDuringUpgrade;

    	/** Penultimate names of the administrator privilege to the queue processor operations */
    	private static final String QUEUEPROCESSOR_ADMIN_PRIVILEGE = "pzQueueProcessorAdministrator";

    	/** Penultimate names of the observer privilege to queue processor operations */
    	private static final String QUEUEPROCESSOR_OBSERVER_PRIVILEGE = "pzQueueProcessorObserver";
    	
    	/**
    	 * Instantiates a new operation.
    	 *
    	 * @param privilegeName the privilege name
    	 */
    	private QueueProcessorMgmt(String privilegeName) {

    		// disabledDuringUpgrade has no initialiser, but as a boolean field it defaults to
    		// false when this constructor does not assign it.
    		this.mPrivilegeName = privilegeName;
    		this.mClusterPrivilegeName = null;
    	}

    	/**
    	 * Instantiates a new operation.
    	 *
    	 * @param privilegeName the privilege name
    	 * @param clusterPrivilegeName the cluster privilege name
    	 */
    	private QueueProcessorMgmt(String privilegeName, String clusterPrivilegeName) {

    		// Two-privilege entries pair the queue processor privilege with a cluster privilege
    		// and stay enabled during upgrades.
    		this.mPrivilegeName = privilegeName;
    		this.mClusterPrivilegeName = clusterPrivilegeName;
    	}
    	
    	/**
    	 * Instantiates a new operation.
    	 *
    	 * @param privilegeName the privilege name
    	 * @param clusterPrivilegeName the cluster privilege name
    	 * @param disabledDuringUpgrade the disabled during upgrade
    	 */
    	private QueueProcessorMgmt(String privilegeName, String clusterPrivilegeName, boolean disabledDuringUpgrade) {

    		// Only startQueueProcessor uses this constructor, passing a null cluster privilege and
    		// true, so it alone is blocked during upgrades.
    		this.mPrivilegeName = privilegeName;
    		this.mClusterPrivilegeName = clusterPrivilegeName;
    		this.disabledDuringUpgrade = disabledDuringUpgrade;
    	}

    	/**
    	 * function to obtain the privilege name.
    	 *
    	 * @return the privilege name
    	 */
    	@Override
    	public String getPrivilegeName(){
    		// The node-level privilege fixed per constant; isStreamServiceAvailable uses
    		// pzClusterObserver here rather than a queue processor privilege.
    		return mPrivilegeName;
    	}
    	
    	/**
    	 * Gets the cluster privilege name.
    	 *
    	 * @return the cluster privilege name
    	 */
    	@Override
    	public String getClusterPrivilegeName() {

    		// Null for node-only operations such as requeueBrokenMessages or stopQueueProcessor.
    		return mClusterPrivilegeName;
    	}

    	/**
    	 * True only for startQueueProcessor; stopQueueProcessor remains allowed during upgrades.
    	 */
    	@Override
    	public boolean disableDuringUpgrade() {

    		return disabledDuringUpgrade;
    	}
    }
}
