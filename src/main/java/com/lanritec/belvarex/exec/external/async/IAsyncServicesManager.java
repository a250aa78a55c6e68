package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.nonblockingui.ServiceRequestBundle;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Core Methods Interface which support an Asynchronous Service Execution along with full support
 * for Notifications, Lifecycle, Cluster Support, & other remarkable features
 */

public interface IAsyncServicesManager
{

  static final String VERSION =ModuleVersion.register("$Id: IAsyncServicesManager.java 126298 2015-03-03 05:28:25Z LeeGrant $");

  /**
   * Shuts down the manager.
   */

  public void shutdown();

  /**
   * Adds the service into the Queue.
   * 
   * @param aServiceName
   * @param aInputData
   * @return
   */
  public boolean queueAsyncService(String aServiceName, AsyncServiceInputData aInputData);

  /**
   * Whenever the Service is added to the Waiting queue, this will be called.
   * 
   * @param anInputData
   * @return
   */
  public boolean onServiceAddedToQueue(AsyncServiceInputData anInputData);

  /**
   * Initialize any service specific needs in the Execution state when the Service is just about to be executed.
   * Like record time when the service is begun,etc
   * 
   * @param anInputData
   * @return
   */
  public ExecutionStateData onServiceExecutionStart(AsyncServiceInputData anInputData);

  /**
   * The Actual Implementation happens here. However, the decision whether to perform
   * anything in here or not should be taken by the Implementing Method.
   * 
   * @param anInputData
   * @param aResultData
   * @return
   */
  public boolean onServiceExecutionFinish(AsyncServiceInputData anInputData, AsyncServiceResultData aResultData);

  /**
   * Notify the Service Execution that someone new is interested or a new Multicast Request has been placed.
   * Perform all the required PAL Stats, Lifecycle Logs, Etc.
   * 
   * @param anInputData
   * @return
   */
  public boolean onServiceExecutionNotification(AsyncServiceInputData anInputData);

  /**
   * Notify the Service from the Cluster .. 
   * 
   * @param anInputData
   * @param aMessage The Service when calling from a remote System in the cluster. It will also give the Remote System's ID
   * @return
   */
  public boolean onServiceMessageFromCluster(AsyncServiceInputData anInputData, String aMessage);

  /**
   * Registers for the services in the bundle and waits for an update.
   * @param aSR
   */
  public void registerForServicesAndWaitForUpdate(ServiceRequestBundle aSR) throws InterruptedException;

  /**
   * @param anInputData
   * @return
   */
  public ExecutionStateData registerAndWaitForResult(AsyncServiceInputData anInputData) throws InterruptedException;

  /**
   * @param anInputData
   * @return
   */
  public ExecutionStateData registerWithoutWait(AsyncServiceInputData anInputData);

  /**
   * @param anInputData
   * @param aNotificationHandler
   * @return
   */
  public ExecutionStateData registerWithNotificationHandler(AsyncServiceInputData anInputData,NotificationHandler aNotificationHandler) throws InterruptedException;

  /**
   * @param anInputData
   * @return
   */
  public boolean isServiceResultReady(AsyncServiceInputData anInputData);

  /**
   * Removes a Cache and it's entry from the Hash and services Stack
   * 
   * @return
   */
  public boolean removeCacheEntry(String aPrimaryKey);

  /**
   * Removes All Services related to this Requestor and the Primary Key, if alloted
   * 
   * @param aRequestorId
   * @param aPrimaryKey
   * @return
   */
  public int removeServices(String aRequestorId, String aPrimaryKey);

  /**
   * Removes All Services related to this Requestor. Covers the Native & Page Based Services
   * 
   * @param aRequestorId
   * @return
   */
  public int removeServices(String aRequestorId);

  /**Waits till all the Requestors are notified*
   * @param aListOfServices
   * @param aRequestTimeout
   */
  public String registerAndWaitForUpdateOnServices(Set<String> aListOfServices, long aRequestTimeout);

