package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

/**
 * Contract for shutdown tasks run one after another; unlike the parallel variant it is not a
 * Runnable, so callers invoke run() directly.
 */
public interface ISerialShutdownTask {

	/** The copyright. */
	final static String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

	/** The version. */
	final static String VERSION = ModuleVersion.register("$Id:$");

	/** The Constant oLog. */
	final static LogHelper oLog = new LogHelper(EngineStartup.class);

	/**
	 * Pre exec.
	 *
	 */
	default void preExec() {
		// Start and end messages appear only at debug level, unlike the forced info logs of
		// parallel tasks.
		if (oLog.isDebugEnabled())
			oLog.debug("***Task***:  " + this.getClass() + " started executing.");
	}

	/**
	 * Post exec.
	 *
	 */
	default void postExec() {
		if (oLog.isDebugEnabled())
			oLog.debug("***Task***:  " + this.getClass() + " completed executing.");
	}

	default void run() {

		preExec();

		// Every Throwable is caught and logged, so a failing task never prevents later serial
		// tasks from running.
		try {
			exec();
		} catch (Throwable e) {
			oLog.error("Failed to execute task:" + this.getClass(), e);
		}

		postExec();

	}

	/**
	 * Execute the tasks. This should be overridden by each implementor to perform
	 * the specified task.
	 *
	 */
	void exec();

}
