/*
 * Publishes a batch of messages to the stream bound to a publisher. execute looks up the
 * publisher's settings by id and builds a producer from its delivery strategy. sendMessages then
 * sends each message as a record and collects one future per message, completed from the send
 * callback. When every future has completed, the producer is closed and the response lists one
 * SendResult per message. A single failed send becomes a failed result instead of failing the
 * whole batch. An unknown publisher, or a StreamServiceException thrown during setup, completes
 * the returned future exceptionally.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.kafka.producer.CustomizableProducerConfig;
import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;
import com.lanritec.fnx.stream.spi.impl.settings.DefaultDeliveryStrategyTranslator;
import com.lanritec.fnx.stream.spi.impl.settings.DeliveryStrategyTranslator;
import com.lanritec.fnx.stream.spi.impl.settings.delivery.DeliveryStrategySettings;
import com.lanritec.fnx.stream.spi.model.Message;
import com.lanritec.fnx.stream.spi.model.SendResult;
import com.lanritec.fnx.stream.spi.request.SendMessageRequest;
import com.lanritec.fnx.stream.spi.response.SendMessageResponse;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;

public class SendMessageRequestProcessor implements RequestProcessor<SendMessageRequest, SendMessageResponse> {

    /**
     * Header name under which a message's tag is attached to its record as UTF-8 bytes.
     */
    private static final String  HEADER_TAG     = "tag";
    private final        KafkaServer       kafka;
    private final        Repository<PublisherSettings> publishersRepository;

    public SendMessageRequestProcessor(KafkaServer kafka,
                                       Repository<PublisherSettings> publishersRepository) {
        this.kafka = kafka;
        this.publishersRepository = publishersRepository;
    }


    @Override
    public CompletableFuture<SendMessageResponse> execute(SendMessageRequest request) {

        try {
            //validate publisher's ID
            final Optional<PublisherSettings> publisherSettings = this.publishersRepository.get(request.getPublisherId());
            // An unknown publisher is reported through the returned future, not thrown, so callers
            // get setup errors and send results the same way.
            if (!publisherSettings.isPresent()) {
                return CompletableFutureUtils.completeExceptionally(new StreamServiceException(ExceptionType.UNKNOWN_PUBLISHER));
            }

            final Producer<byte[], byte[]> producer = getProducer(publisherSettings.get());
            return sendMessages(publisherSettings.get().getStreamName(), request, producer);
        } catch (StreamServiceException se) {
            return CompletableFutureUtils.completeExceptionally(se);
        }
    }

    private Producer<byte[], byte[]> getProducer(PublisherSettings publisherSettings) {

        // The publisher's delivery strategy is translated into settings that, with the stream
        // name, form the config the Kafka server uses to supply a producer.
        DeliveryStrategyTranslator deliveryStrategyTranslator = new DefaultDeliveryStrategyTranslator(publisherSettings.getDeliveryStrategy());
        DeliveryStrategySettings deliveryStrategySettings = deliveryStrategyTranslator.translate();
        CustomizableProducerConfig producerConfig = new CustomizableProducerConfig(
                publisherSettings.getStreamName(),
                deliveryStrategySettings);

        return this.kafka.getProducer(producerConfig);

    }

    private static CompletableFuture<SendMessageResponse> sendMessages(String streamName,
                                                                       SendMessageRequest request,
                                                                       Producer<byte[], byte[]> producer) {
        final List<Message> messages = request.getMessages();
        final List<CompletableFuture<SendResult>> sendMessageFutures = new ArrayList<>(messages.size());

        for (Message message : messages) {
            // This future is completed only by the send callback below, so it finishes once the
            // broker call succeeds or fails.
            final CompletableFuture<SendResult> sendMessageFuture = new CompletableFuture<>();
            producer.send(
                    createRecord(streamName, message),
                    (metadata, exception) -> {
                        // The future is always completed normally: a send error is translated by
                        // StreamServiceExceptions into a failed SendResult. allOf therefore waits
                        // without failing, and a batch with some errors still yields a full
                        // response.
                        if (exception == null) {
                            sendMessageFuture.complete(SendResult.succeed());
                        } else {
                            sendMessageFuture.complete(SendResult.failed(
                                    StreamServiceExceptions.translate(exception)));
                        }
                    }
            );
            // Futures are added in message order, so results line up with the input. For messages
            // a, b, c where only b fails, the result list is succeed, failed, succeed.
            sendMessageFutures.add(sendMessageFuture);
        }

        // With an empty message list, allOf is already complete, so the producer is closed at once
        // and the response carries an empty result list.
        final CompletableFuture<Void> allFutures =
                CompletableFuture.allOf(
                        sendMessageFutures.toArray(
                                new CompletableFuture[sendMessageFutures.size()])
                );
        return allFutures.thenApply(future -> {
            producer.close();
            // Every per-message future has completed by this point and none completes
            // exceptionally, so join returns right away without throwing.
            return new SendMessageResponse(
                    streamName,
                    sendMessageFutures.stream()
                            .map(CompletableFuture::join).collect(Collectors.toList())
            );
        });
    }

    private static ProducerRecord<byte[], byte[]> createRecord(String streamName, Message message) {
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(
                streamName,
                message.key(),
                message.payload());
        // The tag header is added only for a non-null tag; untagged messages produce records with
        // no headers.
        if(message.getTag() != null){
            Headers headers = record.headers();
            headers.add(HEADER_TAG,message.getTag().getBytes(StandardCharsets.UTF_8));
        }
        return record;
    }


}
