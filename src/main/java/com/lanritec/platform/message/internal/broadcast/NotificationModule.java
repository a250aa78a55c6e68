package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.broadcast.MessageOutbound;
import com.lanritec.platform.message.broadcast.NotificationAPI;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.internal.broadcast.subscription.DefaultSubscriptionManager;
import com.lanritec.platform.message.internal.broadcast.subscription.MultiTenantSubscriptionManager;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

/**
 * Default implementation of the <code>NotificationAPI</code> interface.
 */
public class NotificationModule implements NotificationAPI
{
  private static final String VERSION = ModuleVersion.register("$Id: NotificationModule.java 207069 2016-08-05 10:16:55Z PatPlaceholder $");

  /** Local Subscription Manager instance used in this class*/
  private final SubscriptionManager mSubscriptionManager;

  /** Notification Engine instance used in this class */
  private final NotificationEngine mNotificationEngine;

  /** Local Topic Manager instance used in this class */
  private final TopicManager mTopicManager;

  private final NotificationMonitorAPI mNotificationMonitorAPI;

  /**
   * Singleton implementation using the initialization-on-demand holder idiom.
   */
  private static class NotificationModuleLoader
  {
    /**
     * Created on the first call to getInstance. The JVM's class initialization guarantees a single
     * construction without locking.
     */
    static final NotificationModule mInstance = new NotificationModule();
  }

  /**
   * Initialize the notification module instance from settings and other constraints.
   */
  NotificationModule()
  {
    // Multi-tenancy is read once at construction and decides both the subscription manager type
    // and the tenant checks in the engine.
    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
    MessageAPI coreMessage = CoreMessage.getInstance();

    // The listener is created before the engine and given to the TopicManager first. The engine is
    // attached last, so a message arriving before line 861 causes an IllegalStateException.
    NotificationListener notificationListener = new NotificationListener();
    mTopicManager = new TopicManager(coreMessage, notificationListener, isMT);
    mSubscriptionManager = isMT ? new MultiTenantSubscriptionManager(mTopicManager) : new DefaultSubscriptionManager(mTopicManager);
    mNotificationEngine = new NotificationEngine(coreMessage, mTopicManager, mSubscriptionManager, isMT);
    mNotificationMonitorAPI = new NotificationMonitorService(mSubscriptionManager);

    notificationListener.registerNotificationEngine(mNotificationEngine);
  }

  /**
   * Gets the singleton instance of the <code>NotificationAPI</code>. Creation and initialization of this instance is
   * thread-safe through the initialization-on-demand holder idiom.
   *
   * @return Created Singleton instance.
   */
  public static NotificationAPI getInstance()
  {
    return NotificationModuleLoader.mInstance;
  }

  /**
   * {@inheritDoc}
   */
  public String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId)
  {
    return mSubscriptionManager.subscribe(aClass, aCondition, aCallback, aTenantId);
  }

  /**
   * {@inheritDoc}
   */
  public boolean unsubscribe(String aRegistrationId, String aTenantId)
  {
    return mSubscriptionManager.unsubscribe(aRegistrationId, aTenantId);
  }

  /**
   * {@inheritDoc}
   */
  public void publishMessage(MessageOutbound aMessage, String aTenantId)
  {
    mNotificationEngine.publishMessage(aMessage, aTenantId);
  }

  /**
   * {@inheritDoc}
   */
  public int getMaximumMessageSize()
  {
    return mNotificationEngine.getMaximumMessageSize();
  }

  /**
   * {@inheritDoc}
   */
  public MessageOutbound createMessage(String aJSONContext, String aTenantId)
  {
    return mNotificationEngine.createMessage(aJSONContext, aTenantId);
  }

  /**
   * {@inheritDoc}
   */
  public NotificationMonitorAPI getNotificationMonitorService()
  {
    return mNotificationMonitorAPI;
  }
}
