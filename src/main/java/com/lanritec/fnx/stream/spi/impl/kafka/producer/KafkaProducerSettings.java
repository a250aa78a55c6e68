/*
 * Derives the producer part of the Kafka client configuration from KafkaSettings. The constructor
 * resolves a maximum request size. That value backs getMaxMessageSize and is also the fallback for
 * max.request.size when buildSettings assembles the map. buildSettings first puts fixed keys with
 * hard-coded defaults, then the serializers, then a short list of settings that are copied only
 * when configured.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.producer;

import static org.apache.kafka.clients.producer.ProducerConfig.BATCH_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BUFFER_MEMORY_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_BLOCK_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_REQUEST_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;

import com.google.common.collect.ImmutableMap;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.CachedClientKafkaSettings;

import java.util.Optional;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducerSettings extends CachedClientKafkaSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducerSettings.class);
  private static final int MAX_REQUEST_SIZE_DEFAULT = 5_000_000;
  private static final String PRODUCER_CONFIG_PREFIX = "producer.";
  /**
   * These keys are copied into the producer map only when a value is configured. None of them
   * repeats a key already put by buildSettings, which matters because ImmutableMap.Builder.build
   * throws on duplicate keys.
   */
  private static final String[] PRODUCER_OPTIONAL_SETTINGS = {"request.timeout.ms",
      "delivery.timeout.ms",
      "compression.type",
      "max.in.flight.requests.per.connection",};

  /**
   * Resolved once at construction: 5,000,000 unless producer.max.request.size parses as an int.
   */
  private final int maxRequestSize;

  public KafkaProducerSettings(final KafkaSettings kafkaSettings) {
    super(kafkaSettings);
    this.maxRequestSize = initMaxMessageSize(kafkaSettings);
  }

  public int getMaxMessageSize() {
    return maxRequestSize;
  }

  @Override
  protected String getClientConfigPrefix() {
    return PRODUCER_CONFIG_PREFIX;
  }

  @Override
  protected ImmutableMap<String, Object> buildSettings() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
        .put(RETRIES_CONFIG, getClientSettingOrDefault("retries", "10"))
        .put(BATCH_SIZE_CONFIG, getClientSettingOrDefault("batch.size", "16384"))
        .put(LINGER_MS_CONFIG, getClientSettingOrDefault("linger.ms", "1"))
        .put(BUFFER_MEMORY_CONFIG, getClientSettingOrDefault("buffer.memory", "33554432"))
        .put(MAX_REQUEST_SIZE_CONFIG, getClientSettingOrDefault("max.request.size", String.valueOf(maxRequestSize)))
        .put(MAX_BLOCK_MS_CONFIG, getClientSettingOrDefault("max.block.ms", "30000"));

    // A configured serializer is passed on as its class-name string; otherwise the
    // ByteArraySerializer class itself is put, and the Kafka client accepts either form.
    String keySerializer = getClientSettingOrDefault("key.serializer", null);
    if (keySerializer != null) {
      builder.put("key.serializer", keySerializer);
    } else {
      builder.put("key.serializer", ByteArraySerializer.class);
    }

    String valueSerializer = getClientSettingOrDefault("value.serializer", null);
    if (valueSerializer != null) {
      builder.put("value.serializer", valueSerializer);
    } else {
      builder.put("value.serializer", ByteArraySerializer.class);
    }

    for (String setting : PRODUCER_OPTIONAL_SETTINGS) {
      // A null default means an absent setting adds no entry at all, rather than a null value that
      // the builder would reject.
      String settingValue = getClientSettingOrDefault(setting, null);
      if (settingValue != null) {
        builder.put(setting, settingValue);
      }
    }

    return builder.build();
  }

  private static int initMaxMessageSize(KafkaSettings settings) {
    // Read with the full producer prefix straight from KafkaSettings, not through
    // getClientSettingOrDefault.
    Optional<String> maxRequestSizeProperty = settings.get("producer.max.request.size");

    if (maxRequestSizeProperty.isPresent()) {
      try {
        return Integer.parseInt(maxRequestSizeProperty.get());
      } catch (NumberFormatException e) {
        LOGGER.error("Invalid max request size value '{}'. The default max request will be used '{}'.", maxRequestSizeProperty.get(), MAX_REQUEST_SIZE_DEFAULT);
        return MAX_REQUEST_SIZE_DEFAULT;
      }
    }

    return MAX_REQUEST_SIZE_DEFAULT;
  }
}
