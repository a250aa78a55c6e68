/*
 * Handles a request to close a subscriber: it looks up the subscriber's stored metadata, runs the
 * acknowledgement commit step, then closes the consumer, all through the shared
 * SubscriberRequestProcessor helpers. The work runs on the calling thread, and the result is an
 * already completed future.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.request.CloseSubscriberRequest;
import com.lanritec.fnx.stream.spi.response.CloseSubscriberResponse;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.util.concurrent.CompletableFuture;

public class CloseSubscriberRequestProcessor extends SubscriberRequestProcessor implements
        RequestProcessor<CloseSubscriberRequest, CloseSubscriberResponse> {

    public CloseSubscriberRequestProcessor(KafkaServer kafkaServer, Repository<SubscriberMetadata> subscriberRepository) {
        super(kafkaServer, subscriberRepository);
    }

    @Override
    public CompletableFuture<CloseSubscriberResponse> execute(CloseSubscriberRequest request) {
        try {
            SubscriberMetadata subscriberMetadata = getSubscriberDetails(request.getSubscriptionName(), request.getSubscriberId());

            // Ordered before closeConsumer, so this step runs before the subscriber's consumer is
            // closed.
            commitIfAcknowledgementAuto(request.getSubscriptionName(), request.getSubscriberId(), subscriberMetadata);

            closeConsumer(request.getSubscriptionName(), request.getSubscriberId(), subscriberMetadata);

            return CompletableFuture.completedFuture(new CloseSubscriberResponse());
        } catch (StreamServiceException e) {
            return CompletableFutureUtils.completeExceptionally(e);
        } catch (Exception e) {
            return CompletableFutureUtils.completeExceptionally(StreamServiceExceptions.translate(e));
        }
    }
}
