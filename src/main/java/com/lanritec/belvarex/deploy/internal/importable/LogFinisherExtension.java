package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * This execution takes care of properly ending the logging of the Archive.
 */
public class LogFinisherExtension implements ImportExtension {
	private static final long serialVersionUID = -7772851013299063189L;
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");
	@SuppressWarnings("unused")
	private static final LogHelper oLog = new LogHelper(LogFinisherExtension.class);

	private final LogManager logManager;

	/**
	 * Simple constructor
	 * 
	 * @param logManager
	 */
	public LogFinisherExtension(LogManager logManager) {
		this.logManager = logManager;
	}

	/**
	 * Marks the overall log as done, then finishes and saves it
	 * 
	 * @throws PRException
	 */
	@Override
	public void execute() throws PRException {
		BundleLog log = logManager.getOverallLog();
		log.setOperationalStatus("Done");
		// Requires a ThreadContainer, unlike logFatalError in the manager; without one this throws
		// NullPointerException.
		log.finishLog(ThreadContainer.get().getDatabase());
		// The log is finished before saving, so the saved record holds the final state.
		log.save(ThreadContainer.get().getDatabase());
	}
}
