/*
 * Parallel shutdown step that stops the startup task executor handed in by the factory.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutor;

/**
 * This class shuts down the startup task executor
 */
public class StartupTaskExecutorShutdownTask implements IParallelShutdownTask
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private StartupTaskExecutor startupTaskExecutor;

	StartupTaskExecutorShutdownTask(StartupTaskExecutor startupTaskExecutor)
	{
		this.startupTaskExecutor = startupTaskExecutor;
	}

	@Override
	public void exec()
	{
		// The executor can be null if the modules provider returned none; in that case the step
		// does nothing.
		if(null != startupTaskExecutor)
		{
			startupTaskExecutor.shutDown();
		}
	}
}
