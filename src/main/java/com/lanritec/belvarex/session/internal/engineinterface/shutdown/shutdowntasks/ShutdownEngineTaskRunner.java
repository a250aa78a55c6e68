/*
 * Drives engine shutdown in a fixed order: quiesce the node, mark it as shutting down, run a batch
 * of fourteen independent tasks, then run the remaining serial steps with two shutdown events
 * published between them. Every task object is built on demand by the injected
 * ShutdownTaskFactory, which also supplies the node and the tier flag. On the web tier the batch
 * runs on one pool thread per task. Elsewhere it runs one task after another in the calling
 * thread. Either way, run waits on the batch before it moves to the serial steps.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ShutdownEngineTaskRunner
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);

	/**
	 * Source of every task, of the node and of the tier flag; set once in the constructor.
	 */
	private ShutdownTaskFactory factory;

	public ShutdownEngineTaskRunner(ShutdownTaskFactory factory)
	{
		this.factory = factory;
	}

	public void run()
	{
		oLog.warnForced("BelvaRex shutdown initiated.");
		oLog.alert("PEGA0036", "BelvaRex shutdown initiated.", 0, 0, null, null);

		// Quiesce the node first
		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.SHUTDOWN_QUIESCE).run();

		// Set after quiesce and before the batch list is built, so every batch task is created and
		// run with the node already in the shuttingDown state.
		factory.getIPRNode().setRunState(PegaNode.RunState.shuttingDown);
		// Off the web tier, a batch task that throws ends run at that point. On the web tier, the
		// same failure is only logged and shutdown continues.
		if (!factory.isWebTier())
		{
			runTasksInSequence(getParallelShutdownTasks());
		}
		else
		{
			// Doing all the shutdown actions in parallel
			runTasksInParallel(getParallelShutdownTasks());
		}

		// The serial steps run one at a time in the calling thread in exactly this order, and each
		// task object is created just before it runs.
		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.SYSTEM_PULSE_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.SERVICE_REGISTRY_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.RA_CLIENT_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.INNOVATION_TRACKER_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.MBEAN_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.JVM_NOTIFICATION_CLEANUP).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.JSP_COMPILER_SHELL_CLEANUP).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.UPDATE_NODE_STATUS_CLEANUP).run();

		// Any Throwable from publishing is swallowed, so both events are attempted and the jar
		// cleanup, data grid and cluster steps still run; prepare_to_stop always goes out before
		// stop_now.
		try
		{
			EventBus.publish(new ShutdownEvent("prepare_to_stop"));
		}
		catch (Throwable t)
		{
		}
		try
		{
			EventBus.publish(new ShutdownEvent("stop_now"));
		}
		catch (Throwable t)
		{
		}

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.CLOSE_PR_PRIVATE_JAR_CLEANUP).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.DATAGRID_SERVICE_SHUTDOWN).run();

		factory.createSerialTask(ShutdownTaskFactory.SERIAL_SHUTDOWN_TASK.CLUSTER_SHUTDOWN).run();
	}

	/**
	 * Each task starts only after the previous one returns, in list order, on the caller's thread.
	 */
	private void runTasksInSequence(List<IParallelShutdownTask> tasks)
	{
		for (IParallelShutdownTask task : tasks)
		{
			task.run();
		}
	}

	private void runTasksInParallel(List<IParallelShutdownTask> tasks)
	{
		// Sizes the pool to one thread per task, so all fourteen start at once; every thread
		// carries the same name.
		ExecutorService executor = Executors.newFixedThreadPool(tasks.size(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable command) {
				Thread theThread = new Thread(command);
				theThread.setName("BelvaRex-ShutDownTask");
				return theThread;
			}
		});
		List<Future> futures = new ArrayList<Future>();
		// IParallelShutdownTask is usable as a Runnable here, and submit wraps each task in a
		// Future whose get rethrows the task's failure as ExecutionException.
		for (Runnable task : tasks)
		{
			futures.add(executor.submit(task));
		}

		// Waits on the futures in submission order. A failure or an interrupt is logged and
		// waiting moves on to the next future, so one bad task does not keep the others from being
		// awaited.
		for (Future future : futures)
		{
			try
			{
				future.get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				oLog.error("caught exception while getting the result of shutdown tasks", e);
			}
		}
		// Called only after the wait loop, so the pool is normally idle by then and this just
		// releases its threads.
		executor.shutdownNow();
	}

	/**
	 * Builds a new list with one task per PARALLEL_SHUTDOWN_TASK constant, fourteen in all; the
	 * list order is the run order only off the web tier.
	 */
	private List<IParallelShutdownTask> getParallelShutdownTasks()
	{
		List<IParallelShutdownTask> tasks = new ArrayList<IParallelShutdownTask>();

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.SAVE_CACHE_ENTRIES));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.HEALTHCHECK_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.RULE_USAGE_SNAPSHOT));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.SAVE_REPORT_STATISTICS));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.PERSIST_PENDING_RECENTS));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.STOP_INDEXING));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.JOB_SCHEDULER_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.DSM_SERVICES_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.AGENTS_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.STOP_LISTENERS));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.PASSIVATION_DAEMON_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.ASYNC_SERVICES_MANAGER_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.STARTUP_TASK_EXECUTOR_SHUTDOWN));

		tasks.add(factory.createParallelTask(ShutdownTaskFactory.PARALLEL_SHUTDOWN_TASK.COARSE_TICKER_SHUTDOWN));

		return tasks;
	}

}
