/*
 * Reads the remote-execution settings from Properties once at construction, on top of the shared
 * engine settings, and exposes them through final fields.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.lanritec.decision.vbd.service.engine.AbstractVBDEngineConfig;

import java.util.Properties;

public class RemoteExecutionVBDEngineConfigImpl extends AbstractVBDEngineConfig implements RemoteExecutionVBDEngineConfig {

	private final RemoteExecutionVBDEngineConfig.RoutingStrategy routingStrategy;

	private final int remoteExecutionTimeout;

	public RemoteExecutionVBDEngineConfigImpl(final Properties properties) {
		super(properties);

		// RoundRobin is passed as the default for a missing routing-strategy property; the
		// resulting name must match a constant exactly, e.g. "Sticky", or valueOf throws
		// IllegalArgumentException.
		routingStrategy = RoutingStrategy.valueOf(getString(properties.getProperty(RemoteExecutionVBDEngineConfig.ROUTING_STRATEGY), RoutingStrategy.RoundRobin.toString()));

		// Read from REMOTE_EXECUTION_TIMEOUT, falling back to "vbd/remoteExecutionTimeout"; the value is
		// in milliseconds with a default of 30000.
		remoteExecutionTimeout = getInteger(properties.getProperty(RemoteExecutionVBDEngineConfig.REMOTE_EXECUTION_TIMEOUT, properties.getProperty("vbd/remoteExecutionTimeout")), 30000);
	}

	@Override
	public RoutingStrategy getRoutingStrategy() {
		return this.routingStrategy;
	}

	@Override
	public int getRemoteExecutionTimeout() {
		return this.remoteExecutionTimeout;
	}
}
