/*
 * Pairs a two-part MessageKey with a text, mapped through annotations onto Rule-Message
 * properties, and fills that text with arguments on demand. Both constructors end in the private
 * one, and the public one always builds a new key.
 */
package com.lanritec.platform.message;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegaclass.ClassKey;
import com.lanritec.platform.pegaclass.Property;

import java.io.Serializable;

/**
 * A java representation of the Pega Rule-Message.
 */
@com.lanritec.platform.pegaclass.Class(name = "Rule-Message")
public class Message implements Serializable {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    @ClassKey
    private MessageKey messageKey;

    @Property(name = "pyMessageText")
    private String messageText;

    /**
     * The purpose argument becomes the key's message name.
     */
    public Message(String messageClass, String purpose, String text) {
        this(new MessageKey(messageClass, purpose), text);
    }

    private Message(MessageKey messageKey, String messageText) {
        this.messageKey = messageKey;
        this.messageText = messageText;
    }

    public MessageKey getMessageKey() {
        return messageKey;
    }

    public String getMessageText() {
        return messageText;
    }

    @Override
    public String toString() {
        return "Message{" +
            "messageKey='" + messageKey.toString() + '\'' +
            ", messageText='" + messageText + '\'' +
            '}';
    }

    /**
     * messageText acts as a format string: "Updated %s in %d" with ("A", 3) yields "Updated A in
     * 3". Mismatched specifiers throw IllegalFormatException.
     */
    public String text(Object... params) {
        return String.format(messageText, params);
    }
}
