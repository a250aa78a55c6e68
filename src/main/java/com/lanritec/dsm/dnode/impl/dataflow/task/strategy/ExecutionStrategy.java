package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactory;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactoryParams;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreType;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.ProcessingThreadLifecycleMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for strategies for execution of partitions. The base class takes care of most of the execution.
 * Subclasses must provide resilience strategies for the execution and implement the execute method which determines the behavior of the
 * pickup.
 */
@ThreadSafe
public abstract class ExecutionStrategy {

	private static final Logger log = LoggerFactory.getLogger(ExecutionStrategy.class);

	private final ServiceDeployment deployment;

	private final DataFlowEventListener eventListener;

	final protected DataFlowRunPersistenceManager persistenceManager;

	public ExecutionStrategy(DataFlowRunPersistenceManager persistenceManager, ServiceDeployment deployment, DataFlowEventListener eventListener) {
		this.persistenceManager = persistenceManager;
		this.deployment = deployment;
		this.eventListener = eventListener;
	}

	/**
	 * Picks up partitions as determined by the implementing subclass and executes them, using the appropriate resilience strategy.
	 *
	 * @param tools The publicAPI tools object.
	 * @param runConfig The data flow run to pick up partitions for.
	 * @param metricsManager The metrics manager for the data flow run.
	 * @param thread The number of the processing thread that is running the execution. Useful for many implementing processing strategies.
	 *
	 * @return The result of the execution.
	 */
	public abstract DataFlowExecutionResult executePartitions(PublicAPI tools, DataFlowRunConfig runConfig, RunMetricsManager metricsManager, int thread);

