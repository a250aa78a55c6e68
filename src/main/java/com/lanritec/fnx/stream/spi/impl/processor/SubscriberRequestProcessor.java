/*
 * Holds the subscriber-side steps that several processors share. It validates a subscriber against
 * the repository and derives a consumer config from the subscriber's metadata. It then gets,
 * invalidates, commits with and returns consumers through the Kafka server. The config built from
 * the subscription name, subscriber id and metadata is what identifies a consumer to the server,
 * so the same inputs must be used to get and to invalidate it. A commit gets the consumer, starts
 * an async commit and returns the consumer straight away, without waiting for the commit result.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberRequestProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriberRequestProcessor.class);

    private final KafkaServer kafkaServer;

    private final Repository<SubscriberMetadata> subscriberRepository;

    public SubscriberRequestProcessor(KafkaServer kafkaServer, Repository<SubscriberMetadata> subscriberRepository) {
        this.kafkaServer = kafkaServer;
        this.subscriberRepository = subscriberRepository;
    }


    /**
     * This overload uses the metadata the caller supplies and skips the repository lookup and
     * validation.
     */
    public Consumer  getConsumer(String subscriptionName, String subscriberId, SubscriberMetadata subscriberMetadata) {
        return kafkaServer.getConsumer(getConsumerConfig(subscriptionName, subscriberId, subscriberMetadata));
    }

    /**
     * Validates first; an unknown subscriber, or one in another subscription, throws
     * StreamServiceException before any consumer is requested.
     */
    public Consumer  getConsumer(String subscriptionName, String subscriberId) {
        final SubscriberMetadata subscriberMetadata = getSubscriberDetails(subscriptionName, subscriberId);
        return kafkaServer.getConsumer(getConsumerConfig(subscriptionName, subscriberId, subscriberMetadata));
    }

    void closeConsumer(String subscriptionName, String subscriberId, SubscriberMetadata subscriberMetadata) {

        kafkaServer.invalidateConsumer(getConsumerConfig(subscriptionName, subscriberId, subscriberMetadata));

    }

    void commitIfAcknowledgementAuto(String subscriptionName,
                                     String subscriberId,
                                     SubscriberMetadata subscriberMetadata) {
        // Uncommitted offsets are cleared right after the async commit is issued, before its
        // callback runs. A failed commit is only logged, and those offsets are not kept in the
        // metadata for another try.
        if (subscriberMetadata.needsCommit()) {

            commitAsync(subscriptionName, subscriberId, subscriberMetadata);
            subscriberMetadata.clearUncommittedOffsets();
        }
    }


    void commitAsync(String subscriptionName,
                     String subscriberId,
                     SubscriberMetadata subscriberMetadata) {

        final Map<TopicPartition, OffsetAndMetadata> commitOffsets = subscriberMetadata.getUncommittedOffsets();
        final Consumer consumer = getConsumer(subscriptionName, subscriberId, subscriberMetadata);

        // With no tracked offsets, the no-argument commitAsync commits the positions from the
        // consumer's last poll, and it has no callback, so failures on that path are not logged.
        if (commitOffsets != null) {
            consumer.commitAsync(commitOffsets,
                    (offsets, exception) -> {
                        if (exception != null) {
                            LOGGER.warn("Auto commit failed with the error {}", exception.getMessage());
                        }
                    }
            );
        } else {
            consumer.commitAsync();
        }
        // The consumer is handed back by subscriber id alone, while the commit may still be in
        // flight.
        this.returnConsumer(subscriberId);
    }

    public void returnConsumer(String subscriberId) {
        kafkaServer.returnConsumer(subscriberId);
    }


    ConsumerConfig getConsumerConfig(String subscriptionName, String subscriberId, SubscriberMetadata subscriberMetadata) {

        final ConsumerConfig.ConsumerConfigBuilder builder = ConsumerConfig.builder()
                .withId(subscriberId)
                .withStartingStrategy(subscriberMetadata.getStartingStrategy());

        // A Custom starting strategy gets no group id. Every other strategy uses the subscription
        // name as the group id, so subscribers of one subscription join the same consumer group.
        if(subscriberMetadata.getStartingStrategy() != StartingStrategy.Custom) {
            builder.withGroupId(subscriptionName);
        }

        // A max poll count of zero or less leaves the builder's default in place.
        if (subscriberMetadata.getMaxPollMessages() > 0) {
            builder.withMaxPollMessages(subscriberMetadata.getMaxPollMessages());
        }
        return builder.build();
    }


    SubscriberMetadata getSubscriberDetails(String subscriptionName, String subscriberId) {
        // validate the subscriberId
        final Optional<SubscriberMetadata> optionalSubscriber = subscriberRepository.get(subscriberId);
        if (optionalSubscriber.isPresent()) {
            // If subscriber s1 exists but belongs to subscription A while B is requested, this
            // throws UNKNOWN_SUBSCRIPTION. If s1 is not in the repository at all, it throws
            // UNKNOWN_SUBSCRIBER.
            if(!optionalSubscriber.get().getSubscriptionName().equals(subscriptionName)){
                throw new StreamServiceException(ExceptionType.UNKNOWN_SUBSCRIPTION);
            }
            return optionalSubscriber.get();
        } else {
            throw new StreamServiceException(ExceptionType.UNKNOWN_SUBSCRIBER);
        }
    }


}
