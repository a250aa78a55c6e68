/*
 * Picks a deletion processor for each request: data-only requests get a truncating processor and
 * all others get a drop processor. Every processor it creates shares the one KafkaServer given at
 * construction.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import com.google.common.base.Preconditions;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;

public class DeleteStreamRequestProcessorFactory {
    private final KafkaServer kafkaInstance;

    public DeleteStreamRequestProcessorFactory(KafkaServer kafkaInstance) {
        // Fails at construction with a NullPointerException, so create never hands out a processor
        // holding a null server.
        Preconditions.checkNotNull(kafkaInstance);
        this.kafkaInstance = kafkaInstance;
    }

    public DeleteStreamRequestProcessor create(DeleteStreamRequest deleteStreamRequest) {
        if (deleteStreamRequest.isDataOnly()) {
            return new TruncateStreamRequestProcessor(kafkaInstance);
        } else {
            return new DropStreamRequestProcessor(kafkaInstance);
        }
    }
}
