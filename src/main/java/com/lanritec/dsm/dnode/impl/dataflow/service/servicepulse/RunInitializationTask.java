/*
 * Takes the runs that wait for initialization on this node's service instances, claims each by
 * writing this node into its runtime data, and then initializes it: the optional pre activity
 * runs, then the run's partitions are made. The initialization state is saved after each stage, so
 * a run left in PREPARING_PARTITIONS is picked up again and continues from partition creation.
 * After each run the leader is notified, whatever the outcome.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.exception.ActivityExecutionException;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Initializes runs that wait for initialization on the node assigned to it: the optional pre activity runs first,
 * then the run's partitions are made; the outcome is recorded and the leader is told, so that it moves the run on.
 */
public class RunInitializationTask extends AsyncAssignedTask {

  public static final String NAME = "RunInitializationTask";

  public static final Duration INTERVAL = Duration.ofMinutes(1);
  static final RunState STATE = RunState.PENDING_INITIALIZATION;
  /**
   * Both states are queried, so a run is found again both before its pre activity and after it,
   * while its partitions are still being prepared.
   */
  static final RuntimeData.InitializationState[] INITIALIZATION_STATES = new RuntimeData.InitializationState[]{
      RuntimeData.InitializationState.UNINITIALIZED,
      RuntimeData.InitializationState.PREPARING_PARTITIONS
  };
  private final ServiceInstanceSupplier instanceSupplier;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final ActivityExecutorFactory activityExecutorFactory;
  private final RunPersistence runPersistence;
  private final TaskDispatcherFactory taskDispatcherFactory;
  private final PartitionCreator partitionCreator;

  @Inject
  RunInitializationTask(
      TaskParameters parameters,
      ActivityExecutorFactory activityExecutorFactory,
      PartitionCreator partitionCreator) {
    super(NAME, parameters, parameters.getAsyncInitializationTaskExecutor());
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.runtimeDataPersistence = parameters.getRuntimePersistence();
    this.runPersistence = parameters.getRunPersistence();
    this.taskDispatcherFactory = parameters.getTaskDispatcherFactory();
    this.activityExecutorFactory = activityExecutorFactory;
    this.partitionCreator = partitionCreator;
  }

  @Override
  public Duration getInterval() {
    return INTERVAL;
  }

  @Override
  DataObservable<String> getRuns() {
    return runPersistence
        .queryRuns()
        .withRunStates(STATE)
        .withInitializationStates(INITIALIZATION_STATES)
        .withServiceInstances(ServiceUtils.getLocalServiceInstances(instanceSupplier))
        .getIds();
  }

  @Override
  Optional<String> getAssignedNode(RuntimeData runtimeData) {
    // A blank initialization node counts as unassigned, so the run is open to be claimed.
    return StringUtils.isBlank(runtimeData.getInitializationNode())
        ? Optional.empty()
        : Optional.of(runtimeData.getInitializationNode());
  }

  @Override
  String getAssignmentKey() {
    // Must name the property that withInitializationNode writes in updateForAssignment.
    return "pyInitializationNode";
  }

  @Override
  RuntimeData updateForAssignment(RuntimeData runtimeData) {
    return RuntimeData.newBuilder(runtimeData).withInitializationNode(thisNode()).build();
  }

  @Override
  void asyncExecution(PublicAPI tools, RuntimeData runtimeData) {
    DataFlowRunConfig runConfig = getRunConfig(tools, runtimeData.getRunId());
    RuntimeData.InitializationState state = runtimeData.getInitializationState();
    // Only an uninitialized run goes through the pre activity; its result is saved before
    // partitions are made, so a failure later does not repeat the activity.
    if (state == RuntimeData.InitializationState.UNINITIALIZED) {
      state = runPreActivity(tools, runConfig);
      setInitializationState(tools, runtimeData, state);
    }
    // Reached both right after a successful pre activity and for a run that was already preparing
    // partitions; a FAILED state skips partition creation.
    if (state == RuntimeData.InitializationState.PREPARING_PARTITIONS) {
      try {
        state = partitionCreator.createFor(runConfig);
      } catch (RuntimeException e) {
        updateErrorInRuntimeData(tools, runConfig.getRunId(), e);
        state = RuntimeData.InitializationState.FAILED;
      }
      // The partition creator wrote the run's expected records and partitions; the state is set on what it stored.
      setInitializationState(tools, runtimeDataPersistence.getForRun(tools, runConfig.getRunId()).orElse(runtimeData), state);
    }
    // The leader is notified after every run, including failed ones and runs whose state matched
    // neither branch.
    TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
    taskDispatcher.notifyLeader("InitializeNewRunsTask");
    taskDispatcher.dispatch();
  }

  private void setInitializationState(PublicAPI tools, RuntimeData runtimeData, RuntimeData.InitializationState state) {
    RuntimeData toUpdate = RuntimeData.newBuilder(runtimeData).withInitializationState(state).build();
    // The update is passed with the property name pyInitializationStatus.
    runtimeDataPersistence.set(tools, toUpdate, "pyInitializationStatus");
  }

  private RuntimeData.InitializationState runPreActivity(PublicAPI tools, DataFlowRunConfig runConfig) {
    com.google.common.base.Optional<ActivityRunConfig> activityConfig = runConfig.getPreActivity();
    // An absent pre activity or one with a blank name is skipped, and the run goes straight to
    // partition creation.
    if (!activityConfig.isPresent() || StringUtils.isBlank(activityConfig.get().getActivityName())) {
      return RuntimeData.InitializationState.PREPARING_PARTITIONS;
    }
    ActivityExecutorFactory.ActivityExecutor activityExecutor = activityExecutorFactory.create(runConfig);
    try {
      activityExecutor.runActivity(activityConfig.get());
    } catch (ActivityExecutionException e) {
      updateErrorInRuntimeData(tools, runConfig.getRunId(), e);
      return RuntimeData.InitializationState.FAILED;
    }
    return RuntimeData.InitializationState.PREPARING_PARTITIONS;
  }

  private DataFlowRunConfig getRunConfig(PublicAPI tools, String runId) {
    com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);
    // A missing config throws before any initialization state is written, so the run stays in its
    // current state.
    if (!runConfig.isPresent()) {
      throw new IllegalStateException(String.format("Cannot find run config for run [%s]", runId));
    }
    return runConfig.get();
  }
}
