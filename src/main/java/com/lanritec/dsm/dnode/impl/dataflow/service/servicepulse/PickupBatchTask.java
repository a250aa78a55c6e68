/*
 * Each minute, this task finds batch runs (resumable and non-resumable) in READY state that belong
 * to this node's local service instances, and starts processing threads for them. For each run it
 * checks that the run still exists and that its service instance has functional server nodes.
 * pickUpRun then works out how many threads are needed, writes a thread-count entry into the
 * session's key-value store on a first start, and starts the batch through the run executor. A
 * completion callback later notifies the leader for StateTransitionTask and removes that entry.
 * Refused pickups call hurryUpTask, and exceptions while starting are throttled as local retry
 * events.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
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
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunExecutionCallBackHandler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles starting new jobs or adding more threads to a job. This is coordinated using the service registry shared
 * key value store.
 */
public class PickupBatchTask extends PulseTask.BasicPulseTask {

  private static final Logger log = LoggerFactory.getLogger(PickupBatchTask.class);
  public static final String NAME = "PickupBatchTask";
  public static final Duration INTERVAL = Duration.ofMinutes(1);

  private final RunPersistence runPersistence;
  private final PartitionPersistence partitionPersistence;
  private final ServiceInstanceSupplier instanceSupplier;
  private final KeyValueStore keyValueStore;
  private final TaskDispatcherFactory taskDispatcherFactory;
  private final ServiceRegistry serviceRegistry;
  private final DataFlowEventListener eventListener;

  @Inject
  public PickupBatchTask(TaskParameters parameters, DataFlowEventListener eventListener) {
    super(NAME, parameters.getExecutionTracker());
    this.runPersistence = parameters.getRunPersistence();
    this.partitionPersistence = parameters.getPartitionPersistence();
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.keyValueStore = parameters.getKeyValueStore();
    this.serviceRegistry = parameters.getServiceRegistry();
    this.taskDispatcherFactory = parameters.getTaskDispatcherFactory();
    this.eventListener = eventListener;
  }

  @Override
  public Duration getInterval() {
    return INTERVAL;
  }

  @Override
  public void execute(PublicAPI tools) {
    // The query runs again on every pulse, so pickUpRun subtracts the threads already processing
    // rather than assuming the run is new.
    List<String> runIds = runPersistence
        .queryRuns()
        .withRunTypes(RuntimeData.RunType.NON_RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_BATCH)
        .withRunStates(RunState.READY)
        .withServiceInstances(ServiceUtils.getLocalServiceInstances(instanceSupplier))
        .getIds().toList(tools);
    // Each run has its own try, so one failing run does not stop the rest; a failure calls
    // hurryUpTask and is logged.
    runIds.forEach(runId -> {
      try {
        verifyRunAndExecuteTask(tools, runId);
      } catch (Exception e) {
        hurryUpTask();
        log.error("Error processing run [{}]", runId, e);
      }
    });
    // After every run id has been tried, a dispatcher from the factory is dispatched once, even
    // when no runs were found.
    taskDispatcherFactory.create().dispatch();
  }

  private void verifyRunAndExecuteTask(PublicAPI tools, String runId) {
    // A run that vanished between the query and this lookup is skipped silently.
    Optional<DataFlowRunInternal> runInternalOptional = runPersistence.getRunInternal(tools, runId);
    if (!runInternalOptional.isPresent()) {
      return;
    }

    DataFlowRunInternal run = runInternalOptional.get();

    Optional<DataFlowServiceInstance> dataFlowServiceInstanceOpt = instanceSupplier.apply(run.getServiceInstanceName());
    if (dataFlowServiceInstanceOpt.isPresent()) {
      // Only an instance whose deployment lists at least one functional server node may pick up
      // the run; a missing instance or an empty node list falls through to the info log below.
      if (!dataFlowServiceInstanceOpt.get().getDeployment().getFunctionalServerNodes().isEmpty()) {
        DataFlowServiceInstance serviceInstance = dataFlowServiceInstanceOpt.get();
        try {
          // false means the key-value registration failed and nothing started, so hurryUpTask is
          // called; true also covers the cases where nothing needed to start.
          boolean wasSuccessful = pickUpRun(tools, run, serviceInstance);
          if (!wasSuccessful) {
            hurryUpTask();
          }
        } catch (Exception e) {
          log.error("Failed to start executing batch run", e);
          // Exceptions from pickUpRun are not rethrown; they become a TaskRetryMessage passed to
          // throttleLocalEvent under this task's name.
          TaskRetryMessage taskRetryMessage = new TaskRetryMessage(
              runId,
              e, EventDescription.of(getClass(), "Could not start executing batch run"));
          eventListener.throttleLocalEvent(NAME, taskRetryMessage.getReason(), taskRetryMessage);
        }
        // Returning here means the no-functional-nodes message is logged only when the instance or
        // its nodes are missing.
        return;
      }
    }
    log.info("No functional nodes available [DataFlow.{}] to pick up batch run [{}]", run.getServiceInstanceName(), run.getRunId());
  }

