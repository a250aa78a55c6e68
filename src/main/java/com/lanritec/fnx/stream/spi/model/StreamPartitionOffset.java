package com.lanritec.fnx.stream.spi.model;

import java.util.Objects;

/**
 * Represents a stream partition offset.
 */
public class StreamPartitionOffset extends PartitionOffset {

    /**
     * Adds the stream name to the partition and offset held by the parent.
     */
    private final String streamName;

    /**
     * An offset value representing the start of the stream partitions.
     */
    public static final long START = -2L;

    /**
     * An offset value representing the end of the stream partitions.
     */
    public static final long END = -1L;

    /**
     * Creates a new subscription offset instance into the stream.
     *
     * @param streamName - The stream name
     * @param partition  - Partition number in the stream
     * @param offset     - Message offset within the partition
     */
    public StreamPartitionOffset(String streamName, int partition, long offset) {
        super(partition, offset);
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamPartitionOffset that = (StreamPartitionOffset) o;
        return super.equals(o) && Objects.equals(streamName, that.streamName);
    }

    @Override
    public int hashCode() {
        // Adds the name hash to the parent hash, so it agrees with equals, which needs both the
        // parent fields and the name to match.
        return super.hashCode() + Objects.hashCode(streamName);
    }
}
