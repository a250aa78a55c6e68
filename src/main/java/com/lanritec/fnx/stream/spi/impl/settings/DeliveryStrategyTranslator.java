package com.lanritec.fnx.stream.spi.impl.settings;

import com.lanritec.fnx.stream.spi.impl.settings.delivery.DeliveryStrategySettings;

/**
 * Used to translate the delivery strategy model into native Kafka producer settings e.g. "acks", etc
 */
public interface DeliveryStrategyTranslator {

  /**
   * Each call may return a new settings instance.
   */
  DeliveryStrategySettings translate();

}
