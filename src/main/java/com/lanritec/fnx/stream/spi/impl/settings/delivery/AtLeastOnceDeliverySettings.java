/*
 * Supplies the at-least-once producer settings: acks set to all, idempotence reported as off, and
 * enable.idempotence left out of the map.
 */
package com.lanritec.fnx.stream.spi.impl.settings.delivery;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;

public class AtLeastOnceDeliverySettings implements DeliveryStrategySettings {

  @Override
  public boolean isIdempotent() {
    return false;
  }

  @Override
  public Map<String, String> settings() {
    return ImmutableMap.of(
        ProducerConfig.ACKS_CONFIG, ACKS_ALL
    );
  }
}
