/*
 * Runs a record truncation away from the caller's thread. execute hands truncateStream to a new
 * single-thread executor, which opens an AdminClient, builds the cut-off offset for each partition
 * and lets TopicTruncationExecutor delete the earlier records. Offsets come from the request when
 * it gives any; otherwise a consumer looks up the stream's partitions and RecordsToDeleteProvider
 * supplies the offsets. A failure completes the returned future exceptionally, either with an
 * INTERRUPTED_EXECUTION StreamServiceException or with what StreamServiceExceptions.translate
 * builds from the Kafka cause.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.impl.processor.StreamServiceExceptions;
import com.lanritec.fnx.stream.spi.model.PartitionOffset;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;

public class TruncateStreamRequestProcessor implements DeleteStreamRequestProcessor {
    private final KafkaServer kafkaServer;

    /**
     * Package-private, so instances come from DeleteStreamRequestProcessorFactory.
     */
    TruncateStreamRequestProcessor(KafkaServer kafkaServer) {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<DeleteStreamResponse> execute(DeleteStreamRequest request) {
        // Each call gets its own executor. shutdown in the finally block only stops it from taking
        // new tasks, so the submitted truncation still runs and the thread ends after it.
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            return CompletableFuture.supplyAsync(
                    () -> truncateStream(request.getStreamName(), request.getPartitionOffsets()),
                    service);
        } finally {
            service.shutdown();
        }

    }

    private DeleteStreamResponse truncateStream(String streamName,
                                                Collection<PartitionOffset> partitionOffsets) {
        // try-with-resources closes the admin client after truncation, also when it fails.
        try (AdminClient adminClient = kafkaServer.getAdminClient()) {
            Map<TopicPartition, RecordsToDelete> partitionEndOffsets =
                    getRecordsToDelete(streamName, partitionOffsets);
            // The returned low watermarks are discarded; success is reported only as a flag.
            new TopicTruncationExecutor(adminClient, partitionEndOffsets).truncate();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so later code on the executor thread
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION, e);
        } catch (ExecutionException e) {
            // Unwraps the Kafka future's exception so the translation sees the real cause.
            throw StreamServiceExceptions.translate(e.getCause());
        }
        return new DeleteStreamResponse(true);
    }

    private Map<TopicPartition, RecordsToDelete> getRecordsToDelete(String streamName,
                                                                    Collection<PartitionOffset> partitionOffsets) {
        // Explicit offsets take priority. For example, partition 0 with offset 100 deletes offsets
        // below 100 in that partition of the stream. If a partition appears twice, the last offset
        // listed wins.
        if (partitionOffsets != null && !partitionOffsets.isEmpty()) {
            Map<TopicPartition, RecordsToDelete> partitionEndOffsets = new HashMap<>();
            partitionOffsets.forEach(po ->
                    partitionEndOffsets.put(
                            new TopicPartition(streamName, po.partition()),
                            RecordsToDelete.beforeOffset(po.offset()))
            );
            return partitionEndOffsets;
        }

        // A null or empty offset collection falls back to a lookup. The consumer is built from the
        // default config and is closed once the map is built.
        try (Consumer<byte[], byte[]> consumer =
                     kafkaServer.getConsumer(ConsumerConfig.builder().build())) {
            List<Integer> partitions = new TopicPartitionInfoRetriever(consumer).getPartitionIds(streamName);
            RecordsToDeleteProvider recordsToDeleteProvider = new RecordsToDeleteProvider(streamName, partitions, consumer);
            return recordsToDeleteProvider.getRecordsToDelete();
        }
    }
}
