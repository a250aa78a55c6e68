package com.lanritec.fnx.stream.spi.model;

import java.util.Objects;

/**
 * Represents a message with metadata.
 */
public class MessageWithMetadata {

    /**
     * The message and its stream position are held as separate value objects; the getters below
     * delegate to them.
     */
    private final Message message;
    private final long timestamp;
    private final StreamPartitionOffset partitionOffset;

    /**
     * Creates a message with no tag. And sets the partition and offset of the message.
     *
     * @param stream    - Stream name
     * @param partition - Partition number
     * @param offset    - Message offset within stream partition
     * @param key       - Binary message key. Key and payload both must not be null.
     * @param payload   - Binary message payload
     * @param timestamp - Message create timestamp
     */
    public MessageWithMetadata(String stream, int partition, long offset,
                               byte[] key, byte[] payload, long timestamp) {
        // A null tag is passed, so getTag returns whatever Message holds for a missing tag.
        this(stream, partition, offset, key, payload, null, timestamp);
    }

    /**
     * Creates a new message with a tag, partition and offset.
     *
     * @param stream    - Stream name
     * @param partition - Partition number
     * @param offset    - Message offset within stream partition
     * @param key       - Binary message key. Key and payload both must not be null.
     * @param payload   - Binary message payload
     * @param tag       - Message tag
     * @param timestamp - Message create timestamp
     */
    public MessageWithMetadata(String stream, int partition, long offset,
                               byte[] key, byte[] payload, String tag, long timestamp) {
        // The position is built before the message, but neither depends on the other.
        this.partitionOffset = new StreamPartitionOffset(stream, partition, offset);
        this.message = new Message(key, payload, tag);
        this.timestamp = timestamp;
    }

    public String getStream() {
        return partitionOffset.getStreamName();
    }

    public int getPartition() {
        return partitionOffset.partition();
    }

    public long getOffset() {
        return partitionOffset.offset();
    }

    public byte[] getKey() {
        return message.key();
    }

    public byte[] getPayload() {
        return message.payload();
    }

    public String getTag() {
        return message.getTag();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality covers key, payload, tag, stream, partition, offset and timestamp, so the same
        // record read at two timestamps is not equal.
        MessageWithMetadata messageWithMetadata = (MessageWithMetadata) o;
        return timestamp == messageWithMetadata.timestamp &&
                Objects.equals(message, messageWithMetadata.message) &&
                partitionOffset.equals(messageWithMetadata.partitionOffset);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hashing consistent with it.
        return Objects.hash(message, timestamp, partitionOffset);
    }
}
