/*
 * A value pair of partition number and offset, compared, hashed and printed by both fields. For
 * example, (3, 42) prints as "PartitionOffset{partition=3, offset=42}".
 */
package com.lanritec.fnx.stream.spi.model;

import java.util.Objects;

/**
 * An offset within one partition of a stream.
 */
public class PartitionOffset {

    private final int partition;

    private final long offset;

    /**
     * @param partition - Partition number in the stream
     * @param offset    - Message offset within the partition
     */
    public PartitionOffset(int partition, long offset) {
        this.partition = partition;
        this.offset = offset;
    }

    public int partition() {
        return partition;
    }

    public long offset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        PartitionOffset that = (PartitionOffset) o;
        return partition == that.partition && offset == that.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(partition, offset);
    }

    @Override
    public String toString() {
        return "PartitionOffset{partition=" + partition + ", offset=" + offset + '}';
    }
}
