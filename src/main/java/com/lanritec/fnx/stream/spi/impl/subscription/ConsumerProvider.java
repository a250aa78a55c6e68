/*
 * Pools Kafka consumers by subscriber id and records in a second map whether each one is currently
 * borrowed (true) or returned (false). getConsumer marks the id as borrowed and reuses the cached
 * consumer only while its Properties equal the requested ones; otherwise it closes that consumer
 * and caches a new one. A null id gets a fresh consumer that is never cached. returnConsumer marks
 * the consumer as free, or closes it if it is untracked or the provider is closing. invalidateAll
 * closes only consumers that are returned, so borrowed ones are closed when they come back.
 */
package com.lanritec.fnx.stream.spi.impl.subscription;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerProvider.class);

  private final Map<String, ConsumerWithProperties> cache = new ConcurrentHashMap<>();
  private final Map<String, Boolean> borrowMap = new ConcurrentHashMap<>();

  /**
   * Volatile so that returnConsumer calls on other threads see the flag as soon as invalidateAll
   * sets it.
   */
  private volatile boolean isClosing;

  public Consumer<byte[], byte[]> getConsumer(String subscriberId, Properties properties) {
    if (subscriberId == null) {
      return new KafkaConsumer<>(properties);
    }
    borrowMap.put(subscriberId, true);
    ConsumerWithProperties consumerWithProperties = cache.computeIfAbsent(subscriberId,
        s -> new ConsumerWithProperties(new KafkaConsumer<>(properties), properties));
    // Properties equality compares all entries, so changing any setting for the same id replaces
    // the consumer.
    if (consumerWithProperties.getConsumerProperties().equals(properties)) {
      return consumerWithProperties.getConsumer();
    }
    invalidateConsumer(subscriberId);
    return cache.computeIfAbsent(subscriberId,
        s -> new ConsumerWithProperties(new KafkaConsumer<>(properties), properties)).getConsumer();
  }

  public void invalidateConsumer(String id) {
    // A null or empty id does nothing, which lets returnConsumer pass on ids from uncached
    // consumers.
    if (null == id || id.isEmpty()) {
      return;
    }
    ConsumerWithProperties consumerWithProperties = cache.remove(id);
    try {
      if (consumerWithProperties != null && consumerWithProperties.getConsumer() != null) {
        consumerWithProperties.getConsumer().close();
      }
    } finally {
      // The borrow mark is cleared in finally, so it is removed even when close() throws.
      borrowMap.remove(id);
    }
  }

  public void invalidateAll() {
    isClosing = true;
    for (Map.Entry<String, Boolean> entry : borrowMap.entrySet()) {
      // remove returns the current mark, and ConcurrentHashMap allows removal while iterating. A
      // borrowed entry is only dropped here, so its later returnConsumer finds no mark and closes
      // it.
      Boolean borrowed = borrowMap.remove(entry.getKey());
      if (borrowed != null && borrowed.equals(false)) {
        try {
          invalidateConsumer(entry.getKey());
        } catch (Exception ex) {
          LOGGER.error("Caught exception while closing the consumer: " + entry.getKey(), ex);
        }
      }
    }
  }

  public void returnConsumer(String id) {
    if (borrowMap.get(id) == null || isClosing) {
      invalidateConsumer(id);
    } else {
      borrowMap.put(id, false);
    }
  }

  private class ConsumerWithProperties {

    private final Consumer<byte[], byte[]> consumer;
    private final Properties consumerProperties;

    ConsumerWithProperties(Consumer<byte[], byte[]> consumer, Properties consumerProperties) {
      this.consumer = consumer;
      this.consumerProperties = consumerProperties;
    }

    public Consumer<byte[], byte[]> getConsumer() {
      return consumer;
    }

    public Properties getConsumerProperties() {
      return consumerProperties;
    }
  }
}
