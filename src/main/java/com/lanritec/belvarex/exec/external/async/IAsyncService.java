package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public interface IAsyncService
{
  /**
   * Interface fields are implicitly public static final; this one only registers the file revision
   * on load.
   */
  static final String VERSION =ModuleVersion.register("$Id: IAsyncService.java 123587 2015-02-09 09:25:31Z JaneRoe $");

  /**
   * Shares its logger name with ExecutionStateData's lifecycle log, so both write to one trace
   * category.
   */
  static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

  /**
   * Creates an ExecutionStateData object
   * @param anInputData
   * @return
   */
  ExecutionStateData createServiceSpecificExecutionStateData(AsyncServiceInputData anInputData);

  /**
   * Whenever the Service is added to the Waiting queue, this will be called.
   * @param oExecStateForThisService
   * @param aInputData
   * @return
   */
  public IBatchRequestorTask onServiceAddedToQueue(ExecutionState oExecStateForThisService, AsyncServiceInputData aInputData);

  /**
   * Initialize any service specific needs in the Execution state when the Service is just about to be executed.
   * Like record time when the service is begun,etc
   * @param oExecStateForThisService
   * @param anInputData
   */
  public void onServiceExecutionStart(ExecutionState oExecStateForThisService, AsyncServiceInputData anInputData);

  /**
   * The Actual Implementation happens here. However, the decision whether to perfom
   * anything in here or not should be taken by the Implementing Method.
   * @param oExecStateForThisService
   * @param anInputData
   * @param aResultData
   * @return
   */
  boolean onServiceExecutionFinish(ExecutionState oExecStateForThisService, AsyncServiceInputData anInputData,AsyncServiceResultData aResultData);

  /**
   * Notify the Service Executio that someone new is interested or a new Multicast Request has been placed.
   * Perform all the required PAL Stats, Lifecycle Logs, Etc.
   * @param oExecStateForThisService
   * @param anInputData
   * @return
   */
  boolean onServiceExecutionNotification(ExecutionState oExecStateForThisService, AsyncServiceInputData anInputData);

  /**
   * Notify the Service from the Cluster ..
   * @param oExecStateForThisService
   * @param anInputData
   * @param aMessage The Service when calling from a remote System in the cluster. It will also give the Remote System's ID
   * @return
   */
  boolean onServiceMessageFromCluster(ExecutionState oExecStateForThisService, AsyncServiceInputData anInputData,String aMessage);

  /**
   * Derive some additional properties/logic required at the data objects for bringing some behavior like
   * encapsulation, etc.
   * @param oExecStateForThisService
   * @param aSR
   * @param oRequestor
   */
  ClipboardPage postProcess(ExecutionState oExecStateForThisService, ServiceRequest aSR, IPRRequestor oRequestor);

  /**
   * Unsubscribe from the service any Pending information needed to be cleared from the service specific data object...
   * Send in the subscription Id so that the implementation can filter out the datapages from it's own list.
   * @param oExecStateForThisService
   * @param aSubscriptionId
   */
  boolean unSubscribeFromService(ExecutionState oExecStateForThisService,String aSubscriptionId);

  /**
   * For some APIs which need wait notifying the Thread, they need to access the Waiting Object
   * @param oExecStateForThisService
   */
  Object getWaitingObjectIfExecuting(ExecutionState oExecStateForThisService);

  /**
   * To ensure no additional threads need the Signal of notification Locks.
   * @param oExecStateForThisService
   * @param aNotificationHandler
   */
  void addHandlerIfExecuting(ExecutionState oExecStateForThisService, NotificationHandler aNotificationHandler);

  /**
   * @param oExecStateForThisService
   * @param aSubscriptionId
   */
  boolean isResultReady(ExecutionState oExecStateForThisService,String aSubscriptionId);

  /**
   * Uses the Execution Lock to connect and relate the two through a Notification Handler
   * @param oExecStateForThisService
   * @param aHandlerIfAny
   * @param aSubscriptionId
   * @return
   */
  boolean subscribeAndAddHandler(ExecutionState oExecStateForThisService,NotificationHandler aHandlerIfAny,String aSubscriptionId);

  /**
   * Tells if the Lifecycle Event is needed in a Cluster Based Setup
   * @return - true is the service/event needs a broadcast, else false.
   */
  boolean isClusterParticipant();

  /**
   * Tracks the last known heartbeat of a service  based upon scheduling event
   * in a Cluster Based Setup
   * @return - true if we need to track the heartbeat messages based upon the service being executed or going on
   */
  boolean trackServiceHeartbeat();

}
