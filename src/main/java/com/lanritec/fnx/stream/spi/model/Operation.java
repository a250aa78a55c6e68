package com.lanritec.fnx.stream.spi.model;

/**
 * An enumeration of the different supported operations by the API.
 */
public enum Operation {

    /**
     * Creates a new Stream.
     */
    CREATE_STREAM,

    /**
     * Fetches the stream details.
     */
    GET_STREAM_DETAILS,

    /**
     * Fetch the partition details of a stream.
     */
    GET_STREAM_PARTITIONS,

    /**
     * Get a list of all streams.
     */
    GET_ALL_STREAMS,

    /**
     * Deletes an existing stream.
     */
    DELETE_STREAM,

    /**
     * Creates a new subscription.
     */
    CREATE_SUBSCRIPTION,

    /**
     * Creates a subscriber.
     */
    CREATE_SUBSCRIBER,

    /**
     * Fetches messages from the specified subscription.
     */
    GET_MESSAGE,

    /**
     * Closes a subscriber.
     */
    CLOSE_CONSUMER,

    /**
     * Creates a publisher.
     */
    CREATE_PUBLISHER,

    /**
     * Sends messages to a stream.
     */
    SEND_MESSAGE,

    /**
     * Acknowledges the offsets.
     */
    SEND_ACKNOWLEDGE,

    /**
     * Retrieve the starting offset of a subscriber.
     */
    GET_STARTING_OFFSETS,
}
