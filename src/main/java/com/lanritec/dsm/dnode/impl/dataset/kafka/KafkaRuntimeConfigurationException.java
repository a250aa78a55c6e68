/*
 * Unchecked exception whose constructors only forward to RuntimeException, so it can be thrown
 * without a throws clause; the four-argument form also lets the caller turn off suppression and
 * the writable stack trace.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

public class KafkaRuntimeConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -5431330814260831139L;

    public KafkaRuntimeConfigurationException() {
        super();
    }

    public KafkaRuntimeConfigurationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public KafkaRuntimeConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public KafkaRuntimeConfigurationException(String message) {
        super(message);
    }

    public KafkaRuntimeConfigurationException(Throwable cause) {
        super(cause);
    }

}
