/*
 * Remote-execution engine settings: property keys and accessors for the node routing strategy and
 * the maximum wait for a remote call.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.lanritec.decision.vbd.service.engine.VBDEngineConfig;

public interface RemoteExecutionVBDEngineConfig extends VBDEngineConfig {
	String ROUTING_STRATEGY = "routing-strategy";

	String REMOTE_EXECUTION_TIMEOUT = "remote-execution-timeout";

	RoutingStrategy getRoutingStrategy();

	int getRemoteExecutionTimeout();

	enum RoutingStrategy {
		RoundRobin, Sticky
	}
}
