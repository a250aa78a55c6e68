/*
 * Handles a create-publisher request on the calling thread. It checks that a delivery strategy and
 * a stream name are set, stores the publisher's settings in the repository, and replies with the
 * stored id and the Kafka server's maximum message size. A validation failure or any exception
 * raised while saving or reading the size is not thrown. It comes back as an exceptionally
 * completed future instead.
 */
package com.lanritec.fnx.stream.spi.impl.processor.create;

import static com.lanritec.fnx.stream.spi.ExceptionType.PUBLISHER_MUST_HAVE_DELIVERY_STRATEGY;
import static com.lanritec.fnx.stream.spi.ExceptionType.PUBLISHER_MUST_HAVE_STREAM_NAME;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessor;
import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;
import com.lanritec.fnx.stream.spi.request.CreatePublisherRequest;
import com.lanritec.fnx.stream.spi.response.CreatePublisherResponse;

import java.util.concurrent.CompletableFuture;

public class CreatePublisherRequestProcessor implements RequestProcessor<CreatePublisherRequest, CreatePublisherResponse>
{
    private final KafkaServer kafkaServer;
    private final Repository<PublisherSettings> publishersRepository;

    public CreatePublisherRequestProcessor(KafkaServer kafkaServer, Repository<PublisherSettings> publishersRepository)
    {
        this.kafkaServer = kafkaServer;
        this.publishersRepository = publishersRepository;
    }

    @Override
    public CompletableFuture<CreatePublisherResponse> execute(CreatePublisherRequest request)
    {
        try
        {
            validateRequest(request);
            // The repository assigns the id that goes into the response. Name, stream name and
            // strategy are stored exactly as the request carries them.
            String id = publishersRepository.save(new PublisherSettings(request.getName(), request.getStreamName(),request.getDeliveryStrategy()));
            // The future is already complete, so stages chained onto it run straight away on the
            // thread that adds them.
            return CompletableFuture.completedFuture(new CreatePublisherResponse(id, kafkaServer.getMaxMessageSize()));
        }
        catch (Exception e)
        {
            // Catching every Exception covers both the validation errors and runtime failures from
            // the repository or server, so callers see all of them through the future.
            CompletableFuture<CreatePublisherResponse> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    private void validateRequest(CreatePublisherRequest request)
    {
        // The delivery strategy is checked first, so a request missing both values reports the
        // missing delivery strategy.
        if (request.getDeliveryStrategy() == null)
        {
            throw new StreamServiceException(PUBLISHER_MUST_HAVE_DELIVERY_STRATEGY);
        }
        if (request.getStreamName() == null)
        {
            throw new StreamServiceException(PUBLISHER_MUST_HAVE_STREAM_NAME);
        }
    }
}
