package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to be implemented as a contract between the Notification module and the entity that wants
 * to determine an incoming message should be delivered to this "subscriptionCondition" or not. It
 * basically provides the hook for client subscriptions to allow the engine to properly dispatch a message
 * to this subscription.
 *
 */
public interface SubscriptionCondition
{
  /**
   * evaluate decides delivery for a single subscription. Keep it quick and free of side effects,
   * since it may run for every inbound message of the subscribed class.
   */
  final String VERSION = ModuleVersion.register("$Id: SubscriptionCondition.java 205764 2016-07-28 11:42:33Z AlexSample $");
  /**
   * This method has to be implemented to evaluate an incoming message to determine if this
   * subscription should be triggered.
   * @param aMessage Inbound message for which evaluation has to be done.
   * @return boolean - true, if the message is to be delivered to this subscription.
   */
  public boolean evaluate(MessageInbound aMessage);
}
