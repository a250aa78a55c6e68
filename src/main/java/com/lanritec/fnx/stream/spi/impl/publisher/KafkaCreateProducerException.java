/*
 * Unchecked wrapper for failures while building a cached Kafka producer.
 */
package com.lanritec.fnx.stream.spi.impl.publisher;

class KafkaCreateProducerException extends RuntimeException {
    KafkaCreateProducerException(String message, Throwable cause) {
        super(message, cause);
    }
}
