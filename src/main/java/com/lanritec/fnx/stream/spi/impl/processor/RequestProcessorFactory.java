/*
 * Picks and builds the processor for a request from its operation code. It hands each processor
 * only what it needs: the shared Kafka server, one or more repositories, or both. The three
 * repositories are read from the SPI repository once, in the constructor, and reused for every
 * processor this factory creates. Each call builds a new processor object rather than reusing an
 * earlier one.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.config.SPIRepository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.processor.create.CreatePublisherRequestProcessor;
import com.lanritec.fnx.stream.spi.impl.processor.create.CreateStreamRequestProcessor;
import com.lanritec.fnx.stream.spi.impl.processor.create.CreateSubscriberRequestProcessor;
import com.lanritec.fnx.stream.spi.impl.processor.create.CreateSubscriptionRequestProcessor;
import com.lanritec.fnx.stream.spi.impl.processor.delete.DeleteStreamRequestProcessorFactory;
import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriptionSettings;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;

/**
 * Creates appropriate processor for a given request.
 */
public class RequestProcessorFactory {

    /**
     * Passed to every processor below except the subscription and subscriber creators, which work
     * from repositories alone.
     */
    private KafkaServer kafkaServer;

    private final Repository<PublisherSettings> publishersRepository;

    private final Repository<SubscriptionSettings> subscriptionsRepository;

    private final Repository<SubscriberMetadata> subscriberRepository;

    public RequestProcessorFactory(
            SPIRepository spiRepository,
            KafkaServer kafkaServer
    ) {
        // These are read once here, so all processors from this factory share the same three
        // repository references for its whole lifetime.
        this.publishersRepository = spiRepository.getPublishersRepository();
        this.subscriptionsRepository = spiRepository.getSubscriptionsRepository();
        this.subscriberRepository = spiRepository.getSubscribersRepository();
        this.kafkaServer = kafkaServer;
    }

    /**
     * @param request to be processed.
     * @param <T>     type of the response this request is expected to generate.
     * @return request processor for a given request.
     */
    public <T extends Response> RequestProcessor createRequestProcessor(Request<T> request) {

        // Any operation value without a case below falls to the default branch and throws
        // UnsupportedOperationException, so this method never returns null.
        switch (request.operation()) {

            case CREATE_STREAM: {
                return new CreateStreamRequestProcessor(this.kafkaServer);
            }

            case CREATE_SUBSCRIPTION: {
                return new CreateSubscriptionRequestProcessor(this.subscriptionsRepository);
            }

            case CREATE_SUBSCRIBER: {
                // Creating a subscriber is the only case given both the subscription repository
                // and the subscriber repository.
                return new CreateSubscriberRequestProcessor(this.subscriptionsRepository, this.subscriberRepository);
            }

            case CREATE_PUBLISHER: {
                return new CreatePublisherRequestProcessor(this.kafkaServer, this.publishersRepository);
            }

            case SEND_MESSAGE: {
                return new SendMessageRequestProcessor(this.kafkaServer, this.publishersRepository);
            }

            case GET_STREAM_DETAILS: {
                return new GetStreamDetailsRequestProcessor(this.kafkaServer);
            }

            case GET_STREAM_PARTITIONS: {
                return new GetStreamPartitionsRequestProcessor(this.kafkaServer);
            }

            case GET_MESSAGE: {
                return new GetMessageRequestProcessor(this.kafkaServer, this.subscriberRepository);
            }

            case CLOSE_CONSUMER: {
                return new CloseSubscriberRequestProcessor(this.kafkaServer, this.subscriberRepository);
            }

            case DELETE_STREAM: {
                // This is the only case that casts the request and delegates to a second factory,
                // so the processor chosen can depend on the request's content. A request that
                // reports DELETE_STREAM but is not a DeleteStreamRequest fails here with
                // ClassCastException.
                return new DeleteStreamRequestProcessorFactory(this.kafkaServer).create((DeleteStreamRequest) request);
            }

            case GET_ALL_STREAMS: {
                return new GetAllStreamsRequestProcessor(this.kafkaServer);
            }

            case SEND_ACKNOWLEDGE: {
                return new SendAcknowledgeRequestProcessor(this.kafkaServer, this.subscriberRepository);
            }

            case GET_STARTING_OFFSETS: {
                return new GetStartingOffsetsRequestProcessor(this.kafkaServer, this.subscriberRepository);
            }

            default:
                throw new UnsupportedOperationException("Unsupported operation: " + request.operation());
        }
    }
}
