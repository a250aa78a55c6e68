/*
 * Executes single partitions of non-resumable batch data flow runs by specializing the shared
 * single-partition execution. Partition fetching and the reported run type are both pinned to
 * NON_RESUMABLE_BATCH. For recovery, it builds an at-least-once resilience strategy bound to one
 * partition and seeded with that partition's persisted values, last ids and processed-record
 * count. The failure listener given at construction goes to every strategy this class builds.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.AtLeastOnceResilienceStrategy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.PartitionState;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadCompletionHandler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.function.Consumer;

/**
 * Used for single partition execution of NON-RESUMABLE-BATCH data flow runs.
 */

public class SingleNonResumablePartitionExecution extends SinglePartitionExecution {

	/**
	 * Handed unchanged to each resilience strategy built in getRecoveryStrategy as its failure
	 * listener; it is not checked for null here.
	 */
	private final Consumer<Exception> failureListener;

	public SingleNonResumablePartitionExecution(DataFlowRunPersistenceManager persistenceManager,
			ServiceDeployment deployment, DataFlowEventListener eventListener,
			DataFlowServiceConfig serviceConfig, ThreadCompletionHandler threadCompletionHandler,
			Consumer<Exception> failureListener) {
		// The five shared collaborators belong to the base class, which owns persistence,
		// deployment, events, service config and thread completion handling.
		super(persistenceManager, deployment, eventListener, serviceConfig, threadCompletionHandler);
		this.failureListener = failureListener;
	}

	/**
	 * Passes the run id and the requested count straight to partition persistence, adding only the
	 * run type filter.
	 */
	@Override
	protected List<Partition> getNextUnassignedForRun(PublicAPI tools, String runId, int partitionsToFetch) {
		// This restricts the fetch to unassigned partitions of NON_RESUMABLE_BATCH runs.
		return persistenceManager.getPartitionPersistence()
				.getNextUnassignedForRun(tools, runId, RuntimeData.RunType.NON_RESUMABLE_BATCH, partitionsToFetch);
	}

	@Override
	protected RuntimeData.RunType getRunType() {
		// Must stay in step with the run type used in getNextUnassignedForRun, so that fetched
		// partitions and the reported run type agree.
		return RuntimeData.RunType.NON_RESUMABLE_BATCH;
	}

	/**
	 * Both the fixed partition and its registered state use the same extended-values key, so the
	 * strategy finds its starting progress under the partition it is pinned to; resilience
	 * settings come from the run config.
	 */
	@Override
	ResilienceStrategy<ClipboardPage> getRecoveryStrategy(PublicAPI tools, DataFlowRunConfig runConfig,
			DataFlowRunPersistenceManager persistenceManager, DataFlow dataFlow, RunMetricsManager metricsManager,
			DataFlowEventListener eventListener, Partition... partitions) {
		// This assumes exactly one partition: an empty array throws, and any extra partitions are
		// ignored.
		Partition partition = partitions[0];

		// The strategy is pinned to this single partition, keyed by its extended values, with its
		// stored progress as the starting state.
		return AtLeastOnceResilienceStrategy.<ClipboardPage>newBuilder(persistenceManager)
				.withRunId(runConfig.getRunId())
				.withFixedPartition(partition.getExtendedValuesOrValues())
				.withPartitionState(partition.getExtendedValuesOrValues(),
					new PartitionState(partition.getValuesOrBlank(), partition.getLastIds(), partition.getRecordsProcessed()))
				.withDataFlow(dataFlow)
				.withDataFlowEventListener(eventListener)
				.withRunMetricsManager(metricsManager)
				.withFailureListener(failureListener)
				.withResilience(tools, runConfig.getResilienceConfig())
				.build();
	}
}
