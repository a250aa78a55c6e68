/*
 * Opens the broadcast topic for one key when constructed and stops it through close; the listener
 * is the topic's callback, so this object only keeps the topic handle for stopping.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.message.broadcast.MessageInbound;

/**
 * Broadcast channel for one topic key: the topic is created through the core message API with the
 * notification listener as its callback, so every message published on the key reaches the
 * notification engine of this node.
 */
public class BroadcastCommunication implements DistributedCommunication
{
  private final PRTopic<MessageInbound> mTopic;

  public BroadcastCommunication(MessageAPI aCoreMessage, String aTopicKey, NotificationListener aListener)
  {
    // Every setting goes on the config before createTopic builds the topic from it; the message
    // type fixes the payload class as MessageInbound.
    PRTopicConfig<MessageInbound> config = aCoreMessage.getNewBroadcastTopicConfig();
    config.setTopicName(aTopicKey);
    config.setCallback(aListener);
    config.setMessageType(MessageInbound.class);
    mTopic = aCoreMessage.createTopic(config);
  }

  @Override
  public void close()
  {
    mTopic.stopListening();
  }
}
