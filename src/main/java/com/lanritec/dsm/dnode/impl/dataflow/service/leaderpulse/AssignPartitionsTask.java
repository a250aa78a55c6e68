/*
 * Leader-side periodic task, run every minute, that hands the partitions of resumable streamable
 * runs waiting in PENDING_ASSIGNMENT to the functional server nodes of their service instance.
 * execute reads the blacklisted session ids from the key-value store once per pulse and then
 * handles each matching run. A run whose service has no alive server nodes either moves to
 * PENDING_NODES, or gets an empty assignment while its still-alive sessions are told to stop
 * locally. Every other run gets its partitions split over node threads, saved as an Assignment,
 * and moved to PENDING_PICKUP with the owning instance notified. Store failures call hurryUpTask
 * instead of throwing.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.util.IntegerPartitioner;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignPartitionsTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(AssignPartitionsTask.class);

    public static final String NAME = "AssignPartitionsTask";
    public static final Duration INTERVAL = Duration.ofMinutes(1);

    private final PulseTask.StateUpdater stateUpdater;
    private final KeyValueStore keyValueStore;
    private final RunPersistence runPersistence;
    private final PartitionPersistence partitionPersistence;
    private final ServiceInstanceSupplier instanceSupplier;
    private final TaskDispatcher taskDispatcher;

    /**
     * Guice-injected; every collaborator comes from the shared TaskParameters, and the task name
     * and execution tracker go to the base pulse task.
     */
    @Inject
    AssignPartitionsTask(TaskParameters parameters) {
        super(NAME, parameters.getExecutionTracker());
        this.stateUpdater = parameters.getStateUpdater();
        this.keyValueStore = parameters.getKeyValueStore();
        this.runPersistence = parameters.getRunPersistence();
        this.partitionPersistence = parameters.getPartitionPersistence();
        this.instanceSupplier = parameters.getInstanceSupplier();
        this.taskDispatcher = parameters.getTaskDispatcher();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        // The blacklist is read once here and shared by every run of this pulse; if it cannot be
        // read, no run is touched in this pulse.
        List<String> blacklistedSessionIds;
        try {
            blacklistedSessionIds = getBlacklistedSessions();
        } catch (KeyValueStoreException e) {
            log.error("Could not retrieve blacklisted nodes when executing task [{}]", getName(), e);
            this.hurryUpTask();
            return;
        }
        // Only RESUMABLE_STREAMABLE runs in PENDING_ASSIGNMENT are fetched; each arrives through
        // onNext of the subscriber, which is also given the task name and dispatcher.
        runPersistence.queryRuns()
                .withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE)
                .withRunStates(RunState.PENDING_ASSIGNMENT)
                .getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal run) {
                        // The two branches are exclusive, so in one pulse a run is either
                        // reassigned or drained, never both.
                        if (!hasAliveServerNodes(run)) {
                            handleRunsWithoutAliveNodes(tools, run);
                        } else {
                            assignPartitions(tools, run, blacklistedSessionIds);
                        }
                    }
                });
    }

    /**
     * Handles a run whose service instance has no alive server nodes. It intersects the sessions
     * still running partitions of this run with all sessions alive anywhere; for example, assigned
     * {s1, s2} with only s2 alive leaves {s2}. With none left the run waits in PENDING_NODES;
     * otherwise the stored assignment is replaced by one with no sessions, and the instances
     * hosting the leftover sessions are told to run StopLocalRunsTask.
     */
    private void handleRunsWithoutAliveNodes(PublicAPI tools, DataFlowRunInternal run) {
        Set<String> allAliveSessions = ServiceUtils.getAllAliveSessions(instanceSupplier);
        Set<String> aliveRunningSessions = partitionPersistence.getAssignedRunningSessions(tools, run.getRunId())
                .stream()
                .filter(allAliveSessions::contains)
                .collect(Collectors.toSet());

        if (aliveRunningSessions.isEmpty()) {
            stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_NODES,
                    EventDescription.of(getClass(), "No nodes to assign stream run to"));
        } else {
            // The empty assignment is written before any instance is signalled; if the write
            // fails, nothing is signalled and the run state is not changed.
            try {
                Assignment emptyAssignment = Assignment.builder(run.getRunId()).build();
                emptyAssignment.save(keyValueStore);
            } catch (KeyValueStoreException e) {
                hurryUpTask();
                log.error("Failed to update run [{}] to empty assignment as it is assigned to service without nodes: [{}]",
                        run.getRunId(),
                        run.getServiceInstanceName(), e);
                return;
            }

            // Maps the surviving session ids back to their service instances, since notifications
            // are addressed by instance name rather than by session.
            Set<DataFlowServiceInstance> serviceInstancesOfAliveSessions = ServiceUtils
                    .getDataFlowServiceInstancesWithSessions(instanceSupplier, aliveRunningSessions);
            log.info("Run [{}] has still alive partitions on instances {}." +
                    " Will signal the stop local run task.", run.getRunId(), serviceInstancesOfAliveSessions);
            for (DataFlowServiceInstance instance : serviceInstancesOfAliveSessions) {
                String instanceName = instance.getConfiguration().getDataFlowServiceInstanceName();
                taskDispatcher.notifyInstance(instanceName, "StopLocalRunsTask");
            }
            taskDispatcher.dispatch();
        }
    }

    /**
     * Builds and stores a fresh assignment for a run that has alive nodes. A missing service
     * instance or run config only logs and returns, leaving the run in PENDING_ASSIGNMENT, so a
     * later pulse picks it up again.
     */
    private void assignPartitions(PublicAPI tools, DataFlowRunInternal run, List<String> blacklistedSessionIds) {
        try {
            Optional<DataFlowServiceInstance> serviceInstance = instanceSupplier.apply(run.getServiceInstanceName());
            com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools,
                    run.getRunId());

            if (!serviceInstance.isPresent() || !runConfig.isPresent()) {
                log.error("Cannot find configuration for run [{}] on service [{}]", run.getRunId(),
                        run.getServiceInstanceName());
                return;
            }

            Queue<Partition> partitions = getPartitions(tools, run.getRunId());
            // Each node gets this many thread slots; the count comes from the run config evaluated
            // against the service instance configuration.
            int threadsPerNode = runConfig.get()
                    .getNumberOfRequestors(serviceInstance.get().getConfiguration());

            if (!blacklistedSessionIds.isEmpty()) {
                log.info("Will ignore sessions {} on partition assignment for run [{}]",
                        blacklistedSessionIds, run.getRunId());
            }
            // Only functional server nodes whose session id is not blacklisted are candidates.
            List<MemberInfo> whiteListedServerNodes = serviceInstance.get().getDeployment().getFunctionalServerNodes()
                    .stream()
                    .filter(serverNode -> !blacklistedSessionIds.contains(serverNode.getSessionId()))
                    .collect(Collectors.toList());

            // With more nodes than partitions, some nodes must get nothing, since each partition
            // lands in a single thread slot; shuffling then changes which nodes come first in the
            // round-robin hand-out below.
            if (whiteListedServerNodes.size() > partitions.size()) {
                Collections.shuffle(whiteListedServerNodes);
            }

            // No candidates are left, for instance when every functional node is blacklisted; the
            // run goes to PENDING_NODES, and a failed state swap calls hurryUpTask.
            if (whiteListedServerNodes.isEmpty()) {
                EventDescription eventDescription = EventDescription.of(getClass(),
                        String.format("No non-blacklisted nodes available for run [%s]", run.getRunId()));
                RuntimeDataPersistence.SwapResult result = stateUpdater
                        .updateState(tools, run.getRuntimeData(), RunState.PENDING_NODES, eventDescription);

                if (!result.isSuccessful()) {
                    hurryUpTask();
                }

                return;
            }

            // Example with nodes A and B and 2 threads each: four slot counts c0..c3 are dealt A,
            // B, A, B, so A gets c0 and c2 and B gets c1 and c3.
            Map<MemberInfo, List<List<Partition>>> partitionsPerNode =
                    distributePartitionsEvenlyOverNodes(partitions, whiteListedServerNodes, threadsPerNode);

            Assignment assignment = new Assignment(run.getRunId());

            // Iterates the node list rather than the map, so the order follows the candidates.
            // Slots with zero partitions were never added, and a node whose slots were all empty
            // gets no session entry in the stored assignment.
            for (MemberInfo serverNode : whiteListedServerNodes) {
                Assignment.SessionAssignment sessionAssignment = new Assignment.SessionAssignment();
                for (List<Partition> selectedPartitionsPerThread : partitionsPerNode.get(serverNode)) {
                    // Each thread slot becomes a list of partition value strings via
                    // getValuesOrBlank.
                    List<String> selectedPartitionIds =
                            selectedPartitionsPerThread.stream().map(Partition::getValuesOrBlank)
                                    .collect(Collectors.toList());

                    sessionAssignment.addThreadAssignment(selectedPartitionIds);
                }
                if (!sessionAssignment.getThreadAssignments().isEmpty()) {
                    assignment.addSessionAssignment(serverNode.getSessionId(), sessionAssignment);
                }
            }
            // The assignment is saved before the state change; if save throws, the catch below
            // skips the state change and the run stays in PENDING_ASSIGNMENT.
            assignment.save(keyValueStore);

            RuntimeDataPersistence.SwapResult result = stateUpdater
                    .updateState(tools, run.getRuntimeData(), RunState.PENDING_PICKUP,
                            EventDescription.of(getClass(), "Assigned partitions for stream run"));
            // PickupStreamableTask is signalled only when the swap to PENDING_PICKUP succeeded; a
            // lost swap calls hurryUpTask instead.
            if (!result.isSuccessful()) {
                hurryUpTask();
            } else {
                taskDispatcher.notifyInstance(run.getServiceInstanceName(), "PickupStreamableTask");
            }
        } catch (KeyValueStoreException e) {
            hurryUpTask();
            log.error("Failed to assign partitions for run [{}]", run.getRunId(), e);
        }
    }

    /**
     * Session ids of every entry in the stored blacklist; a store failure propagates to execute.
     */
    private List<String> getBlacklistedSessions()
            throws KeyValueStoreException {
        return BlacklistedNodesList.get(keyValueStore).getBlackListedNodes().stream()
                .map(BlacklistedNodesList.BlacklistedNode::getSessionId)
                .collect(Collectors.toList());
    }

    /**
     * Copies the run's partitions into a LinkedList so the distribution can poll them off one by
     * one.
     */
    private Queue<Partition> getPartitions(PublicAPI tools, String runId) {
        return new LinkedList<>(partitionPersistence.getForRun(tools, runId).toList(tools));
    }

    private boolean hasAliveServerNodes(DataFlowRunInternal run) {
        return ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), run.getServiceInstanceName());
    }

    /**
     * Splits the partitions evenly over all threads of all nodes. Thread slots are handed out to the nodes
     * round robin; slots that get no partitions are left out.
     */
    private Map<MemberInfo, List<List<Partition>>> distributePartitionsEvenlyOverNodes(
            Queue<Partition> partitions,
            List<MemberInfo> serverNodes,
            int numberOfThreadsPerNode) {

        int totalPartitionCount = partitions.size();
        IntegerPartitioner partitioner = new IntegerPartitioner(totalPartitionCount);
        // Asks for one count per thread slot across all nodes; for example, 3 nodes with 4 threads
        // each give 12 slots sharing totalPartitionCount.
        int[] partitionsPerThread = partitioner.getEvenlyDistributedPartitions(serverNodes.size() * numberOfThreadsPerNode);

        Iterator<Integer> numberOfAssignedPartitionsPerThread =
                Arrays.stream(partitionsPerThread)
                        .boxed()
                        .collect(Collectors.toList())
                        .iterator();

        Map<MemberInfo, List<List<Partition>>> assignedPartitionsPerNode = new HashMap<>();
        // Each while pass takes one count for every node in list order, so slot k of a node is
        // filled in pass k. In the first pass, computeIfAbsent gives every node a map entry even
        // when all of its counts turn out to be zero.
        while (numberOfAssignedPartitionsPerThread.hasNext()) {
            for (MemberInfo serverNode : serverNodes) {
                List<List<Partition>> partitionList =
                        assignedPartitionsPerNode.computeIfAbsent(serverNode, node -> new ArrayList<>());
                int numberOfPartitionsToFetch = numberOfAssignedPartitionsPerThread.next();
                if (numberOfPartitionsToFetch != 0) {
                    // Polling removes partitions from the head of the shared queue, so each polled
                    // partition goes to a single slot, in queue order.
                    List<Partition> pollIds = pollNItems(partitions, numberOfPartitionsToFetch);
                    partitionList.add(pollIds);
                }
            }
        }

        return assignedPartitionsPerNode;
    }

    /**
     * Removes n successive head items of the queue and returns them in the order they were polled.
     */
    private <T> List<T> pollNItems(Queue<T> queue, int n) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(queue.poll());
        }
        return list;
    }
}
