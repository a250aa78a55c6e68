/*
 * Received message that adds its stream, partition, offset and timestamp to the key, payload and
 * tag of Message. The package-private constructor lets it be built inside the package, as
 * PollingSubscriber does for each record a poll returns.
 */
package com.lanritec.fnx.stream.api;

public class SubscriberMessage extends Message {

    private final String stream;

    private final int partition;

    private final long offset;

    private final long timestamp;

    SubscriberMessage(String stream, int partition, long offset, byte[] key, byte[] payload, String tag, long timestamp) {
        super(key, payload, tag);
        this.stream = stream;
        this.partition = partition;
        this.offset = offset;
        this.timestamp = timestamp;
    }

    public long timestamp() {
        return this.timestamp;
    }

    public String stream() {
        return this.stream;
    }

    public int partition() {
        return this.partition;
    }

    public long offset() {
        return this.offset;
    }

    @Override
    public String toString() {
        // Partition, offset, tag and timestamp are left out of the text; key and payload are
        // decoded with the platform default charset.
        return "ConsumerMessage{" +
                "stream='" + stream + '\'' +
                ", key=" + (key == null ? null : new String(key)) +
                ", payload=" + (payload == null ? null : new String(payload)) +
                '}';
    }
}
