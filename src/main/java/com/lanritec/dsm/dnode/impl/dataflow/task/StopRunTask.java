/*
 * Stops a data flow run by recording a STOP intention in its runtime data and then waking the task
 * that acts on it. The run is loaded from RunPersistence and checked against its current state.
 * The intention is written with a compare-and-swap on the intention field, so a concurrent change
 * makes the call return RETRY instead of overwriting it. Only after a successful swap is an
 * IntentChangedMessage sent asynchronously and a dispatcher notified, so listeners and tasks never
 * hear of a stop that was not stored.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopRunTask {

  private static final Logger log = LoggerFactory.getLogger(StopRunTask.class);

  private final RuntimeDataPersistence runtimeDataPersistence;
  private final RunPersistence runPersistence;
  private final DataFlowEventListener dataFlowEventListener;
  private final TaskDispatcherFactory taskDispatcherFactory;

  @Inject
  public StopRunTask(RunPersistence runPersistence,
                     RuntimeDataPersistence runtimeDataPersistence,
                     DataFlowEventListener dataFlowEventListener,
                     TaskDispatcherFactory taskDispatcherFactory) {
    this.runtimeDataPersistence = runtimeDataPersistence;
    this.runPersistence = runPersistence;
    this.dataFlowEventListener = dataFlowEventListener;
    this.taskDispatcherFactory = taskDispatcherFactory;
  }

  /**
   * Returns NONEXISTENT_RUN for an unknown id, SUCCESS when the run has already ended or already
   * carries a different intention, IGNORED when STOP is not allowed in the current state, and
   * RETRY when the swap loses to a concurrent update.
   */
  public Response stopRun(PublicAPI tools, String runId) {

    Optional<DataFlowRunInternal> runInternalOpt = runPersistence.getRunInternal(tools, runId);

    if(!runInternalOpt.isPresent()){
      log.warn("Cannot stop non existing run [{}]", runId);
      return Response.NONEXISTENT_RUN;
    }
    DataFlowRunInternal runInternal = runInternalOpt.get();

    // An ended run counts as stopped, so repeated stop calls succeed without writing anything.
    if(runInternal.getState().isEndState()){
      log.info("Run [{}] is already in an end-state [{}]", runId, runInternal.getState());
      return Response.SUCCESS;
    }

    if(!Intention.STOP.canBeSetOnStatus(runInternal.getState())){
      log.info("Cannot stop run [{}] which is in state [{}]", runId, runInternal.getState());
      return Response.IGNORED;
    }

    RuntimeData updateWithStopIntent = RuntimeData.newBuilder(runInternal.getRuntimeData())
                                                  .withIntention(Intention.STOP)
                                                  .build();

    // The builder can leave another intention on the runtime data; in that case nothing is written
    // and the call still reports SUCCESS.
    if (updateWithStopIntent.getIntention().orElse(null) != Intention.STOP){
      return Response.SUCCESS;
    }

    RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, updateWithStopIntent, "pyIntention");

    if(swapResult.isSuccessful()) {

      dataFlowEventListener.handleEventAsync(
          new IntentChangedMessage(runId, Intention.STOP, EventDescription.of(getClass(), "Stopped run via API call")));

      TaskDispatcher taskDispatcher = taskDispatcherFactory.create();

      // The task that is woken depends on the state the run had when it was loaded: the two
      // pending states go to the leader, and every other state goes to the run's own service
      // instance.
      if(runInternal.getState() == RunState.PENDING_INITIALIZATION) {
        taskDispatcher.notifyLeader("InitializeNewRunsTask");
      }else if(runInternal.getState() == RunState.PENDING_NODES){
        taskDispatcher.notifyLeader("CheckNodeAvailabilityTask");
      }else {
        taskDispatcher.notifyInstance(runInternal.getServiceInstanceName(), "StopLocalRunsTask");
      }
      // Dispatch follows the single notify call, on a dispatcher created for this call alone.
      taskDispatcher.dispatch();
      return Response.SUCCESS;
    }else{
      log.error("Could not successfully stop run [{}] as it was updated in the meantime. Please try again.", runId);
      return Response.RETRY;
    }
  }
}
