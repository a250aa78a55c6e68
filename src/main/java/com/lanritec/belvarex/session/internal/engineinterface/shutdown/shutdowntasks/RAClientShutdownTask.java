/*
 * Decides at construction, from PRSessionProvider.bWebTier, whether a resource adapter client
 * exists. At shutdown it sends that client the Shutdown request and then cleans it up.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.session.external.PRSessionProvider;

import java.util.HashMap;

/**
 * Shutdown task that tells the resource adapter to shut down, cancelling the asynchronous tasks
 * (agents, daemons, batch work) it still holds for this node. Only the enterprise tier uses the
 * adapter, so in the web tier no client is made and the task does nothing.
 */
public class RAClientShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final RAClient client;

	/**
	 * @throws Exception when the adapter's connection factory cannot be reached
	 */
	public RAClientShutdownTask() throws Exception {

		// The client is created when the task is built, so a connection failure appears then
		// rather than during shutdown.
		this.client = PRSessionProvider.bWebTier ? null : new RAClient();
	}

	@Override
	public void exec() {

		if (client == null) {
			return;
		}
		// Any failure is logged and exec returns normally. If execute throws, cleanup is skipped.
		try {
			client.execute(AsyncResource.RESOURCE_ADAPTER.name(), "Shutdown", new HashMap());
			client.cleanup();
		} catch (Exception e) {
			oLog.error("Failed to shut down the resource adapter", e);
		}
	}

}
