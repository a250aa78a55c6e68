/*
 * Picks up the partitions that the session assignment gives to one processing thread, force-locks
 * each onto this node, and runs the run's data flow over all of them together through the base
 * class's executeDataFlow. Locking uses the base forceLock, which also checks node health and
 * whether the run is stopping, so any refused partition ends the pickup with no result. The
 * resilience strategy built for execution is seeded with each partition's last ids and
 * processed-record count, and gets the failure listener supplied at construction.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.AtLeastOnceResilienceStrategy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.PartitionState;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks up and executes multiple-partitions data flow runs in a resilient way, meaning either whole partitions or input are expected to be
 * reprocessed in case of failure.
 */
public class MultiplePartitionExecution extends ExecutionStrategy {

	private final static Logger log = LoggerFactory.getLogger(MultiplePartitionExecution.class);

	private final Consumer<Exception> failureListener;

	private final Assignment.SessionAssignment partitionAssignment;

	public MultiplePartitionExecution(DataFlowRunPersistenceManager persistenceManager, ServiceDeployment deployment,
			DataFlowEventListener dataFlowEventListener, Consumer<Exception> failureListener,
			Assignment.SessionAssignment partitionAssignment) {
		super(persistenceManager, deployment, dataFlowEventListener);
		this.failureListener = failureListener;
		this.partitionAssignment = partitionAssignment;
	}

	@Override
	public DataFlowExecutionResult executePartitions(PublicAPI tools, DataFlowRunConfig runConfig,
			RunMetricsManager metricsManager, int thread) {
		List<Partition> partitions = new ArrayList<>();
		try {
			String runId = runConfig.getRunId();
			// The thread number selects this thread's entry in the assignment; copying it into a
			// HashSet makes the contains check in the filter below a constant-time lookup.
			Set<String> toPickUp = new HashSet<>((Collection<String>) partitionAssignment.getThreadAssignments().get(thread));

			if (toPickUp.isEmpty()) {
				return DataFlowExecutionResult.nothing();
			}

			// Keeps only stored partitions of the run whose values string is one assigned to this
			// thread, skipping null entries; a stored partition not in the assignment is never
			// picked up here.
			List<Partition> ownedPartitions = persistenceManager.getPartitionPersistence().getForRun(tools, runId)
					.filter(symbolPartition -> symbolPartition != null && toPickUp
							.contains(symbolPartition.getValuesOrBlank()))
					.await(tools);

			for (Partition partition : ownedPartitions) {
				log.info("Picking up partition [{}], for run [{}]", partition.getValuesOrBlank(), runId);
				Partition assigned = forceLock(tools, runId, partition);
				// Null means the lock was refused or the node or run cannot execute; one such
				// partition stops pickup for the whole thread, even if earlier partitions in the
				// loop were already assigned.
				if (assigned == null) {
					log.warn("Could not pickup partition [{}], for run [{}]. Node is not functional or the run is not ready for processing", partition, runId);
					return DataFlowExecutionResult.nothing();
				}
				partitions.add(assigned);
			}

			log.debug("Thread [{}] named [{}] will pickup [{}] partitions for run [{}]", thread, Thread.currentThread().getName(), toPickUp.size(), runId);

			Partition[] partitionArr = partitions.toArray(new Partition[0]);
			// The list is empty when no stored partition matched the assignment; node health is
			// checked again just before execution starts.
			if (partitions.isEmpty() || !nodeIsFunctional()) {
				return DataFlowExecutionResult.nothing();
			} else {
				log.debug("Picked up {} partitions out of {} assigned for run [{}]", partitions.size(), toPickUp.size(), runId);
			}

			DataFlow dataFlow = runConfig.getDataFlow();
			return executeDataFlow(tools, runConfig, dataFlow, metricsManager, partitionArr);

		} catch (Throwable t) {
			// Any failure during pickup is reported as an initialization failure carrying only the
			// partitions locked so far, which may be none.
			log.error("Could not pick up partitions for run [{}]", runConfig.getRunId(), t);
			return DataFlowExecutionResult.initializationFailure(t, partitions.toArray(new Partition[0]));
		}
	}

	@Override
	ResilienceStrategy<ClipboardPage> getRecoveryStrategy(PublicAPI tools, DataFlowRunConfig runConfig,
			DataFlowRunPersistenceManager persistenceManager, DataFlow dataFlow, RunMetricsManager metricsManager,
			DataFlowEventListener eventListener, Partition... partitions) {

		// Keyed by getExtendedValuesOrValues while each state holds getValuesOrBlank; if two
		// partitions share a key, the later one in the array replaces the earlier one's state.
		Map<String, PartitionState> partitionStates = new HashMap<>();
		for (Partition partition : partitions) {
			partitionStates.put(partition.getExtendedValuesOrValues(),
					new PartitionState(partition.getValuesOrBlank(), partition.getLastIds(), partition.getRecordsProcessed()));
		}

		// Every strategy built by this instance shares the same failure listener, so failures from
		// all of its executions reach one consumer.
		return AtLeastOnceResilienceStrategy.<ClipboardPage>newBuilder(persistenceManager)
				.withRunId(runConfig.getRunId())
				.withDataFlow(dataFlow)
				.withPartitionStates(partitionStates)
				.withResilience(tools, runConfig.getResilienceConfig())
				.withRunMetricsManager(metricsManager)
				.withFailureListener(failureListener)
				.withDataFlowEventListener(eventListener)
				.build();
	}
}
