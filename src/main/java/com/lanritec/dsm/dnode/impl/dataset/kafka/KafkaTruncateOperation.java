/*
 * Empties a Kafka topic without deleting it, once a subscriber subscribes to the observable that
 * execute or truncate returns. Each subscription opens its own admin client and describes the
 * topic to learn its partitions. It then asks for every partition's end offset and deletes all
 * records below those offsets in one request. It reports completion, or the first failure as an
 * error, to the subscriber.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Truncates a Kafka topic when subscribed: the records of every partition up to its current end
 * are deleted, the topic stays.
 */
public class KafkaTruncateOperation extends Operation<Void> {

    public static final String NAME = "TruncateOperation";

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaTruncateOperation.class);

    /**
     * The instance supplies a new admin client for each subscription; it also appears in the
     * success log line.
     */
    private final KafkaInstance kafkaInstance;
    private final String topicName;

    public KafkaTruncateOperation(KafkaInstance kafkaInstance, String topicName) {
        super(NAME);
        this.kafkaInstance = kafkaInstance;
        this.topicName = topicName;
    }

    @Override
    public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The step and parameter pages are ignored; truncation needs only the topic name given at
        // construction.
        return truncate();
    }

    public DataObservable<Void> truncate() {
        // Nothing reaches Kafka until the observable is subscribed, and each subscription repeats
        // the whole truncation.
        return DataObservables.create((tools, subscriber) -> {
            // Try-with-resources closes the admin client on success and on failure, before the
            // subscriber is told the outcome.
            try (AdminClient admin = kafkaInstance.getAdminClient()) {
                // Each get() blocks until the broker answers; a missing topic or a timeout
                // surfaces as an exception that the catch below turns into onError.
                TopicDescription description = admin.describeTopics(Collections.singleton(topicName)).all().get().get(topicName);
                Map<TopicPartition, OffsetSpec> latest = new HashMap<>();
                for (TopicPartitionInfo partition : description.partitions()) {
                    // OffsetSpec.latest() asks for the offset the next record will receive, which
                    // is one past the last stored record.
                    latest.put(new TopicPartition(topicName, partition.partition()), OffsetSpec.latest());
                }
                Map<TopicPartition, RecordsToDelete> toDelete = new HashMap<>();
                for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> end : admin.listOffsets(latest).all().get().entrySet()) {
                    // beforeOffset deletes every record below the given offset; for example an end
                    // offset of 120 removes offsets 0 to 119, while records appended after the
                    // listing stay.
                    toDelete.put(end.getKey(), RecordsToDelete.beforeOffset(end.getValue().offset()));
                }
                admin.deleteRecords(toDelete).all().get();
                LOGGER.info("Truncated Kafka topic [{}] of {}", topicName, kafkaInstance);
            } catch (Exception e) {
                LOGGER.error("Could not truncate Kafka topic [{}]", topicName, e);
                // The return keeps onCompleted from following onError for the same subscription.
                subscriber.onError(tools, e);
                return;
            }
            subscriber.onCompleted(tools);
        });
    }
}
