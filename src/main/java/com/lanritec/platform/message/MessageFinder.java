/*
 * Indexes messages by their key. The Builder gathers messages into a set, and the constructor
 * copies them into a HashMap that get then reads.
 */
package com.lanritec.platform.message;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A simple repository of Messages, looked up by their {@link MessageKey}.
 */
public class MessageFinder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<MessageKey, Message> messageMap = new HashMap<>();

    MessageFinder(Builder builder) {
        // Message does not override equals or hashCode, so the set only drops the very same
        // instance. Distinct messages with equal keys overwrite each other here, and the one kept
        // depends on HashSet iteration order.
        for (Message message : builder.messages) {
            addToMap(message);
        }
    }

    private void addToMap(Message msg) {
        messageMap.put(msg.getMessageKey(), msg);
    }

    /**
     * Returns null when no message has an equal key; matching relies on MessageKey's equals and
     * hashCode.
     */
    public Message get(MessageKey messageKey) {
        return messageMap.get(messageKey);
    }

    /**
     * Use this builder to add Messages to the MessageFinder.
     */
    public static class Builder {
        final Set<Message> messages = new HashSet<>();

        public Builder add(Message message) {
            messages.add(message);
            return this;
        }

        public MessageFinder build() {
            return new com.lanritec.platform.message.MessageFinder(this);
        }
    }
}
