/*
 * Builds the argument for an admin deleteRecords call that empties the given partitions of one
 * stream. Every partition number becomes a TopicPartition. A single endOffsets call asks the
 * consumer for all the end offsets, and each partition is marked for deletion of everything before
 * its end offset.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;

/**
 * For truncating a whole stream: every record of each partition up to its current end offset.
 */
class RecordsToDeleteProvider {

    private final String streamName;
    private final List<Integer> partitions;
    private final Consumer<byte[], byte[]> consumer;

    RecordsToDeleteProvider(String streamName, List<Integer> partitions, Consumer<byte[], byte[]> consumer) {
        this.streamName = streamName;
        this.partitions = partitions;
        this.consumer = consumer;
    }

    Map<TopicPartition, RecordsToDelete> getRecordsToDelete() {
        List<TopicPartition> topicPartitions = new ArrayList<>(partitions.size());
        for (Integer partition : partitions) {
            topicPartitions.add(new TopicPartition(streamName, partition));
        }
        Map<TopicPartition, RecordsToDelete> recordsToDelete = new HashMap<>();
        // For example, partition 2 with end offset 150 maps to beforeOffset(150), which covers
        // offsets 0 to 149. Records appended after this lookup stay. An empty partition list gives
        // an empty map.
        for (Map.Entry<TopicPartition, Long> endOffset : consumer.endOffsets(topicPartitions).entrySet()) {
            recordsToDelete.put(endOffset.getKey(), RecordsToDelete.beforeOffset(endOffset.getValue()));
        }
        return recordsToDelete;
    }
}
