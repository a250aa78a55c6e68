/*
 * Gives callers running on an engine thread a way to subscribe to and publish server-push
 * messages. Subscription storage goes to a SubscriptionManager and message delivery to a
 * PRNotificationAPI, both supplied at construction. Subscribing builds a Subscriber from the
 * current thread's requestor, portal and tenant, checks that the class exists for that tenant, and
 * registers a SubscriptionData with a fresh random id and a PushCallback. Publishing turns a
 * clipboard page or a JSON string into an outbound message for a tenant, sends it, and posts a
 * monitor event on the EventBus for each attempt. The remaining query and unsubscribe methods
 * forward straight to the subscription manager.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionSettings;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEvent;
import com.lanritec.platform.message.broadcast.MessageOutbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.PRNotificationAPI;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Implements the PushService interface */
public class DefaultPushService implements PushService {


  //
  // static variables and initializers
  //
  
  private static final String
    VERSION = ModuleVersion.register("$Id: DefaultPushService.java 207693 2016-08-11 23:17:59Z jsmith $");

  private static final LogHelper
    oLog = new LogHelper(DefaultPushService.class);
  
  //
  // class fields and initializers
  // naming convention: "m" stands for "member" variables
  //
  private SubscriptionManager
    mSubscriptionManager = null;

  /**
   * Creates outbound messages, publishes them and reports the maximum message size; it is assigned
   * only in the constructor.
   */
  private PRNotificationAPI
    mNotificationManager = null;
    
  //
  // methods
  //
  /** Instantiates a default push service with the subscription manager and the notification manager */
  public DefaultPushService(SubscriptionManager aSubscriptionManager, PRNotificationAPI aNotificationManager)
  {
    // Both collaborators are stored exactly as given, with no checks, and every later call goes
    // through them.
    mSubscriptionManager = aSubscriptionManager;
    mNotificationManager = aNotificationManager;
  }
  


  /**
   * The order matters: the subscriber must be built first because validation needs its tenant id,
   * and the id must be set on the SubscriptionData before the manager registers it. The method
   * returns whatever id the manager returns. Any exception is kept and rethrown, so the finally
   * block can write a tracer event that records the failure.
   */
  @Override
  public String subscribe(String aClassName, SubscriptionSettings aSettings) throws PushException
  {
      
      // Declared outside the try so the finally block receives whatever was built; it is still
      // null if the failure came before createSubscription.
      SubscriptionData subscription = null;
      Exception exception = null;
      try {
          Subscriber subscriber = createSubscriber();

          validateClassDefinition(aClassName, subscriber);
          subscription = createSubscription(aClassName, aSettings, subscriber);
          NotificationAwareModule callback = getCallBack(subscription);
          String subscriptionId = generateUniqueId();
          subscription.setSubscriptionId(subscriptionId);
          String subId = mSubscriptionManager.subscribe(subscription, callback);
          return subId;
      } catch (Exception e) {
          exception = e;
          throw e;
      } finally {
          logSubscribeTracerEvent(aClassName, aSettings, subscription, exception);
      }



  }

  /**
   * This overridable hook forwards to PushServiceHelper, and subscribe calls it for both success
   * and failure.
   */
  protected void logSubscribeTracerEvent(String aClassName, SubscriptionSettings aSettings, SubscriptionData subscription,
          Exception exception) {
      PushServiceHelper.logSubscribeTracerEvent(aClassName, aSettings, subscription, exception);
  }

  
  /**
   * Re-registers stored subscriptions for a requestor and skips any whose id the requestor already
   * holds, for example after a login from another portal.
   */
  @Override
  public void activateSubscriptions(Map<String, SubscriptionData> aRequestorSubscriptions, String aRequestorId)
  {
    // A null or empty map is only logged at debug level, and nothing is registered.
    if(aRequestorSubscriptions == null || aRequestorSubscriptions.isEmpty())
    {
      oLog.debug("No subscriptions to activate");
      return;
    }
    
    // Re-subscribe each of the given subscriptions
    Iterator itr = aRequestorSubscriptions.values().iterator();
    // The requestor might have reglogin from different portals. Get the subs for requestor and check if it already
    // exists from different portal
    Set<String> reqSubscriptions = getRequestorSubscriptions(aRequestorId).keySet();

    while(itr.hasNext())
    {
      SubscriptionData bSubcriptionData = (SubscriptionData)itr.next();
      // Example: given ids A and B where A is already among the requestor's subscriptions, only B
      // is subscribed again.
      if (!reqSubscriptions.contains(bSubcriptionData.getSubscriptionId()))
      {
        try
        {
          NotificationAwareModule callback = getCallBack(bSubcriptionData);
          mSubscriptionManager.subscribe(bSubcriptionData, callback);
        }
        catch(PushException e)
        {
          // A failure on one entry is logged and the loop moves on, so the remaining subscriptions
          // are still activated.
          oLog.error(e, "Subscription Data: %s , failed to subscribe after activation ", bSubcriptionData.toString());
        }
      }
    }
  }