	/**
	 * Takes a list of partitions, marks them as in progress and runs the data flow on them. Uses provided resilience strategy while doing so.
	 *
	 * @param tools The publicAPI to perform processing on
	 * @param dataFlow The data flow that is ready to be executed
	 * @param metricsManager The metrics manager for the corresponding run
	 * @param partitions The partitions to execute
	 *
	 * @return The result of the execution
	 */
	protected DataFlowExecutionResult executeDataFlow(PublicAPI tools, DataFlowRunConfig runConfig, DataFlow dataFlow, RunMetricsManager metricsManager, Partition... partitions) {
		// Stays null unless the data flow actually ran, so the STOPPED_PROCESSING event in the
		// outer finally carries no status when setup failed.
		JobStatus completionStatus = null;
		String runId = runConfig.getRunId();
		try {
			// PICKED_UP_PARTITIONS is sent before any setup, so the outer finally always pairs it
			// with a STOPPED_PROCESSING event, even when initialization throws.
			eventListener.handleEventAsync(new ProcessingThreadLifecycleMessage(runId,
					Thread.currentThread().getName(),
					ProcessingThreadLifecycleMessage.Event.PICKED_UP_PARTITIONS,
					partitions));

			// Must run before the stack frame is pushed, because the frame and the parameter page
			// are taken from the adapted API, not from the raw tools.
			final PegaAPI pega = adaptForExecution((PegaAPI) tools);
			ResilienceStrategy<ClipboardPage> resilienceStrategy = getRecoveryStrategy(tools, runConfig, persistenceManager, dataFlow, metricsManager, eventListener, partitions);

			// Every exit after this point pops this frame in the inner finally, including the
			// early return on a failed preparation.
			PRStackFrame frame = pega.pushStackFrame(new ParameterPage(), false, false, PRStackFrame.Type.DEFAULT);
			DataFlowThreadContext.DataFlowThreadContextBuilder dataFlowThreadContextBuilder = DataFlowThreadContext.builder()
					.withDataFlow(dataFlow)
					.withResilienceStrategy(resilienceStrategy)
					.withRunConfig(runConfig)
					.withRunId(runId)
					.withStaleThreadTimeout(runConfig.getResilienceConfig().getStaleThreadTimeout(), TimeUnit.SECONDS)
					.withNodeHealthTimeout(runConfig.getResilienceConfig().getNodeHealthTimeout(), TimeUnit.SECONDS);
			// A supplier for the caller's tools is set only when no thread container is bound,
			// which is the same case where adaptForExecution returns tools unchanged.
			if(ThreadContainer.get() == null) {
				dataFlowThreadContextBuilder.withPublicAPISupplier(() -> tools);
			}
			// The thread context is closed before the frame is popped, because try-with-resources
			// closes before the surrounding finally runs.
			try (DataFlowThreadContext theadContext = dataFlowThreadContextBuilder.build()) {
				try {
					// Any failure from here to the IN_PROGRESS update is reported as an
					// initialization failure, so partitions are never left marked IN_PROGRESS by a
					// failed setup.
					metricsManager.registerWorkerThread(theadContext);

					ParameterPage params = pega.getParameterPage();
					params.putString("RunId", runId);
					params.put("BatchSize", runConfig.getBatchSize());
					params.put("KeyValueStoreFactory", getKeyValueStoreFactory(runConfig));
					params.put("pyCacheSize", runConfig.getCacheSize());
					params.put("pyEventStrategyForceExpire", runConfig.getEventStrategyForceExpire());
					Optional<Integer> timeTolerance = runConfig.getEventStrategyTolerance();
					// The tolerance parameter is set only when the config provides one, so the
					// data flow can tell "not configured" apart from any number.
					if (timeTolerance.isPresent()) {
						params.put("pyEventStrategyTimeTolerance", timeTolerance.get());
					}
					params.put("pyEventStrategyStorageSchemeKey", runConfig.getWindowStorageScheme());
					params.put("pyEventStrategyStorePartitionScheme", runConfig.getKvsPartitionScheme());
					params.put("pyEventStrategyStorePartitionCount", runConfig.getKvsPartitionCount());
					params.put("PartitioningFeature", resilienceStrategy.getPartitioningFeature());

					// Run-specific data flow parameters are copied last, so a key with the same
					// name overrides the values set above.
					params.putAll(runConfig.getDataFlowParameters());

					metricsManager.flush(tools);

					// Status goes to IN_PROGRESS only after metrics are flushed and all parameters
					// are in place, and only for the partitions passed in.
					persistenceManager.getPartitionPersistence().updateWithStatusAndTime(tools, runId, JobStatus.IN_PROGRESS, new Date(), EventDescription.of(getClass(), "Run is in progress"), partitions);
				} catch (Throwable throwable) {
					log.error("Could not prepare for data flow execution for run [{}]", runId, throwable);
					return DataFlowExecutionResult.initializationFailure(throwable, partitions);
				}

				// The DoNothingSubscriber only drains the stream, and the outcome is read from the
				// data flow metrics afterwards.
				dataFlow.execute(theadContext).subscribe(pega, new DoNothingSubscriber());
				completionStatus = dataFlow.getMetrics().getStatus();
				// A recorded error is checked before the status, so it is reported even when the
				// status is not FAILED. A FAILED status with no error gets a synthetic
				// IllegalStateException.
				if(dataFlow.getMetrics().getError() != null) {
					return onDataFlowExecutionFailure(dataFlow.getMetrics().getError(), runId, partitions);
				}
				else if (completionStatus == JobStatus.FAILED) {
					return onDataFlowExecutionFailure(new IllegalStateException("Data flow ended with Failed status for run " + runId), runId, partitions);
				}
				return DataFlowExecutionResult.finished(completionStatus, partitions);
			} finally {
				pega.popStackFrame(frame, false );
			}
		} catch (Throwable e) {
			log.error("Encountered exception while initializing the data flow for run [{}]", runId, e);
			return DataFlowExecutionResult.initializationFailure(e, partitions);
		} finally {
			eventListener.handleEventAsync(new ProcessingThreadLifecycleMessage(runId,
					Thread.currentThread().getName(),
					ProcessingThreadLifecycleMessage.Event.STOPPED_PROCESSING,
					completionStatus,
					partitions));

		}

	}

	/**
	 * Logs the failure and reports it as an execution failure, as opposed to the initialization
	 * failures returned elsewhere.
	 */
	private DataFlowExecutionResult onDataFlowExecutionFailure(Throwable e, String runId, Partition... partitions) {
		log.error("Encountered exception during data flow run execution [{}]", runId, e);
		return DataFlowExecutionResult.executionFailure(e, partitions);
	}

	/**
	 * Returns a {@link ResilienceStrategy} for the data flow run.
	 * @param tools The publicAPI tools object to partition with.
	 * @param runConfig The run to create the recovery strategy for.
	 * @param persistenceManager Persistence manager provider.
	 * @param dataFlow The data flow to run.
	 * @param metricsManager The metrics manager for the corresponding run.
	 * @param eventListener The event listener to respond to data flow events.
	 * @param partitions The partitions that will be processed
	 *
	 * @return A resilience strategy.
	 */
	abstract ResilienceStrategy<ClipboardPage> getRecoveryStrategy(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowRunPersistenceManager persistenceManager, DataFlow dataFlow, RunMetricsManager metricsManager, DataFlowEventListener eventListener, Partition... partitions);

	/**
	 * Returns a {@link KeyValueStoreFactory} for the data flow run.
	 * @param runConfig The run to create the key value store factory for.
	 *
	 * @return A key value store factory.
	 */
	KeyValueStoreFactory<byte[], byte[]> getKeyValueStoreFactory(DataFlowRunConfig runConfig) {
		KeyValueStoreType kvsType = runConfig.getKeyValueStoreType();

		return kvsType.createKeyValueStoreFactory(new KeyValueStoreFactoryParams.Builder()
				.withUseLeveledCompaction(runConfig.getDataFlowStorageUseLeveledCompaction())
				.build(runConfig.getRunId()));
	}


