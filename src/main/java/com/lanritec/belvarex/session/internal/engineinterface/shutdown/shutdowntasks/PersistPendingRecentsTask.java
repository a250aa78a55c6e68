/*
 * Writes out pending recents during shutdown when the recents daemon reports the feature enabled.
 * The work is done inside doWithRequestorLocked, where an anonymous EngineRunnable passes the
 * requestor and every argument it receives to RecentsDaemon.persistRecents. As a parallel task it
 * runs under the default run(), which logs any Throwable.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.Map;

public class PersistPendingRecentsTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The o log. */
	private final static LogHelper oLog = new LogHelper(EngineStartup.class);

	/** The session provider. */
	private final PRSessionProviderForModules sessionProvider;

	/** The recents daemon. */
	private final RecentsDaemon recentsDaemon;

	public PersistPendingRecentsTask(final PRSessionProviderForModules sessionProvider, final RecentsDaemon recentsDaemon) {
		this.sessionProvider = sessionProvider;
		this.recentsDaemon = recentsDaemon;
	}

	/**
	 * Pending recents are persisted only when the recents feature is enabled, as
	 * reported by RecentsDaemon.isEnabled().
	 */
	@Override
	public void exec() {

		if (recentsDaemon.isEnabled()) {

			oLog.info("Trying to persist pending recents.");

			// No requestor name is passed here (null), unlike the cache and quiesce tasks, which
			// pass "BATCH".
			sessionProvider.doWithRequestorLocked(null, 1, 10L, null, null, null, null, new EngineRunnable() {

				@Override
				public Object run(final IPRRequestor aRequestor, final Object aBase1, final Object aBase2, final Object[] aInputs,
						final Map aInfo) {

					recentsDaemon.persistRecents(aRequestor, aBase1, aBase2, aInputs, aInfo);

					return null;
				}

			}, true, false, null);

			// Reached only when doWithRequestorLocked returns without throwing; the outcome of
			// persistRecents is not checked, and a throw skips this line and is logged by run()
			// instead.
			oLog.info("Pending recents persisted successfully.");
		}
	}

}
