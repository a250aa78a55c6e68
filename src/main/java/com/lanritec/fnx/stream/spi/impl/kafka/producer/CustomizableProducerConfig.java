/*
 * Builds the Kafka producer Properties for one stream by merging the delivery strategy's settings
 * with caller-supplied defaults. The defaults are copied first. When the strategy is idempotent,
 * the in-flight-requests and retries keys are removed from the copy before the merge.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.producer;

import static org.apache.kafka.clients.producer.ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;

import com.lanritec.fnx.stream.spi.impl.settings.delivery.DeliveryStrategySettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizableProducerConfig {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomizableProducerConfig.class);

  private final DeliveryStrategySettings deliveryStrategySettings;
  private final String streamName;

  public CustomizableProducerConfig(String streamName, DeliveryStrategySettings deliveryStrategySettings) {
    this.streamName = streamName;
    this.deliveryStrategySettings = deliveryStrategySettings;
  }

  public Properties getProducerProperties(Map<String, Object> defaultProperties) {
    Properties p = new Properties();
    p.putAll(deliveryStrategySettings.settings());
    // Added second, so a default overrides a delivery strategy setting with the same key; only the
    // idempotence-related keys are kept out, by validateSettings.
    p.putAll(validateSettings(defaultProperties));

    return p;
  }

  public String getStreamName() {
    return streamName;
  }

  private Map<String, Object> validateSettings(Map<String, Object> settings) {
    // Works on a copy, so removing keys never changes the caller's map.
    final Map<String, Object> clonedSettings = new HashMap<>(settings);
    if (deliveryStrategySettings.isIdempotent()) {
      LOGGER.info("Removing the settings {} and {} from config in order to  enable idempotence", MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, RETRIES_CONFIG);
      clonedSettings.remove(MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION);
      clonedSettings.remove(RETRIES_CONFIG);
    }
    return clonedSettings;
  }
}
