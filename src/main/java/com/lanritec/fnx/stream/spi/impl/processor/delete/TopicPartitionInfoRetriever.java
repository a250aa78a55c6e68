/*
 * Turns the consumer's partition metadata for a stream into a sorted list of partition numbers. A
 * stream with no metadata fails with UNKNOWN_STREAM, so a caller never receives an empty list. The
 * consumer is used only for the partitionsFor lookup.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.PartitionInfo;

/**
 * Reads which partitions a stream has.
 */
class TopicPartitionInfoRetriever {

    private final Consumer<byte[], byte[]> consumer;

    TopicPartitionInfoRetriever(Consumer<byte[], byte[]> consumer) {
        this.consumer = consumer;
    }

    /**
     * The partition numbers of the stream, ascending.
     *
     * @throws StreamServiceException UNKNOWN_STREAM when the broker does not know the stream
     */
    List<Integer> getPartitionIds(String streamName) {
        List<PartitionInfo> partitions = consumer.partitionsFor(streamName);
        // A null result and an empty list are treated alike: a topic reported without any
        // partition counts as unknown.
        if (partitions == null || partitions.isEmpty()) {
            throw new StreamServiceException(ExceptionType.UNKNOWN_STREAM, streamName);
        }
        List<Integer> ids = new ArrayList<>(partitions.size());
        for (PartitionInfo partition : partitions) {
            ids.add(partition.partition());
        }
        // The result does not depend on the order partitionsFor gives. For example, [2, 0, 1]
        // becomes [0, 1, 2].
        Collections.sort(ids);
        return ids;
    }
}
