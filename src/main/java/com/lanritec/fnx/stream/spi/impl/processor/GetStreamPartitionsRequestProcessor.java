/*
 * Reports the start and end offset of every partition of one stream. The work runs on a fresh
 * single-thread executor per request. It checks the stream name, asks an admin client for the
 * topic's partition count, then uses a default-configured consumer to fetch beginning and end
 * offsets for partitions 0 through count minus one. Both clients are closed before the response is
 * built.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.model.PartitionOffsetRange;
import com.lanritec.fnx.stream.spi.request.GetStreamPartitionsRequest;
import com.lanritec.fnx.stream.spi.response.GetStreamPartitionsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;

public class GetStreamPartitionsRequestProcessor
        implements RequestProcessor<GetStreamPartitionsRequest, GetStreamPartitionsResponse> {

    private final KafkaServer kafkaServer;

    public GetStreamPartitionsRequestProcessor(KafkaServer kafkaServer) {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<GetStreamPartitionsResponse> execute(GetStreamPartitionsRequest request) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            return CompletableFuture.supplyAsync(() -> getDetails(request), service);
        } finally {
            // shutdown lets the already submitted task finish and then stops the executor's
            // thread, so each request's thread ends with its task.
            service.shutdown();
        }
    }

    /**
     * Runs inside supplyAsync, so a thrown StreamServiceException reaches callers wrapped in a
     * CompletionException, which ErrorCollector unwraps when labelling errors.
     */
    private GetStreamPartitionsResponse getDetails(GetStreamPartitionsRequest request) {
        try {
            validateRequest(request);
            int noOfPartitions;
            try (AdminClient adminClient = kafkaServer.getAdminClient()) {
                // Fails early if the executor thread was interrupted, before the cluster is
                // contacted.
                if (Thread.currentThread().isInterrupted()) {
                    throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION);
                }

                KafkaFuture<Map<String, TopicDescription>> topicDescriptionsFuture = adminClient.describeTopics(Collections.singleton(request.getStreamName())).all();
                Map<String, TopicDescription> topicDescriptions = topicDescriptionsFuture.get();
                TopicDescription desc = topicDescriptions.get(request.getStreamName());
                // The partition count drives the loop below, which numbers partitions from 0: a
                // count of 3 gives partitions 0, 1 and 2.
                noOfPartitions = desc.partitions().size();
            }
            List<PartitionOffsetRange> partitionOffsets = new ArrayList<>(noOfPartitions);
            try (Consumer<byte[], byte[]> consumer = kafkaServer.getConsumer(ConsumerConfig.builder().build())) {
                Set<TopicPartition> topicPartitions = new HashSet<>(noOfPartitions);
                for (int i = 0; i < noOfPartitions; i++) {
                    topicPartitions.add(new TopicPartition(request.getStreamName(), i));
                }
                Map<TopicPartition, Long> startOffsets = consumer.beginningOffsets(topicPartitions);
                Map<TopicPartition, Long> endOffsets = consumer.endOffsets(topicPartitions);
                // Results follow the iteration order of the end offsets map, which is not
                // guaranteed to be by partition number. A partition missing from the start offsets
                // gets 0.
                for (Map.Entry<TopicPartition, Long> endOffset : endOffsets.entrySet()) {
                    Long startOffset = startOffsets.get(endOffset.getKey());
                    partitionOffsets.add(new PartitionOffsetRange(endOffset.getKey().partition(),
                            startOffset == null ? 0 : startOffset,
                            endOffset.getValue()));
                }
            }

            return new GetStreamPartitionsResponse(partitionOffsets);
        } catch (ExecutionException e) {
            // Unwraps the admin future's ExecutionException so that translation sees the real
            // cause together with the stream name.
            throw StreamServiceExceptions.translate(e.getCause(), request.getStreamName());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to a service exception, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION);
        }
    }

    private void validateRequest(GetStreamPartitionsRequest request) {
        if (StringUtils.isBlank(request.getStreamName())) {
            throw new StreamServiceException(ExceptionType.STREAM_MUST_HAVE_NAME);
        }
    }

}
