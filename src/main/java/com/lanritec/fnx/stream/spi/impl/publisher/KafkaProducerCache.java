/*
 * Shares KafkaProducer instances across callers. A Guava LoadingCache builds one producer per
 * topic-and-properties key on first use, and createProducer acquires a reference and wraps it in a
 * OneUseKafkaProducer. Expiry, the size cap of 100 entries and invalidate all fire the removal
 * listener, which closes the reference-counted wrapper. createProducer repeats the lookup until
 * acquire succeeds, so a refused acquire leads to a new lookup.
 */
package com.lanritec.fnx.stream.spi.impl.publisher;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;

/**
 * Cache of Kafka {@link Producer} instances keyed by topic name and producer properties.
 * Cached producers are reference counted and handed out wrapped in single-use producers.
 */
public class KafkaProducerCache {

    /**
     * The key compares the topic and every property, so two callers with the same topic but
     * different properties get separate producers.
     */
    private final LoadingCache<ProducerMetadata, ReferenceCountedKafkaProducer<byte[], byte[]>> cache;

    public KafkaProducerCache() {

        this.cache = CacheBuilder.newBuilder()
                .maximumSize(100)
                // a producer is removed from the cache after 5 minutes without access
                .expireAfterAccess(300, TimeUnit.SECONDS)
                .removalListener(notification ->
                        ((ReferenceCountedKafkaProducer<byte[], byte[]>) notification.getValue()).close())
                .build(new CacheLoader<ProducerMetadata, ReferenceCountedKafkaProducer<byte[], byte[]>>() {
                    @Override
                    public ReferenceCountedKafkaProducer<byte[], byte[]> load(ProducerMetadata producerMetadata) {
                        // The producer is built only from the properties; the topic only keeps
                        // cache keys apart.
                        return new ReferenceCountedKafkaProducer<>(new KafkaProducer<>(producerMetadata.properties));
                    }
                });
    }

    /**
     * Returns a single-use producer backed by a cached producer for the given topic and properties,
     * creating the cached producer if needed.
     */
    public Producer<byte[], byte[]> createProducer(String topicName, Properties properties) {
        try {
            ReferenceCountedKafkaProducer<byte[], byte[]> producer = null;
            boolean isAcquired = false;
            // cache.get returns the existing entry when one is present and loads a new producer
            // otherwise; the loop ends at the first successful acquire.
            while (!isAcquired) {
                // The key holds the caller's Properties object itself, not a copy, so changing it
                // later changes the key's hash and equality.
                producer = cache.get(new ProducerMetadata(topicName, properties));
                isAcquired = producer.acquire();
            }
            return new OneUseKafkaProducer<>(producer);
        } catch (ExecutionException e) {
            throw new KafkaCreateProducerException("Could not create Kafka producer", e);
        }
    }

    public long size() {
        return cache.size();
    }

    /**
     * Removes every entry, so the removal listener closes each cached producer.
     */
    public void invalidate() {
        cache.invalidateAll();
    }

    boolean isCacheEmpty() {
        return cache.size() == 0;
    }

    private class ProducerMetadata {

        private final String topicName;
        private final Properties properties;

        public ProducerMetadata(String topicName, Properties producerProperties) {
            this.topicName = topicName;
            this.properties = producerProperties;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProducerMetadata that = (ProducerMetadata) o;
            return Objects.equals(topicName, that.topicName) &&
                    Objects.equals(properties, that.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(topicName, properties);
        }
    }

}
