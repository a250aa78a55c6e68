package com.lanritec.fnx.stream.api;

/**
 * This class handles a Key, Value, and a optional tag with a message published to a Stream.
 *
 */
public class Message {

    /**
     * Key, payload and tag are kept as given, with no copy, so later changes to the caller's
     * arrays show through.
     */
    protected byte[] key;

    protected byte[] payload;

    protected String tag;

    public Message() {
    }

    public Message(byte[] key, byte[] payload) {
        this(key, payload, null);
    }

    public Message(byte[] key, byte[] payload, String tag) {
        this.key = key;
        this.payload = payload;
        this.tag = tag;
    }

    public byte[] key() {
        return this.key;
    }

    public byte[] payload() {
        return this.payload;
    }

    /**
     * Setters are package-private so only the builder-style subclasses in this package can change
     * a message.
     */
    void setKey(byte[] key) {
        this.key = key;
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String tag() {
        return this.tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }
}
