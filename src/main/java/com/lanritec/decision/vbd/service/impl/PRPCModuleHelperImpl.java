/*
 * Exposes cluster, remote execution, service discovery, stream, messaging and data-provider
 * handles through one lazily created instance. None of the getters cache anything: each looks its
 * object up again on every call. Five of them read from the platform module provider, and the data
 * provider comes from the engine provider instead.
 */
package com.lanritec.decision.vbd.service.impl;

import com.lanritec.decision.vbd.service.PRPCModuleHelper;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

/**
 * 
 * This class provides functions for client to some Pega modules
 * 
 *
 */
public class PRPCModuleHelperImpl implements PRPCModuleHelper {

	/**
	 * The constructor is private, so the holder below is the only place an instance is made.
	 */
	private PRPCModuleHelperImpl(){}
	
	/**
	 * The holder class is initialised only when get() first touches it. The JVM runs that
	 * initialisation once, so concurrent first calls all see the same instance.
	 */
	private static class PRPCModuleHelperImplInstance{
		private static final PRPCModuleHelperImpl INSTANCE=new PRPCModuleHelperImpl();
	}
	
	public static PRPCModuleHelperImpl get() {
		return PRPCModuleHelperImplInstance.INSTANCE;
	}
	
	@Override
	public Cluster getCluster() {
		return PRModulesProvider.get().getCluster();
	}

	@Override
	public ClusterRemoteExecutor getClusterRemoteExecutor() {
		return PRModulesProvider.get().getClusterRemoteExecutionAdapter();
	}

	@Override
	public ServiceDiscovery getServiceDiscovery() {
		return PRModulesProvider.get().getServiceDiscovery();
	}

	@Override
	public PRDataProvider getDataProvider() {
		return PREngineProvider.getData();
	}

	@Override
	public StreamAPI getStreamAPI() {
		return PRModulesProvider.get().getStreamAPI();
	}

	@Override
	public IMessagingManager getMessagingManager() {
		return PRModulesProvider.get().getMessagingManager();
	}

}
