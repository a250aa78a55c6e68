package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The public API interface for use by the HTML and packaged API's and used to execute the management
 * logic to interact with queue processors.
 * 
 */
public interface IQueueProcessorManagementAPI
{

  /**
   * An interface field is implicitly public, static and final, so this is a compile-time constant.
   * Unlike most interfaces in this package, it is a plain literal and is not passed through
   * ModuleVersion.register.
   */
  static String VERSION = "$Id:$";

  /**
   * 
   * @param requestor
   * @param results
   */
  public void getAllQueueProcessorSummary(PublicAPI requestor, ClipboardPage results);

  /**
   * Re-enqueue all of the broken queue messages for a particular queue processor service instance.
   * 
   * @param serviceName
   * @param queueName queue name
   * @param requestor
   * @throws DatabaseException
   * @throws QueueProcessorManagementOperationsException
   */
  public void requeueAllBrokenMessages(String serviceName, String queueName, PublicAPI requestor)
      throws DatabaseException, QueueProcessorManagementOperationsException;

  /**
   * Re-enqueue one or several broken messages of a queue.
   * 
   * @param queueName
   * @param requestor
   * @param messageIds
   * 
   */
  public void requeueBrokenMessages(String queueName, PublicAPI requestor, String... messageIds)
      throws DatabaseException, QueueProcessorManagementOperationsException;

  /**
   * Remove all broken messages for a specific qualified queue processor name
   * 
   * @param serviceName
   * @param queueName
   * @param requestor
   * @throws DatabaseException
   * @throws QueueProcessorManagementOperationsException
   */
  public void removeAllBrokenMessages(String serviceName, String queueName, PublicAPI requestor)
      throws DatabaseException, QueueProcessorManagementOperationsException;

  /**
   * Remove one or several broken messages
   * 
   * @param requestor
   * @param messageIds
   */
  public void removeBrokenMessages(PublicAPI requestor, String... messageIds) throws DatabaseException;

  /**
   * Starts a tracer session for a Standard Queue Processor, checks for errors, returns the tracerId
   * 
   * @param queueProcessorName
   * @param requestor
   * @throws QueueProcessorTraceException
   */
  public String traceStandardQueueProcessor(String queueProcessorName, PublicAPI requestor)
      throws QueueProcessorTraceException;

  /**
   * Starts a tracer session for a Dedicated Queue Processor, checks for errors, returns the
   * tracerId
   * 
   * @param queueProcessorName
   * @param requestor
   * @throws QueueProcessorTraceException
   */
  public String traceDedicatedQueueProcessor(String queueProcessorName, PublicAPI requestor)
      throws QueueProcessorTraceException;

  /**
   * Stops a tracer session for a specific queue processor, managed via the tracer api
   * 
   * @param tracerId
   */
  public void stopTraceRequest(String tracerId);

  /**
   * sets the status of a any messages in a non-removed state to 'deferred'
   * 
   * @param requestor
   * @param messageIds
   * @throws DatabaseException
   */
  public void defer(PublicAPI requestor, String... messageIds) throws DatabaseException;

  /**
   * sets the status of all messages in a non-removed state to 'deferred' in the queue passed in
   * 
   * @param requestor - the PublicAPI identifying the requestor making the call
   * @param queueName - the name of the queue to have all of its messages deferred
   * @throws DatabaseException
   */
  public void deferAll(PublicAPI requestor, String queueName) throws DatabaseException;

  /**
   * Removes the given delayed messages.
   * 
   * @param requestor
   * @param messageIds
   * @throws DatabaseException
   */
  public void removeDelayedMessages(PublicAPI requestor, String... messageIds) throws DatabaseException;

  /**
   * sets the status to removed of all messages non-removed in a named queue
   * 
   * @param queueName - the name of the queue to have all of its messages removed
   * @param requestor - the PublicAPI identifying the requestor
   * @throws DatabaseException
   * @throws QueueProcessorManagementOperationsException
   */
  public void removeAllDelayedMessages(String queueName, PublicAPI requestor) throws DatabaseException,
      QueueProcessorManagementOperationsException;

  /**
   * Instructs the specified queue processor to shutdown
   * 
   * @return - True. let the caller of this method know that the command to shutdown has been issued
   * 
   * @throws QueueProcessorManagementOperationsException
   */
  public boolean stopQueueProcessor(PublicAPI publicApi, String fullyQualifiedQueueName)
      throws QueueProcessorManagementOperationsException;

  /**
   * Instructs the specified queue processor to start up
   * 
   * @return - True. let the caller of this method know that the command to start up has been issued
   * 
   * @throws QueueProcessorManagementOperationsException
   */
  public boolean startQueueProcessor(PublicAPI publicApi, String fullyQualifiedQueueName)
      throws QueueProcessorManagementOperationsException;

  /**
   * Gets the overall status of a particular queue processor
   * 
   * @param requestor
   * @param fullyQualifiedQueueName
   *          (name of the queue processor)
   * @return
   * @throws QueueProcessorManagementOperationsException
   */
  public String getQueueProcessorStatus(PublicAPI requestor, String fullyQualifiedQueueName)
      throws QueueProcessorManagementOperationsException;

