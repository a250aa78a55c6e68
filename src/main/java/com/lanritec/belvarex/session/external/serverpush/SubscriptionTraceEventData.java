/*
 * Carries the details of a push subscription to the tracer as plain strings. All five values are
 * fixed in the constructor and only read back through getters. No value is checked or converted,
 * so nulls pass through unchanged.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What the tracer shows of a push subscription that an event reached: the subscription's class
 * and id, the subscriber's event data, its condition and the stack where it subscribed.
 */
public class SubscriptionTraceEventData
{
  /**
   * Private and never read here; it is kept only for the registration call it makes when the class
   * loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mClassName;
  private final String mSubscriptionId;
  private final String mSubscriberEventData;
  private final String mConditionValue;
  private final String mStackTrace;

  /**
   * The arguments are stored in this order: class name, subscription id, subscriber event data,
   * condition value, stack trace.
   */
  public SubscriptionTraceEventData(String aClassName, String aSubscriptionId, String aSubscriberEventData,
                                    String aConditionValue, String aStackTrace)
  {
    mClassName = aClassName;
    mSubscriptionId = aSubscriptionId;
    mSubscriberEventData = aSubscriberEventData;
    mConditionValue = aConditionValue;
    mStackTrace = aStackTrace;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public String getSubscriptionId()
  {
    return mSubscriptionId;
  }

  public String getSubscriberEventData()
  {
    return mSubscriberEventData;
  }

  public String getConditionValue()
  {
    return mConditionValue;
  }

  public String getStackTrace()
  {
    return mStackTrace;
  }
}
