/*
 * Resolves requested starting offsets into concrete positions. For every stream and partition in
 * the request, it assigns the subscriber's consumer to that single partition, seeks to the
 * beginning, the end or the given offset, and reads back the position. The result mirrors the
 * request's nesting of stream to partition to offset. The consumer is returned in finally and is
 * left assigned to the last partition processed.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.google.common.collect.ImmutableList;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.request.GetStartingOffsetsRequest;
import com.lanritec.fnx.stream.spi.response.GetStartingOffsetsResponse;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;

public class GetStartingOffsetsRequestProcessor extends SubscriberRequestProcessor implements
        RequestProcessor<GetStartingOffsetsRequest, GetStartingOffsetsResponse> {

    /**
     * Sentinel offsets: START asks for the earliest available position and END for the latest; any
     * other value is used as an explicit offset.
     */
    static final long START = -2;
    static final long END = -1;

    GetStartingOffsetsRequestProcessor(KafkaServer kafkaServer,
                                       Repository<SubscriberMetadata> subscriberRepository) {
        super(kafkaServer, subscriberRepository);
    }

    @Override
    public CompletableFuture<GetStartingOffsetsResponse> execute(GetStartingOffsetsRequest request) {
        try {
            Consumer<byte[], byte[]> consumer = getConsumer(request.getSubscriptionName(), request.getSubscriberId());

            Map<String, Map<Integer, Long>> startingOffsets = request.getInputOffsets();
            Map<String, Map<Integer, Long>> returnOffsets = new HashMap<>();
            // An exception for any partition aborts the whole request, and no partial result is
            // returned.
            startingOffsets.entrySet().stream().forEach(
                    entry -> {
                        String streamName = entry.getKey();
                        Map<Integer, Long> offsetsForAStream = new HashMap<>();
                        // A stream listed with no partitions still appears in the result, with an
                        // empty map.
                        returnOffsets.put(streamName, offsetsForAStream);
                        entry.getValue().entrySet().stream().forEach(
                                entryForPartition -> {
                                    long offset = getStartingOffsetForAPartition(consumer, streamName, entryForPartition.getKey(), entryForPartition.getValue());
                                    offsetsForAStream.put(entryForPartition.getKey(), offset);
                                }
                        );
                    }
            );

            GetStartingOffsetsResponse response = new GetStartingOffsetsResponse(returnOffsets);
            return CompletableFuture.completedFuture(response);
        } catch (StreamServiceException e) {
            return CompletableFutureUtils.completeExceptionally(e);
        } catch (Exception e) {
            return CompletableFutureUtils.completeExceptionally(StreamServiceExceptions.translate(e));
        } finally {
            returnConsumer(request.getSubscriberId());
        }
    }


    private static long getStartingOffsetForAPartition(Consumer<byte[], byte[]> consumer, String streamName, int partition, long offset) {
        TopicPartition topicPartition = new TopicPartition(streamName, partition);
        // assign replaces the previous assignment, so only this partition is active while it is
        // resolved.
        consumer.assign(ImmutableList.of(topicPartition));
        if (offset == START) {
            consumer.seekToBeginning(ImmutableList.of(topicPartition));
        } else if (offset == END) {
            consumer.seekToEnd(ImmutableList.of(topicPartition));
        } else {
            consumer.seek(new TopicPartition(streamName, partition), offset);
        }
        // seekToBeginning and seekToEnd are evaluated lazily, and position forces the lookup. For
        // example, {s: {0: -2, 1: 15}} returns partition 0's earliest offset and 15 for partition
        // 1.
        return consumer.position(new TopicPartition(streamName, partition));
    }
}
