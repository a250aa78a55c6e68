package com.lanritec.fnx.stream.spi.model;

/**
 * Defines the different models of message consumption by the subscribers.
 */
public enum SubscriptionModel {

    /**
     * Represents an ephemeral subscription model.
     */
    Transient,

    /**
     * Represents a durable subscription model where
     * the subscribers offsets will be persisted.
     */
    Persistent

}
