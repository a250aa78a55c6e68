/*
 * Holds the tracker given at construction and has it take its shutdown snapshot at the point in
 * the serial shutdown where this task runs. The tracker must be non-null by then.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.monitor.external.license.InvocationTracker;

/**
 * Shutdown task that has the invocation tracker take its shutdown snapshot.
 */
public class InvocationTrackerShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final InvocationTracker invocationTracker;

	public InvocationTrackerShutdownTask(final InvocationTracker invocationTracker) {

		this.invocationTracker = invocationTracker;
	}

	@Override
	public void exec() {
		invocationTracker.takeShutdownSnapshot();
	}

}