  /**Waits for the lock to be released on the requestors from anotehr Thread*
   * @param aRequestorRequests
   * @param aWaitTimeout
   * @param aCurrentThread
   * @throws PRDataPagePoolException
   */
  public void waitOnPooledServices(String aRequestorRequests, long aWaitTimeout, IPRThread aCurrentThread) throws PRDataPagePoolException;

  /**
   * Deregisters from the services in the bundle.
   */
  public void deregisterFromServices(ServiceRequestBundle aSR);

  /**
   * @return - true if successfully unsubcribed from this service
   */
  public boolean unSubscribeFromService(AsyncServiceInputData anInputData);

  /**
   * Publishes an event to a channel with a service section. if service sections are not valid for this
   * relevantly, they can just be ignored.
   *
   * @param anInputData
   * @param aPublicationContent
   */
  public void publishEvent(AsyncServiceInputData anInputData, String aPublicationContent);

  /**
   * Derive some additional properties/logic required at the data objects for bringing some behavior like
   * encapsulation.
   *
   * @param aSR
   * @param anIPRRequestor
   */
  public ClipboardPage postProcess(ServiceRequest aSR, IPRRequestor anIPRRequestor);

  /**
   * Gets the AsyncServiceResultData object built by the Async Activity.
   *
   * @param anInputData
   * @return -- Can return a null if the service results aren't found or yet to be found.
   */
  public AsyncServiceResultData getServiceExecutionResult(AsyncServiceInputData anInputData);

  //---------------------------------------------------------------------

  /**
   * Contains the determination on whether the service was subscribed to this or not.
   * @param anInputData
   * @return
   */
  public boolean isSubscribedToService(AsyncChannelInputData anInputData);


  /**
  * Enumerates the Names of the Services which are supported or registered with this
  * Enterprise Library. However, this will also have to be extended for new services,etc
  * which need integration .Also the deeper implementations & definitions of
  * these services will have to be created and integrated.
  */
  public static enum Services
  {

    /**
     * The first argument is the lookup key used by getService; channel and action come next, in
     * that order, despite the constructor's parameter order.
     */
    ADP_INITIATE ("/adp/initiate", "adp", "initiate", true),
    ADP_CANCEL ("/adp/cancel", "adp", "cancel", true),
    ACTIVITY_START ("/activity/start", "activity", "start", true),
    /**
     * Has its own key, so getService("/activity/cancel") resolves to this entry.
     */
    ACTIVITY_CANCEL ("/activity/cancel", "activity", "cancel", true),
    PUSHEVENTS ("/pushevents", "PushEvents", "initiate", true),
    /**
     * Fallback for unknown names; its key is never meant to match a real service name.
     */
    NOT_SUPPORTED ("Not_Supported_Yet", "", "", false);

    private String serviceName;

    private String action;

    private String channel;

    private boolean needLock;

    private Services(String keyName, String channel, String action, boolean needLock)
    {
      serviceName = keyName;
      this.channel = channel;
      this.action = action;
      this.needLock = needLock;
    }

    public boolean needLock()
    {
      return needLock;
    }

    public String getServiceName()
    {
      return serviceName;
    }

    public String getChannelName()
    {
      return channel;
    }

    public String getAction()
    {
      return action;
    }

    public static Services getService(String aServiceName)
    {
      Services returnService = NOT_SUPPORTED;
      for (Services service : Services.values())
      {
        // Match ignores case and the first match in declaration order wins; a null name returns
        // NOT_SUPPORTED.
        if (service.serviceName.equalsIgnoreCase(aServiceName))
        {
          returnService = service;
          break;
        }
      }
      return returnService;
    }

    @Override
    public String toString()
    {
      // toString gives the lookup key rather than the constant name, so getService(s.toString())
      // maps back to the same constant except for duplicate keys.
      return this.getServiceName();
    }
  }
}
