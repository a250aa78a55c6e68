package com.lanritec.fnx.stream.spi.model;

/**
 * Defines different ways of message acknowledgment of the messages that have been received by a subscriber.
 */
public enum Acknowledgement {

    /**
     * Messages are automatically acknowledged to mark their offset as consumed.
     */
    Auto,

    /**
     * Messages should be manually acknowledged to mark their offset as consumed.
     */
    Manual
}
