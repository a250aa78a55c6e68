/*
 * execute ignores its pages and delegates to getTopics, whose observable opens a short-lived admin
 * client on each subscription and streams the names that listTopics returns. The operation reports
 * no parameter class and is not exposed.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * Lists the topics of a Kafka instance; hidden from exposure and takes no parameter page.
 */
public class KafkaGetTopicsOperation extends Operation<String> {

    public static final String NAME = "KafkaGetTopicsOperation";

    private static final String DESCRIPTION = "Gets all Kafka topics";

    private final KafkaInstance kafkaInstance;

    public KafkaGetTopicsOperation(KafkaInstance kafkaInstance) {
        super(NAME, DESCRIPTION, true);
        this.kafkaInstance = kafkaInstance;
    }

    @Override
    public DataObservable<String> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The step and parameter pages play no part in the result.
        return getTopics();
    }

    /**
     * Emits the name of every topic of the cluster, then completes; stops early when the
     * subscriber unsubscribes.
     */
    public DataObservable<String> getTopics() {
        return DataObservables.create((tools, subscriber) -> {
            try (AdminClient admin = kafkaInstance.getAdminClient()) {
                // names().get() blocks until the whole set arrives; names are then emitted in the
                // set's iteration order, which is not guaranteed to be sorted.
                for (String topic : admin.listTopics().names().get()) {
                    if (!subscriber.isSubscribed()) {
                        // Returning inside the try still closes the admin client, and onCompleted
                        // is skipped.
                        return;
                    }
                    subscriber.onNext(tools, topic);
                }
            }
            // A failure from the admin client is not caught here, so it leaves the lambda before
            // completion is sent.
            subscriber.onCompleted(tools);
        });
    }

    @Override
    public String getParamClass() {
        // Null tells callers that this operation takes no parameter page.
        return null;
    }

    @Override
    public boolean isExposed() {
        return false;
    }
}
