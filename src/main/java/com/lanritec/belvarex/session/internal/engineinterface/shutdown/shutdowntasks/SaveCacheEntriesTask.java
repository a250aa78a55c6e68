/*
 * Flushes pending engine data before shutdown, once the cluster reports itself initialized. Under
 * a "BATCH" requestor obtained through doWithRequestorLocked, it marks the requestor
 * authenticated, runs the SystemPulse activity through the current thread's executable, and then
 * saves outstanding conclusions and assembly cache entries, in that order. An uninitialized
 * cluster only produces a warning. Failures are caught inside exec and reported only at debug
 * level, so the default run() logs completion rather than an error.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.Map;

public class SaveCacheEntriesTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The o log. */
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);

	/** The pr cluster. */
	private final PRCluster prCluster;

	/** The pr session provider. */
	private final PRSessionProviderForModules prSessionProvider;

	/** The conclusion cache. */
	private final ConclusionCache conclusionCache;

	/** The assembly cache. */
	private final AssemblyCache assemblyCache;

	SaveCacheEntriesTask(final PRCluster prCluster, final PRSessionProviderForModules prSessionProvider, final ConclusionCache conclusionCache,
			final AssemblyCache assemblyCache) {

		this.prCluster = prCluster;
		this.prSessionProvider = prSessionProvider;
		this.conclusionCache = conclusionCache;
		this.assemblyCache = assemblyCache;
	}

	/**
	 * Try and save all pending data as it might not have been flushed to the
	 * database.
	 * 
	 * If the cluster is initialized, runs the SystemPulse activity and then
	 * saves all outstanding conclusions and assembly cache entries before
	 * shutdown.
	 */
	@Override
	public void exec() {

		if (prCluster.isInitialized()) {

			// Catching Throwable here keeps any failure from reaching run(); with debug logging
			// off, a failure leaves no log entry.
			try {

				if (oLog.isDebugEnabled())
					oLog.debug("Trying to save all outstanding entries and conclusions before shutdown!");

				// Uses the "BATCH" requestor name, as the quiesce task does; the other two
				// requestor-locked tasks pass null.
				prSessionProvider.doWithRequestorLocked("BATCH", 1, 10L, null, null, null, null, new EngineRunnable() {

							@Override
							public Object run(final IPRRequestor aRequestor, final Object aBase1, final Object aBase2,
									final Object[] aInputs, final Map aInfo) {

								if (oLog.isDebugEnabled())
									oLog.debug("Started saving cache entries");
								aRequestor.getAuthentication().setUserAuthenticated(true);

								if (oLog.isDebugEnabled())
									oLog.debug("Run SystemPulse activity");

								HashStringMap hsmPulse = new HashStringMap();
								hsmPulse.putString("pyClassName", "Code-");
								hsmPulse.putString("pyActivityName", "SystemPulse");

								if (oLog.isDebugEnabled())
									oLog.debug("get Executableinstance");
								// The cast assumes the object in ThreadContainer for this thread
								// is an IPRThread; any other type raises ClassCastException and
								// the remaining steps are skipped.
								IExecutable executable = prSessionProvider
										.getExecutableInstance((IPRThread) ThreadContainer.get());

								if (oLog.isDebugEnabled())
									oLog.debug("Executable used in task : " + executable);

								// The pulse runs before both saves, so if doActivity throws, no
								// conclusions or assembly entries are saved.
								executable.doActivity(hsmPulse, null, null);
								// save all conclusions to database
								conclusionCache.saveAllOutstandingConclusions();
								// Assembly entries are saved only after the conclusion save
								// returns.
								assemblyCache.saveAllOutstandingEntries();

								return null;
							}
						}, true /* fastestOk */, false /*
										 * shouldNotBlock
										 */, null/* Don't need a name */);

			} catch (final Throwable t) {
				if (oLog.isDebugEnabled())
					oLog.debug("Failed to save cache entries", t);
			}
		} else {
			// Logged at warn whatever the debug level, unlike the failure path; nothing is saved
			// in this case.
			oLog.warn("The engine appears to have not been started up fully before shutdown began.  "
					+ "Unable to save all oustanding entries and conclusions before shutdown.");
		}

	}

}
