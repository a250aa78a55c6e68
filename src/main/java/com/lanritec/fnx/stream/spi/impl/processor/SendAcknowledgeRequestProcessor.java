/*
 * Handles an acknowledgement on the caller's thread. It looks up the subscriber's metadata, hands
 * it to commitAsync, clears its uncommitted offsets and returns a future that is already
 * completed. Nothing is thrown to the caller: a StreamServiceException is passed through as it is,
 * and any other exception is translated first, both as a future that has already failed.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.request.SendAcknowledgeRequest;
import com.lanritec.fnx.stream.spi.response.SendAcknowledgeResponse;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.util.concurrent.CompletableFuture;

/**
 * Acknowledges the messages a subscriber has received so far: commits their offsets for the
 * subscription, so they are not delivered again.
 */
public class SendAcknowledgeRequestProcessor extends SubscriberRequestProcessor implements
        RequestProcessor<SendAcknowledgeRequest, SendAcknowledgeResponse> {

    public SendAcknowledgeRequestProcessor(KafkaServer kafkaServer, Repository<SubscriberMetadata> subscriberRepository) {
        super(kafkaServer, subscriberRepository);
    }

    @Override
    public CompletableFuture<SendAcknowledgeResponse> execute(SendAcknowledgeRequest request) {
        try {
            SubscriberMetadata subscriberMetadata = getSubscriberDetails(request.getSubscriptionName(), request.getSubscriberId());
            commitAsync(request.getSubscriptionName(), request.getSubscriberId(), subscriberMetadata);
            // This runs only after commitAsync has returned. Clearing first would give the commit
            // an emptied metadata. If the lookup or the commit throws, the offsets are left as
            // they were.
            subscriberMetadata.clearUncommittedOffsets();
            return CompletableFuture.completedFuture(new SendAcknowledgeResponse());
        } catch (StreamServiceException e) {
            // Already a service exception, so it is passed on unchanged instead of being
            // translated a second time.
            return CompletableFutureUtils.completeExceptionally(e);
        } catch (Exception e) {
            return CompletableFutureUtils.completeExceptionally(StreamServiceExceptions.translate(e));
        }
    }
}
