/*
 * An immutable-looking holder of key, payload and tag. Equality and hashing go by array contents,
 * not array identity, and getClass rules out subclasses.
 */
package com.lanritec.fnx.stream.spi.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * A message as the stream service provider sends and returns it: a binary key and payload and
 * an optional tag. Two messages are equal when their key and payload bytes and tag are equal.
 */
public class Message {

    private final byte[] key;
    private final byte[] payload;
    private final String tag;

    /**
     * @param key     - Binary message key
     * @param payload - Binary message payload
     * @param tag     - Message tag, may be null
     */
    public Message(byte[] key, byte[] payload, String tag) {
        // The arrays are stored as given, not copied. Changing one after construction changes this
        // message and its hash code.
        this.key = key;
        this.payload = payload;
        this.tag = tag;
    }

    public byte[] key() {
        return key;
    }

    public byte[] payload() {
        return payload;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        return Arrays.equals(key, message.key) &&
                Arrays.equals(payload, message.payload) &&
                Objects.equals(tag, message.tag);
    }

    @Override
    public int hashCode() {
        // The tag's hash is combined with the content hashes of both arrays, so equal messages
        // hash alike. A null key or payload hashes as 0.
        int result = Objects.hash(tag);
        result = 31 * result + Arrays.hashCode(key);
        result = 31 * result + Arrays.hashCode(payload);
        return result;
    }
}
