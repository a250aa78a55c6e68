package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Interface for push message. <br>
 * <br>
 */
public interface Message
{
	/**
	 * Read-only view of what MessageBuilder.build() produces.
	 */
	String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    String VERSION = ModuleVersion.register("$Id: Message.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Get message text
     * 
     * @return the message text
     */
    @SuppressWarnings("unused")
    String getBody();

    /**
     * Get title
     * 
     * @return the title
     */
    @SuppressWarnings("unused")
    String getTitle();

    /**
     * Get badge.
     * 
     * @return the badge
     */
    @SuppressWarnings("unused")
    String getBadge();

    /**
     * Get sound
     * 
     * @return name of the sound file
     */
    @SuppressWarnings("unused")
    String getSound();

    /**
     * Get click action
     * 
     * @return click action
     */
    @SuppressWarnings("unused")
    String getClickAction();

    /**
     * Returns true if this message is a high-criticality message
     * 
     * @return true if this message is a high-criticality message
     */
    @SuppressWarnings("unused")
    boolean isHcMessage();

    /**
     * Returns true if this message should be silent
     * 
     * @return true if this message should be silent
     */
    @SuppressWarnings("unused")
    boolean isSilentMode();

    /**
     * Returns the custom fields
     *
     * @return the custom fields
     */
    @SuppressWarnings("unused")
    Map<String, Object> getCustomFields();

    /**
     * Return the category
     *
     * @return the category
     */
    @SuppressWarnings("unused")
    String getCategory();

    /**
     * Returns the actions
     *
     * @return the actions
     */
    @SuppressWarnings("unused")
    Map<String, Object> getActions();

}
