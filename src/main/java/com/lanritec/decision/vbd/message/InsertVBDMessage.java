/*
 * Holds an immutable list of records to insert and turns the whole message into Java-serialized
 * bytes. The builder gathers records across any number of withPayload calls, and build copies
 * them. A builder can therefore keep being used without changing messages already built. toBytes
 * writes this object with ObjectOutputStream, so every record in the payload must itself be
 * serializable.
 */
package com.lanritec.decision.vbd.message;

import com.lanritec.decision.vbd.VBDException;
import com.lanritec.decision.vbd.client.VBDRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The message that carries records to insert over the VBD stream to the nodes that store them:
 * the records, serialized together.
 */
public final class InsertVBDMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<VBDRecord> payload;

    private InsertVBDMessage(List<VBDRecord> payload) {
        // The list is copied before it is wrapped, so records the builder gains later do not reach
        // this message.
        this.payload = Collections.unmodifiableList(new ArrayList<>(payload));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<VBDRecord> getPayload() {
        return payload;
    }

    /**
     * The message in its serialized form, as the stream carries it.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the stream, which flushes its buffered bytes into the array
        // before toByteArray reads it after the block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            // Any IOException, including the one thrown for a record that cannot be serialized,
            // surfaces as the unchecked VBDException together with the record count.
            throw new VBDException("Could not serialize insert message of " + payload.size() + " records", e);
        }
        return bytes.toByteArray();
    }

    public static final class Builder {

        private final List<VBDRecord> payload = new ArrayList<>();

        private Builder() {
        }

        public Builder withPayload(VBDRecord... records) {
            payload.addAll(Arrays.asList(records));
            return this;
        }

        public InsertVBDMessage build() {
            return new InsertVBDMessage(payload);
        }
    }
}
