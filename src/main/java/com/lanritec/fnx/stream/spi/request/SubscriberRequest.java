/*
 * Abstract base for requests aimed at one subscriber. It holds the subscription name and
 * subscriber id, both fixed by the constructor.
 */
package com.lanritec.fnx.stream.spi.request;

public abstract class SubscriberRequest {
  private final String subscriptionName;

  private final String subscriberId;

  public SubscriberRequest(String subscriptionName, String subscriberId) {
    this.subscriptionName = subscriptionName;
    this.subscriberId = subscriberId;
  }

  public String getSubscriptionName() {
    return subscriptionName;
  }

  public String getSubscriberId() {
    return subscriberId;
  }
}
