/*
 * The observable returned by browse opens, on subscribe, a consumer assigned to every partition of
 * the topic. It rewinds them to the beginning, takes a snapshot of their end offsets, and polls
 * until every position reaches its snapshot or the subscriber leaves. reachedEnd compares
 * positions with that snapshot and is the loop's only end test besides unsubscribing. The consumer
 * lives for one subscription and is closed by try-with-resources.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.dsm.kafka.impl.ConsumerConfig;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

/**
 * Reads a Kafka topic from the beginning of every partition up to the end it has when the browse
 * starts, emitting each record deserialized into a clipboard page.
 */
public class KafkaBrowseOperation extends BrowseOperation<ClipboardPage> {

  private final KafkaInstance kafkaInstance;
  private final String topicName;
  private final PegaSerde serde;

  public KafkaBrowseOperation(String className, KafkaInstance kafkaInstance, String topicName, List<String> partitionKeys, PegaSerde serde) {
    super(NAME);
    this.kafkaInstance = kafkaInstance;
    this.topicName = topicName;
    this.serde = serde;
  }

  @Override
  public DataObservable<ClipboardPage> browse() {
    return DataObservables.create((DataEmitter<ClipboardPage>) (tools, subscriber) -> {
      ConsumerConfig consumerConfig = ConsumerConfig.builder().setTopic(topicName).build();
      try (Consumer<byte[], byte[]> consumer = kafkaInstance.getConsumer(tools, consumerConfig)) {
        List<TopicPartition> partitions = new ArrayList<>();
        for (PartitionInfo partition : consumer.partitionsFor(topicName)) {
          partitions.add(new TopicPartition(topicName, partition.partition()));
        }
        // Manual assignment rather than a group subscription, so this consumer reads every
        // partition and no group rebalance moves them away.
        consumer.assign(partitions);
        consumer.seekToBeginning(partitions);
        // Taken after the seek and before any poll; records appended later lie beyond these
        // offsets and are never emitted.
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
        // For an empty topic every end offset is 0, so reachedEnd is true at once and nothing is
        // polled.
        while (subscriber.isSubscribed() && !reachedEnd(consumer, endOffsets)) {
          for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
            if (!subscriber.isSubscribed()) {
              break;
            }
            // A poll may return records past the snapshot; with an end offset of 10, a record at
            // offset 10 or later is dropped, and the partition counts as done once its position
            // reaches 10.
            if (record.offset() < endOffsets.get(new TopicPartition(record.topic(), record.partition()))) {
              subscriber.onNext(tools, serde.deserialize(tools, record.value()));
            }
          }
        }
      }
      // Sent after the consumer is closed; an exception from the consumer leaves the lambda before
      // this line.
      subscriber.onCompleted(tools);
    });
  }

  /**
   * True only when every partition's position is at or past its snapshot end; a single lagging
   * partition keeps the loop polling.
   */
  private static boolean reachedEnd(Consumer<byte[], byte[]> consumer, Map<TopicPartition, Long> endOffsets) {
    for (Map.Entry<TopicPartition, Long> end : endOffsets.entrySet()) {
      if (consumer.position(end.getKey()) < end.getValue()) {
        return false;
      }
    }
    return true;
  }
}
