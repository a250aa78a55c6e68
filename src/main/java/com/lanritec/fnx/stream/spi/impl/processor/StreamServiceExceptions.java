package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Helper class to convert native exceptions into StreamServiceExceptions.
 */
public class StreamServiceExceptions {

    /**
     * Creates instance of the StreamServiceException from a given native exception.
     * If the native exception is instance of StreamServiceException then "as is".
     * Else if the native exception is instance of a Kafka ApiException then it is mapped
     * to the matching exception type; otherwise it is wrapped as an unknown error.
     *
     * @param e native exception to be converted.
     * @return a newly created instance of StreamServiceException or unwrapped native one.
     */
    public static StreamServiceException translate(final Throwable e) {

        return translate(e, null);
    }


    /**
     * Creates instance of the StreamServiceException from a given native exception.
     * If the native exception is instance of StreamServiceException then "as is".
     * Else if the native exception is instance of a Kafka ApiException then it is mapped
     * to the matching exception type; otherwise it is wrapped as an unknown error.
     *
     * @param e native exception to be converted
     * @param stream stream that caused the exception.
     * @return a newly created instance of StreamServiceException or unwrapped native one.
     */
    public  static StreamServiceException translate(final Throwable e, String stream) {

        StreamServiceException streamServiceException;
        // Already-translated exceptions are returned as is so repeated translation does not nest
        // wrappers.
        if (e instanceof StreamServiceException) {
            streamServiceException = (StreamServiceException) e;
        } else if (e instanceof ApiException) {
            streamServiceException = translateKafkaException((ApiException) e, stream);
        } else {
            // Any non-Kafka throwable, including null, is wrapped as UNKNOWN_ERROR with the
            // original kept as cause.
            streamServiceException = new StreamServiceException(ExceptionType.UNKNOWN_ERROR, e);
        }
        return streamServiceException;
    }

    private static StreamServiceException translateKafkaException(ApiException e, String stream) {
        StreamServiceException streamServiceException;
        Class<? extends ApiException> kafkaExceptionType = e.getClass();
        // Exact class comparison, not instanceof, so subclasses of these Kafka exceptions fall
        // through to UNKNOWN_ERROR.
        if (kafkaExceptionType == RecordTooLargeException.class) {
            streamServiceException = new StreamServiceException(ExceptionType.PUBLISHER_MESSAGE_TOO_LARGE, e);
        }
        else if (kafkaExceptionType == UnknownTopicOrPartitionException.class) {
            // A null stream is passed as an empty string, which is what the single-argument
            // translate produces.
            streamServiceException = new StreamServiceException(ExceptionType.UNKNOWN_STREAM, e, stream == null ? "": stream);
        }
        else if (kafkaExceptionType == TimeoutException.class && e.getMessage() != null
                && e.getMessage().contains("Timed out waiting for a node assignment")) {
            streamServiceException = new StreamServiceException(ExceptionType.UNABLE_TO_CONNECT, e);
        }
        else{
            streamServiceException = new StreamServiceException(ExceptionType.UNKNOWN_ERROR, e);
        }
        return streamServiceException;
    }
}
