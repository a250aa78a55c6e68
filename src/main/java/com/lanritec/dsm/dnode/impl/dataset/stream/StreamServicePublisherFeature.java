/*
 * Keeps one lazily created `Publisher` for a configured stream. `getPublisher` first creates the
 * stream, then a publisher using the chosen delivery strategy, and caches it.
 * `invalidatePublisher` clears the cache, so the next call repeats both steps.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.features.Feature;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamConfig;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StreamServicePublisherFeature implements Feature {
    /**
     * Applied to each of the two waits, so a first call can block for up to 20 seconds.
     */
    private static int STREAM_API_OPERATION_TIMEOUT_SEC = 10;

    private final StreamAPI streamAPI;
    private final DeliveryStrategy deliveryStrategy;
    private final StreamConfig streamConfig;
    private Publisher cachedPublisher;

    public StreamServicePublisherFeature(StreamAPI streamAPI, DeliveryStrategy deliveryStrategy, StreamConfig streamConfig) {
        this.streamAPI = streamAPI;
        this.deliveryStrategy = deliveryStrategy;
        this.streamConfig = streamConfig;
    }

    /**
     * Returns the cached publisher for the configured stream, creating the stream and the publisher
     * with the requested delivery strategy when none is cached.
     */
    public Publisher getPublisher() throws ExecutionException, InterruptedException, TimeoutException {
        // The local copy is what gets returned, even if the cache is cleared during the call.
        Publisher publisher = cachedPublisher;
        if (publisher == null) {
            // Creates the stream before the publisher, waiting at most the timeout. The publisher
            // creation below waits at most the same timeout.
            streamAPI.create().stream(streamConfig.getStreamName(), streamConfig.getCategory().getName())
                    .get(STREAM_API_OPERATION_TIMEOUT_SEC, TimeUnit.SECONDS);

            PublisherConfig config = PublisherConfig.forStream(streamConfig.getStreamName())
                    .withDeliveryStrategy(deliveryStrategy)
                    .create();
            // The publisher is named after the stream, for example "Publisher[orders]".
            publisher = streamAPI.create().publisher(String.format("Publisher[%s]", streamConfig.getStreamName()), config)
                    .get(STREAM_API_OPERATION_TIMEOUT_SEC, TimeUnit.SECONDS);
            // Cached only after both steps succeed; any exception leaves the cache empty, so the
            // next call retries from stream creation.
            cachedPublisher = publisher;
        }
        return publisher;
    }

    public void invalidatePublisher() {
        cachedPublisher = null;
    }

    @Override
    public Class<? extends Feature> featureClass() {
        return StreamServicePublisherFeature.class;
    }

}
