/*
 * Runs the registry's shutdown as a step of the serial shutdown.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

/**
 * Shutdown task that shuts down the service registry; a registry failure is reported through run().
 */
public class ServiceRegistryShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ServiceRegistry serviceRegistry;

	public ServiceRegistryShutdownTask(final ServiceRegistry serviceRegistry) {

		this.serviceRegistry = serviceRegistry;
	}

	@Override
	public void exec() {
		// RegistryException is checked and exec declares none, so it is rethrown unchecked with
		// the original as its cause, and the failure reaches whoever runs the task.
		try {
			serviceRegistry.shutdown();
		} catch (RegistryException e) {
			throw new IllegalStateException("Service registry shutdown failed", e);
		}
	}

}
