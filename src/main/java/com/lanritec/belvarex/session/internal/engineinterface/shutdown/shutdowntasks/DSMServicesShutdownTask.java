/*
 * Stops the DSM services integration as a parallel shutdown task.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.decision.dsm.service.DsmServicesIntegration;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DSMServicesShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The dsm services. */
	private DsmServicesIntegration dsmServices;

	DSMServicesShutdownTask(final DsmServicesIntegration dsmServices) {
		this.dsmServices = dsmServices;
	}

	@Override
	public void exec() {

		// Not guarded for null; a null integration fails with NullPointerException, which the
		// default run() catches and logs.
		dsmServices.stop();

	}

}
