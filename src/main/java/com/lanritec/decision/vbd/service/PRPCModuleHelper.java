/*
 * Gives access to six platform facilities (cluster, remote executor, service discovery, data
 * provider, stream API and messaging manager), so callers can fetch all of them from one object.
 */
package com.lanritec.decision.vbd.service;

import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

public interface PRPCModuleHelper
{
	Cluster getCluster();

	ClusterRemoteExecutor getClusterRemoteExecutor();

	ServiceDiscovery getServiceDiscovery();

	PRDataProvider getDataProvider();

	StreamAPI getStreamAPI();

	IMessagingManager getMessagingManager();

}
