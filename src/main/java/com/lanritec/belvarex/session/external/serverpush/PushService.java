/*
 * Declares the server push service. Requestors subscribe to data page changes and get back a
 * subscription id, which unsubscribe takes. publish sends a clipboard data page, and
 * publishPresenceMessage sends a text message for one requestor. Subscriptions can be listed or
 * dropped per requestor or per requestor thread, and a map of subscription data can be reactivated
 * for a requestor.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PushService {
  public static final String VERSION = ModuleVersion.register("$Id: PushService.java 200563 2016-06-27 09:17:23Z HelenPrice $");

  /**
   * Subscribes to changes in the given data page.
   * 
   * @param aRequestorId
   *          the requestor id of the subscriber.
   * @param aSettings
   *          the subscription settings
   * @return the subscription id
   */
  String subscribe(String aRequestorId, SubscriptionSettings aSettings) throws PushException;

  void unsubscribe(String aSubId) throws PushException;

  void publish(ClipboardPage aDataPage) throws PushException;

  void publishPresenceMessage(String aRequestorId, String aMessage) throws PushException;

  void unsubscribeAll(String aRequestorId);

  void unsubscribeAll(String requestorId, String threadId);

  Map<String, SubscriptionData> getRequestorSubscriptions(String requestorId);

  Map<String, SubscriptionData> getThreadSubscriptions(String requestorId, String threadId);

  void activateSubscriptions(Map<String, SubscriptionData> aSubscriptions, String aRequestorId);

  /**
   * Gives the portal names tied to one requestor's subscriptions.
   */
  Set<String> getPortalNamesForRequestor(String requestorId);

  int getMaximumMessageSize();

  Map<String, Map<String, List<SubscriptionData>>> getAllRequestorsSubscriptions();
}
