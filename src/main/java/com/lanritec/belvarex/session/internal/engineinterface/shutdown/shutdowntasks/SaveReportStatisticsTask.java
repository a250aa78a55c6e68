/*
 * Saves report statistics and then purges old statistics data during shutdown, inside a requestor
 * obtained through doWithRequestorLocked with no requestor name. Unlike most tasks here, it checks
 * no enable flag, so it runs whenever exec is called.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.data.external.access.ReportStatistics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.Map;

public class SaveReportStatisticsTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The Constant oLog. */
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);

	/** The session provider. */
	private final PRSessionProviderForModules sessionProvider;

	/** The report stats. */
	private final ReportStatistics reportStats;

	SaveReportStatisticsTask(final PRSessionProviderForModules sessionProvider, final ReportStatistics reportStats) {

		this.sessionProvider = sessionProvider;
		this.reportStats = reportStats;
	}

	@Override
	public void exec() {

		oLog.info("Trying to Save ReportStatistics & Purge old data during Shutdown ");

		sessionProvider.doWithRequestorLocked(null, 1, 10L, null, null, null, null, new EngineRunnable() {

					@Override
					public Object run(final IPRRequestor aRequestor,
							final Object aBase1, final Object aBase2, final Object[] aInputs, final Map aInfo) {

						reportStats.saveReportStats();
						// The purge runs only after saveReportStats returns; if saving throws, no
						// purge happens and the default run() logs the failure.
						reportStats.purgeReportStatsShutDown();
						return null;
					}

				}, true /* fastestOk */, false /* shouldNotBlock */, null/* Don't need a name */);

		// Written whenever doWithRequestorLocked returns normally; no result from the save or the
		// purge is checked.
		oLog.info("Saved Report Statistics & Purged old data during Shutdown Completed ");

	}

}
