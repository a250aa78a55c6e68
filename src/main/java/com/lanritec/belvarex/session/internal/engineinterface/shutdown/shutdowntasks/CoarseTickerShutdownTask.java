/*
 * Stops the coarse ticker as a parallel shutdown task, with the default run() logging start,
 * completion and any Throwable.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.ticker.CoarseTickerManager;

public class CoarseTickerShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The coarse ticker manager. */
	private final CoarseTickerManager coarseTickerManager;

	public CoarseTickerShutdownTask(final CoarseTickerManager coarseTickerManager) {

		this.coarseTickerManager = coarseTickerManager;
	}

	@Override
	public void exec() {

		// There is no null check, so a null manager throws NullPointerException here, which run()
		// logs as a failed task.
		coarseTickerManager.shutDownTicker();
	}

}
