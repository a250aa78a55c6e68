package com.lanritec.fnx.stream.spi.model;

/**
 * Defines different delivery strategies for a message publisher in a stream.
 */
public enum DeliveryStrategy {

    /**
     * Messages might be lost if servers or publishers fail.
     */
    AtMostOnce,

    /**
     * Each message is persisted exactly once with only one copy of each messages.
     */
    ExactlyOnce,

    /**
     * Each message may be persisted more than once after recovery from failure
     * so messages may be duplicated.
     */
    AtLeastOnce
}
