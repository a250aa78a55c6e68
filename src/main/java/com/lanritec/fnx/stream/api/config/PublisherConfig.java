/*
 * Immutable publisher settings built through a nested builder: forStream fixes the stream name,
 * the builder defaults the delivery strategy to AtMostOnce until withDeliveryStrategy replaces it,
 * and create copies both values into a new config. Equality and hashing use exactly those two
 * fields.
 */
package com.lanritec.fnx.stream.api.config;

import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;

import java.util.Objects;

public class PublisherConfig {
  private static final DeliveryStrategy defaultDeliveryStrategy = DeliveryStrategy.AtMostOnce;
  private final String streamName;
  private final DeliveryStrategy deliveryStrategy;


  public PublisherConfig(Builder builder) {
    this.streamName = builder.getStreamName();
    this.deliveryStrategy = builder.getDeliveryStrategy();
  }

  public static Builder forStream(String streamName) {
    return new Builder(streamName);
  }

  public String getStream() {
    return streamName;
  }

  public DeliveryStrategy getDeliveryStrategy() {
    return deliveryStrategy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PublisherConfig that = (PublisherConfig) o;
    // Delivery strategies are compared with ==, so two configs for the same stream are equal and
    // hash alike only when they hold the same strategy instance.
    return Objects.equals(streamName, that.streamName) && deliveryStrategy == that.deliveryStrategy;
  }

  @Override
  public int hashCode() {
    return Objects.hash(streamName, deliveryStrategy);
  }

  public static class Builder {

    private final String streamName;
    private DeliveryStrategy deliveryStrategy;

    private Builder(String streamName) {
      this.streamName = streamName;
      this.deliveryStrategy = PublisherConfig.defaultDeliveryStrategy;

    }

    /**
     * Last call wins; the builder can be reused, and each create() snapshots its current values.
     */
    public Builder withDeliveryStrategy(DeliveryStrategy deliveryStrategy) {
      this.deliveryStrategy = deliveryStrategy;
      return this;
    }

    public DeliveryStrategy getDeliveryStrategy() {
      return deliveryStrategy;
    }

    public PublisherConfig create() {
      return new PublisherConfig(this);
    }

    public String getStreamName() {
      return streamName;
    }


  }
}
