/*
 * Declares the operations for adding a push subscription, removing subscriptions one at a time,
 * per requestor or per requestor and portal, and looking them up by requestor, by portal or across
 * all requestors.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SubscriptionManager
{
  static final String VERSION = ModuleVersion.register("$Id: SubscriptionManager.java 200563 2016-06-27 09:17:23Z devuser $");


  public String subscribe(SubscriptionData aData, NotificationAwareModule aNotificationModule) throws PushException;

  public void unsubscribe(String aSubscriptionId) throws PushException;

  public void unsubscribeAll(String aRequestorId);

  public void unsubscribeAll(String aRequestorId, String aPortalName);

  public Map<String,SubscriptionData> getRequestorSubscriptions(String aRequestorId);

  public Map<String, SubscriptionData> getThreadSubscriptions(String aRequestorId, String aPortalName);

  public Set<String> getPortalNamesForRequestor(String aRequestorId);

  /**
   * Has the same nested shape that the cleaner daemon walks: the outer key is the requestor id,
   * the inner key is the portal name, and the value lists that portal's subscriptions.
   */
  public Map<String, Map<String, List<SubscriptionData>>> getAllRequestorsSubscriptions();
}
