/*
 * Holds three CachedRepository instances, one each for publisher settings, subscription settings
 * and subscriber metadata. Each is backed by the byte-array map that SPIContext returns for a
 * fixed name. A new ConcurrentHashMap is offered for that name through registerIfAbsent before the
 * lookup. Each repository keeps its own cache in front of that map.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import com.lanritec.fnx.stream.spi.SPIContext;
import com.lanritec.fnx.stream.spi.impl.CachedRepository;
import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriptionSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPIRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(SPIRepository.class);

    private final CachedRepository<PublisherSettings> publishersRepository;
    private final CachedRepository<SubscriptionSettings> subscriptionsRepository;
    private final CachedRepository<SubscriberMetadata> subscriberRepository;

    @SuppressWarnings("unchecked")
    public SPIRepository() {
        SPIContext.registerIfAbsent("PublisherConfig", new ConcurrentHashMap<>());
        SPIContext.registerIfAbsent("SubscriptionConfig", new ConcurrentHashMap<>());
        SPIContext.registerIfAbsent("SubscriberConfig", new ConcurrentHashMap<>());
        // The unchecked cast assumes the registered value is a Map from String to byte[].
        this.publishersRepository = new CachedRepository<>((Map<String, byte[]>) SPIContext.get("PublisherConfig"));
        this.subscriptionsRepository = new CachedRepository<>((Map<String, byte[]>) SPIContext.get("SubscriptionConfig"));
        this.subscriberRepository = new CachedRepository<>((Map<String, byte[]>) SPIContext.get("SubscriberConfig"));
    }

    public CachedRepository<PublisherSettings> getPublishersRepository() {
        return publishersRepository;
    }

    public CachedRepository<SubscriptionSettings> getSubscriptionsRepository() {
        return subscriptionsRepository;
    }

    public CachedRepository<SubscriberMetadata> getSubscribersRepository() {
        return subscriberRepository;
    }

    /**
     * Only subscriber metadata is written back here; the publisher and subscription caches are not
     * flushed.
     */
    public void flush() {
        try {
            subscriberRepository.flush();
        } catch (Throwable t) {
            LOGGER.warn("Unable to push changed repository objects", t);
        }
    }
}
