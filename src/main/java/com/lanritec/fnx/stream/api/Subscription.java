/*
 * Creates subscribers for one named subscription. Each subscriber is first registered with the
 * stream service through a blocking create request. It is then wrapped in a PollingSubscriber
 * together with its starting offsets, which are fetched from the service only when the config asks
 * for the Custom starting strategy and are null otherwise. subscribe also wraps the polling
 * subscriber in a Subscriber and starts it with the handler before returning.
 */
package com.lanritec.fnx.stream.api;

import com.lanritec.fnx.stream.api.config.SubscriberConfig;
import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;
import com.lanritec.fnx.stream.spi.model.SubscriptionModel;
import com.lanritec.fnx.stream.spi.request.CreateSubscriberRequest;
import com.lanritec.fnx.stream.spi.response.CreateSubscriberResponse;

import java.util.Map;

public final class Subscription {

    private final String name;

    private final StreamSPI spi;
    private final SubscriptionModel subscriptionModel;

    public Subscription(StreamSPI spi, String name, SubscriptionModel subscriptionModel) {
        this.name = name;
        this.spi = spi;
        this.subscriptionModel = subscriptionModel;
    }

    /**
     * Creates a PollingSubscriber with the specified config
     * @param config the SubscriberConfig to be used
     * @return the PollingSubscriber
     */
    public PollingSubscriber pollingSubscriber(SubscriberConfig config) {
        CreateSubscriberResponse response = createSubscriber(config);
        // The offsets are fetched after the subscriber exists because the fetch request carries
        // the id the service has just assigned.
        return new PollingSubscriber(spi, name, response.getSubscriberId(), getStartingOffsets(response.getSubscriberId(), config));
    }

    /**
     * Creates an Asynchronous Subscriber with the specified config and begins polling
     * @param config the SubscriberConfig to be used
     * @param messageHandler a MessageHandler to be used to process polled messages
     * @return the Subscriber
     */
    public Subscriber subscribe(SubscriberConfig config, MessageHandler messageHandler) {
        CreateSubscriberResponse response = createSubscriber(config);
        Subscriber subscriber = new Subscriber(new PollingSubscriber(spi, name, response.getSubscriberId(), getStartingOffsets(response.getSubscriberId(), config)));
        subscriber.start(messageHandler);
        return subscriber;
    }

    private CreateSubscriberResponse createSubscriber(SubscriberConfig config) {
        // A Custom starting strategy is rejected for a Persistent subscription before anything is
        // sent, so no subscriber is created in that case.
        if(config.getStartingStrategy() == StartingStrategy.Custom && this.subscriptionModel == SubscriptionModel.Persistent) {
            throw new StreamServiceException(ExceptionType.SUBSCRIBER_CUSTOM_STRATEGY_WITH_PERSISTENT_SUBSCRIPTION);
        }

        // The config's streams, tags, strategy and acknowledgement mode go into the request, while
        // the subscription name comes from this object, not from the config.
        CreateSubscriberRequest createSubscriberRequest = CreateSubscriberRequest.builder().setAcknowledgement(config.getAcknowledgement())
                .setSubscriptionName(this.name)
                .setStreams(config.getStreams())
                .setStartingStrategy(config.getStartingStrategy())
                .setTags(config.getTags())
                .setAcknowledgement(config.getAcknowledgement())
                .build();
        // join blocks until the service answers and rethrows a failure wrapped in a
        // CompletionException.
        return spi.<CreateSubscriberResponse>execute(createSubscriberRequest).join();
    }

    Map<String, Map<Integer, Long>> getStartingOffsets(String subscriberId, SubscriberConfig config) {
        // Null here means the PollingSubscriber passes null offsets with each poll and skips
        // offset tracking.
        Map<String, Map<Integer, Long>> startingOffsets = null;
        if (config.getStartingStrategy() == StartingStrategy.Custom) {
            startingOffsets = new OffsetFetcher(spi).getStartingOffsets(this.name, subscriberId, config.getOffsets());
        }

        return startingOffsets;
    }

}
