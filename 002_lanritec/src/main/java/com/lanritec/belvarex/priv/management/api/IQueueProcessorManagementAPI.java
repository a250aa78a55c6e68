/*
 * Declares the queue processor management operations: summaries and details, requeueing and
 * removing broken messages, deferring and removing delayed messages, tracing, and start, stop and
 * status. The nested enum pairs each operation name with the privileges it requires. Every method
 * takes a PublicAPI. Because the enum implements SystemOperation, each constant answers
 * getPrivilegeName with its first constructor argument. It answers getClusterPrivilegeName with
 * its second argument, or with null when it was built with only one.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IQueueProcessorManagementAPI {

  public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc."; 
  public static final String VERSION = "$Id: IQueueProcessorManagementAPI.java 0 2019-10-10 14:59:46Z - $";

  
  /**
   * Returns nothing, so the only output path is the summary page the caller passes in; the caller
   * must create that page before the call.
   */
  public void getAllQueueProcessorSummary(PublicAPI api,ClipboardPage summary);	
  
  /**
   * The All forms pick messages by queue class and landing queue; the per-item forms that follow
   * take explicit IDs instead.
   */
  public void requeueAllBrokenMessages(String queueClass, String landingQueue, PublicAPI api) throws DatabaseException, QueueProcessorManagementOperationsException;	 
  
 
  /**
   * queueID is varargs, so callers may pass one ID, several, or an array; a call with no IDs
   * passes an empty array, not null.
   */
  public void requeueBrokenMessages(String queueClass, PublicAPI api, String... queueID) throws DatabaseException, QueueProcessorManagementOperationsException;
  
  public void removeAllBrokenMessages(String queueClass, String landingQueue, PublicAPI api) throws DatabaseException, QueueProcessorManagementOperationsException;
  
  /**
   * Unlike requeueBrokenMessages, this takes no queue class and declares only DatabaseException.
   */
  public void removeBrokenMessages(PublicAPI api, String... queueID) throws DatabaseException;

  /**
   * Both trace methods take a requestor string and return their result as a String; they report
   * failure through QueueProcessorTraceException.
   */
  public String traceDedicatedQueueProcessor(String requestor, PublicAPI api) throws QueueProcessorTraceException;
  
  public String traceStandardQueueProcessor(String requestor, PublicAPI api) throws QueueProcessorTraceException;

  /**
   * Items are addressed by varargs IDs here, while deferAll takes a queue processor name.
   */
  void defer(PublicAPI api, String... itemIds) throws DatabaseException;
  
  void deferAll(PublicAPI api, String queueProcessorName) throws DatabaseException;
  
  void removeDelayedMessages(PublicAPI api, String... itemIds) throws DatabaseException;
  
  /**
   * Argument order differs from deferAll: here the queue processor name comes before api, so the
   * two cannot be called with the same argument order.
   */
  void removeAllDelayedMessages(String queueProcessorName, PublicAPI api) throws DatabaseException,
  QueueProcessorManagementOperationsException;

  /**
   * Start and stop return a boolean, while getQueueProcessorStatus returns its answer as a String.
   */
  boolean stopQueueProcessor(PublicAPI api, String queueProcessorName) throws QueueProcessorManagementOperationsException ;
  
  boolean startQueueProcessor(PublicAPI api, String queueProcessorName) throws QueueProcessorManagementOperationsException; 

  String getQueueProcessorStatus(PublicAPI api, String queueProcessorName) throws QueueProcessorManagementOperationsException;
  
  public boolean isStreamServiceAvailable(PublicAPI m_tools);

  public ClipboardPage getQueueProcessorDetails(PublicAPI api, String landingQueue);


  /**
   * Some constants, such as manageQueueProcessors, restartQueueProcessor and viewDFWorkObject,
   * have no method of the same name in this interface.
   */
  public enum QueueProcessorMgmt implements SystemOperation {

    manageQueueProcessors("pzQueueProcessorObserver"), 
    getAllQueueProcessorSummary("pzQueueProcessorObserver", "pzClusterObserver"),
    getQueueProcessorDetails("pzQueueProcessorObserver", "pzClusterObserver"),   
    requeueAllBrokenMessages("pzQueueProcessorAdministrator"),
    requeueBrokenMessages("pzQueueProcessorAdministrator"),
    removeAllBrokenMessages("pzQueueProcessorAdministrator"),
    removeBrokenMessages("pzQueueProcessorAdministrator"),
    traceStandardQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    traceDedicatedQueueProcessor("pzQueueProcessorAdministrator", "pzClusterAdministrator"),
    defer("pzQueueProcessorAdministrator"),
    deferAll("pzQueueProcessorAdministrator"),
    removeDelayedMessages("pzQueueProcessorAdministrator"),
    removeAllDelayedMessages("pzQueueProcessorAdministrator"),
    startQueueProcessor("pzQueueProcessorAdministrator"),    
    stopQueueProcessor("pzQueueProcessorAdministrator"),
    restartQueueProcessor("pzQueueProcessorAdministrator"),
    getQueueProcessorStatus("pzQueueProcessorObserver"),
    isStreamServiceAvailable("pzClusterObserver"),
    viewDFWorkObject("pzQueueProcessorAdministrator", "pzClusterAdministrator");


    /**
     * Privilege returned by getPrivilegeName; each constructor sets it from its first argument.
     */
    String mPrivilegeName;
    /**
     * Stays null for constants built with one argument, for example defer. It holds
     * pzClusterAdministrator for traceStandardQueueProcessor and pzClusterObserver for
     * getAllQueueProcessorSummary.
     */
    String mClusterPrivilegeName;

    private static final String QUEUEPROCESSOR_ADMIN_PRIVILEGE = "pzQueueProcessorAdministrator";
    private static final String QUEUEPROCESSOR_OBSERVER_PRIVILEGE = "pzQueueProcessorObserver";


    /**
     * Used by constants that need no cluster privilege; it leaves the cluster privilege null.
     */
    QueueProcessorMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    /**
     * Used by constants that also need a cluster-level privilege, stored as given.
     */
    QueueProcessorMgmt(String privilegeName, String clusterPrivilegeName) {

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