  /**
   * Rejects class names that have no definition in the subscriber's tenant, so nothing is
   * registered for unknown classes.
   */
  private void validateClassDefinition(String aClassName, Subscriber subscriber) throws PushException {
      if(!isValidClass(aClassName, subscriber.getTenantId()))
      {
        throw new PushException("Invalid class name specified for subscribe : "+ aClassName);
      }
  }

  
  @Override
  public void unsubscribe(String aSubscriptionId) throws PushException
  {
    // Ids that StringUtils.isBlank reports as blank are rejected before the manager is called.
    if (StringUtils.isBlank(aSubscriptionId)) {
      throw new PushException("SubscriptionId provided is empty or null");
    }
    // Unsubscribe the subscription from the mgr
    mSubscriptionManager.unsubscribe(aSubscriptionId);
  }
  
  @Override
  public void publish(ClipboardPage aPage) throws PushException {
      Exception exception = null;
      try {
          // The null check sits inside the try so that a missing page still produces a tracer
          // event in the finally block.
          if (null == aPage) {
              throw new PushException("A valid page must be provided for publish");
          }
          // Outside a multi-tenant environment this is null, and that null is passed on to
          // createMessage and publishMessage.
          String tenantId = getTenantId();
          // Create the outbound message from the Clipboard Page
          MessageOutbound message = mNotificationManager.createMessage(aPage, tenantId);
          publishAndRecordStats(message, tenantId);

      } catch (Exception e) {
          exception = e;
          throw e;
      } finally {
          PushServiceHelper.logPublishTracerEvent(aPage, exception);
      }
  }

  /**
   * Unlike publish, this takes the tenant from the caller rather than from the current thread, and
   * it writes no tracer event. The literal Data-Admin-Operator-ID is passed as the second argument
   * to createMessage.
   */
  @Override
  public void publishPresenceMessage(String aJson, String aTenantId) throws PushException {
      if (null == aJson) {
          throw new PushException("A valid Json must be provided for publish");
      }
      MessageOutbound message = mNotificationManager.createMessage(aJson, "Data-Admin-Operator-ID", aTenantId);
      publishAndRecordStats(message, aTenantId);
  }

