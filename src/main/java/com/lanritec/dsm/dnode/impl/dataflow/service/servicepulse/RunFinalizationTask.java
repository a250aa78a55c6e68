/*
 * This task finalizes batch and streamable runs that are in PENDING_FINALIZATION but still
 * NOT_FINALIZED on local service instances, by filling in the hooks of AsyncAssignedTask. It is
 * built with the async finalization executor from its parameters. getRuns selects the runs, while
 * getAssignedNode and updateForAssignment read and claim the finalization node, whose field key is
 * pyFinalizationNode. asyncExecution runs the configured post activity, stores COMPLETED or FAILED
 * in pyFinalizationStatus, and then asks the leader to run FinalizeRunsTask.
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

public class RunFinalizationTask extends AsyncAssignedTask {

  public static final String NAME = "RunFinalizationTask";

  public static final Duration INTERVAL = Duration.ofMinutes(1);
  static final RunState STATE = RunState.PENDING_FINALIZATION;
  /**
   * All three run types go through the same finalization path.
   */
  static final RuntimeData.RunType[] RUN_TYPES = new RuntimeData.RunType[]{
      RuntimeData.RunType.NON_RESUMABLE_BATCH,
      RuntimeData.RunType.RESUMABLE_BATCH,
      RuntimeData.RunType.RESUMABLE_STREAMABLE
  };
  /**
   * Runs already marked COMPLETED or FAILED drop out of the query, because only NOT_FINALIZED is
   * selected.
   */
  static final RuntimeData.FinalizationState FINALIZATION_STATE = RuntimeData.FinalizationState.NOT_FINALIZED;
  private final ServiceInstanceSupplier instanceSupplier;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final ActivityExecutorFactory activityExecutorFactory;
  private final RunPersistence runPersistence;
  private final TaskDispatcherFactory taskDispatcherFactory;

  @Inject
  RunFinalizationTask(
      TaskParameters parameters,
      ActivityExecutorFactory activityExecutorFactory) {
    super(NAME, parameters, parameters.getAsyncFinalizationTaskExecutor());
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.runtimeDataPersistence = parameters.getRuntimePersistence();
    this.runPersistence = parameters.getRunPersistence();
    this.taskDispatcherFactory = parameters.getTaskDispatcherFactory();
    this.activityExecutorFactory = activityExecutorFactory;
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
        .withRunTypes(RUN_TYPES)
        .withFinalizationStates(FINALIZATION_STATE)
        .withServiceInstances(ServiceUtils.getLocalServiceInstances(instanceSupplier))
        .getIds();
  }

  @Override
  Optional<String> getAssignedNode(RuntimeData runtimeData) {
    // A null, empty or whitespace-only finalization node counts as unassigned.
    return StringUtils.isBlank(runtimeData.getFinalizationNode())
        ? Optional.empty()
        : Optional.of(runtimeData.getFinalizationNode());
  }

  @Override
  String getAssignmentKey() {
    return "pyFinalizationNode";
  }

  @Override
  RuntimeData updateForAssignment(RuntimeData runtimeData) {
    // Builds a copy with this node as the finalization node; every other field comes from the
    // given runtime data.
    return RuntimeData.newBuilder(runtimeData).withFinalizationNode(thisNode()).build();
  }

  @Override
  void asyncExecution(PublicAPI tools, RuntimeData runtimeData) {
    // A missing run config throws IllegalStateException before any state is written.
    DataFlowRunConfig runConfig = getRunConfig(tools, runtimeData.getRunId());
    RuntimeData.FinalizationState nextState = runPostActivity(tools, runConfig);
    RuntimeData toUpdate = RuntimeData.newBuilder(runtimeData).withFinalizationState(nextState).build();
    // Only the finalization status field is persisted, and the leader is notified only after that
    // write.
    runtimeDataPersistence.set(tools, toUpdate, "pyFinalizationStatus");
    TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
    taskDispatcher.notifyLeader("FinalizeRunsTask");
    taskDispatcher.dispatch();
  }

  private RuntimeData.FinalizationState runPostActivity(PublicAPI tools, DataFlowRunConfig runConfig) {
    com.google.common.base.Optional<ActivityRunConfig> activityConfig = runConfig.getPostActivity();
    // No post activity, or one with a blank name, counts as COMPLETED without creating an
    // executor.
    if (!activityConfig.isPresent() || StringUtils.isBlank(activityConfig.get().getActivityName())) {
      return RuntimeData.FinalizationState.COMPLETED;
    }
    ActivityExecutorFactory.ActivityExecutor activityExecutor = activityExecutorFactory.create(runConfig);
    try {
      activityExecutor.runActivity(activityConfig.get());
    } catch (ActivityExecutionException e) {
      updateErrorInRuntimeData(tools, runConfig.getRunId(), e);
      return RuntimeData.FinalizationState.FAILED;
    }
    return RuntimeData.FinalizationState.COMPLETED;
  }

  private DataFlowRunConfig getRunConfig(PublicAPI tools, String runId) {
    com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);
    if (!runConfig.isPresent()) {
      throw new IllegalStateException(String.format("Cannot find run config for run [%s]", runId));
    }
    return runConfig.get();
  }
}
