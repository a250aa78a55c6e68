/*
 * Holds a publisher's name, stream name and delivery strategy, and serializes them by hand.
 * writeExternal writes a version string, the serialVersionUID and the three fields in that order,
 * and readExternal reads them back in the same order. Equality and hashing cover all three fields.
 */
package com.lanritec.fnx.stream.spi.impl.publisher;

import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public class PublisherSettings implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Written first but ignored on read; only the long that follows it decides whether the fields
     * are read.
     */
    private static final String CURRENT_VERSION = "2";

    private String name;
    private String streamName;
    private DeliveryStrategy deliveryStrategy;

    /**
     * Externalizable deserialization needs this public no-argument constructor and then fills the
     * fields through readExternal.
     */
    public PublisherSettings() {
    }

    public PublisherSettings(String name, String streamName, DeliveryStrategy deliveryStrategy) {
        this.name = name;
        this.streamName = streamName;
        this.deliveryStrategy = deliveryStrategy;
    }

    public String getName() {
        return name;
    }

    public String getStreamName() {
        return streamName;
    }

    public DeliveryStrategy getDeliveryStrategy() {
        return deliveryStrategy;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(CURRENT_VERSION);
        out.writeLong(serialVersionUID);
        out.writeObject(name);
        out.writeObject(streamName);
        out.writeObject(deliveryStrategy);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Consumes the version string so the stream is positioned at the long.
        in.readObject();
        long readSerialVersionUID = in.readLong();
        // For any stored value other than 1, all three fields stay null and nothing more is read
        // from the stream.
        if (readSerialVersionUID == 1) {
            this.name = (String) in.readObject();
            this.streamName = (String) in.readObject();
            this.deliveryStrategy = (DeliveryStrategy) in.readObject();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PublisherSettings that = (PublisherSettings) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(streamName, that.streamName) &&
                deliveryStrategy == that.deliveryStrategy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, streamName, deliveryStrategy);
    }
}
