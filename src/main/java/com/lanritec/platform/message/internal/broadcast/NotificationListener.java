package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

/**
 * {@code NotificationListener} is a listener that gets notified when a message arrives within the queue for which it has subscribed.
 * The main responsibility of a {@code NotificationListener} is to notify the {@code NotificationEngine} when a message is received and do nothing further.
 *
 */
public class NotificationListener implements MessageHandler<MessageInbound>
{
  private static final String VERSION = ModuleVersion.register("$Id: NotificationListener.java 205764 2016-07-28 11:42:33Z AlexSample $");
  private static final LogHelper oLog = new LogHelper(NotificationListener.class);
  private NotificationEngine mNotificationEngine;
  /**
   * The field is volatile so that registration on one thread is seen by the messaging threads
   * calling onMessage. The engine is written before the flag is set.
   */
  private volatile boolean mRegistered;

  /**
   * Constructor.
   */
  public NotificationListener()
  {
  }

  /**
   *
   * Register a notification engine to be notified if anything is dropped down. Only one engine can ever be notified.
   *
   * @param aNotificationEngine must be non-null.
   */
  public void registerNotificationEngine(NotificationEngine aNotificationEngine)
  {
    mNotificationEngine = aNotificationEngine;
    mRegistered = true;
  }

  /**
   * When a message arrives within the queue, this method will be invoked with a message.
   * It is the method's responsibility to dispatch or funnel this message to a listening party.
   *
   * @param msg Incoming message.
   */
  public void onMessage(MessageInbound msg)
  {
    oLog.debug("Message being published is [%s]", msg);

    if (!mRegistered)
    {
      throw new IllegalStateException("A notification engine instance is not associated with this listener.");
    }

    // The message is wrapped before being handed to the engine, so subscribers receive an
    // ImmutableMessage rather than the caller's object.
    mNotificationEngine.onMessage(new ImmutableMessage(msg));
  }
}
