/*
 * Shuts down the async executor's job scheduler as a parallel shutdown task, passing on whether to
 * wait for running jobs.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.asynexecutor.external.PRAsyncExecutorProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public class JobSchedulerShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The wait for jobs completion. */
	private final boolean waitForJobsCompletion;

	/** The async executor. */
	private final PRAsyncExecutorProvider asyncExecutor;

	JobSchedulerShutdownTask(final boolean waitForJobsCompletion, final PRAsyncExecutorProvider asyncExecutor) {

		this.waitForJobsCompletion = waitForJobsCompletion;
		this.asyncExecutor = asyncExecutor;
	}

	@Override
	public void exec() {

		// With no executor, the task does nothing.
		if (asyncExecutor != null) {

			// The flag is fixed at construction and handed to shutdownJobScheduler unchanged.
			asyncExecutor.shutdownJobScheduler(waitForJobsCompletion);
		}
	}

}
