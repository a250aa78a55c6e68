/*
 * Applies a new run configuration to a data flow run, starting it, updating it in place or
 * refusing, depending on whether the run exists, is streamable and can take an UPDATE intention.
 * The config is first enriched with a default resilience page and its options page is validated,
 * so an invalid config fails before any run is read or written. For a streamable run the stored
 * config is replaced, then an UPDATE intention is swapped into the runtime data, followed by an
 * event and a StopLocalRunsTask notification, in the same pattern StopRunTask uses for STOP.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfigUpdateException;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.impl.dataflow.activity.PRPCActivities;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunConfigUpdate;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRunTask {

  private static final Logger log = LoggerFactory.getLogger(UpdateRunTask.class);

  private final StartRunTask startRunTask;
  private final RunPersistence runPersistence;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final DataFlowEventListener dataFlowEventListener;
  private final TaskDispatcherFactory taskDispatcherFactory;

  @Inject
  public UpdateRunTask(StartRunTask startRunTask,
                       RunPersistence runPersistence,
                       RuntimeDataPersistence runtimeDataPersistence,
                       DataFlowEventListener dataFlowEventListener,
                       TaskDispatcherFactory taskDispatcherFactory) {
    this.startRunTask = startRunTask;
    this.runPersistence = runPersistence;
    this.runtimeDataPersistence = runtimeDataPersistence;
    this.dataFlowEventListener = dataFlowEventListener;
    this.taskDispatcherFactory = taskDispatcherFactory;
  }

  /**
   * Throws for a blank run id, an invalid options page, or a batch run in a state where UPDATE
   * could be set; returns RETRY when the intention swap loses to a concurrent change, and SUCCESS
   * otherwise.
   */
  public Response updateRunConfig(PublicAPI tools, DataFlowRunConfig runConfig) throws DataFlowRunConfigUpdateException{

    String runId = runConfig.getRunId();

    if(StringUtils.isBlank(runId)){
      throw new DataFlowRunConfigUpdateException("There is no run id provided in the run config to update");
    }

    DataFlowRunConfig updatedRunConfig = DataFlowRunConfig.builder(runConfig).tryEnrichWithDefaultResiliencePage(tools).build();

    validateRunOptionsPage(tools, updatedRunConfig.getPage());

    Optional<DataFlowRunInternal> runInternalOpt = runPersistence.getRunInternal(tools, runId);

    // An unknown id is not an error: the enriched config is handed to StartRunTask, which starts a
    // new run under that id.
    if(!runInternalOpt.isPresent()){
      log.info("Starting new run [{}] via run config update", runId);
      startRunTask.startRun(tools, updatedRunConfig);
      return Response.SUCCESS;
    }

    DataFlowRunInternal runInternal = runInternalOpt.get();

    if(runInternal.isStreamable() && Intention.UPDATE.canBeSetOnStatus(runInternal.getState())){
      log.info("Updating running streamable [{}] run, trying to set update intent", runId);
      // The config is stored before the intention swap, so it stays replaced even when the swap
      // then fails with RETRY or another intention is found.
      runPersistence.update(tools, RunConfigUpdate.with(runId).updateRunConfig(updatedRunConfig));

      RuntimeData updatedRunTimeDate = RuntimeData.newBuilder(runInternal.getRuntimeData())
                                                  .withIntention(Intention.UPDATE)
                                                  .build();

      // If the builder kept an earlier intention, the stored config is the only change, and no
      // event or notification is sent.
      if (updatedRunTimeDate.getIntention().orElse(null) != Intention.UPDATE){
        log.info("Could not set update intent as run [{}] already has an intent [{}]", runId, updatedRunTimeDate.getIntention().orElse(null));
        return Response.SUCCESS;
      }

      RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, updatedRunTimeDate, "pyIntention");

      if(!swapResult.isSuccessful()) {
        log.info("Could not update run [{}] as it was already updated in the meantime", runId);
        return Response.RETRY;
      }

      dataFlowEventListener.handleEventAsync(
          new IntentChangedMessage(runId, Intention.UPDATE, EventDescription.of(getClass(), "Updated run options of running stream run via API call")));

      TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
      taskDispatcher.notifyInstance(runConfig.getServiceInstanceName(), "StopLocalRunsTask");
      taskDispatcher.dispatch();

      return Response.SUCCESS;
    }
    else if(Intention.UPDATE.canBeSetOnStatus(runInternal.getState())){
      throw new DataFlowRunConfigUpdateException(String.format("Cannot update running batch run [%s]", runId));
    }
    else{
      // Runs whose state does not allow UPDATE only get their stored config replaced; no
      // intention, event or notification follows.
      log.info("Updating run config for non-running run [{}]", runId);
      runPersistence.update(tools, RunConfigUpdate.with(runId).updateRunConfig(updatedRunConfig));
      return Response.SUCCESS;
    }
  }

  /**
   * Places the options page as pyOptions on a temporary page of the class named below and runs
   * validateNewOptions on it; any Throwable from the activity and any message it leaves on the
   * page both become DataFlowRunConfigUpdateException.
   */
  private void validateRunOptionsPage(PublicAPI tools, ClipboardPage runOptionsPage) throws DataFlowRunConfigUpdateException{
    ClipboardPage tempWorkObjectPage = tools.createPage("Pega-DM-DDF-Work", "");

    tempWorkObjectPage.putPage("pyOptions", runOptionsPage);
    try {
      PRPCActivities.validateNewOptions(tools, tempWorkObjectPage);
    }catch (Throwable t){
      throw new DataFlowRunConfigUpdateException("The new run config page is invalid", t);
    }

    if (tempWorkObjectPage.hasMessages()){
      throw new DataFlowRunConfigUpdateException("The run config page is invalid: " + tempWorkObjectPage.getMessagesAll());
    }
  }
}
