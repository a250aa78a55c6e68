/*
 * Runs a shutdown quiesce on this node when the setting
 * session/ha/quiesce/strategy/shutdownquiesce is "true" in any letter case. As a serial task, its
 * exec is wrapped by the ISerialShutdownTask default run(), which writes debug-only start and
 * completion logs and logs any Throwable as an error. After the requestor-locked closure returns,
 * the node's own quiesce state decides between an error and a debug message.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

public class ShutDownQuiesceTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The o log. */
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);

	/** The node. */
	private IPRNode oNode;

	/** The settings. */
	private final Settings settings;

	/** The session provider. */
	private final PRSessionProviderForModules sessionProvider;

	ShutDownQuiesceTask(final IPRNode node, final Settings settings, final PRSessionProviderForModules sessionProvider) {

		this.oNode = node;
		this.settings = settings;
		this.sessionProvider = sessionProvider;
	}

	@Override
	public void exec() {
		// A missing setting (null) or any other value, such as "yes", skips the quiesce entirely.
		if ("true".equalsIgnoreCase(settings.getSetting("session/ha/quiesce/strategy/shutdownquiesce"))) {
			oLog.info("Begining shutdown quiesce.");
			sessionProvider.doWithRequestorLocked("BATCH", 1, 10L, null, null, null, null,
					new ShutDownQuiesceTaskClosure(this), true /* fastestOk */, false /* shouldNotBlock */, null/* Don't need a name */);
			if (!oNode.isQuiesceComplete()) {
				oLog.error("Quiesce on shutdown did not finish correctly!");
			} else {
				oLog.debug("Quiesce completed.");
			}
		}
	}

	/**
	 * Static accessor that returns the node held by the given task.
	 */
	static IPRNode access$000(final ShutDownQuiesceTask task) {
		return task.oNode;
	}
}
