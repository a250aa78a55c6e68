package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunExecutor;

/**
 * This interface is responsible for giving access to the main dataflow
 * components. These components are expected to be unique per dataflow
 * service instance.
 * <p>
 *
 */
public interface DataFlowServiceInstance {
	/**
	 * All of these belong to a single service instance and are not shared with other instances.
	 */
	DataFlowServiceConfig getConfiguration();
	ServiceDeployment getDeployment();
	DataFlowMonitoring getMonitoring();
	DataFlowRunExecutor getRunExecutor();
}
