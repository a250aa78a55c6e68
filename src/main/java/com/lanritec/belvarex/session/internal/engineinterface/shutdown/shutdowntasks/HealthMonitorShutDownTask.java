/*
 * Destroys the health monitor service as a parallel shutdown task; exceptions from destroy() are
 * logged by the default run() of IParallelShutdownTask.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

public class HealthMonitorShutDownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public HealthMonitorShutDownTask(final HealthMonitorService aService) {
		mService = aService;
	}

	/**
	 * Destroys the health monitor service.
	 */
	@Override
	public void exec() {
		mService.destroy();

	}

	/**
	 * Set once by the constructor and read only by exec.
	 */
	private HealthMonitorService mService;

}
