/*
 * Log manager that does no tracking: each log request gets a brand-new MoveLog built with a null
 * argument, progress is always DeploymentProgress.INITIAL, and the notify, progress-initialization
 * and detail-logging calls do nothing.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;

public class DefaultLogManager implements LogManager {

	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@SuppressWarnings("unused")
	private static final LogHelper oLog = new LogHelper(DefaultLogManager.class);

	@Override
	public IMgmtLog createLogForSingleProcess() {
		return new MoveLog(null);
	}

	@Override
	public DeploymentProgress getProgress() {
		return DeploymentProgress.INITIAL;
	}

	@Override
	public BundleLog getOverallLog() {
		// A new log on every call, so entries written to one returned log are not visible through
		// the next getOverallLog.
		return new MoveLog(null);
	}

	@Override
	public void notify(DeploymentProgress progress) {
		// no-op
	}

	@Override
	public void initCurrentProgress() {
		// no-op
	}

	@Override
	public void startDetailLogging(String logAppenderPrefix) {
		// no-op
	}

	@Override
	public void endDetailLogging() {
		// no-op
	}
}
