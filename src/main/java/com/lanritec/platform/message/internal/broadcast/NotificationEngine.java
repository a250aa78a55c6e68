package com.lanritec.platform.message.internal.broadcast;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.MessageOutbound;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.events.AsyncMonitorEventBus;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

import java.util.Collection;

/**
 * Provides the internal interface for a module that makes use of the Core Messaging Service. The module
 * eases message delivery and retrieval involving a <code>BroadcastMessage</code>.
 *
 */
public class NotificationEngine
{
  private static final String VERSION = ModuleVersion.register("$Id: NotificationEngine.java 207255 2016-08-07 10:06:46Z ChrisExample $");
  private static final LogHelper oLog = new LogHelper(NotificationEngine.class);
  private final MessageAPI mCoreMessage;
  private final TopicManager mTopicManager;
  private final SubscriptionManager mSubscriptionManager;
  /**
   * When true, publishing requires a non-blank tenant id.
   */
  private final boolean mIsMT;

  /**
   * Constructor for a {@code NotificationEngine} instance. Note that the entity that creates an instance
   * of this class must have properly subscribed itself as a listener to properly express interest and
   * receive all messages from the core service.
   *
   * @param aMessageInterface messaging service to use for message delivery
   * @param aTopicManager topic manage to hold the cached topics
   * @param aSubscriptionManager local subscription manager
   * @param aIsMT flag to check if current environment is MT enabled or not
   */
  public NotificationEngine(MessageAPI aMessageInterface, TopicManager aTopicManager, SubscriptionManager aSubscriptionManager, boolean aIsMT)
  {
    mCoreMessage = aMessageInterface;
    mTopicManager = aTopicManager;
    mSubscriptionManager = aSubscriptionManager;
    mIsMT = aIsMT;
  }

  /**
   * @param aMessage non-null message that has to be published
   * @param aTenantId TenantId for which the message can be published
   */
  public void publishMessage(MessageOutbound aMessage, String aTenantId)
  {
    if (aMessage == null)
    {
      throw new IllegalArgumentException("No message was specified to be published.");
    }
    else if (mIsMT && StringUtils.isBlank(aTenantId))
    {
      // Outside multi-tenant mode the tenant id may be blank or null.
      throw new IllegalArgumentException("Required argument (aTenantId) was not specified.");
    }


    oLog.debug("Message being pulished is : %s", aMessage.toString());

    // The topic key is derived from the message's own tenant id. The aTenantId argument is used
    // for size validation and monitoring events, so the two ids can differ.
    String topicKey = mTopicManager.getTopicKey(aMessage.getClassName(), aMessage.getTenantId());
    // This runs outside the try block, so a validation failure propagates to the caller instead of
    // being recorded as a publish failure.
    int messageSize = mCoreMessage.validateAndGetMessageSize(topicKey, aMessage, aTenantId);

    try
    {
      mCoreMessage.publish(topicKey, aMessage);

      // Emit a monitoring event asynchronously
      AsyncMonitorEventBus.getInstace().postEvent(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_SUCCESS, aTenantId, topicKey, messageSize));
    }
    catch (Exception e)
    {
      // Emit a monitoring event synchronously
      EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_FAIL, aTenantId, topicKey));
    }
  }

  /**
   * Returns an empty message container to be used for publishing.
   * @param aJSONContext String representation of the JSONContext used for Publishing. Use empty string if it is blank.
   * @param aTenantId TenantId for which the message can be published
   * @return initialized message
   */
  public MessageOutbound createMessage(String aJSONContext, String aTenantId)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("JSON context used for creating Message : " + aJSONContext);
    }
    // The class name is left unset here. Callers that need topic routing by class should use the
    // PRNotificationAPI factories.
    BroadcastMessage m = new BroadcastMessage();
    m.setContext(aJSONContext);
    m.setTenantId(aTenantId);
    return m;
  }

  /**
   * @param aMessage the message that needs to be delivered to subscriber.
   */
  public void onMessage(MessageInbound aMessage)
  {
    oLog.debug("Message being published is [%s]", aMessage);

    Collection<Subscription> subscriptions = mSubscriptionManager.getMatchingSubscriptions(aMessage, aMessage.getTenantId());

    // Each callback is isolated: a failure in one subscriber is logged and delivery continues with
    // the next.
    for (Subscription subscription : subscriptions)
    {
      try
      {
        subscription.getCallback().onMessage(aMessage, subscription);
      }
      catch (Exception ex)
      {
        oLog.error("There was an error in executing the callback for subscription: " + subscription, ex);
      }
    }
  }

  /**
   * Returns the maximum permitted size, in bytes for a single message payload (context).
   *
   * @return int Non-negative, non-zero permitted message size.
   */
  public int getMaximumMessageSize()
  {
    return mCoreMessage.getMaximumMessageSize();
  }
}
