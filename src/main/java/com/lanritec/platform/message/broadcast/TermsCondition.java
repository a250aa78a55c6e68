/*
 * Accepts a message when its context holds, at one property path, any of a fixed list of values;
 * the test itself is left to the message's containsAny.
 */
package com.lanritec.platform.message.broadcast;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition of a subscription to the messages whose context has, at a property, any of a list
 * of values (the messages about some work items of a class, say).
 */
public class TermsCondition implements SubscriptionCondition
{
  private final String mPath;
  private final List<String> mValues;

  /**
   * @param aPath the property of the message context that is tested
   * @param aValues the values any one of which it must have
   */
  public TermsCondition(String aPath, List<String> aValues)
  {
    mPath = aPath;
    // Copied, so later changes to the caller's list do not alter the condition; a null list
    // becomes empty, which BroadcastMessage.containsAny never matches.
    mValues = aValues == null ? new ArrayList<String>() : new ArrayList<String>(aValues);
  }

  @Override
  public boolean evaluate(MessageInbound aMessage)
  {
    return aMessage.containsAny(mPath, mValues);
  }

  @Override
  public String toString()
  {
    return mPath + " in " + mValues;
  }
}
