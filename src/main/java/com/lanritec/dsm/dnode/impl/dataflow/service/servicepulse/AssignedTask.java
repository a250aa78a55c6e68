/*
 * Coordinates which cluster node runs a pulse task for each data flow run. execute subscribes to
 * run ids from getRuns, loads each run's runtime data and passes it to handleRun, which first
 * tries to assign the run and executes only if that succeeds. A node may claim the run when no
 * node is assigned, when it is already the assigned node, or when the service registry reports the
 * assigned node as not alive. The claim is a compare-and-swap on the subclass's assignment key, so
 * when two nodes race only one swap succeeds. Subclasses supply the run source, how the assigned
 * node is read and written, and the work itself.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a task to coordinate on what node a task will run.  The first node to assign the task takes ownership.
 */
public abstract class AssignedTask extends PulseTask.BasicPulseTask
{

    private final static Logger log = LoggerFactory.getLogger(AssignedTask.class);

    final RuntimeDataPersistence runtimeDataPersistence;
    private final ServiceRegistry serviceRegistry;
    private final TaskDispatcherFactory taskDispatcherFactory;

    AssignedTask(String name, TaskParameters parameters) {
        super(name, parameters.getExecutionTracker());
        runtimeDataPersistence = parameters.getRuntimePersistence();
        serviceRegistry = parameters.getServiceRegistry();
        taskDispatcherFactory = parameters.getTaskDispatcherFactory();
    }

    /**
     * Execute task for running on assigned node
     */
    @Override public void execute(PublicAPI tools) {
        // Each execute call subscribes with a fresh dispatcher from the factory and uses the task
        // name as the subscriber name.
        getRuns().subscribe(tools, new DataFlowRunSubscriber<String>(getName(), taskDispatcherFactory.create()) {
            @Override public void onNext(PublicAPI tools, String runId) {
                // Run ids with no stored runtime data are skipped without logging.
                runtimeDataPersistence.getForRun(tools, runId).ifPresent(runtimeData -> handleRun(tools, runtimeData));
            }
        });
    }

    /**
     * Handle {@link RuntimeData} and potentially execute task for assigned node
     */
    void handleRun(PublicAPI tools, RuntimeData runtimeData) {
        Optional<RuntimeData> updatedRuntimeData = tryToAssign(tools, runtimeData);
        // An empty result means another live node owns the run or this node lost the swap, so
        // nothing runs.
        updatedRuntimeData.ifPresent(updatedData -> tryToExecuteInLock(tools, updatedData));
    }

    /**
     * Check node assignment is still valid and update {@link RuntimeData} if needed to acquire assignment
     */
    Optional<RuntimeData> tryToAssign(PublicAPI tools, RuntimeData runtimeData) {
        // This is read before the try block so the catch can report the node that was being
        // checked.
        Optional<String> assignedNode = getAssignedNode(runtimeData);

        log.debug("Trying to assign task [{}] for run [{}]", getName(), runtimeData.getRunId());
        try {
            if (!assignedNode.isPresent()) {
                log.info("No node currently assigned on task [{}] for run [{}]", getName(), runtimeData.getRunId());
                return tryToLock(tools, runtimeData);
            } else if (assignedNode.get().equals(thisNode())) {
                log.info("Task [{}] already assigned to this node", getName());
                return  tryToLock(tools, runtimeData);
            } else if (!ServiceUtils.isServiceInstanceAlive(serviceRegistry, assignedNode.get())) {
                log.info("Unknown node [{}] is currently assigned to task [{}] for run [{}]", assignedNode.get(), getName(), runtimeData.getRunId());
                return tryToLock(tools, runtimeData);
            } else {
                log.info("Task [{}] already assigned to [{}] for run [{}]", getName(), assignedNode.get(), runtimeData.getRunId());
                return Optional.empty();
            }
        } catch (RegistryException e) {
            // hurryUpTask is called before throwing. assignedNode is always present here because
            // only the liveness branch can throw RegistryException.
            hurryUpTask();
            throw new IllegalStateException("Cannot validate if node is alive: " + assignedNode.get());
        }
    }

    /**
     * {@link RuntimeData} assignment lock to protect against two nodes assigning the action.  Uses {@link RuntimeDataPersistence} check and set.
     */
    private Optional<RuntimeData> tryToLock(final PublicAPI tools, final RuntimeData runtimeData) {
        RuntimeData toUpdate = updateForAssignment(runtimeData);

        // The swap succeeds only if the value under getAssignmentKey has not changed since
        // runtimeData was read. Otherwise this node backs off.
        RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, toUpdate, getAssignmentKey());
        if (swapResult.isSuccessful()) {
            log.info("Successfully assigned task [{}] for run [{}]", getName(), runtimeData.getRunId());
            // The returned data is what the swap result reports as current, not the toUpdate
            // object built above.
            return swapResult.getCurrentRunData();
        } else {
            log.debug("Did not assign task [{}] for run [{}]", getName(), runtimeData.getRunId());
            return Optional.empty();
        }
    }

    /**
     * Get latest {@link RuntimeData} for the run, add the failure to it and store the updated {@link RuntimeData}
     */
    void updateErrorInRuntimeData(PublicAPI tools, String runId, Exception e) {
        // The latest stored data is re-read so the failure is added to the current state. If the
        // run has no data, an IllegalStateException is thrown with e as its cause.
        RuntimeData runtimeData = runtimeDataPersistence.getForRun(tools, runId)
            .orElseThrow(() -> new IllegalStateException(String
                .format("Could not find runtime data for run [%s] to update exception", runId), e));

        RuntimeData runtimeDataWithFailure = RuntimeData
            .newBuilder(runtimeData)
            .withFailure(e).build();

        // The write is keyed on the pyAdditionalData field, the same way the assignment swap is
        // keyed on getAssignmentKey.
        runtimeDataPersistence.set(tools, runtimeDataWithFailure, "pyAdditionalData");
    }

    abstract DataObservable<String> getRuns();

    abstract Optional<String> getAssignedNode(RuntimeData runtimeData);

    abstract String getAssignmentKey();

    abstract RuntimeData updateForAssignment(RuntimeData runtimeData);

    abstract void tryToExecuteInLock(PublicAPI tools, RuntimeData runtimeData);

    /**
     * Node identity is the id of the current session from the registry, and it is compared as a
     * string against the stored assigned node.
     */
    String thisNode() {
        return ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
    }
}
