/*
 * Builder-style outgoing message: create returns an empty instance, and each with or tagged call
 * sets one field and returns the same object, so calls can be chained.
 */
package com.lanritec.fnx.stream.api;

public class PublisherMessage extends Message {

    private PublisherMessage() {}

    public static PublisherMessage create() {
        return new PublisherMessage();
    }

    public PublisherMessage withKey(byte[] key) {
        setKey(key);
        return this;
    }

    public PublisherMessage withPayload(byte[] payload) {
        setPayload(payload);
        return this;
    }

    public PublisherMessage tagged(String tag) {
        setTag(tag);
        return this;
    }

    @Override
    public String toString() {
        // Key and payload are decoded with the platform default charset, for display only.
        return "ProducerMessage{" +
                "key=" + (key == null ? null : new String(key)) +
                ", payload=" + (payload == null ? null : new String(payload)) +
                ", tag='" + tag + '\'' +
                '}';
    }
}
