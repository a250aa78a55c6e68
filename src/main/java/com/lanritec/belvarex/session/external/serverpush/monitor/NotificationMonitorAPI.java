/*
 * Contract for querying notification monitoring data by tenant, topic and node. Each query returns
 * either a list or map of names or one of this package's mutable value holders, such as
 * PRTopicMetrics or PRNodeNotificationPublishMetrics. Tenant-scoped calls take a tenant id.
 * Node-level queue and receive calls take no arguments. Publish metrics come in two forms, per
 * tenant and topic key or for the whole node.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

public interface NotificationMonitorAPI {
	
	static final String VERSION = ModuleVersion.register("$Id: NotificationMonitorAPI.java 207314 2016-08-08 11:12:31Z JaneSample $");
	
	public List<String> getTopicNames(String aTenantId);
	public Map<String, List<String>> getTopicNames(List<String> anArrTenantId);
	
	
	public PRTopicMetrics getTopicMetrics(String aTenantId, String aTopicName);
	
	public List<String> getSubscriptions(String aTopicName);
	public ISubscription getSubscription(String aTenantid, String aSubscriptionId);

	// Cluster Statistics.
	public PRClusterNotificationStatistics getClusterStatistics(String aTenantName) ;
	
	public PRNodeNotificaitonStatistics getNodeStatistics(String aNodeName);
	
	public PRNodeNotificationQueueMetrics getNodeNotificationQueueMetrics();
	
	public PRNodeNotificationQueueStatistics getNodeNotificationQueueStatistics();
	
	public PRNodeNotificationPublishStatistics getPublishStatistics(String aTenantId, String aTopicKey);
	
	public PRNodeNotificationPublishMetrics getPublishMetrics(String aTenantId, String aTopicKey);
	
	public PRNodeNotificationReceiveMetrics getReceiveMetrics();
	
	/**
	 * No-argument overload of getPublishMetrics; unlike the overload above, it takes no tenant or
	 * topic key to scope the result.
	 */
	public PRNodeNotificationPublishMetrics getPublishMetrics();
	
	
	
}
