/*
 * Exposes the notification service's monitor to a management bean. Each operation fetches the
 * NotificationMonitorAPI from the kernel and either returns its list as it is or turns its result
 * into text. Statistics and metrics objects become their String.valueOf form, so a null result
 * comes back as "null". Topic maps become one line per tenant, and a subscription becomes one
 * key=value line.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.ISubscription;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations of the NotificationMonitorManagement bean: topics, subscriptions and the figures of
 * the notification service, from its monitor service.
 */
public class NotificationMonitorManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  public static List ListTopicNames(String aTenantId)
  {
    return monitor().getTopicNames(aTenantId);
  }

  /**
   * The topic names of each tenant, one entry per tenant: "tenant: topic, topic, ...".
   */
  public static List ListTopicNames(List aTenantList)
  {
    List<String> topics = new ArrayList<String>();
    // The unchecked cast expects the caller's list to hold tenant ids as Strings. Each map entry
    // becomes a line such as "t1: orders, alerts", and a tenant with no topics gives "t1: ".
    for (Map.Entry<String, List<String>> entry : monitor().getTopicNames((List<String>) aTenantList).entrySet())
    {
      topics.add(entry.getKey() + ": " + String.join(", ", entry.getValue()));
    }
    return topics;
  }

  public static String TopicMetrics(String aTenantId, String aTopicName)
  {
    return String.valueOf(monitor().getTopicMetrics(aTenantId, aTopicName));
  }

  /**
   * The subscription ids of all topics of the tenant.
   */
  public static List ListSubscriptionsForTenant(String aTenantId)
  {
    List<String> subscriptions = new ArrayList<String>();
    // A null topic list, or a null subscription list for a topic, counts as none. A tenant without
    // topics therefore yields an empty list, never null.
    List<String> topics = monitor().getTopicNames(aTenantId);
    for (int i = 0; topics != null && i < topics.size(); i++)
    {
      List<String> ofTopic = monitor().getSubscriptions(topics.get(i));
      if (ofTopic != null)
        subscriptions.addAll(ofTopic);
    }
    return subscriptions;
  }

  public static String SubscriptionData(String aTenantId, String aSubscriptionID)
  {
    // An unknown tenant or subscription id returns null rather than an empty string, so callers
    // must allow for null.
    ISubscription subscription = monitor().getSubscription(aTenantId, aSubscriptionID);
    if (subscription == null)
      return null;
    return "SubscriptionId=" + subscription.getSubscriptionId() + ", TenantId=" + subscription.getTenantId() + ", ClassName=" + subscription.getClassName();
  }

  public static String ClusterStatistics(String aTenantId)
  {
    return String.valueOf(monitor().getClusterStatistics(aTenantId));
  }

  public static String NodeStatistics(String aTenantId)
  {
    return String.valueOf(monitor().getNodeStatistics(aTenantId));
  }

  public static String NodeNotificationQueueMetrics()
  {
    return String.valueOf(monitor().getNodeNotificationQueueMetrics());
  }

  public static String NodeNotificationQueueStatistics()
  {
    return String.valueOf(monitor().getNodeNotificationQueueStatistics());
  }

  public static String PublishStatistics(String aTenantId, String aTopickey)
  {
    return String.valueOf(monitor().getPublishStatistics(aTenantId, aTopickey));
  }

  public static String PublishMetrics(String aTenantId, String aTopickey)
  {
    return String.valueOf(monitor().getPublishMetrics(aTenantId, aTopickey));
  }

  public static String ReceiveMetrics()
  {
    return String.valueOf(monitor().getReceiveMetrics());
  }

  /**
   * The no-argument overload calls the monitor's no-argument getPublishMetrics. The tenant and
   * topic overload above calls a different monitor method, and the bean chooses between them by
   * argument count.
   */
  public static String PublishMetrics()
  {
    return String.valueOf(monitor().getPublishMetrics());
  }

  private static NotificationMonitorAPI monitor()
  {
    // The service is looked up on every call, so no reference to it is held between operations.
    return PREngineProvider.getKernel().getNotificationMonitorService();
  }
}
