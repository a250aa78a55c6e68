package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Builder interface for push message. <br>
 * <br>
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public interface MessageBuilder {
	// Each setter returns the builder for chaining; build() produces the Message.
	String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    String VERSION = ModuleVersion.register("$Id: MessageBuilder.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Sets the message text
     * 
     * @param value the value of message text
     * @return the message builder instance
     */
    MessageBuilder setBody(String value);

    /**
     * Sets title
     * 
     * @param value the value of title
     * @return the message builder instance
     */
    MessageBuilder setTitle(String value);

    /**
     * Sets a value for badge
     * 
     * @param value the value of badge.
     * @return the message builder instance
     */
    MessageBuilder setBadge(String value);

    /**
     * Sets a value for sound
     * 
     * @param value the value of a sound. Refers to the sound filename.
     * @return the message builder instance
     */
    MessageBuilder setSound(String value);

    /**
     * Sets the click action
     * 
     * @param value the value of click action
     * @return the message builder instance
     */
    MessageBuilder setClickAction(String value);

    /**
     * Set high-criticality flag
     * 
     * @param value boolean value for high-criticality status
     * @return the message builder instance
     */
    MessageBuilder setHcMessage(boolean value);

    /**
     * Set silent mode flag
     * 
     * @param value boolean value for silent mode
     * @return the message builder instance
     */
    MessageBuilder setSilentMode(boolean value);

    /**
     * Set custom fields values
     *
     * @param customFields the keyvalue fields
     * @return the message builder instance
     */
    MessageBuilder setCustomFields(Map<String, Object> customFields);

    /**
     * Set category field for aps map
     *
     * @param category category field
     * @return the message builder instance
     */
    MessageBuilder setCategory(String category);

    /**
     * Set actions field for aps map
     *
     * @param actions actions field
     * @return the message builder instance
     */
    MessageBuilder setActions(Map<String, Object> actions);

    /**
     * Builds a push message
     * 
     * @return the push message
     */
    Message build();
}
