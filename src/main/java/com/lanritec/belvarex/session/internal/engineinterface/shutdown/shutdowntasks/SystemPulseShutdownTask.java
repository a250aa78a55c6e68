/*
 * Stops the given system pulse when the serial shutdown reaches this task. The pulse is captured
 * at construction and called without a null check.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.cluster.internal.SystemPulse;

/**
 * Shutdown task that stops the system pulse.
 */
public class SystemPulseShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final SystemPulse systemPulse;

	public SystemPulseShutdownTask(final SystemPulse systemPulse) {

		this.systemPulse = systemPulse;
	}

	@Override
	public void exec() {
		systemPulse.shutdown();
	}

}
