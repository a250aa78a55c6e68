package com.lanritec.fnx.stream.spi.model;

/**
 * Defines different strategies for stream scaling. Increasing the scaling level will increase the number of
 * partitions which in turn increases the scalability of the stream as many parallel consumers can subscribe to it.
 *
 * <p>The partition count implied by this enumeration is a suggestion; the underlying provider is free
 * to choose any other value.</p>
 */
public enum Scale {

    /**
     * Suggests a small number of partitions in the stream.
     */
    S,

    /**
     * Suggests a medium number of partitions in the stream.
     */
    M,

    /**
     * Suggests a large number of partitions in the stream.
     */
    L,

    /**
     * Suggests the stream provider to create a custom number of partitions.
     */
    CUSTOM
}
