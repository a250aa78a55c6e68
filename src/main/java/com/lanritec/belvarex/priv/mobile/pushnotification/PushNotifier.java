package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Interface for sending push message. <br>
 * <br>
 */
public interface PushNotifier
{
	/**
	 * Each send method returns a list of PushResult values and throws PushNotificationException on
	 * failure.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: PushNotifier.java 0 2019-10-10 14:59:47Z - $");
    
	/**
	 * Send push to user with specified login.
	 * 
	 * @param message  The push message
	 * @param userId the user's login name
	 * @return the push result
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
	@SuppressWarnings("unused")
    List< PushResult > sendToUser(Message message, String userId) throws PushNotificationException;

	/**
	 * Send push to each member of access group.
	 *
	 * @param message the push message
	 * @param accessGroup the access group
	 * @return the push result
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
	@SuppressWarnings("unused")
	List< PushResult > sendToAccessGroup(Message message, String accessGroup) throws PushNotificationException;

	/**
	 * Send push to all subscribed members of the application.
	 *
	 * @param message the push message
	 * @return the push result
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
	@SuppressWarnings("unused")
	List< PushResult > sendToApplication(Message message) throws PushNotificationException;

	/**
	 * Send push to provided subscribed users.
	 * @param message  The push message
	 * @param userIds the user's login names
	 * @return the push result
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
	@SuppressWarnings("unused")
	List< PushResult > sendToUsers(Message message, List<String> userIds) throws PushNotificationException;
}