  private boolean pickUpRun(PublicAPI tools, DataFlowRunInternal run, DataFlowServiceInstance serviceInstance) {
    Optional<Intention> runIntent = run.getIntention();
    // Runs that carry any intention other than UPDATE are left alone, while an absent intention or
    // UPDATE proceeds; returning true keeps this from counting as a failed pickup.
    if (runIntent.isPresent() && runIntent.get() != Intention.UPDATE) {
      log.debug("Cannot pick up run [{}] as [{}] intent is set.", run.getRunId(), runIntent.get());
      return true;
    }
    // These are the threads this instance's monitoring already reports for the run; they are
    // subtracted below, so repeated pulses only top up to the target.
    int numberOfThreadsAlreadyProcessing = serviceInstance.getMonitoring().getNumberOfProcessingThreads(run.getRunId());
    long unassignedPartitions = partitionPersistence.getNumberOfUnassignedPartitionsForRun(tools, run.getRunId(),
        run.getRunType());
    // Zero unassigned partitions means there is nothing for new threads to take, so nothing starts
    // and nothing is registered.
    if (unassignedPartitions == 0) {
      log.info("No partitions available for run [{}]", run.getRunId());
      return true;
    }
    // An absent run config makes get() throw, and the caller's catch turns that into a retry
    // event.
    DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, run.getRunId()).get();

    // Example: 4 configured requestors and 10 unassigned partitions give a target of min(4,10)=4;
    // with 3 threads already processing, 4-3=1 new thread starts, and with 5 processing the result
    // is -1 and nothing starts.
    int numThreadsConfiguredToStart = calculateNumberOfThreadsToStart(unassignedPartitions, runConfig, serviceInstance.getConfiguration());
    int numThreadsToActualStart = numThreadsConfiguredToStart - numberOfThreadsAlreadyProcessing;
    if (numThreadsToActualStart <= 0) {
      log.info("No threads needed to start for run [{}]", run.getRunId());
      return true;
    }

