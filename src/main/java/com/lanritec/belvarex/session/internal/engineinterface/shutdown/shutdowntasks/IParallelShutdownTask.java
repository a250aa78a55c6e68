package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

/**
 * Contract for shutdown tasks that can run concurrently as Runnables; implementors supply only
 * exec().
 */
public interface IParallelShutdownTask extends Runnable {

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
		// Logged with infoForced, so the start of each parallel task is always recorded.
		oLog.infoForced("Task : " + this.getClass() + " started executing.");
	}

	/**
	 * Post exec.
	 *
	 */
	default void postExec() {
		oLog.infoForced("Task : " + this.getClass() + " completed executing.");
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	default void run() {

		preExec();

		// Any Throwable from exec() is logged and swallowed, so one failing task cannot stop the
		// thread running it or hide postExec().
		try {
			exec();
		} catch (Throwable e) {
			oLog.error("Failed to execute task:" + this.getClass(), e);
		}

		// Runs even when exec() failed, so a "completed" log line does not imply success.
		postExec();

	}

	/**
	 * Execute the tasks. This should be overridden by each implementor to perform
	 * the specified task.
	 *
	 */
	void exec();

}
