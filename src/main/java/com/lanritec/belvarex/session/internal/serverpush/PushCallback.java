/*
 * Connects the notification engine to push delivery. The engine calls onMessage for each message
 * that matches a subscription. This module then passes the message, together with the push
 * subscription it was built for, to the shared handler. Both fields are fixed at construction, so
 * one instance serves exactly one push subscription.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;

/**
 * The module the notification engine calls for a push subscription: each message published for
 * the subscription's class and condition is handed to the push handler, which turns it into the
 * response sent to the subscribing client.
 */
public class PushCallback implements NotificationAwareModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(PushCallback.class);

  private final PushHandler mHandler;

  private final SubscriptionData mSubscription;

  public PushCallback(PushHandler aHandler, SubscriptionData aSubscription)
  {
    mHandler = aHandler;
    mSubscription = aSubscription;
  }

  @Override
  public void onMessage(MessageInbound aMessage, Subscription aSubscription)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Push message of class " + aMessage.getClassName() + " for subscription " + mSubscription.getSubscriptionId()
          + " (notification subscription " + aSubscription.getSubscriptionId() + ")");
    }
    // The handler gets the push subscription held here, not the engine's Subscription argument, so
    // it addresses the push client that subscribed. The engine's own subscription id appears only
    // in the debug log.
    mHandler.handleResponse(aMessage, mSubscription);
  }
}
