package com.lanritec.fnx.stream.spi.model;

/**
 * An enumeration of the starting strategies of subscription to streams.
 */
public enum StartingStrategy {

    /**
     * The default starting strategy.
     */
    Earliest,

    /**
     * Starts to fetch messages from the latest offsets of stream partitions.
     */
    Latest,

    /**
     * Starts to fetch messages from the offsets defined in the subscription.
     */
    Custom

}
