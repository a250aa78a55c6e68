/*
 * Accepts every message, so a Subscription holding it selects messages by class name alone.
 */
package com.lanritec.platform.message.broadcast;

/**
 * The condition of a subscription without terms: every message of the subscribed class is
 * delivered.
 */
public class MatchAllCondition implements SubscriptionCondition
{
  @Override
  public boolean evaluate(MessageInbound aMessage)
  {
    return true;
  }

  @Override
  public String toString()
  {
    return "all";
  }
}
