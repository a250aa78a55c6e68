/*
 * Shuts down the passivation daemon as a parallel shutdown task, whose default run() logs start,
 * completion and any Throwable.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IPassivationDaemon;

public class PassivationDaemonShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The daemon. */
	private final IPassivationDaemon daemon;

	PassivationDaemonShutdownTask(final IPassivationDaemon daemon) {
		this.daemon = daemon;
	}

	@Override
	public void exec() {

		// There is no null check on the daemon before this call.
		daemon.shutdown();
	}

}
