/*
 * Stops the given agent while the engine shuts down and, when the cloud flag is set, also waits
 * for its graceful shutdown. It runs as an IParallelShutdownTask, so exec is wrapped by the
 * default run(), which logs start, failure and completion.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

public class AgentsShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The Constant oLog. */
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);

	/** The is pega cloud. */
	private final boolean isPegaCloud;

	/** The theAgent. */
	private final IAgent theAgent;

	AgentsShutdownTask(final boolean isPegaCloud, final IAgent theAgent) {

		this.isPegaCloud = isPegaCloud;
		this.theAgent = theAgent;
	}

	@Override
	public void exec() {

		if (theAgent != null) {
			theAgent.stop();
			// Outside the cloud case, exec returns right after stop() without waiting for the
			// agent.
			if (isPegaCloud) {
				oLog.info("Trying to terminate agents gracefully in cloud environment");
				theAgent.awaitForGracefulShutdown();
			}
		}
	}

}
