/*
 * Starts local processing of ready resumable streamable data flow runs once per minute. Each pulse
 * queries the run ids owned by the local service instances and checks each run's stored record,
 * service instance and configuration. It then starts realtime processing for the partitions that
 * the key value store assigns to this node's session. Failures are handled per run, so one bad run
 * does not keep the others from starting, and a task dispatcher is dispatched once after the loop.
 * When a started run completes, its callback notifies the leader to run its state transition task.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.TaskRetryMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunExecutionCallBackHandler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable per-run state between pulses; everything it needs is read again from
 * persistence and the key value store on every execution.
 */
public class ExecuteStreamableTask extends PulseTask.BasicPulseTask {

  private static final Logger log = LoggerFactory.getLogger(ExecuteStreamableTask.class);

  public static final String NAME = "ExecuteStreamableTask";
  public static final Duration INTERVAL = Duration.ofMinutes(1);

  private final RunPersistence runPersistence;
  private final LogEventPersistence logEventPersistence;
  private final KeyValueStore keyValueStore;
  private final ServiceInstanceSupplier instanceSupplier;
  private final TaskDispatcherFactory taskDispatcherFactory;
  private final DataFlowEventListener eventListener;

  @Inject
  ExecuteStreamableTask(TaskParameters parameters, DataFlowEventListener eventListener) {
    super(NAME, parameters.getExecutionTracker());
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.runPersistence = parameters.getRunPersistence();
    this.logEventPersistence = parameters.getPersistenceManager().getLogEventPersistence();
    this.keyValueStore = parameters.getKeyValueStore();
    this.taskDispatcherFactory = parameters.getTaskDispatcherFactory();
    this.eventListener = eventListener;
  }

  @Override
  public Duration getInterval() {
    return INTERVAL;
  }

  @Override
  public void execute(PublicAPI tools) {
    List<String> runIds =
        runPersistence
            .queryRuns()
            .withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE)
            .withRunStates(RunState.READY)
            .withServiceInstances(ServiceUtils.getLocalServiceInstances(instanceSupplier))
            .getIds()
            .toList(tools);
    // Each run is handled in its own try block: an exception from one id is logged, hurryUpTask is
    // called, and the loop moves on to the next id.
    runIds.forEach(
        runId ->
            {
            try
            {
              verifyRunAndExecuteTask(tools, runId);
            }
            catch (Exception e)
            {
              hurryUpTask();
              log.error("Error processing run [{}]", runId, e);            }
            });
    // The dispatcher is created and dispatched after all runs are processed, even when the query
    // returned no ids.
    TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
    taskDispatcher.dispatch();
  }

  /**
   * Looks up the run record, its service instance and its configuration in that order, logging and
   * skipping the run when any of them is missing, before handing all three to handleRun.
   */
  private void verifyRunAndExecuteTask(PublicAPI tools, String runId) {
    Optional<DataFlowRunInternal> run = runPersistence.getRunInternal(tools, runId);
    if (!run.isPresent()) {
      log.error("Cannot find data flow run [{}]", runId);
      return;
    }
    Optional<DataFlowServiceInstance> serviceInstance = instanceSupplier.apply(run.get().getServiceInstanceName());
    if (!serviceInstance.isPresent()) {
      log.error("No data flow service instance [{}] for run [{}]", run.get().getServiceInstanceName(), runId);
      return;
    }

    // The run configuration comes back as a Guava Optional, unlike the java.util Optionals above.
    com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);
    if (!runConfig.isPresent()) {
      log.error("Cannot find run configuration for data flow run [{}]", runId);
      return;
    }

    // Exceptions from handleRun are not rethrown; they become a throttled local retry event under
    // this task's name, so the outer loop in execute only sees failures from the lookups above.
    try {
      handleRun(tools, runId, serviceInstance.get(), runConfig.get(), run.get());
    } catch (Exception e) {
      log.error("Could not start executing stream run", e);
      TaskRetryMessage taskRetryMessage = new TaskRetryMessage(runId, e, EventDescription.of(getClass(), "Could not start executing stream run"));
      eventListener.throttleLocalEvent(NAME, taskRetryMessage.getReason(), taskRetryMessage);
    }

  }

  /**
   * Starts processing only when every guard passes: this node runs in server mode for the
   * instance, the run has no intention, the run is not already running here, and the run's stored
   * assignment contains this node's session id.
   */
  private void handleRun(PublicAPI tools, String runId, DataFlowServiceInstance serviceInstance, DataFlowRunConfig runConfig, DataFlowRunInternal run) {
    if (!serviceInstance.getDeployment().getThisNode().isServerMode()) {
      log.debug("Not a part of data flow service instance [{}] for run [{}]", run.getServiceInstanceName(), runId);
      return;
    }
    // Any present intention blocks starting, whatever its value.
    Optional<Intention> intentOptional = run.getIntention();
    if (intentOptional.isPresent()) {
      log.debug("Intent [{}] is present for run [{}], will not start new threads.", intentOptional.get(), runId);
      return;
    }

    // Keeps a repeated pulse from starting a second processing of a run that is already active on
    // this node.
    if (serviceInstance.getMonitoring().isRunning(runId)) {
      log.debug("Run [{}] already running on this node", runId);
      return;
    }
    String sessionId = serviceInstance.getDeployment().getThisNode().getSessionId();
    Assignment assignment;
    try {
      // A key value store error ends handling for this run with a log entry; nothing is changed
      // for the run here, so a later pulse's query can pick it up again while it is still READY.
      assignment = Assignment.get(runId, keyValueStore);
    } catch (KeyValueStoreException e) {
      log.error("Error accessing service registry key value store", e);
      return;
    }
    if (!assignment.getSessionAssignments().containsKey(sessionId)) {
      log.info("Cannot find partition assignment for session [{}] for run [{}]", sessionId, runId);
      return;
    }

    // Only the partitions mapped to this session are passed to the executor; the handler is closed
    // when the block ends, right after the completion callback is registered.
    try(RunExecutionCallBackHandler executionCallBackHandler = serviceInstance.getRunExecutor()
            .startProcessingRealtime(tools, runConfig, run, assignment.getSessionAssignments().get(sessionId))) {
      executionCallBackHandler.registerOnCompletedCallback(() -> {
        log.info("Finished processing data flow run [{}] on session [{}]", runId, sessionId);
        notifyLeader();
      });
    }
  }

  /**
   * Creates a fresh dispatcher, queues a leader notification naming StateTransitionTask and
   * dispatches it; it is called from the completion callback, so it runs on whatever thread
   * invokes that callback.
   */
  @VisibleForTesting
  void notifyLeader() {
    TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
    taskDispatcher.notifyLeader("StateTransitionTask");
    taskDispatcher.dispatch();
  }
}