    // The session id is captured now because the completion callback needs it later to name the
    // key-value entry it removes.
    String dataFlowInstanceSessionId = serviceInstance.getDeployment().getThisNode().getSessionId();
    // Scaling up skips registration; the entry is written only when no threads were processing,
    // and it holds the full target count, not the increment.
    if (numberOfThreadsAlreadyProcessing > 0) {
      log.info("Scaling up run [{}] with [{}] threads, new total [{}]",
          run.getRunId(), numThreadsToActualStart, numThreadsConfiguredToStart);
    } else {
      log.info("Registering new run [{}] with [{}] threads", run.getRunId(), numThreadsConfiguredToStart);
      // If registration fails, no threads are started and false reaches the caller, which calls
      // hurryUpTask.
      if (!registerRunInKvs(run.getRunId(), run.getServiceInstanceName(), numThreadsConfiguredToStart)) {
        log.error("Could not successfully register run [{}] for session [{}]", run.getRunId(), dataFlowInstanceSessionId);
        return false;
      }
    }
    // The executor is asked for only the missing threads, not the configured total.
    RunExecutionCallBackHandler executionCallBackHandler =
        serviceInstance.getRunExecutor().startProcessingBatch(tools, runConfig, run, numThreadsToActualStart);
    // The callback handler is closed once the completion callback has been registered
    try (executionCallBackHandler) {
      // On completion the leader is notified first and the entry is removed second; a failed
      // removal throws IllegalStateException from inside the callback.
      executionCallBackHandler.registerOnCompletedCallback(() -> {
        notifyLeader();
        clearServiceRegistryEntry(run.getRunId(), dataFlowInstanceSessionId);
      });
    }
    return true;
  }

  /**
   * Removes the run's thread-count entry for one session from the shared key-value store; store
   * failures surface as IllegalStateException carrying the run id.
   */
  void clearServiceRegistryEntry(String runId, String sessionId) {
    try {
      keyValueStore.remove(BatchRunKVSEntry.getKVSEntryName(runId, sessionId));
    } catch (KeyValueStoreException e) {
      throw new IllegalStateException("Could not clear kvs entry for " + runId, e);
    }
  }

  /**
   * Notifies the leader that it can run the state transition task.
   */
  @VisibleForTesting
  void notifyLeader() {
    // Each call creates its own dispatcher and dispatches right after notifyLeader, independent of
    // the dispatcher used in execute.
    TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
    taskDispatcher.notifyLeader("StateTransitionTask");
    taskDispatcher.dispatch();
  }

  /**
   * Depending on the number of the available partitions and the configuration of the number of requestors the number of threads started is calculated.
   *
   * @param unassignedPartitions   the partitions to be processed
   * @param runConfig              the run configuration
   * @param dataFlowServiceConfig the data flow service configuration to use
   * @return the number of threads to start
   */
  private int calculateNumberOfThreadsToStart(long unassignedPartitions, DataFlowRunConfig runConfig,
      DataFlowServiceConfig dataFlowServiceConfig) {
    // The smaller of requestors and partitions wins, so no more threads start than there are
    // partitions; Math.toIntExact throws ArithmeticException if the partition count exceeds int
    // range.
    int numberOfConfiguredRequestors = runConfig.getNumberOfRequestors(dataFlowServiceConfig);
    return Math.min(numberOfConfiguredRequestors, Math.toIntExact(unassignedPartitions));
  }

  private boolean registerRunInKvs(String runId, String serviceInstanceName, int numberOfThreads) {
    try {
      // The session is looked up by the name DataFlow.<service instance name>, and its id
      // completes the key, so each session gets its own entry per run.
      String sessionName = "DataFlow." + serviceInstanceName;
      Optional<Session> session = serviceRegistry.getSessionByName(sessionName);
      if (!session.isPresent()) {
        log.info("Session [{}] is not available anymore to register batch run [{}].", sessionName, runId);
        return false;
      }
      String key = BatchRunKVSEntry.getKVSEntryName(runId, session.get().getId());
      BatchRunKVSEntry kvsEntry = new BatchRunKVSEntry(numberOfThreads);
      // The entry goes into the session's own key-value store; for 3 threads the value is
      // {"numberOfThreads":3}.
      session.get().getKeyValueStore().put(key, kvsEntry.toJson());
      return true;
    } catch (Exception e) {
      log.error("Could not register run [" + runId + "] in kvs", e);
      return false;
    }
  }

  /**
   * The entry a node keeps in the service registry's key/value store while it runs threads of a
   * batch run, under /dataflow/batch/threads/&lt;run id&gt;/&lt;session id&gt;: how many threads.
   */
  static final class BatchRunKVSEntry {

    static final String KVS_PREFIX = "/dataflow/batch/threads/";

    private final int numberOfThreads;

    BatchRunKVSEntry(int numberOfThreads) {
      this.numberOfThreads = numberOfThreads;
    }

    static String getKVSEntryName(String runId, String sessionId) {
      // Example: run R1 and session S7 give /dataflow/batch/threads/R1/S7.
      return KVS_PREFIX + runId + "/" + sessionId;
    }

    /**
     * The JSON is built by concatenation, and the only field is an int, so no quoting is needed.
     */
    String toJson() {
      return "{\"numberOfThreads\":" + numberOfThreads + "}";
    }
  }
}
