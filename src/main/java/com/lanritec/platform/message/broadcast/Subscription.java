/*
 * Holds one subscriber's class name, tenant, optional condition and callback; matches decides
 * whether an inbound message is for it, first by class name and then by the condition, while the
 * id is assigned after construction.
 */
package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.session.external.serverpush.monitor.ISubscription;

/**
 * A module's subscription to the messages of a class (and tenant): the messages its condition
 * accepts are handed to its callback.
 */
public class Subscription implements ISubscription
{
  /**
   * Not final: it stays null until setSubscriptionId is called, and toString shows null until
   * then.
   */
  private String subscriptionId;
  private final String className;
  private final String tenantId;
  private final SubscriptionCondition condition;
  private final NotificationAwareModule callback;

  public Subscription(String aClassName, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId)
  {
    className = aClassName;
    condition = aCondition;
    callback = aCallback;
    tenantId = aTenantId;
  }

  @Override
  public String getSubscriptionId()
  {
    return subscriptionId;
  }

  public void setSubscriptionId(String aSubscriptionId)
  {
    subscriptionId = aSubscriptionId;
  }

  @Override
  public String getTenantId()
  {
    return tenantId;
  }

  @Override
  public String getClassName()
  {
    return className;
  }

  public SubscriptionCondition getCondition()
  {
    return condition;
  }

  public NotificationAwareModule getCallback()
  {
    return callback;
  }

  /**
   * @return true when the message is of the subscription's class and its condition (if any)
   *         accepts it
   */
  public boolean matches(MessageInbound aMessage)
  {
    // A null className matches nothing, and neither does a message whose class name is null, since
    // equalsIgnoreCase returns false for null; a subscription for Work-Item matches a message of
    // class work-item, after which a null condition accepts it and any other condition decides.
    return className != null && className.equalsIgnoreCase(aMessage.getClassName()) && (condition == null || condition.evaluate(aMessage));
  }

  @Override
  public String toString()
  {
    return "Subscription{id=" + subscriptionId + ", class=" + className + ", tenant=" + tenantId + '}';
  }
}
