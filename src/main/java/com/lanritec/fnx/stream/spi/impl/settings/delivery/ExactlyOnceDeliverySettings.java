/*
 * Supplies the exactly-once producer settings, acks=all plus enable.idempotence=true; unlike the
 * at-least-once and at-most-once settings, isIdempotent() returns true here.
 */
package com.lanritec.fnx.stream.spi.impl.settings.delivery;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;

public class ExactlyOnceDeliverySettings implements DeliveryStrategySettings {

  @Override
  public boolean isIdempotent() {
    return true;
  }

  @Override
  public Map<String, String> settings() {
    return ImmutableMap.of(
        ProducerConfig.ACKS_CONFIG, ACKS_ALL,
        ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, ENABLE_IDEMPOTENCE
    );
  }
}
