package com.lanritec.fnx.stream.spi.model;

import java.util.Objects;

/**
 * Represents a record for a stream partition that contains its id and 2 offsets
 * that is used to see the range of available messages of the partition.
 */
public class PartitionOffsetRange {

    /**
     * The range is half-open: startOffset is included and endOffset is not.
     */
    private final int partition;
    private final long endOffset;
    private final long startOffset;

    /**
     * Constructs a PartitionOffsetRange instance.
     *
     * @param partition   - Partition number.
     * @param startOffset - The first available message offset in the partition.
     * @param endOffset   - The last available offset + 1 in the partition.
     */
    public PartitionOffsetRange(int partition, long startOffset, long endOffset) {
        this.partition = partition;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int partition() {
        return partition;
    }

    public long endOffset() {
        return endOffset;
    }

    public long startOffset() {
        return startOffset;
    }

    /**
     * For start 5 and end 8, offsets 5, 6 and 7 are contained and 8 is not.
     */
    public boolean contains(long offset) {
        return offset >= startOffset && offset < endOffset;
    }

    /**
     * True when the whole range lies after the offset; offset 4 against start 5 gives true.
     */
    public boolean isAfter(long offset) {
        return offset < startOffset;
    }

    /**
     * True when the range ends at or before the offset, so offset 8 against end 8 gives true.
     */
    public boolean isBefore(long offset) {
        return offset >= endOffset;
    }

    /**
     * Equal bounds mean no message is available, and contains then returns false for every offset.
     */
    public boolean isEmpty() {
        return startOffset == endOffset;
    }

    @Override
    public String toString() {
        return "StreamPartition{" +
                "partition=" + partition +
                ", startOffset=" + startOffset +
                ", endOffset=" + endOffset +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PartitionOffsetRange that = (PartitionOffsetRange) o;
        return partition == that.partition &&
                startOffset == that.startOffset &&
                endOffset == that.endOffset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(partition, startOffset, endOffset);
    }
}
