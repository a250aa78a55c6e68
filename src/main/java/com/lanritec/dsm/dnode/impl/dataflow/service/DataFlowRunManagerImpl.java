/*
 * Implements the DataFlowRunManager operations by handing each call to a helper built once in the
 * constructor. Start, restart, stop, configuration updates and reprocessing go to dedicated task
 * objects, and delete and progress snapshots go to a DataFlowServiceUtils. Single-run lookups go
 * to a DataFlowRunFactory, and completion futures go to the injected factory. The helpers built
 * here all get stores from the same persistence manager, and the five tasks also share one event
 * listener and one dispatcher factory. Lookups that may find nothing wrap the helper's nullable
 * result in Optional instead of returning null.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfigUpdateException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.NodeProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.task.ReprocessPartitionsWithFailuresTask;
import com.lanritec.dsm.dnode.impl.dataflow.task.RestartRunTask;
import com.lanritec.dsm.dnode.impl.dataflow.task.StartRunTask;
import com.lanritec.dsm.dnode.impl.dataflow.task.StopRunTask;
import com.lanritec.dsm.dnode.impl.dataflow.task.UpdateRunTask;
import com.lanritec.dsm.dnode.impl.dataflow.util.ApplicationNameUtil;
import com.lanritec.dsm.dnode.impl.dataflow.util.DataFlowServiceUtils;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

public class DataFlowRunManagerImpl implements DataFlowRunManager {

	/**
	 * Kept for getRunsByType, which queries run persistence directly rather than through a helper.
	 */
	private final DataFlowRunPersistenceManager persistenceManager;
	private final CompletionFutureFactory completionFutureFactory;
	private final StartRunTask startRunTask;
	private final RestartRunTask restartRunTask;
	private final StopRunTask stopRunTask;
	private final UpdateRunTask updateRunTask;
	private final ReprocessPartitionsWithFailuresTask reprocessPartitionsWithFailuresTask;
	private final DataFlowServiceUtils serviceUtils;
	private final DataFlowRunFactory runFactory;

	/**
	 * Guice supplies the six collaborators. The build order below matters: runFactory must exist
	 * before startRunTask takes it, and startRunTask must exist before updateRunTask takes it. The
	 * factory is also handed this manager itself.
	 */
	@Inject
	public DataFlowRunManagerImpl(DataFlowRunPersistenceManager persistenceManager,
			SingleCaseMetricsManager singleCaseMetricsManager, ServiceInstanceSupplier serviceInstanceSupplier,
			DataFlowEventListener dataFlowEventListener, CompletionFutureFactory completionFutureFactory,
			TaskDispatcherFactory taskDispatcherFactory) {

		this.persistenceManager = persistenceManager;
		this.completionFutureFactory = completionFutureFactory;
		serviceUtils = new DataFlowServiceUtils(persistenceManager, singleCaseMetricsManager, serviceInstanceSupplier);
		runFactory = new DataFlowRunFactory(this, persistenceManager.getRunPersistence(),
				persistenceManager.getRuntimeDataPersistence());

		RunPersistence runPersistence = persistenceManager.getRunPersistence();
		RuntimeDataPersistence runtimeDataPersistence = persistenceManager.getRuntimeDataPersistence();

		// Unlike the other tasks, the restart task gets the whole persistence manager rather than
		// individual stores.
		restartRunTask = new RestartRunTask(persistenceManager, serviceInstanceSupplier, dataFlowEventListener,
				taskDispatcherFactory);
		startRunTask = new StartRunTask(runPersistence, runtimeDataPersistence,
				persistenceManager.getPartitionPersistence(), runFactory, dataFlowEventListener, taskDispatcherFactory);

		stopRunTask = new StopRunTask(runPersistence, runtimeDataPersistence, dataFlowEventListener,
				taskDispatcherFactory);
		// The update task is given the same start task instance built above.
		updateRunTask = new UpdateRunTask(startRunTask, persistenceManager.getRunPersistence(), runtimeDataPersistence,
				dataFlowEventListener, taskDispatcherFactory);
		reprocessPartitionsWithFailuresTask = new ReprocessPartitionsWithFailuresTask(runPersistence,
				runtimeDataPersistence, persistenceManager.getPartitionPersistence(), dataFlowEventListener,
				taskDispatcherFactory);
	}

	@Override
	public DataFlowRun start(PublicAPI publicAPI, DataFlowRunConfig runConfiguration) {
		return startRunTask.startRun(publicAPI, runConfiguration);
	}

	@Override
	public DataFlowRun startById(PublicAPI publicAPI, String runId) {
		return startRunTask.startRunById(publicAPI, runId);
	}

	@Override
	public Response restart(PublicAPI publicAPI, String runId) {
		return restartRunTask.restartRun(publicAPI, runId);
	}

	@Override
	public Response stop(PublicAPI publicAPI, String runId) {
		return stopRunTask.stopRun(publicAPI, runId);
	}

	@Override
	public Response reprocessFailedPartitions(PublicAPI publicAPI, String runId) {
		return reprocessPartitionsWithFailuresTask.reprocessPartitionsWithFailures(publicAPI, runId);
	}

	@Override
	public ListenableFuture<RunState> getCompletionFuture(PublicAPI publicAPI, String runId) {
		// Passes the same publicAPI and runId to the completion future factory; whether an
		// existing future is reused is up to that factory.
		return completionFutureFactory.getOrCreate(publicAPI, runId);
	}

	@Override
	public boolean delete(PublicAPI publicAPI, String runId) {
		return serviceUtils.delete(publicAPI, runId);
	}

	@Override
	public Response updateRunConfiguration(PublicAPI publicAPI, DataFlowRunConfig runConfig)
			throws DataFlowRunConfigUpdateException {
		// Nothing is caught here, so any DataFlowRunConfigUpdateException raised during the update
		// passes up to the caller.
		return updateRunTask.updateRunConfig(publicAPI, runConfig);
	}

	@Override
	public Optional<DataFlowRun> getRunById(PublicAPI publicAPI, String runId) {
		// A null from the factory becomes an empty Optional.
		return Optional.ofNullable(runFactory.getById(publicAPI, runId));
	}

	@Override
	public DataObservable<String> getRunsByType(PublicAPI publicAPI, DataFlowRun.DataFlowRunType runType) {
		// The application name comes from publicAPI and scopes the query by type. When publicAPI
		// yields no name, an empty string is passed instead of failing.
		String applicationName = ApplicationNameUtil.getApplicationName(publicAPI).or("");
		return persistenceManager.getRunPersistence().getRunsByType(applicationName, runType);
	}

	@Override
	public Optional<DataFlowRunProgressSnapshot> getProgressSnapshotFor(PublicAPI publicAPI, String runId) {
		// A null snapshot maps to an empty Optional; the node variant below does the same for one
		// named node of the run.
		return Optional.ofNullable(serviceUtils.getProgressSnapshot(publicAPI, runId));
	}

	@Override
	public Optional<NodeProgressSnapshot> getNodeProgressSnapshotFor(PublicAPI publicAPI, String runId, String node) {
		return Optional.ofNullable(serviceUtils.getNodeProgressSnapshot(publicAPI, runId, node));
	}

}