	/**
	 * Wraps PegaAPI object to use proper Clipboard implementation
	 * @param tools The PegaAPi object to use
	 *
	 * @return Initialized Clipboard implementation
	 */
	PegaAPI adaptForExecution(PegaAPI tools) {
		// Wrapping happens only when a thread container is bound to the current thread. Otherwise
		// the given API is used as is.
		return ThreadContainer.get() != null ? ClipboardPageAdapter.executable(tools) : tools;
	}

	/**
	 * Take a partition object and assign it to this node
	 * @param partition The partition to assign to this node
	 *
	 * @return an assigned version of the partition
	 */
	private Partition assign(Partition partition) {
		// The node id and session id come from this node's deployment. Status is reset to NEW
		// whatever it was before.
		return Partition.builder(partition)
				.onNode(deployment.getThisNode().getPrpcId())
				.withStatus(JobStatus.NEW)
				.withSessionId(deployment.getThisNode().getSessionId())
				.build();
	}

	/**
	 * Forcefully assign the partition to the node.
	 *
	 * @param tools The publicAPI tools object to perform the assignment
	 * @param runId The run ID of the assigned partition. (This is used for a final validity check).
	 * @param partition The partition to assign
	 *
	 * @return An assigned version of the partition, or null if it could not be acquired or the run cannot execute.
	 */
	Partition forceLock(PublicAPI tools, String runId, Partition partition) {
		Partition assigned = assign(partition);

		// The partition is acquired unconditionally. The run check comes after, so a stopping run
		// returns null even though the partition is already acquired.
		boolean locked = persistenceManager.getPartitionPersistence().acquirePartition(tools, assigned, EventDescription.of(getClass(), "Assigned partition to run"));
		if (!locked || !canExecute(tools, runId)) {
			return null;
		}
		return assigned;
	}

	/**
	 * Atomically assign a partition to the node if it's still available.
	 *
	 * @param tools The publicAPI tools object to perform the lock.
	 * @param runId The run ID of the assigned partition.
	 * @param partition The partition to lock.
	 *
	 * @return An assigned version of the partition, or null if it could not be acquired.
	 */
	protected Partition tryToLock(PublicAPI tools, String runId, Partition partition) {
		Partition assigned = assign(partition);

		// Unlike forceLock, this does not check canExecute; callers must do that check themselves.
		boolean locked = persistenceManager.getPartitionPersistence().tryToAcquirePartition(tools, assigned);
		if (!locked) {
			return null;
		}
		return assigned;
	}

	/**
	 * Indicates whether the node can execute locked partitions. It returns true if the node is functional and the run is not stopping.
	 * @param tools The publicAPI object that will be used to perform the data flow execution
	 * @param runId The id of the run that is needed to be feasible
	 *
	 * @return A boolean indicating whether the node can execute.
	 */
	protected boolean canExecute(PublicAPI tools, String runId) {
		return nodeIsFunctional() && !runIsStopping(tools, runId);
	}

	/**
	 * Indicates whether a run is requested to stop or has already stopped.

	 * @param tools The publicAPI object to perform the data flow execution
	 * @param runId The id of the run that is needed to be feasible
	 *
	 * @return A boolean indicating whether the run can execute
	 */
	boolean runIsStopping(PublicAPI tools, String runId) {
		// A missing runtime record counts as stopping, so no partition runs for a run that cannot
		// be read.
		RuntimeData runData = persistenceManager.getRuntimeDataPersistence().getForRun(tools, runId).orElse(null);
		if(runData == null) {
			log.warn("Run could not be retrieved from the database. Stopping run [{}]", runId);
			return true;
		}

		Intention intention = runData.getIntention().orElse(null);
		RunState state = runData.getState();
		// An UPDATE intention stops only streamable runs. Any state other than READY also stops
		// the run, whatever the intention.
		return intention == Intention.STOP
				|| intention == Intention.FAIL
				|| (intention == Intention.UPDATE && runData.getRunType().isStreamable())
				|| state != RunState.READY;
	}

	/**
	 * Indicates whether the node is functional and can execute partitions
	 *
	 * @return Is node functional
	 */
	boolean nodeIsFunctional() {
		// This reflects the state of this node only, not of other nodes.
		return deployment.getThisNode().getState().isFunctional();
	}

	private static class DoNothingSubscriber extends DataSubscriber<DataFlowMetrics> {

		@Override
		public void onNext(PublicAPI tools, DataFlowMetrics next) {
			// does nothing
		}

	}
}
