/*
 * Turns the DeliveryStrategy chosen at construction into Kafka producer settings by looking it up
 * in a static table of settings constructors. The constructor rejects a null strategy, and each
 * translate() call builds and returns a new settings object.
 */
package com.lanritec.fnx.stream.spi.impl.settings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.lanritec.fnx.stream.spi.impl.settings.delivery.AtLeastOnceDeliverySettings;
import com.lanritec.fnx.stream.spi.impl.settings.delivery.AtMostOnceDeliverySettings;
import com.lanritec.fnx.stream.spi.impl.settings.delivery.DeliveryStrategySettings;
import com.lanritec.fnx.stream.spi.impl.settings.delivery.ExactlyOnceDeliverySettings;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;

import java.util.Map;
import java.util.function.Supplier;

public class DefaultDeliveryStrategyTranslator implements DeliveryStrategyTranslator {

  private final DeliveryStrategy deliveryStrategy;

  /**
   * Every strategy handed to the constructor needs an entry here, because translate() calls get()
   * on the lookup result with no null check.
   */
  private static final Map<DeliveryStrategy, Supplier<DeliveryStrategySettings>> mappings =
      ImmutableMap.<DeliveryStrategy, Supplier<DeliveryStrategySettings>>builder()
          .put(DeliveryStrategy.AtMostOnce, AtMostOnceDeliverySettings::new)
          .put(DeliveryStrategy.ExactlyOnce, ExactlyOnceDeliverySettings::new)
          .put(DeliveryStrategy.AtLeastOnce, AtLeastOnceDeliverySettings::new)
          .build();

  public DefaultDeliveryStrategyTranslator(DeliveryStrategy deliveryStrategy) {
    // Preconditions.checkArgument throws IllegalArgumentException, so a null strategy fails here
    // rather than later inside translate().
    Preconditions.checkArgument(deliveryStrategy != null);
    this.deliveryStrategy = deliveryStrategy;
  }

  @Override
  public DeliveryStrategySettings translate() {
    return mappings.get(deliveryStrategy).get();
  }
}
