/*
 * Contract for a delivery strategy's Kafka producer properties, with shared string values for acks
 * and idempotence.
 */
package com.lanritec.fnx.stream.spi.impl.settings.delivery;

import java.util.Map;

public interface DeliveryStrategySettings {

  String ACKS_ALL = "all";
  String ACKS_1 = "1";
  String ENABLE_IDEMPOTENCE = "true";

  boolean isIdempotent();

  Map<String, String> settings();

}