  /**
   * Checks whether the stream service is available
   * 
   * @param requestor
   * @return
   * 
   */
  public boolean isStreamServiceAvailable(PublicAPI requestor);

  /**
   * Gets the details of a queue processor
   * 
   * @param requestor
   * @param pyQueueName
   * @return the details of the queue processor
   */
  public ClipboardPage getQueueProcessorDetails(PublicAPI requestor, String pyQueueName);

  /**
   * 
   * @param alertName
   * @return
   */
  public AlertConfig getAlertDefaultConfig(String alertName);

  /**
   * Different operations supported by the Queue Processor management system.
   * 
   */
  public enum QueueProcessorMgmt implements SystemOperation
  {
    /**
     * Each constant has the same identifier as the interface method it guards. Renaming either one
     * alone breaks that pairing. The first argument is the privilege that must be granted to run
     * the operation. The optional second argument is the cluster privilege.
     */
    manageQueueProcessors("pzQueueProcessorObserver"), 
    /**
     * Operations that only read state ask for an observer privilege. Operations that change
     * messages or queue processor state ask for an administrator privilege.
     */
    getAllQueueProcessorSummary("pzQueueProcessorObserver", "pzClusterObserver"), 
    getQueueProcessorDetails("pzQueueProcessorObserver", "pzClusterObserver"),
    /**
     * These operations carry no cluster privilege, so getClusterPrivilegeName() returns null for
     * them.
     */
    requeueAllBrokenMessages("pzQueueProcessorAdministrator"), 
    requeueBrokenMessages("pzQueueProcessorAdministrator"), 
    removeAllBrokenMessages("pzQueueProcessorAdministrator"), 
    removeBrokenMessages("pzQueueProcessorAdministrator"), 
    /**
     * Starting a trace, for either kind of queue processor, and stopping it carry a cluster
     * administrator privilege as well as the queue processor one.
     */
    traceStandardQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"), 
    traceDedicatedQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"), 
    stopTraceRequest("pzQueueProcessorAdministrator", "pzClusterAdministrator"), 
    defer("pzQueueProcessorAdministrator"), 
    deferAll("pzQueueProcessorAdministrator"), 
    removeDelayedMessages("pzQueueProcessorAdministrator"), 
    removeAllDelayedMessages("pzQueueProcessorAdministrator"), 
    /**
     * This is the only constant built with the three-argument constructor. It passes null for the
     * cluster privilege and true for the upgrade flag, so disableDuringUpgrade() returns true here
     * and false for every other constant.
     */
    startQueueProcessor("pzQueueProcessorAdministrator", null, true), 
    /**
     * Stopping takes the one-argument form, so, unlike starting, it is not flagged as disabled
     * during upgrade.
     */
    stopQueueProcessor("pzQueueProcessorAdministrator"), 
    getQueueProcessorStatus("pzQueueProcessorObserver"), 
    isStreamServiceAvailable("pzClusterObserver"), 
    /**
     * This constant has no matching method in the interface above, but it carries the same two
     * privileges as the tracing operations.
     */
    viewDFWorkObject("pzQueueProcessorAdministrator", "pzClusterAdministrator"), 
    getAlertDefaultConfig("pzQueueProcessorObserver");

    /**
     * This is the single-privilege form. The cluster privilege is set to null, and the upgrade
     * flag keeps its default of false.
     */
    QueueProcessorMgmt(String privilegeName)
    {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    /**
     * The cluster privilege may be null, as startQueueProcessor shows. The upgrade flag stays
     * false.
     */
    QueueProcessorMgmt(String privilegeName, String clusterAdministratorPrivilege)
    {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterAdministratorPrivilege;
    }

    /**
     * This is the only constructor that can set the upgrade flag to true.
     */
    QueueProcessorMgmt(String privilegeName, String clusterAdministratorPrivilege, boolean disableDuringUpgrade)
    {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterAdministratorPrivilege;
      disabledDuringUpgrade = disableDuringUpgrade;
    }

    /**
     * @return the privilege name that must be granted to the requestor to run the operation
     */
    public String getPrivilegeName()
    {
      // Never null for the constants declared above.
      return mPrivilegeName;
    }

    /**
     * @return the cluster privilege name that must be granted to the requestor to run the operation
     */
    public String getClusterPrivilegeName()
    {
      // Null for every constant built without a second argument and for startQueueProcessor, so
      // callers must handle null.
      return mClusterPrivilegeName;
    }

    /**
     * @return whether the operation is disabled during upgrade
     */
    public boolean disableDuringUpgrade()
    {
      // True only for startQueueProcessor.
      return disabledDuringUpgrade;
    }
    
    /** The privilege required to run the operation */
    String mPrivilegeName;

    /** The cluster privilege required to run the operation */
    String mClusterPrivilegeName;

    /** Whether the operation is disabled during upgrade */
    private boolean disabledDuringUpgrade;
    
    private static final String QUEUEPROCESSOR_ADMIN_PRIVILEGE = "pzQueueProcessorAdministrator";

    private static final String QUEUEPROCESSOR_OBSERVER_PRIVILEGE = "pzQueueProcessorObserver";

  }
}
