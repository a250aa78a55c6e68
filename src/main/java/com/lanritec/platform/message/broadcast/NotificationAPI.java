package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;

/**
 * Entry point for subscribing, publishing and creating broadcast messages. Tenant ids are passed
 * explicitly to each call rather than taken from the message alone.
 */
public interface NotificationAPI
{
  /**
   * Registered once when the interface is initialized; implementers such as NotificationModule see
   * this value unless they declare their own VERSION.
   */
  final String VERSION = ModuleVersion.register("$Id: NotificationAPI.java 207058 2016-08-05 09:36:35Z ChrisExample $");
  /**
   * This method is used for registering interest on a specific case class. Any message for the subscribed class
   * will be delivered to the callback of this subscription. A string value representing the unique id associated
   * with this subscription is returned. This can be used to remove the subscription at any time
   ***
   * @param aClass Case class name
   * @param aCondition realization of the SubscriptionCondition interface to evaluate the incoming message.
   * @param aCallback object to be invoked for a matching message
   * @param aTenantId TenantId for which the message can be subscribed
   * @return String ID used to identify the subscription. This need not be remembered,
   *                rather used internally to remove a subscribed transition and should be given by aClass
   *                and subscription details.
   */
  public String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback, String aTenantId);

  /**
   * Unregisters a subscription. This is guaranteed to be either an instantaneous operation,
   * if any asynchronous operation is involved in this process, this function semantic will be such
   * that the function will return whether this operation was submitted for processing.
   *
   * @param aSubscriptionId non-null, non-empty subscription Id generated when the subscription was
   * initially created.
   * @param aTenantId TenantId for which the message has to be removed
   * @return boolean - true if the removal was successful.
   */
  public boolean unsubscribe(String aSubscriptionId, String aTenantId);

  /**
   * Method to be used to publish a context. This method just submits a message for dispatch and returns. The subscribing
   * parties will be notified asynchronously as processing gets complete.
   * The type (aType) of the context must be characterized by the publisher such that based on this string,
   * a transition can be identified. The classes (aClass) is not required to be specified. When not specified, the
   * context target class will be automatically be set based on the context's class name.
   *
   *
   * @param aMessage non-null message that has to be published
   * @param aTenantId TenantId for which the message can be published
   */
  public void publishMessage(MessageOutbound aMessage, String aTenantId);
  
  /**
   * Returns the maximum permitted size, in bytes for a single message payload (context).
   *
   * @return int Non-negative, non-zero permitted message size.
   */
  public int getMaximumMessageSize();

  /**
   * Returns an empty message container to be used for publishing.  
   * @param aJSONContext String representation of the JSONContext used for Publishing. Use empty string if it is blank.
   * @param aTenantId TenantId for which the message can be published
   * @return initialized message
   */
  public MessageOutbound createMessage(String aJSONContext, String aTenantId);

  /**
   * Returns the NotificationMonitorAPI instance
   * 
   * @return NotificationMonitorAPI
   */
  public NotificationMonitorAPI getNotificationMonitorService();
}
