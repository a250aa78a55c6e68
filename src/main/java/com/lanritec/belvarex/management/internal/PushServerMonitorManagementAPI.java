/*
 * Reads server push figures for a management bean from the PushServerMonitorStatistics that the
 * session's push component supplies, fetched again on each call. Counts and the percentage are
 * returned as they are. Connection and subscription listings are turned into lists of strings.
 * Every operation declares PushException, so a failure to reach the push component or its
 * statistics is passed to the caller unchanged.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerConnectionData;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations of the PushServerMonitorManagement bean: the figures of the node's server push
 * (subscriptions, connections, messages received and published), from its monitor statistics.
 */
public class PushServerMonitorManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  public static long SubscriptionsCount() throws PushException
  {
    return statistics().getSubscriptionsCount();
  }

  public static long SubscriptionsCountOfRequestor(String aRequestorId) throws PushException
  {
    return statistics().getSubscriptionCount(aRequestorId);
  }

  public static int ServerPushConnectionsCount() throws PushException
  {
    return statistics().getServerPushConnectionsCount();
  }

  public static int ServerPushConnectionsCountOfRequestor(String aRequestorId) throws PushException
  {
    return statistics().getServerPushConnectionsCount(aRequestorId);
  }

  public static long ReceivedMessageCount() throws PushException
  {
    return statistics().getReceivedMessageCount();
  }

  public static long ReceivedMessageDroppedCount() throws PushException
  {
    return statistics().getReceivedMessageDroppedCount();
  }

  public static long SuccessfulPublishedMessagesCount() throws PushException
  {
    return statistics().getSuccessfulPublishedMessagesCount();
  }

  public static long FailedPublishedMessagesCount() throws PushException
  {
    return statistics().getFailedPublishedMessagesCount();
  }

  /**
   * One entry per connection: its id and transport, separated by ";".
   */
  public static List AllConnectionsData() throws PushException
  {
    List<String> connections = new ArrayList<String>();
    for (PushServerConnectionData connection : statistics().getAllConnections())
    {
      // Only the id and transport are kept; an id c1 gives c1;<transport>, and any other
      // connection data is dropped.
      connections.add(connection.getConnectionId() + ";" + connection.getTransport());
    }
    return connections;
  }

  /**
   * The requestor's subscriptions, each as it describes itself.
   */
  public static List AllSubscriptionsDataForRequestor(String aRequestorId) throws PushException
  {
    List<String> subscriptions = new ArrayList<String>();
    // Only the map's values are listed and its keys are dropped. String.valueOf turns a null value
    // into "null".
    for (Object subscription : statistics().getAllSubscriptions(aRequestorId).values())
    {
      subscriptions.add(String.valueOf(subscription));
    }
    return subscriptions;
  }

  public static double CleanUpSubscriptionsPercentage() throws PushException
  {
    return statistics().getCleanUpSubscriptionsPercentage();
  }

  private static PushServerMonitorStatistics statistics() throws PushException
  {
    // The whole chain is walked on each call. A PushException from getMonitorStatistics ends the
    // operation before any figure is read.
    return PREngineProvider.getSession().getPushComponent().getMonitorStatistics();
  }
}
