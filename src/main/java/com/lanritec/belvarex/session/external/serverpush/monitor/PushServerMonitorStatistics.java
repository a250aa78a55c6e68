/*
 * Contract for push server monitoring. It covers node-wide and per-tenant counts of subscriptions
 * and connections, and counts of received, dropped and published messages. It also lists all
 * connections and a tenant's subscriptions keyed by string, and reports a cleanup percentage.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;

import java.util.List;
import java.util.Map;

/** 
 * Methods returning monitoring information about the push server.
 */
public interface PushServerMonitorStatistics {
	static final String VERSION = ModuleVersion.register("$Id: PushServerMonitorStatistics.java 207313 2016-08-08 11:03:41Z SamExample $");
	
	/**
	 * The two subscription counts differ in name: getSubscriptionsCount takes no tenant, while
	 * getSubscriptionCount below takes one. Connection counts return int, whereas subscription
	 * counts return long.
	 */
	public long getSubscriptionsCount();
	public int getServerPushConnectionsCount();
	public int getServerPushConnectionsCount(String tenantId);
	public long getSubscriptionCount(String tenantId);
	public long getReceivedMessageCount();
	public long getReceivedMessageDroppedCount();
	public long getSuccessfulPublishedMessagesCount();
	public long getFailedPublishedMessagesCount();
	
	public List<PushServerConnectionData> getAllConnections();
	public Map<String, SubscriptionData> getAllSubscriptions(String tenantId);
	public double getCleanUpSubscriptionsPercentage();
}
