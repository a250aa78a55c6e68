/*
 * Serves a fetch of messages for one subscriber: it loads the subscriber's metadata, runs the
 * acknowledgement commit step, borrows its consumer, makes sure the consumer is subscribed or
 * assigned, then polls in short slices until records arrive or the requested polling time is used
 * up. Records at or below the subscriber's last known offset for their partition are skipped, and
 * the rest are filtered by tag. The highest offset seen per partition is saved back to the
 * metadata so later calls skip those records. The consumer is handed back in finally whenever one
 * was obtained.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.model.MessageWithMetadata;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;
import com.lanritec.fnx.stream.spi.request.GetMessageRequest;
import com.lanritec.fnx.stream.spi.response.GetMessageResponse;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

public class GetMessageRequestProcessor extends SubscriberRequestProcessor implements RequestProcessor<GetMessageRequest, GetMessageResponse> {
    /**
     * Each poll waits at most this long, so the loop below can stop as soon as any poll returns
     * records.
     */
    private static final Duration nativePollingDuration = Duration.ofMillis(50);
    private static final String HEADER_TAG = "tag";

    GetMessageRequestProcessor(KafkaServer kafkaServer, Repository<SubscriberMetadata> subscriberRepository) {
        super(kafkaServer, subscriberRepository);
    }

    @Override
    public CompletableFuture<GetMessageResponse> execute(GetMessageRequest request) {
        Consumer<byte[], byte[]> consumer = null;
        try {
            SubscriberMetadata subscriberMetadata = getSubscriberDetails(request.getSubscriptionName(),
                    request.getSubscriberId());

            commitIfAcknowledgementAuto(request.getSubscriptionName(), request.getSubscriberId(), subscriberMetadata);

            consumer = getConsumer(request.getSubscriptionName(), request.getSubscriberId(),
                    subscriberMetadata);

            subscribe(subscriberMetadata, request.getStartingOffsets(), consumer);

            ConsumerRecords<byte[], byte[]> records = null;
            // The loop counts attempts, adding 50 ms per poll, rather than measuring elapsed time:
            // a 2 s request allows up to 40 polls. A zero or negative duration skips polling,
            // which leaves records null and the response empty.
            long maxPollingDurationMs = request.getPollingDurationSec() * 1000L;
            for (long pollDurationMs = 0; pollDurationMs < maxPollingDurationMs; pollDurationMs += nativePollingDuration.toMillis()) {
                records = consumer.poll(nativePollingDuration);
                if (!records.isEmpty()) {
                    break;
                }
            }

            Map<String, Map<Integer, Long>> pollOffsets = new HashMap<>();
            List<MessageWithMetadata> messages;
            if (records != null && !records.isEmpty()) {
                messages = new ArrayList<>(records.count());
                Set<String> filteringTags = subscriberMetadata.getTags();
                for (ConsumerRecord<byte[], byte[]> record : records) {
                    // Duplicate records are dropped entirely and their offsets are not stored
                    // again.
                    if (!duplicate(subscriberMetadata.getLastKnownOffsets(), record)) {
                        String messageTag = getMessageTag(record);
                        if (filter(filteringTags, messageTag)) {
                            messages.add(new MessageWithMetadata(record.topic(), record.partition(), record.offset(),
                                    record.key(), record.value(), messageTag, record.timestamp()));
                        }
                        // Stored even when the tag filter rejects the message, so filtered records
                        // count as seen and are not returned by later calls.
                        storeRecordOffset(pollOffsets, record);
                    }
                }
                // Runs only when records arrived, and the map holds just the partitions seen in
                // this poll.
                subscriberMetadata.updateLastKnownOffsets(pollOffsets);
            } else {
                messages = new ArrayList<>(0);
            }

            return CompletableFuture.completedFuture(new GetMessageResponse(request.getSubscriptionName(),
                    request.getSubscriberId(), messages));
        } catch (StreamServiceException e) {
            return CompletableFutureUtils.completeExceptionally(e);
        } catch (Exception e) {
            return CompletableFutureUtils.completeExceptionally(StreamServiceExceptions.translate(e));
        } finally {
            // Set only after getConsumer succeeds, so a consumer is returned only when one was
            // borrowed.
            if (consumer != null) {
                returnConsumer(request.getSubscriberId());
            }
        }
    }

    /**
     * Keeps the highest offset per topic and partition: offsets 7 then 5 for the same partition
     * leave 7.
     */
    private void storeRecordOffset(Map<String, Map<Integer, Long>> pollOffsets, ConsumerRecord<byte[], byte[]> record) {
        Map<Integer, Long> offsetForTopic = getOffSetMapForTopic(pollOffsets, record.topic());
        if (offsetForTopic.get(record.partition()) == null || offsetForTopic.get(record.partition()) < record.offset()) {
            offsetForTopic.put(record.partition(), record.offset());
        }
    }

    /**
     * A record is a duplicate when its offset is at or below the stored one: with 12 stored,
     * offsets 12 and lower are skipped and 13 passes. With no stored offset, a record is never a
     * duplicate.
     */
    private boolean duplicate(Map<String, Map<Integer, Long>> lastKnownOffsets, ConsumerRecord<byte[], byte[]> record) {
        Map<Integer, Long> offsetForTopic = lastKnownOffsets.get(record.topic());

        return offsetForTopic != null && offsetForTopic.get(record.partition()) != null
                && offsetForTopic.get(record.partition()) >= record.offset();
    }

    private static void subscribe(SubscriberMetadata subscriberMetadata, Map<String, Map<Integer, Long>> startingOffsets, Consumer<byte[], byte[]> consumer) {
        // Custom starting offsets switch the consumer to manual assignment; otherwise it uses
        // group subscription to the subscriber's streams.
        if (subscriberMetadata.getStartingStrategy() == StartingStrategy.Custom && startingOffsets != null && !startingOffsets.isEmpty()) {
            List<TopicPartition> requestedAssignment = new ArrayList<>();
            startingOffsets.entrySet().stream().forEach(entry -> {
                String streamName = entry.getKey();
                entry.getValue().entrySet().stream().forEach(entryForPartition -> {
                    requestedAssignment.add(new TopicPartition(streamName, entryForPartition.getKey()));
                });
            });

            //seek if needed
            Set<TopicPartition> assignment = consumer.assignment();
            // Reassigns and seeks only when the current assignment differs as a set from the
            // requested one, so repeated calls with the same offsets keep the consumer's progress
            // instead of rewinding. Example: assigned {s-0, s-1} with {s-0} requested gives
            // different sizes and triggers reassignment.
            if (assignment == null || !assignment.containsAll(requestedAssignment) || assignment.size() != requestedAssignment.size()) {
                consumer.assign(requestedAssignment);
                requestedAssignment.stream().forEach(topicPartition -> {
                    consumer.seek(topicPartition, startingOffsets.get(topicPartition.topic()).get(topicPartition.partition()));
                });
            }
        } else {
            //subscribe if needed
            Set<String> subscription = consumer.subscription();
            if (subscription == null || !subscription.equals(subscriberMetadata.getStreams())) {
                consumer.subscribe(subscriberMetadata.getStreams());
            }
        }
    }


    /**
     * A null or empty filter set accepts every message; otherwise the message must carry a tag in
     * the set, so untagged messages are dropped.
     */
    private boolean filter(Set<String> tags, String tag) {
        return tags == null || tags.isEmpty() || (tag != null && tags.contains(tag));
    }

    private String getMessageTag(ConsumerRecord record) {
        // Uses only the first header named tag, decoded as UTF-8, and returns null when there is
        // none.
        Iterable<Header> recordTags = record.headers().headers(HEADER_TAG);
        if (recordTags != null) {
            Iterator iterator = recordTags.iterator();
            if (iterator.hasNext()) {
                Header recordTag = (Header) iterator.next();

                return new String(recordTag.value(), StandardCharsets.UTF_8);
            }
        }

        return null;
    }

    private Map<Integer, Long> getOffSetMapForTopic(Map<String, Map<Integer, Long>> topicOffsetMap, String topicName) {
        Map<Integer, Long> offsetMapForTopic = topicOffsetMap.get(topicName);
        if (offsetMapForTopic == null) {
            offsetMapForTopic = new HashMap<>();
            topicOffsetMap.put(topicName, offsetMapForTopic);
        }

        return offsetMapForTopic;
    }

}
