/*
 * Joins a messaging-manager topic to the callback processor: the constructor registers a receiver
 * that queues each arriving message under the topic name, publish goes straight to the messenger,
 * and stopListening undoes both the registration and the processor's callback for the name.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.message.internal.CallbackProcessor;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * A topic of the messaging manager. Messages arriving on it are queued on the callback processor
 * under the topic name, which runs the callback registered for that name on its own threads.
 */
public class BroadcastTopic<E extends Serializable> implements PRTopic<E>
{
  private final String mTopicName;
  private final IMessenger<E> mMessenger;
  private final CallbackProcessor mCallbackProcessor;
  private final MessageHandler<E> mReceiver;

  public BroadcastTopic(IMessagingManager aMessageManager, PRTopicConfig aConfig, CallbackProcessor aCallbackProcessor)
  {
    mTopicName = aConfig.getTopicName();
    mCallbackProcessor = aCallbackProcessor;
    mMessenger = aMessageManager.getTopic(mTopicName, (Class<E>) aConfig.getMessageType());
    mReceiver = new MessageHandler<E>()
      {
        @Override
        public void onMessage(E aMessage)
        {
          // The receiver does no handling itself; handling moves to whatever the callback
          // processor runs for this topic name.
          mCallbackProcessor.addMessage(mTopicName, aMessage);
        }
      };
    mMessenger.registerHandler(mReceiver);
  }

  @Override
  public void publish(E aMessage)
  {
    mMessenger.publish(aMessage);
  }

  @Override
  public void stopListening()
  {
    // Unregistering first stops new messages from being queued before the name's callback is
    // removed.
    mMessenger.unregisterHandler(mReceiver);
    mCallbackProcessor.removeCallback(mTopicName);
  }
}