  /**
   * Exactly one monitor event is posted per attempt. If publishMessage throws,
   * PUBLISH_MESSAGE_DROPPED is posted and the exception is logged and rethrown. Otherwise
   * MESSAGE_PUBLISHED is posted through notifyMonitorService.
   */
  private void publishAndRecordStats(MessageOutbound message, final String tenantId) throws PushException {
      try {

          mNotificationManager.publishMessage(message, tenantId);
      } catch (Exception e) {
          EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.PUBLISH_MESSAGE_DROPPED));
          oLog.error("Exception occured in publishing a message", e);
          throw e;
      }
      notifyMonitorService();
  }
  
  private PegaAPI getTools() throws PushException
  {
    IPRThread thread = (IPRThread)ThreadContainer.get();
    if (null != thread)
    {
      PegaAPI tools = (PegaAPI) thread.getPublicAPI();
      return tools;
    }
    else
    {
      throw new PushException("Current thread is null.");
    }
  }
  
  // Entry for each publishng attempt
  private void notifyMonitorService() {
      EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.MESSAGE_PUBLISHED));
  }
  
  /**
   * Creates the subscriber from the requestor, portal and name of the current thread.
   */
  protected Subscriber createSubscriber() throws PushException
  {
    // Push would be working on top of existing thread
    IPRThread thread = (IPRThread) ThreadContainer.get();
    // Needs an engine thread bound to ThreadContainer; without one, a PushException is thrown.
    if (null != thread)
    {
      IPRRequestor requestor = thread.getRequestor();

      String reqId = requestor.getId();
      final ClipboardPage threadPage = thread.getThreadPage();
      String portalID = null;
      // If there is no thread page, the portal stays null, and the blank check below turns that
      // into an exception.
      if (null != threadPage) {
          portalID = threadPage.getString("pxPortal");
      }

      if (StringUtils.isBlank(portalID)) {
          throw new PushException("Portal of the entity requesting subscription could not be retrieved.");
      }

      final Subscriber subscriber;
      // An associate requestor's Subscriber also carries the main requestor id; any other
      // requestor uses the four-argument form.
      if (requestor.isAssociateRequestor()) {
          subscriber = new Subscriber(reqId, portalID, thread.getName(), getTenantId(), requestor.getMainRequestorId());
      } else {

          subscriber = new Subscriber(reqId, portalID, thread.getName(), getTenantId());
      }
      return subscriber;
    }
    else
    {
      throw new PushException("Current thread is null.");
    }
  } 


  /*
   * Creates the subscription data object from the settings and the subscriber
   */
  protected SubscriptionData createSubscription( String aClassName, SubscriptionSettings aSettings, Subscriber subscriber)
  {
    return new SubscriptionData(subscriber, aClassName, aSettings);    
  } 
  

  /*
   * Instantiates a callback object from the subscription specified.
   */
  protected PushCallback getCallBack(SubscriptionData aSubscription)
   throws PushException
  {
    // Each call builds a new callback bound to this subscription and to the handler that
    // PushServerFactory.INSTANCE holds at that moment.
    PushCallback callback = new PushCallback(PushServerFactory.INSTANCE.getHandler(),aSubscription);
    return callback;
  }

  /* 
   * Returns true if a class definition exists for the class name in the given tenant
   */
  protected boolean isValidClass(String aClassName, String aTenantId)
  {
    boolean isValidClass = true;
    
    // getDefOrNull yields null when the class is not defined for the tenant, and that case makes
    // the method return false.
    EngineClassDefinition.I classDef = PREngineProvider.getData().getClassMap().getDefOrNull(aClassName, aTenantId);
    
    if (classDef == null)
    {
      isValidClass = false;
    }    
    return isValidClass;
  }
  
  /*
   * Returns the tenant hash of the current requestor in a multi-tenant environment, otherwise null
   */
  protected String getTenantId() throws PushException
  {
    String tenantId = null;
    // Get the TenantID in case of Multi-Tenant environment
    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
    // In a single-tenant environment the id stays null and no thread is needed. In a multi-tenant
    // environment the current thread's requestor supplies the tenant hash.
    if (isMT)
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (null == thread) {
        throw new PushException("Current thread is null.");
      }
      tenantId = thread.getRequestor().getTenantIdentifier().getTenantHash();
    }

    return tenantId;
  }


  /**
   * This and the following query and unsubscribe methods return or apply whatever the subscription
   * manager does, with no checks here.
   */
  @Override
  public void unsubscribeAll(String aRequestorId)
  {
    mSubscriptionManager.unsubscribeAll(aRequestorId);
  }


  @Override
  public void unsubscribeAll(String aRequestorId, String aThreadName)
  {
    mSubscriptionManager.unsubscribeAll(aRequestorId, aThreadName);
  }


  @Override
  public Map<String, SubscriptionData> getRequestorSubscriptions(String aRequestorId)
  {
    return mSubscriptionManager.getRequestorSubscriptions(aRequestorId);
  }


  @Override
  public Map<String, SubscriptionData> getThreadSubscriptions(String aRequestorId, String aThreadName)
  {
    return mSubscriptionManager.getThreadSubscriptions(aRequestorId, aThreadName);
  }


  private String generateUniqueId()
  {
    // A random UUID string is generated on every call, and subscribe sets it on each new
    // subscription.
    return UUID.randomUUID().toString();
  }
  
  @Override
  public Set<String> getPortalNamesForRequestor(String aRequestorId)
  {
    return mSubscriptionManager.getPortalNamesForRequestor(aRequestorId);
  }
  
  
  @Override
  public Map<String, Map<String, List<SubscriptionData>>> getAllRequestorsSubscriptions()
  {
    return mSubscriptionManager.getAllRequestorsSubscriptions();
  }


  @Override
  public int getMaximumMessageSize() {
    // Reported directly by the notification manager that also builds and sends messages.
    return mNotificationManager.getMaximumMessageSize();
  }
  
}
