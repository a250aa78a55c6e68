/*
 * drop returns an observable whose subscription opens an admin client, deletes the topic, waits
 * for the result, and then signals completion or an error. execute ignores its step and parameter
 * pages and delegates to drop.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.lanritec.dsm.dnode.api.dataset.operation.DropDatasourceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;

import org.apache.kafka.clients.admin.AdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops a Kafka topic with its data when subscribed; a failure goes to the subscriber as an error.
 */
public class KafkaDropOperation extends DropDatasourceOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaDropOperation.class);

    private final KafkaInstance kafkaInstance;
    private final String topicName;

    public KafkaDropOperation(KafkaInstance kafkaInstance, String topicName) {
        this.kafkaInstance = kafkaInstance;
        this.topicName = topicName;
    }

    @Override
    public DataObservable<Void> drop() {
        return DataObservables.create((tools, subscriber) -> {
            try (AdminClient admin = kafkaInstance.getAdminClient()) {
                // all().get() blocks until the cluster answers, so the log line and the completion
                // come only after the deletion is acknowledged.
                admin.deleteTopics(Collections.singleton(topicName)).all().get();
                LOGGER.info("Dropped Kafka topic [{}] of {}", topicName, kafkaInstance);
            } catch (Exception e) {
                LOGGER.error("Could not drop Kafka topic [{}]", topicName, e);
                subscriber.onError(tools, e);
                // Returning here means a subscriber that received an error never also gets
                // onCompleted.
                return;
            }
            subscriber.onCompleted(tools);
        });
    }

    @Override
    public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        return drop();
    }
}
