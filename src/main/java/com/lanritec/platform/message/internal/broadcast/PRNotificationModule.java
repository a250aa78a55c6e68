/*
 * Exposes the notification singleton through the PR facade. The two createMessage overloads that
 * take a clipboard page, or raw JSON plus a context class, build a BroadcastMessage themselves.
 * All other operations, including the plain two-argument createMessage, forward to the
 * NotificationModule instance. The instance of this class lives in a nested holder class, so it is
 * created lazily and only once.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.belvarex.internal.ClipboardPageToJSONConverter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.platform.message.broadcast.MessageOutbound;
import com.lanritec.platform.message.broadcast.NotificationAPI;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.PRNotificationAPI;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;

/**
 * Concrete class for the {@link PRNotificationAPI} interface.
 */
public class PRNotificationModule implements PRNotificationAPI
{
  /**
   * Each instance captures the NotificationModule singleton on construction, so building the first
   * PR instance also builds the underlying module.
   */
  private NotificationAPI notificationModule = NotificationModule.getInstance();
  private static final LogHelper oLog = new LogHelper(PRNotificationModule.class);

  /**
   * Singleton instance of the <code>Notification</code> module implementation.
   */
  public static PRNotificationAPI getInstance()
  {
    // The holder class is initialized on first access here, so JVM class initialization creates
    // the single instance lazily without explicit locking.
    return NotificationModuleLoader.gInstance;
  }

  /**
   * Singleton implementation using the initialization-on-demand holder idiom.
   */
  private static class NotificationModuleLoader
  {
    static final PRNotificationModule gInstance = new PRNotificationModule();
  }

  /**
   * {@inheritDoc}
   */
  public MessageOutbound createMessage(ClipboardPage aContext, String aTenantId)
  {
    ClipboardPageToJSONConverter wrapper = new ClipboardPageToJSONConverter(aContext);
    // aContext must be non-null; a null page fails with a NullPointerException at this call at the
    // latest.
    String ctxtClass = aContext.getClassName();

    BroadcastMessage m = new BroadcastMessage();
    // Both overloads here set the class name, which the engine's publishMessage uses to derive the
    // topic key, so it decides which topic's subscribers receive the message.
    m.setClassName(ctxtClass);
    m.setContext(wrapper.getJSONString());
    // The engine builds the topic key from this stored tenant, while publishMessage's own
    // aTenantId argument goes only to the blank check, size validation and monitoring events.
    m.setTenantId(aTenantId);

    return m;
  }

  /**
   * @param aJson JSON structure to be published
   * @param aContextClass Context class represented by the JSON structure
   * @param aTenantId TenantId for which the message can be published
   * @return initialized message
   */
  public MessageOutbound createMessage(String aJson, String aContextClass, String aTenantId)
  {
    BroadcastMessage m = new BroadcastMessage();
    m.setClassName(aContextClass);
    m.setContext(aJson);
    m.setTenantId(aTenantId);

    return m;
  }

  /** {@inheritDoc} */
  @Override
  public String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId)
  {
    return notificationModule.subscribe(aClass, aCondition, aCallback, aTenantId);
  }

  /** {@inheritDoc} */
  @Override
  public boolean unsubscribe(String aSubscriptionId, String aTenantId)
  {
    return notificationModule.unsubscribe(aSubscriptionId, aTenantId);
  }

  /** {@inheritDoc} */
  @Override
  public void publishMessage(MessageOutbound aMessage, String aTenantId)
  {
    notificationModule.publishMessage(aMessage, aTenantId);
  }

  /** {@inheritDoc} */
  @Override
  public int getMaximumMessageSize()
  {
    return notificationModule.getMaximumMessageSize();
  }

  /** {@inheritDoc} */
  @Override
  public MessageOutbound createMessage(String aJSONContext, String aTenantId)
  {
    // Unlike the overloads above, the engine's factory sets only the context and tenant and leaves
    // the class name unset.
    return notificationModule.createMessage(aJSONContext, aTenantId);
  }

  @Override
  public NotificationMonitorAPI getNotificationMonitorService()
  {
    return notificationModule.getNotificationMonitorService();
  }

}
