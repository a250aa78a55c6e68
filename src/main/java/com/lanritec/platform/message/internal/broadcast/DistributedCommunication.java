package com.lanritec.platform.message.internal.broadcast;

/**
 * A channel opened on the cluster for one topic key; TopicManager keeps one per subscribed topic
 * and closes it when the last subscription for the topic goes.
 */
public interface DistributedCommunication
{
  /** Stops listening on the channel's topic. */
  void close();
}
