/*
 * Sends one Kafka admin deleteRecords call for a prepared map of partitions to cut-off offsets,
 * then waits on each partition's future and collects its new low watermark, the first offset still
 * kept. The caller builds the map and owns the AdminClient; this class neither creates nor closes
 * it.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DeletedRecords;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes records before the configured offsets and returns the resulting low watermark per partition.
 */
class TopicTruncationExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(TopicTruncationExecutor.class);

    private final AdminClient adminClient;
    private final Map<TopicPartition, RecordsToDelete> deleteConfigMap;

    TopicTruncationExecutor(AdminClient adminClient, Map<TopicPartition, RecordsToDelete> deleteConfigMap) {
        this.adminClient = adminClient;
        this.deleteConfigMap = deleteConfigMap;
    }

    /**
     * Blocks until the deletion for each partition completes. If one partition fails, get throws
     * ExecutionException and the loop stops, so no partial map is returned.
     */
    Map<TopicPartition, Long> truncate() throws InterruptedException, ExecutionException {

        // Checks the interrupt flag before sending the request, so a task that is already
        // interrupted deletes nothing.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        Map<TopicPartition, Long> result = new HashMap<>();
        Map<TopicPartition, KafkaFuture<DeletedRecords>> lowWatermarks =
                adminClient.deleteRecords(deleteConfigMap).lowWatermarks();
        for (Map.Entry<TopicPartition, KafkaFuture<DeletedRecords>> entry : lowWatermarks.entrySet()) {
            // With debug logging on, get is called twice per partition; the second call returns
            // the same completed value.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stream updated start offset {}-{}:{}",
                        entry.getKey().topic(),
                        entry.getKey().partition(),
                        entry.getValue().get().lowWatermark());
            }
            result.put(entry.getKey(), entry.getValue().get().lowWatermark());
        }
        return result;
    }
}
